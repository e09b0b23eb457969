package com.dormerex.cyberlink.logic;

import com.dormerex.cyberlink.ActivityCoordinator;

/**
 * Gives a worker cancellation checks, app-event handling, the coordinator and the UI callbacks.
 */
public interface WorkerContext {
    void CheckCancel();
    void CheckCancel(int minutesLeft);
    ActivityCoordinator getCoordinator();
    AppEvent CheckAppEvent(int what);
    void HandleAppEvent(AppEvent evt);
    WorkerUpdateUI getWUI();
}
