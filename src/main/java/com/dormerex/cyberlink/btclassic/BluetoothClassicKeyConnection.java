/*
 * Sends request/response commands to a key over a Bluetooth classic socket. Each doCmd call first
 * discards stale input. It then wakes the key with a 'wAkE'/'rEdY' handshake and sends the command
 * with a leading marker byte. Finally it waits for the marker in the reply and reads a 24-byte
 * header plus a CRC-checked payload. Input arrives one byte at a time from a
 * BluetoothSocketRecvThread started in the constructor, while writes go straight to the socket's
 * output stream. wakeKey and waitForMark share one Stopwatch, and each restarts it.
 * setCheckResponseFunc must be called before doCmd, because doCmd calls responseCheckFunc without
 * a null check.
 */
package com.dormerex.cyberlink.btclassic;

import android.bluetooth.BluetoothSocket;

import com.dormerex.cyberlink.logic.CancelChecker;
import com.dormerex.cyberlink.logic.DeviceCmdFailedEx;
import com.dormerex.cyberlink.logic.DeviceCmdTimeoutEx;
import com.dormerex.cyberlink.logic.DeviceCorruptResponseEx;
import com.dormerex.cyberlink.logic.IKeyConnection;
import com.dormerex.cyberlink.logic.ResponseCheckFunc;
import com.dormerex.cyberlink.logic.Stopwatch;
import com.dormerex.cyberlink.logic.SupportLog;
import com.dormerex.cyberlink.logic.Util;
import com.dormerex.cyberlink.logic.WebHeadType;
import com.dormerex.cyberlink.logic.WrongResponseEx;

import java.io.IOException;
import java.io.OutputStream;

public class BluetoothClassicKeyConnection implements IKeyConnection {
    /**
     * Framing byte: it is sent before every command, and the response header is read only after it
     * arrives.
     */
    private static final int MARK_BYTE = 0xda;
    /**
     * In a response, this byte makes the next byte be taken literally, even if that byte is
     * ESCAPE_BYTE too; the escape byte itself is dropped.
     */
    private static final int ESCAPE_BYTE = 0xad;

    private final String deviceAddr;
    private ResponseCheckFunc responseCheckFunc;
    private CancelChecker cancelChecker;
    private BluetoothSocketRecvThread recvThread;
    private BluetoothSocket sock;
    private Stopwatch timer;
    private OutputStream out;


    public BluetoothClassicKeyConnection(
            BluetoothSocket sock,
            CancelChecker cancelChecker
    )
    {
        this.deviceAddr = sock.getRemoteDevice().getAddress();
        this.recvThread = new BluetoothSocketRecvThread(sock);
        this.cancelChecker = cancelChecker;
        this.sock = sock;
        this.timer = new Stopwatch();

        // If the output stream cannot be obtained, the IOException is rethrown unchecked, so the
        // receive thread below is never started.
        try {
            this.out = sock.getOutputStream();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        this.recvThread.start();
    }


    public void close()
    {
        try {
            // A failure here is ignored, so close can be called more than once.
            this.sock.close();
        } catch (IOException ex) {
            // don't care
        }
    }


    private void purgeRecv()
    {
        try {
            this.recvThread.purge();
        } catch (IOException ex) {
            throw new DeviceCmdFailedEx(ex.toString());
        }
    }


    /**
     * Writes and flushes in one step; any IOException becomes DeviceCmdFailedEx, which doCmd
     * retries.
     */
    private void send(byte[] b, int offset, int len)
    {
        try {
            this.out.write(b, offset, len);
            this.out.flush();
        } catch (IOException ex) {
            throw new DeviceCmdFailedEx(ex.toString());
        }
    }


    /**
     * Returns exactly len unescaped bytes, or null at the first byte that does not arrive within
     * maxWaitMillis; bytes already read are then dropped. The wait applies to each byte, so the
     * total can exceed maxWaitMillis. Example: input AD AD 01 with len 2 gives AD 01.
     */
    private byte[] tryRead(int len, int maxWaitMillis)
    {
        byte[] buf = new byte[len];
        int bytesRead = 0;
        for (;;) {
            try {
                // Reset for each output byte, so an escape affects only the byte right after it.
                boolean isEscapedByte = false;
                int c;
                for (;;) {
                    if (bytesRead >= len) {
                        return buf;
                    }
                    c = this.recvThread.recv1(maxWaitMillis);
                    if (c < 0) {
                        // Timeout
                        return null;
                    }
                    if (c == ESCAPE_BYTE && !isEscapedByte) {
                        isEscapedByte = true;
                        continue;
                    }
                    break;
                }
                buf[bytesRead++] = (byte)c;
            } catch (IOException ex) {
                throw new DeviceCmdFailedEx(ex.toString());
            }
        }
    }


    /**
     * Reads a 24-byte header, then, if DBytes is positive, DBytes payload bytes plus a
     * little-endian CRC16 of the payload. Example: DBytes 10 reads 12 bytes, checks the CRC of
     * bytes 0-9 against bytes 10-11, and copies bytes 0-9 into data. A header with DBytes of zero
     * or below gets an empty data array, never null.
     */
    private WebHeadType recvResponse()
    {
        byte[] buf = tryRead(24, 1000);
        if (buf == null) {
            throw new DeviceCmdTimeoutEx("Timed out reading header");
        }

        WebHeadType result = WebHeadType.FromBytes(buf, 0);
        if (result == null) {
            throw new DeviceCorruptResponseEx();
        }
        else if (result.DBytes > 0x100000) {
            throw new DeviceCmdFailedEx("Insane response payload size");
        }
        else if (result.DBytes > 0) {
            buf = tryRead(result.DBytes + 2, 1000);
            if (buf == null) {
                throw new DeviceCmdTimeoutEx("Timed out reading payload");
            }
            else if (Util.Crc16(buf, 0, buf.length-2) != Util.uint16_from_LE(buf, buf.length-2)) {
                throw new DeviceCorruptResponseEx();
            }
            else {
                result.data = new byte[result.DBytes];
                System.arraycopy(buf, 0, result.data, 0, result.data.length);
            }
        }
        else {
            result.data = new byte[0];
        }
        return result;
    }


    /**
     * Sends 'wAkE' until the key answers 'rEdY', for up to 5 seconds overall. 'wAkE' is sent again
     * whenever 125 ms pass with no byte. Each received byte slides through a 4-byte window, so the
     * reply is still matched when other bytes come before it. Cancellation is checked after every
     * byte or quiet period.
     */
    private void wakeKey()
    {
        // Try and wake the key with the "wAkE" sequence; it answers "rEdY"
        byte[] outbuf = new byte[] { 'w', 'A', 'k', 'E' };
        byte recentBytes[] = new byte[4];
        this.timer.restart();
        try {
            boolean needSendFlag = true;
            long maxWaitMillis = 5000;
            while (this.timer.elapsedMillis() < maxWaitMillis) {
                if (needSendFlag) {
                    send(outbuf, 0, outbuf.length);
                    needSendFlag = false;
                }

                int c = this.recvThread.recv1(125);
                if (c < 0) {
                    needSendFlag = true;
                } else {
                    recentBytes[0] = recentBytes[1];
                    recentBytes[1] = recentBytes[2];
                    recentBytes[2] = recentBytes[3];
                    recentBytes[3] = (byte)c;
                    if (recentBytes[0] == 'r' && recentBytes[1] == 'E' && recentBytes[2] == 'd' && recentBytes[3] == 'Y')
                    {
                        return;
                    }
                }
                this.cancelChecker.CheckCancel();
            }
        } catch (IOException ex) {
            throw new DeviceCmdFailedEx(ex.toString());
        }
        throw new DeviceCmdTimeoutEx("Timed out waking key");
    }


    /**
     * Waits for the MARK_BYTE to be received, up to a maximum timeout.
     * @param maxWaitMillis total time to wait for the marker
     * @return true if marker seen, false on timeout.
     */
    private boolean waitForMark(int maxWaitMillis)
    {
        // Restarts the timer shared with wakeKey, so the limit counts from here.
        this.timer.restart();
        long waitTimeMillis = maxWaitMillis;

        while (waitTimeMillis > 0) {
            try {
                int c = this.recvThread.recv1((int)waitTimeMillis);
                if (c < 0) {
                    return false;
                }
                else if ((c & 0xff) == MARK_BYTE) {
                    return true;
                }
                else {
                    // A byte other than the marker is skipped, and the next wait is only what
                    // remains of the limit. Example: with 5000 ms allowed and 1200 ms spent, the
                    // next wait is at most 3800 ms.
                    waitTimeMillis = maxWaitMillis - this.timer.elapsedMillis();
                }
            } catch (IOException ex) {
                throw new DeviceCmdFailedEx(ex.toString());
            }
        }
        return false;
    }


    /**
     * Retries only on DeviceCmdFailedEx or a subclass, up to maxAttempts times (3 when maxAttempts
     * is 0 or below), and rethrows the last failure. A response rejected by the check function
     * throws WrongResponseEx at once, with no retry.
     */
    public WebHeadType doCmd(WebHeadType cmd, int maxAttempts)
    {
        // The framed bytes are built once and resent unchanged on each attempt; the command is
        // prefixed with MARK_BYTE but not escaped.
        byte[] cmdBytes = cmd.ToBytes();
        byte[] cmdBytesWithMark = new byte[1 + cmdBytes.length];
        cmdBytesWithMark[0] = (byte)MARK_BYTE;
        System.arraycopy(cmdBytes, 0, cmdBytesWithMark, 1, cmdBytes.length);

        if (maxAttempts <= 0) {
            maxAttempts = 3;
        }

        for (int curAttempt = 1; ; ++curAttempt) {
            WebHeadType result;
            try {
                // Each attempt discards stale input and wakes the key again before sending.
                this.purgeRecv();
                this.wakeKey();
                this.send(cmdBytesWithMark, 0, cmdBytesWithMark.length);
                if (!this.waitForMark(5000)) {
                    throw new DeviceCmdTimeoutEx("Timed out waiting for marker");
                }
                result = this.recvResponse();
                if (curAttempt > 1) {
                    SupportLog.log("doCmd succeeded after " + curAttempt + " attempts");
                }
            } catch (DeviceCmdFailedEx ex) {
                if (curAttempt >= maxAttempts) {
                    throw ex;
                }
                SupportLog.log("Retrying doCmd due to: " + ex.toString());
                continue;
            }

            // A non-null string is the reason for the rejection; null means the response is
            // accepted.
            String s = this.responseCheckFunc.checkResponse(cmd, result);
            if (s != null) {
                throw new WrongResponseEx(s, summarizeWrongResponse(cmd, result));
            }

            return result;
        }
    }


    private String summarizeWrongResponse(WebHeadType expected, WebHeadType got)
    {
        return "Sent Cmd 0x" + Integer.toHexString(expected.Cmd)
                + ", Status 0x" + Integer.toHexString(expected.Status)
                + "; Got Cmd 0x" + Integer.toHexString(got.Cmd)
                + ", Status 0x" + Integer.toHexString(got.Status)
                + ", LastCmd 0x" + Integer.toHexString(got.LastCmd);
    }


    public WebHeadType doCmd(WebHeadType cmd)
    {
        return doCmd(cmd, -1);
    }


    public void setCheckResponseFunc(ResponseCheckFunc responseCheckFunc)
    {
        this.responseCheckFunc = responseCheckFunc;
    }


    /**
     * Sent raw: no marker, no wake-up, and no wait for a reply.
     */
    public void sendBeep()
    {
        byte[] b = "beep".getBytes();
        this.send(b, 0, b.length);
    }


    public String getDeviceAddr()
    {
        return this.deviceAddr;
    }


}
