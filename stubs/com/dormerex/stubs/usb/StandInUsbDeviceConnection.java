// Stand-in for the USB host stack under a connection (shadow of UsbDeviceConnection): a transfer to
// the OUT endpoint hands the report to the attached HidStandIn, a transfer from the IN endpoint
// takes its next report. Robolectric's own shadow echoes the app's buffer on both directions.
package com.dormerex.stubs.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@Implements(UsbDeviceConnection.class)
public class StandInUsbDeviceConnection extends ShadowUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection real;

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        UsbDevice device = ReflectionHelpers.getField(real, "mDevice");
        HidStandIn hid = HidStandIn.attached.get(device.getDeviceName());
        if (hid == null)
            return -1; // unplugged
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            hid.onOutReport(Arrays.copyOf(buffer, length));
            return length;
        }
        try {
            byte[] report = hid.nextInReport(timeout);
            if (report == null)
                return -1;
            System.arraycopy(report, 0, buffer, 0, Math.min(length, report.length));
            return Math.min(length, report.length);
        } catch (InterruptedException e) {
            return -1;
        }
    }
}
