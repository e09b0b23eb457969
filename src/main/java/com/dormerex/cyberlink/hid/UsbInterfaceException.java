/*
 * Checked exception HIDConnector throws when a device's interfaces are unsuitable.
 */
package com.dormerex.cyberlink.hid;

public class UsbInterfaceException extends Exception {
    public UsbInterfaceException() {}
    public UsbInterfaceException(String detailMessage) {
        super(detailMessage);
    }
}
