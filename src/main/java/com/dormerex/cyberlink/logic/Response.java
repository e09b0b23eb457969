/*
 * Holds a received HTTP response, and ThrowIfError turns failures into exceptions in a fixed
 * order: first a JSON Error field, then a parsed status-555 body, then any status other than 200.
 */
package com.dormerex.cyberlink.logic;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class Response {
  public int status;
  public String statusMsg;
  public String requestURL;
  public Map<String, String> headers;
  public boolean isJSON;
  public byte[] bytes;
  public String text;

  public void ThrowIfError() {
    // A JSON Error field throws even on status 200. When isJSON is set and the text mentions
    // "Error", the 555 branch is skipped and only the status check follows.
    if (isJSON && text.contains("\"Error\"")) try {
      JSONObject json = new JSONObject(text);
      if (json.has("Error")) {
        throw new Gen2WebServiceEx(requestURL, status, json.getString("Error"));
      }
    } catch (JSONException ex) {
      throw new RuntimeException(ex);
    }
    else if (status == 555 && text != null) {
      Object[] parsed = CNResponse.parse555Response(text);
      if (parsed != null) {
        ErrorCode code = (ErrorCode) parsed[0];
        // Uses the enum name when parse555Response found a known ErrorCode, and otherwise the raw
        // name string in slot 1.
        String errName = code != null ? code.name() : (String) parsed[1];
        throw new Gen2WebServiceEx(requestURL, status, errName);
      }
    }
    // Reached for 555 bodies that parse555Response could not read and for JSON without an Error
    // key.
    if (status != 200) {
      SupportLog.log("HTTP " + status + " (" + Util.getURLWithoutQuery(requestURL) + ")");
      throw new ServerHttpEx(requestURL, "HTTP " + status, status);
    }
  }

  // substring match on a 555 response, so a code name may also match a longer one
  public boolean isErrorCode(ErrorCode code) {
    return (status == 555 && text != null && text.contains(code.name()));
  }
}
