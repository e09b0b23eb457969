/*
 * Lets a background worker check for cancellation, wait for and handle app events, and reach the
 * coordinator and the UI updater.
 */
package com.dormerex.cyberlink.logic;

import com.dormerex.cyberlink.ActivityCoordinator;

public interface WorkerContext {
    void CheckCancel();
    void CheckCancel(int timeoutMillis);
    ActivityCoordinator getCoordinator();
    AppEvent CheckAppEvent(int timeoutMillis);
    void HandleAppEvent(AppEvent evt);
    WorkerUpdateUI getWUI();
}
