/*
 * Describes one HTTP request before it is sent: its URL, method, timeout, headers and form
 * parameters. The header and parameter maps are created on first use, and preparePostBody turns
 * the parameters into sendBody and contentType.
 */
package com.dormerex.cyberlink.logic;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class LogicalHttpRequest {
  public String url, method;
  public int timeoutSeconds;
  public Map<String, String> headers;
  public Map<String, Object> postParams;
  public String contentType;
  public byte[] sendBody;

  public LogicalHttpRequest(String url) {
    this.url = url;
    this.method = "GET";
    this.timeoutSeconds = -1;
  }

  public void setHeader(String name, String value) {
    if (headers == null) this.headers = new HashMap<String, String>(8);
    headers.put(name, value);
  }

  public void setPostParam(String name, String value) {
    if (postParams == null) postParams = new HashMap<>(8);
    postParams.put(name, value);
  }

  // appends query param to URL.
  // if URL doesn't have args, adds "?" first, else adds "&" first
  public void addQueryParam(String name, Object value) {
    if (url.indexOf('?') == -1) {
      url += "?";
    } else {
      url += "&";
    }
    // Only the value is URL-encoded as UTF-8. The name goes in unchanged, so it must already be
    // URL-safe, and a null value fails on toString.
    try {
      url += name + "=" + URLEncoder.encode(value.toString(), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  // call before accessing sendBody
  public void preparePostBody() {
    // The method must be POST, parameters must exist and no body may be built yet, so a second
    // call throws instead of rebuilding the body.
    if (!method.equals("POST") || postParams == null || sendBody != null)
      throw new RuntimeException("Precondition failed");

    boolean multipart = false;
    // setPostParam stores only Strings, so multipart is chosen only when a byte[] was put into the
    // public postParams map directly.
    for (Object val : postParams.values()) {
      if (val instanceof byte[]) {
        multipart = true;
        break;
      }
    }

    if (multipart) {
      final String boundary = "3vRpsD6Ax8OfXyhXMllt2";
      contentType = "multipart/form-data; boundary=" + boundary;
      sendBody = HttpUtil.buildMultipartBody(postParams, boundary);
    } else {
      contentType = "application/x-www-form-urlencoded";
      sendBody = HttpUtil.buildFormDataBody(postParams);
    }
  }
}
