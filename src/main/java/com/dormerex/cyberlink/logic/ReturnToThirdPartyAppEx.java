/*
 * Unchecked exception with no message that carries a ThirdPartyCommand and its JSONObject result
 * in public fields.
 */
package com.dormerex.cyberlink.logic;

import org.json.JSONObject;

public class ReturnToThirdPartyAppEx extends RuntimeException {
  public ThirdPartyCommand cmd;
  public JSONObject result;

  public ReturnToThirdPartyAppEx(ThirdPartyCommand cmd, JSONObject result) {
    this.cmd = cmd;
    this.result = result;
  }
}
