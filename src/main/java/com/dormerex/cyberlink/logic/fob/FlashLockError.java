package com.dormerex.cyberlink.logic.fob;

/**
 * An error reported by the fob web service or met while talking to it: a code such as
 * "auth_error" or "missing_fob", and a message.
 */
public class FlashLockError {

  private String code;
  private String message;

  public FlashLockError() {
  }

  public FlashLockError(String code, String message) {
    this.code = code;
    this.message = message;
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }
}
