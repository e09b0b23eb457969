/*
 * Failed device command whose message is the reason code and the text joined by a space.
 */
package com.dormerex.cyberlink.logic;

public class WrongResponseEx extends DeviceCmdFailedEx {
    public String failReasonCode;

    public WrongResponseEx(String failReasonCode, String failMessage) {
        super(failReasonCode + " " + failMessage);
        this.failReasonCode = failReasonCode;
    }
}
