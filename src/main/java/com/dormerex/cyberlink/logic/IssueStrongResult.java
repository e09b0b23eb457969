/*
 * Parses a strong-issue JSON response, read with hyphenated keys, into the account GUID, password
 * shadow and auth token.
 */
package com.dormerex.cyberlink.logic;

import com.dormerex.cyberlink.R;

import org.json.JSONObject;

public class IssueStrongResult {
    public String accountGUID;
    public String commPswdShadow;
    public String authToken;

    public IssueStrongResult(String json) {
        try {
            JSONObject jo = new JSONObject(json);
            accountGUID = jo.getString("account-guid");
            commPswdShadow = jo.getString("comm-pswd-shadow");
            authToken = jo.getString("auth-token");
        } catch (Exception e) {
            // Failures are logged with the raw JSON and surface as a localized parse error.
            SupportLog.log(json, e);
            throw new ShowErrorEx(I18N._T(R.string.failed_to_parse_issuecommunicator_response));
        }
    }
}
