/*
 * Builds key details for a key id from JSON, reading the key name, person name and two PIN flags.
 */
package com.dormerex.cyberlink.logic;

import com.dormerex.cyberlink.R;

import org.json.JSONObject;

class KeyInfo {
    public String keyID;
    public String keyName;
    public String personName;
    public boolean mustVerifyPIN;
    public boolean mustCreateNewPIN;

    public KeyInfo(String keyID, String json) {
        this.keyID = keyID;
        // The raw JSON is logged before parsing; any missing or mistyped field is logged and shown
        // as a localized error.
        SupportLog.log("KeyInfo JSON: " + json);
        try {
            JSONObject jo = new JSONObject(json);
            keyName = jo.getString("keyName");
            personName = jo.getString("personName");
            mustVerifyPIN  = jo.getBoolean("mustVerifyPIN");
            mustCreateNewPIN  = jo.getBoolean("mustCreateNewPIN");
        } catch (Exception e) {
            SupportLog.log(e);
            throw new ShowErrorEx(I18N._T(R.string.failed_to_parse_key_info));
        }
    }
}
