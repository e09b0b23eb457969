package com.dormerex.cyberlink.logic;

// an exception what indicates that
// communication with a lock failed,
// and a user should be presented with
// this passedErr message (translatable)
public class LockCmdEx extends RuntimeException {
  /**
   * Pass already translated text, as callers using I18N._T do.
   */
  public LockCmdEx(String passedErr) {
    super(passedErr);
  }
}
