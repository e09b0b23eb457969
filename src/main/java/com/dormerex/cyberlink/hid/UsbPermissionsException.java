/*
 * Checked exception HIDConnector throws when USB permission for the device is missing.
 */
package com.dormerex.cyberlink.hid;

public class UsbPermissionsException extends Exception {
    public UsbPermissionsException() {}
    public UsbPermissionsException(String detailMessage) {
        super(detailMessage);
    }
}
