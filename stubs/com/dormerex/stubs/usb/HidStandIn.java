// Stand-in for a USB HID device as the app's HIDConnector and HIDComm see it: one interface with an
// interrupt IN and an interrupt OUT endpoint, 64-byte reports. A subclass answers each report the
// app writes; its answers wait in the IN queue until the app reads them. attach() plugs it in,
// detach() unplugs it.
package com.dormerex.stubs.usb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.content.Intent;
import android.os.Parcelable;

import com.dormerex.stubs.AppHost;

import com.dormerex.cyberlink.logic.Util;

import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class HidStandIn {
    /** Attached devices by device name, for the connection shadow. */
    static final Map<String, HidStandIn> attached = new ConcurrentHashMap<>();

    public final UsbDevice device;
    /** How many of the next answers longer than one report stop after their first report. */
    public volatile int cutAnswers;
    private final BlockingQueue<byte[]> in = new LinkedBlockingQueue<>();

    protected HidStandIn(String name, int productId) {
        UsbInterface hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
        UsbConfiguration cfg = new UsbConfiguration(1, "cfg", 0x80, 50);
        cfg.setInterfaces(new Parcelable[]{hid});
        device = new UsbDevice.Builder("/dev/bus/usb/001/" + name, 0, productId, 0, 0, 0, "Dormerex", name, "1.0",
                new UsbConfiguration[]{cfg}, null, false, false, false, false, false)
                .build(ReflectionHelpers.createNullProxy(IUsbSerialReader.class));
    }

    /** Answers one report the app wrote (on the app's thread). */
    protected abstract void onOutReport(byte[] report);

    /** Queues data for the app as zero-padded 64-byte reports. */
    protected void send(byte[] data) {
        int end = data.length;
        if (end > 64 && cutAnswers > 0) {
            cutAnswers--;
            end = 64;
        }
        for (int i = 0; i < end; i += 64)
            in.add(Arrays.copyOfRange(data, i, i + 64));
    }

    /** Answers a flash frame: the 8-byte header with its confirm status, then payload and CRC16. */
    protected void reply(int cmd, int status, int addr, int confirm, byte[] payload) {
        int dlen = payload == null ? 0 : payload.length;
        byte[] r = new byte[8 + (dlen > 0 ? dlen + 2 : 0)];
        r[0] = (byte) cmd;
        r[1] = (byte) status;
        Util.uint16_to_LE(dlen, r, 2);
        Util.uint16_to_LE(addr, r, 4);
        Util.uint16_to_LE(confirm, r, 6);
        if (dlen > 0) {
            System.arraycopy(payload, 0, r, 8, dlen);
            Util.uint16_to_LE(Util.Crc16(payload, 0, dlen), r, 8 + dlen);
        }
        send(r);
    }

    /** The next report for the app, waiting up to timeoutMs (none when 0 or less), or null. */
    byte[] nextInReport(int timeoutMs) throws InterruptedException {
        return in.poll(Math.max(timeoutMs, 0), TimeUnit.MILLISECONDS);
    }

    /**
     * Plugs the device in as Android does: the UsbManager lists it, not yet permitted, and
     * USB_DEVICE_ATTACHED goes to the activity whose filter takes it. Needs the shadows
     * StandInUsbManager and StandInUsbDeviceConnection (@Config(shadows = ...)).
     */
    public Activity attach(AppHost host) {
        attached.put(device.getDeviceName(), this);
        shadowOf(host.app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, false);
        Intent attach = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage(host.app.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, device);
        ActivityInfo to = host.app.getPackageManager().queryIntentActivities(attach, 0).get(0).activityInfo;
        return host.start(attach.setClassName(to.packageName, to.name));
    }

    /** Unplugs it: the app's transfers to and from it fail from now on. */
    public void detach() {
        attached.remove(device.getDeviceName());
    }
}
