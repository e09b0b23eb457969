/*
 * Measures elapsed time in milliseconds from System.nanoTime, which is monotonic and unaffected by
 * changes to the wall clock.
 */
package com.dormerex.cyberlink.logic;

public class Stopwatch {
  private final static long NS_TO_MS = 1000000;
  private long startMs;

  public Stopwatch() {
  }

  public void restart() {
    startMs = System.nanoTime() / NS_TO_MS;
  }

  /**
   * restart must run first to set the start point, and the int result wraps after about 24.8 days
   * (2^31 ms).
   */
  public int elapsedMillis() {
    final long now = System.nanoTime() / NS_TO_MS;
    return (int) (now - startMs);
  }
}
