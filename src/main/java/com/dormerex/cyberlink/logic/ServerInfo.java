/*
 * Parses the server's info JSON into a script version, CRC bytes, per-product firmware pairs, a
 * default account name and a strongAuth flag. The raw JSON is logged first, and any failure while
 * reading becomes a translated ShowErrorEx.
 */
package com.dormerex.cyberlink.logic;

import com.dormerex.cyberlink.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerInfo {
  public int keyScriptVer;
  public byte[] keyScriptCRC;
  public byte[] wifikeyVbunHeaderCrc;
  public Map<Integer, int[]> keyFirmwareByProductID;
  public String defaultAccountName;
  public boolean strongAuth;

  public ServerInfo(String serverInfoStr) {
    SupportLog.log("Server Info JSON: " + serverInfoStr);
    keyFirmwareByProductID = new HashMap<Integer, int[]>(8);
    try {
      JSONObject sinfo = new JSONObject(serverInfoStr);
      keyScriptVer = sinfo.getInt("keyScriptVer");
      keyScriptCRC = Util.parseHex(sinfo.getString("keyScriptCRC"));
      wifikeyVbunHeaderCrc = Util.parseHex(sinfo.getString("wifikeyVbunHeaderCrc"));
      JSONObject keyVerByProduct = sinfo.getJSONObject("keyFirmwareByProductID");
      for (Iterator<String> iter = keyVerByProduct.keys(); iter.hasNext(); ) {
        String pidSrc = iter.next();
        // The first character of each key is dropped before parsing, so "x113" maps to product
        // 113. A key with no number after that character throws and ends in ShowErrorEx.
        int pid = Integer.parseInt(pidSrc.substring(1));
        JSONArray verBin = keyVerByProduct.getJSONArray(pidSrc);
        // Only the first two array entries are kept, and a shorter array throws.
        keyFirmwareByProductID.put(pid, new int[]{verBin.getInt(0), verBin.getInt(1)});
      }
      defaultAccountName = sinfo.getString("defaultAccountName");
      // Set to true whenever the key exists, even if its value is false.
      strongAuth = sinfo.has("strongAuth");
    } catch (Exception ex) {
      SupportLog.log(ex);
      throw new ShowErrorEx(I18N._T(R.string.failed_to_parse_server_info_server_might_be_incorrectly_configured));
    }
  }
}
