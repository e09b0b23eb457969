/*
 * Unchecked exception with a message and an optional keyErrorCode, which the one-argument
 * constructor leaves null.
 */
package com.dormerex.cyberlink.logic;

public class ScriptPacketEx extends RuntimeException {
  public String keyErrorCode;

  public ScriptPacketEx(String passedErr) {
    super(passedErr);
  }

  public ScriptPacketEx(String message, String keyErrorCode) {
    super(message);
    this.keyErrorCode = keyErrorCode;
  }
}
