package com.dormerex.cyberlink;

import com.dormerex.cyberlink.logic.ThirdPartyCommand;

import org.json.JSONObject;

/**
 * Result of a third party command.
 */
class ThirdPartyResult {
	/**
	 * Fields are package-private and set directly; both are null until assigned.
	 */
	ThirdPartyCommand cmd;
	JSONObject result;
}
