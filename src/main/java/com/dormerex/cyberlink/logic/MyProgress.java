/*
 * Abstract IProgress base that adds public sent and total counters.
 */
package com.dormerex.cyberlink.logic;

import com.dormerex.cyberlib.common.IProgress;

public abstract class MyProgress implements IProgress {
  public int sent;
  public int total;

  public MyProgress() {
  }
}
