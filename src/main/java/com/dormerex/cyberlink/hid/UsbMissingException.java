/*
 * Checked exception type, with an optional detail message describing the cause.
 */
package com.dormerex.cyberlink.hid;

public class UsbMissingException extends Exception {
    public UsbMissingException() {}
    public UsbMissingException(String detailMessage) {
        super(detailMessage);
    }
}
