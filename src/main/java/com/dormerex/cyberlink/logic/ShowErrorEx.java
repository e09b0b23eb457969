/*
 * Unchecked exception whose message is meant for the user; ServerInfo throws it with translated
 * text.
 */
package com.dormerex.cyberlink.logic;

public class ShowErrorEx extends RuntimeException {
  public ShowErrorEx(String passedErr) {
    super(passedErr);
  }
}
