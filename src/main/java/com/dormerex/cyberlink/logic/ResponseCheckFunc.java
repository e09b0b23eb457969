/*
 * Callback that takes a sent WebHeadType command and its WebHeadType response and returns a
 * String.
 */
package com.dormerex.cyberlink.logic;

public interface ResponseCheckFunc {
  public String checkResponse(
      WebHeadType sendCmd,
      WebHeadType response);
}
