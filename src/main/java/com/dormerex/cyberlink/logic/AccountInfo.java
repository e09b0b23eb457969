/*
 * Parses a server JSON reply into an account id and GUID.
 */
package com.dormerex.cyberlink.logic;

import com.dormerex.cyberlink.R;

import org.json.JSONObject;

public class AccountInfo {
	public int accountId = 0;
	public String accountGUID = null;

	/**
	 * Parse JSON returned from server.
	 * 
	 * @param json
	 *            JSON to parse
	 */
	public AccountInfo(String json) {
		try {
			JSONObject main = new JSONObject(json);
			// A missing or mistyped key throws here, so any bad field is logged and rethrown as a
			// ShowErrorEx.
			accountId = main.getInt("accountId");
			accountGUID = main.getString("accountGUID");
		}
		catch (Exception er) {
			SupportLog.log(er);
			throw new ShowErrorEx(I18N._T(R.string.failed_to_parse_server_info_server_might_be_incorrectly_configured));
		}
	}
}
