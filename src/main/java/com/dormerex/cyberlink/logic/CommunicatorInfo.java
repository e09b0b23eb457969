package com.dormerex.cyberlink.logic;

import com.dormerex.cyberlink.R;

import org.json.JSONObject;

/**
 * Hold data that user app needs from the communicator to be able to talk to it.
 */
public class CommunicatorInfo {
	public int accountId = 0;
	public String accountGUID = null;
	public String timezone = null;

	/**
	 * Parse JSON returned from server.
	 * 
	 * @param json
	 *            JSON to parse
	 */
	public CommunicatorInfo(String json) {
		// The raw JSON is logged before parsing so a malformed reply can be inspected.
		SupportLog.log("Communicator Info JSON: " + json);
		// All three keys are required; a missing or mistyped one yields ShowErrorEx.
		try {
			JSONObject main = new JSONObject(json);
			accountId = main.getInt("accountId");
			accountGUID = main.getString("accountGUID");
			timezone = main.getString("timezone");
		}
		catch (Exception er) {
			SupportLog.log(er);
			throw new ShowErrorEx(I18N._T(R.string.failed_to_parse_server_info_server_might_be_incorrectly_configured));
		}
	}
}
