/*
 * Signals a reply that failed its echo, status, zero or CRC checks.
 */
package com.dormerex.cyberlink.logic;

public class DeviceCorruptResponseEx extends DeviceCmdFailedEx {
    public DeviceCorruptResponseEx(){
        super("Corrupt response");
    }
}
