package com.dormerex.cyberlink.logic;

/**
 * Adds an ErrorCode to the URL and failure text held by ServerHttpEx.
 */
class WebServiceEx extends ServerHttpEx {
    public ErrorCode code;
    public WebServiceEx(String url, ErrorCode errCode, String failMessage) {
        super(url, failMessage);
        code = errCode;
    }
}
