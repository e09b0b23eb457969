/*
 * Holds one forwarded HTTP request, and getSafeURI returns its URI with the query hidden.
 */
package com.dormerex.cyberlink.logic;

import java.util.HashMap;
import java.util.Map;

class PassThroughRequest {
  public String method;
  public String uri;
  public Map<String, String> headers = new HashMap<>();
  public byte[] content;

  public PassThroughRequest() {
  }

  public String getSafeURI() {
    String safeURI = uri;
    // For example, "/api/x?token=1" becomes "/api/x?...". A '?' at index 0 is kept, since ci must
    // be above 0, and uri must not be null.
    int ci = safeURI.indexOf('?');
    // cut url_args
    if (ci > 0) safeURI = safeURI.substring(0, ci) + "?...";
    return safeURI;
  }
}
