/*
 * Parses an issue-communicator JSON response into the account id, GUID and password shadow fields,
 * which the constructor fills once.
 */
package com.dormerex.cyberlink.logic;

import com.dormerex.cyberlink.R;

import org.json.JSONObject;

public class IssueCommunicatorResult {

    public int accountId;
    public String accountGUID;
    public String commPswdShadow;

    public IssueCommunicatorResult(String json) {
        try {
            JSONObject jo = new JSONObject(json);
            accountId = jo.getInt("accountId");
            accountGUID = jo.getString("accountGUID");
            commPswdShadow = jo.getString("commPswdShadow");
        } catch (Exception e) {
            // Any parse failure or missing key is logged with the raw JSON, then shown to the user
            // as a localized error.
            SupportLog.log(json, e);
            throw new ShowErrorEx(I18N._T(R.string.failed_to_parse_issuecommunicator_response));
        }
    }

}
