package com.dormerex.cyberlink.logic;

/**
 * Adds an ErrorCode to the message and failure text held by ServerHttpEx.
 */
class WebServiceEx extends ServerHttpEx {
    public ErrorCode code;
    public WebServiceEx(String msg, ErrorCode errCode, String failMessage) {
        super(msg, failMessage);
        code = errCode;
    }
}
