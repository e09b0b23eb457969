/*
 * Holds a forwarded HTTP response, and getJSONError pulls a server error string out of a JSON
 * body.
 */
package com.dormerex.cyberlink.logic;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class PassThroughResponse {
  public int status;
  public String statusMessage;
  public Map<String, String> headers;
  public String fullURL;
  public String contentText;
  public byte[] content;

  public String getJSONError() {
    String ct = headers.get("Content-Type");
    // Content-Type must equal application/json exactly, so a value with a charset suffix skips
    // parsing. Bodies without "Error" in them are never parsed, and headers must not be null.
    if (ct != null && ct.equals("application/json") && contentText != null && contentText.contains("\"Error\"")) try {
      JSONObject json = new JSONObject(contentText);
      if (json.has("Error") && !json.isNull("Error")) {
        return json.getString("Error");
      }
    } catch (JSONException e) {
      throw new RuntimeException("invalid response json");
    }
    // null means no error: the type did not match, there was no Error key, or Error held JSON
    // null.
    return null;
  }
}
