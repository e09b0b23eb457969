/*
 * Carries an HTTP status with a server error code, which is also kept in errorCode.
 */
package com.dormerex.cyberlink.logic;

public class Gen2WebServiceEx extends ServerHttpEx {
	public String errorCode;

	public Gen2WebServiceEx(String URL, int status, String errorCode) {
		super(URL, errorCode, status);
		this.errorCode = errorCode;
	}
}
