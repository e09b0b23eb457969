package com.dormerex.cyberlink.logic;

import java.util.Map;

class CNResponse
{
	public int status;
	public boolean isJSON;
	public String text;
	public byte[] bytes;
	public Map<String, String> headers;
	public String requestURL;

	/**
	 * A parseable 555 body throws WebServiceEx. Any other non-200 status, including an unparseable
	 * 555, throws ServerHttpEx.
	 */
	public void ThrowIfNot200(){
		// First look for our extended HTTP 555 error response
		if (this.status == 555){
			Object[] parsed = parse555Response(this.text);
			if (parsed != null){
				// Got one
				ErrorCode ec = (ErrorCode)parsed[0];
				String msg = (String)parsed[1];
				SupportLog.log("HTTP 555 " +  msg);
				throw new WebServiceEx(this.requestURL, ec, msg);
			}
		}
		if (this.status != 200){
			String msg = "HTTP " + this.status;
			SupportLog.log(msg);
			throw new ServerHttpEx(this.requestURL, msg, this.status);
		}
	}

	/**
	 * Parse out the ErrorCode number and message if this is the extended
	 * HTTP 555 error response.
	 *
	 * @return two objects, an ErrorCode and a String with message, or null.
	 */
	public static Object[] parse555Response(String httpResponseBody){
		Object[] rc = null;

		// Expected lines are "ERROR", an error number, fallback text and an optional message. CRLF
		// is normalised so either line ending splits. A non-numeric second line throws
		// NumberFormatException.
		String split[] = httpResponseBody.replace("\r\n","\n").split("\n");
		if (split.length >= 3 && split[0].equals("ERROR")){
			// Looks legit...
			int errNumber = Integer.parseInt(split[1]);
			ErrorCode code = ErrorCodeUtil.fromInt(errNumber);
			String msg = null;
			if (split.length >= 4 && split[3].length() > 0){
				msg = split[3];
			}
			else {
				// Use a built in message if available, else line 2
				msg = ErrorCodeUtil.friendlyMsg(code);
				if (msg == null)
					msg = split[2];
			}
			rc = new Object[2];
			rc[0] = code;
			rc[1] = msg;
		}
		return rc;
	}
}
