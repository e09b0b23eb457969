/*
 * Exchanges data with a USB HID device as fixed 64-byte reports over the read and write endpoints
 * chosen by HIDConnector. sendAll splits data into reports and zero-pads the last one, and
 * receiveAll joins incoming reports into the caller's array.
 */
package com.dormerex.cyberlink.hid;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

public class HIDComm {
    private int MaxPacketSize = 64;

    private static final String TAG = "HIDComm";
    private UsbDeviceConnection mConnection;
    private UsbEndpoint mReadEndpoint;
    private UsbEndpoint mWriteEndpoint;

    public HIDComm() {
        // Empty constructor
    }

    public HIDComm(
            UsbDeviceConnection connection,
            UsbEndpoint mReadEndpoint,
            UsbEndpoint mWriteEndpoint)
    {
        this.mConnection = connection;
        this.mReadEndpoint = mReadEndpoint;
        this.mWriteEndpoint = mWriteEndpoint;
    }

    private boolean sendReport(byte[] outReport) {
        int result = this.mConnection.bulkTransfer(this.mWriteEndpoint, outReport, outReport.length, 0);

        if (result < 0) {
            Log.d(TAG, "sendReport: trouble writing to endpoint.\n");
            return false;
        }
        return true;
    }

    public byte[] receiveReport(int timeout) {
        int maxLength = this.MaxPacketSize;

        byte[] inReport = new byte[maxLength];

        // The whole 64-byte buffer is returned, whatever length the transfer reports; null means
        // the transfer failed or timed out.
        int result = this.mConnection.bulkTransfer(this.mReadEndpoint, inReport, maxLength, timeout);
        if (result < 0) {
            Log.d(TAG, "receiveReport: trouble reading from endpoint.\n");
            return null;
        }
        return inReport;
    }

    /**
     * Example: 100 bytes go out as one 64-byte report, then a report with the last 36 bytes plus
     * 28 zero bytes. Empty data sends nothing.
     */
    public void sendAll(byte[] data) {
        byte[] message = new byte[64];
        int messageLen;
        int startIndex = 0;
        while (startIndex < data.length) {
            messageLen = data.length - startIndex;
            // Only the final, shorter chunk needs padding, because a full chunk overwrites the
            // whole reused buffer.
            if (messageLen > 64) {
                // Just copy one 64-byte chunk
                messageLen = 64;
            } else {
                // Pad the end of the data with NULLs
                for (int idx = messageLen; idx < message.length; idx++) {
                    message[idx] = 0;
                }
            }
            System.arraycopy(data, startIndex, message, 0, messageLen);
            startIndex += messageLen;
            sendReport(message);
        }
    }

    /**
     * Fills numBytes bytes of outBytes from startIdx and takes only what is still needed from the
     * last report, so 100 bytes use 64 plus 36 from a second report. Returns false if any report
     * fails, leaving outBytes partly written.
     */
    public boolean receiveAll(byte[] outBytes, int startIdx, int numBytes, int timeout) {
        int numReceived = 0;
        while (numReceived < numBytes) {
            byte[] message = receiveReport(timeout);
            // Only the first report waits for the caller's timeout; each later one waits 250 ms.
            timeout = 250;
            if (message == null) {
                return false;
            }
            int messageLen = numBytes - numReceived;
            if (messageLen > message.length) {
                messageLen = message.length;
            }
            System.arraycopy(message, 0, outBytes, startIdx + numReceived, messageLen);
            numReceived += messageLen;
        }

        return true;
    }

    public void close() {
        this.mConnection.close();
    }
}
