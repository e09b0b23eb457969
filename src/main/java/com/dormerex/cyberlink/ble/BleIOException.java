/*
 * Unchecked exception for BLE send, receive and connect failures.
 */
package com.dormerex.cyberlink.ble;

public class BleIOException extends RuntimeException {
    public BleIOException(String s) {
        super(s);
    }
}
