package com.dormerex.cyberlink.logic.fob;

/**
 * Outcome of a fob step. A null success flag counts as success where it is read.
 */
public class Response {

  private Boolean success;
  private String message = "";

  public Boolean getSuccess() {
    return success;
  }

  public void setSuccess(Boolean success) {
    this.success = success;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }
}
