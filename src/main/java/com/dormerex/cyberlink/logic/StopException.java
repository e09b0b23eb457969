/*
 * Unchecked exception with no message or data, so only its type tells a catcher what happened.
 */
package com.dormerex.cyberlink.logic;

public class StopException extends RuntimeException {
  public StopException() {
  }
}
