package com.dormerex.cyberlink.logic.fob;

/**
 * A fob step's outcome with a number: the next file offset, or -1 on error.
 */
public class FobResponse extends Response {

  private int intResponse;

  public int getIntResponse() {
    return intResponse;
  }

  public void setIntResponse(int intResponse) {
    this.intResponse = intResponse;
  }
}
