package com.dormerex.cyberlink.logic;

// Super class of programmer USB communication exceptions
public class DeviceCmdFailedEx extends RuntimeException {
    /**
     * Unchecked. Catching this type also catches the timeout and corrupt-response subclasses.
     */
    public DeviceCmdFailedEx(String message) {
        super(message);
    }
}
