package com.dormerex.cyberlink.logic;

/**
 * Runtime error carrying a reason code; the message joins the reason and details with a semicolon.
 */
public class KeyCommandError extends RuntimeException {
    public String reasonCode;

    public KeyCommandError(String reason, String details) {
        super(reason + "; " + details);
        reasonCode = reason;
    }

    public boolean isKeyGone() {
        return reasonCode.equals("KEY_GONE");
    }

}
