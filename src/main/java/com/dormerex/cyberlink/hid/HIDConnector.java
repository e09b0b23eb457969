package com.dormerex.cyberlink.hid;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

/**
 * Finds a USB device by vendor and product id and opens it as a HIDComm.
 */
public class HIDConnector {

    private static final String TAG = "HIDConnector";

    private UsbManager mUsbManager;

    public HIDConnector(UsbManager usbManager) {
        this.mUsbManager = usbManager;
    }

    /**
     * Returns the first match, or null if there is none.
     */
    public UsbDevice getUsbDevice(
            int vendorId, int productId
    )
    {
        final HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        for (String deviceName : deviceList.keySet()) {
            UsbDevice device = deviceList.get(deviceName);
            int deviceVendorId = device.getVendorId();
            int deviceProductId = device.getProductId();
            if (deviceVendorId == vendorId && deviceProductId == productId)
            {
                Log.d(
                        TAG,
                        String.format(
                                Locale.US,
                                "VID: %d vendorId: %d pid: %d productId: %d",
                                deviceVendorId,
                                vendorId,
                                deviceProductId,
                                productId
                        )
                );
                return device;
            }
        }
        return null;
    }


    /**
     * Permission must already be granted. Returns null if no interrupt endpoint is found, the
     * device cannot be opened, or the interface cannot be claimed.
     */
    public HIDComm connectDevice(UsbDevice device)
        throws UsbPermissionsException, UsbInterfaceException
    {
        if (!mUsbManager.hasPermission(device)) {
            Log.d(TAG, "permission denied!");
            throw new UsbPermissionsException("Insufficient permissions");
        }

        if (device.getInterfaceCount() > 1) {
            Log.d(TAG, "more than one interface, BAD!");
            throw new UsbInterfaceException();
        }
        UsbInterface mUsbInterface = device.getInterface(0);
        if (mUsbInterface == null) {
            Log.d(TAG, "interface is null, BAD!");
            throw new UsbInterfaceException();
        }
        // If several endpoints share a direction, the last one listed is kept.
        UsbEndpoint mUsbReadEndpoint = null, mUsbWriteEndpoint = null;
        for (int i = 0; i < mUsbInterface.getEndpointCount(); i++) {
            UsbEndpoint point = mUsbInterface.getEndpoint(i);
            if (point.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                // Only interrupt endpoints are used
                if (point.getDirection() == UsbConstants.USB_DIR_IN) {
                    mUsbReadEndpoint = point;
                } else if (point.getDirection() == UsbConstants.USB_DIR_OUT) {
                    mUsbWriteEndpoint = point;
                }
            }
        }
        // This fails only when both endpoints are missing, so one endpoint in the returned HIDComm
        // may be null.
        if (mUsbWriteEndpoint == null && mUsbReadEndpoint == null) {
            Log.d(TAG, "failed to get endpoints!");
            return null;
        }
        UsbDeviceConnection mUsbDeviceConnection = mUsbManager.openDevice(device);
        if (mUsbDeviceConnection == null) {
            Log.d(TAG, "could not make connection!");
            return null;
        } else if (!mUsbDeviceConnection.claimInterface(mUsbInterface, true)) {
            Log.d(TAG, "claimInterface is bad!");
            mUsbDeviceConnection.close();
            return null;
        } else {
            Log.d(TAG, "established a GOOD connection");
            return new HIDComm(mUsbDeviceConnection, mUsbReadEndpoint, mUsbWriteEndpoint);
        }
    }

}
