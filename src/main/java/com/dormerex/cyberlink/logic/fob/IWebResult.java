/*
 * Contract for a web response that parses raw bytes, holds HTTP cookies, and records an error as a
 * FlashLockError or as a string.
 */
package com.dormerex.cyberlink.logic.fob;

import java.net.HttpCookie;
import java.util.List;

public interface IWebResult {

	void parseResult(final byte[] data);
	
	void setCookies(final List<HttpCookie> cookies);
	List<HttpCookie> getCookies();

	boolean hasError();
	String getErrorCode();
	void setError(final FlashLockError err);
	void setError(final String err);
	FlashLockError getError();
	String getErrorMessage();
}
