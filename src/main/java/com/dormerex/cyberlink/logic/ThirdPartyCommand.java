package com.dormerex.cyberlink.logic;

import android.content.Intent;

/**
 * A request from another app, sent to MainActivity as an intent whose extras are named like the
 * fields below ("type" holds a Type name), action com.dormerex.cyberlink.SYNC_KEY. The JSON result
 * goes back to that app as the activity result's string extra "json".
 */
public class ThirdPartyCommand {
	public enum Type { SYNC_KEY_WITH_SERVER }

	public Type type;
	public String keySerial;
	public String cawServer;
	public String cawAccount;
	public String deviceIssueNumber;
	public String issueNumber;
	public boolean stopAfterDisable;
	/** The request as it came in, handed back to the caller with the result. */
	public String originalRequest;

	/**
	 * Returns null when the intent carries no command.
	 */
	public static ThirdPartyCommand fromIntent(Intent intent) {
		String type = intent.getStringExtra("type");
		if (type == null)
			return null;
		ThirdPartyCommand cmd = new ThirdPartyCommand();
		cmd.type = Type.valueOf(type);
		cmd.keySerial = intent.getStringExtra("keySerial");
		cmd.cawServer = intent.getStringExtra("cawServer");
		cmd.cawAccount = intent.getStringExtra("cawAccount");
		cmd.deviceIssueNumber = intent.getStringExtra("deviceIssueNumber");
		cmd.issueNumber = intent.getStringExtra("issueNumber");
		cmd.stopAfterDisable = intent.getBooleanExtra("stopAfterDisable", false);
		cmd.originalRequest = intent.toUri(0);
		return cmd;
	}
}
