/*
 * Signals a reply that did not arrive in time, or a device-reported timeout.
 */
package com.dormerex.cyberlink.logic;

public class DeviceCmdTimeoutEx extends DeviceCmdFailedEx {
    public DeviceCmdTimeoutEx(String message) {
        super(message);
    }
}
