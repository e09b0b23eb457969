/*
 * Unchecked exception for a failed server HTTP exchange that keeps the request URL and the status
 * code.
 */
package com.dormerex.cyberlink.logic;

public class ServerHttpEx extends RuntimeException {
  public String url;
  public int status;

  public ServerHttpEx(String url, String message) {
    super(message);
    this.url = url;
    // -1 is the status whenever none was passed.
    this.status = -1;
  }

  public ServerHttpEx(String url, String message, int status) {
    super(message);
    this.url = url;
    this.status = status;
  }
}
