package com.dormerex.cyberlib.common;

/**
 * Receives progress: cur of max units done.
 */
public interface IProgress {
    void updateProgress(int cur, int max);
}
