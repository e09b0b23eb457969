/*
 * Runs request/response commands with a key over a BLE UART byte stream. Each doCmd attempt purges
 * stale received bytes and runs a wake handshake. It then sends a mark byte plus the serialized
 * request, waits for the key's mark byte, and reads an escaped 24-byte header followed, when one
 * is announced, by a payload with its CRC. The response then goes through the ResponseCheckFunc,
 * which must be set with setCheckResponseFunc before doCmd. wakeKey and waitForMark both restart
 * the one shared Stopwatch, so they must run one after the other.
 */
package com.dormerex.cyberlink.ble;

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

public class BLEKeyConnection implements IKeyConnection {
    /**
     * Sent ahead of every request; waitForMark scans for this byte before a response is read.
     */
    private static final byte MARK_BYTE = (byte)0xda;
    /**
     * In received data this byte is dropped and the byte after it is kept as is, even if that byte
     * is itself an escape byte.
     */
    private static final byte ESCAPE_BYTE = (byte)0xad;
    private MicrochipBLETransparentUartIO bleUart;
    private ResponseCheckFunc responseCheckFunc;
    private CancelChecker cancelChecker;
    private Stopwatch timer;

    public BLEKeyConnection(MicrochipBLETransparentUartIO bleUart, CancelChecker cancelChecker) {
        this.cancelChecker = cancelChecker;
        this.bleUart = bleUart;
        timer = new Stopwatch();
    }

    @Override
    public String getDeviceAddr() {
        return bleUart.getDeviceAddr();
    }

    @Override
    public void close() {
        bleUart.close();
    }

    /**
     * Returns exactly size unescaped bytes, or null as soon as one receive times out, discarding
     * what was gathered. Each receive asks for size-offset raw bytes, which may unescape to fewer,
     * so it loops; e.g. size 4 and raw bytes 01 AD AD 02 give 01 AD 02, and one more read is
     * needed. nextIsUnescaped lives outside the loop so an escape at the end of one chunk applies
     * to the next chunk's first byte. timeLimMS applies to each receive, not to the total.
     */
    private byte[] readUnescaped(int size, int timeLimMS) {
        byte[] result = new byte[size];
        int offset = 0;
        boolean nextIsUnescaped = false;
        while (offset < size) {
            cancelChecker.CheckCancel();
            byte[] recvd = bleUart.recvData(size-offset, timeLimMS);
            if (recvd == null)
                return null;
            for (int i = 0; i < recvd.length; i++) {
                if (nextIsUnescaped) {
                    nextIsUnescaped = false;
                    result[offset++] = recvd[i];
                } else {
                    if (recvd[i] == ESCAPE_BYTE)
                        nextIsUnescaped = true;
                    else
                        result[offset++] = recvd[i];
                }
            }
        }
        return result;
    }

    private WebHeadType recvResponse() {
        // Each receive call for the header gets 250 ms.
        byte [] headBytes = readUnescaped(24, 250);
        if (headBytes == null)
            throw new DeviceCmdTimeoutEx("Timed out waiting for header");
        WebHeadType head = WebHeadType.FromBytes(headBytes, 0);
        if (head != null) {
            // Payloads over 1 MiB are refused before any buffer is allocated for them.
            if (head.DBytes > 1024*1024)
                throw new DeviceCmdFailedEx("Insane response payload size");
            if (head.DBytes > 0) {
                long start = System.currentTimeMillis();
                // A little-endian CRC16 over the payload alone follows it; e.g. DBytes 10 reads 12
                // bytes, and the CRC over bytes 0-9 is checked against bytes 10-11.
                byte[] payloadBytes = readUnescaped(head.DBytes +2, 10000);
                if (payloadBytes == null)
                    throw new DeviceCmdTimeoutEx("Timed out waiting for payload");
                long took = System.currentTimeMillis() - start;
                if (took > 1000)
                    System.out.println("recv payload took "+took+"ms");
                int calcedCrc = Util.Crc16(payloadBytes, 0, payloadBytes.length-2);
                int recvdCrc = Util.uint16_from_LE(payloadBytes, payloadBytes.length-2);
                if (calcedCrc != recvdCrc)
                    throw new DeviceCorruptResponseEx();
                head.data = new byte[head.DBytes];
                System.arraycopy(payloadBytes, 0, head.data, 0, head.data.length);
            } else
                head.data = new byte[0];
            return head;
        } else
            throw new DeviceCorruptResponseEx();
    }

    /**
     * Sends "W$ak" and waits until the last four received bytes read "rEdY", for up to 5 seconds
     * in total. After the first 4-byte read, one byte at a time is shifted into the window, so the
     * reply is found even with other bytes before it. Each 125 ms with nothing received triggers
     * another send. Send failures are only printed.
     */
    private void wakeKey() {
        byte[] wake = { 'W', '$', 'a', 'k' };
        byte tmp[] = null;
        byte response[] = null;
        timer.restart();
        boolean needSend = true;
        while (timer.elapsedMillis() < 5000) {
            if (needSend) {
                try {
                    bleUart.sendData(wake);
                } catch (BleIOException e) {
                    System.err.println("wakeKey: "+e.toString());
                }
                needSend = false;
            }
            boolean got4th = false;
            if (response == null) {
                response = bleUart.recvData(4, 125);
                if (response == null)
                    needSend = true;
                else
                    got4th = true;
            } else {
                tmp = bleUart.recvData(1, 125);
                if (tmp != null) {
                    response[0] = response[1];
                    response[1] = response[2];
                    response[2] = response[3];
                    response[3] = tmp[0];
                    got4th = true;
                } else
                    needSend = true;
            }
            if (got4th && response != null) {
                if (response[0] == 'r' && response[1] == 'E' && response[2] == 'd' && response[3] == 'Y')
                    return;
            }
            cancelChecker.CheckCancel();
        }
        throw new DeviceCmdTimeoutEx("Could not wake key");
    }

    /**
     * Drops every byte before the mark; returns false when maxWaitMS run out or a receive times
     * out, with remain shrinking so the whole scan keeps to maxWaitMS.
     */
    private boolean waitForMark(int maxWaitMS) {
        timer.restart();
        byte[] rbuf;
        while (true) {
            int remain = maxWaitMS - timer.elapsedMillis();
            if (remain <= 0)
                return false;
            try {
                rbuf = bleUart.recvData(1, remain);
            } catch (BleIOException e) {
                // BLE errors become DeviceCmdFailedEx here, which doCmd retries.
                throw new DeviceCmdFailedEx(e.toString());
            }
            if (rbuf == null)
                return false;
            if (rbuf[0] == MARK_BYTE)
                return true;
        }
    }

    @Override
    public WebHeadType doCmd(WebHeadType request, int tries) {
        // The mark-prefixed request is built once and sent unchanged on each attempt.
        byte[] serialized = request.ToBytes();
        byte[] requestWithMark = new byte[serialized.length+1];
        requestWithMark[0] = MARK_BYTE;
        System.arraycopy(serialized, 0, requestWithMark, 1, serialized.length);
        WebHeadType response = null;
        int num_tries = 0;
        // Only DeviceCmdFailedEx and BleIOException lead to a retry; after the last attempt they
        // are rethrown, BleIOException wrapped as DeviceCmdFailedEx. A response rejected by the
        // check is not retried.
        if (tries <= 0)
            tries = 3;
        while (true) {
            num_tries++;
            try {
                // Purging first keeps bytes left from a failed attempt from being parsed as this
                // response.
                bleUart.purgeRecv();
                wakeKey();
                bleUart.sendData(requestWithMark);
                if (waitForMark(5000))
                    response = recvResponse();
                else
                    throw new DeviceCmdTimeoutEx("Timed out waiting for mark");
                if (num_tries > 1)
                    SupportLog.log("doCmd succeeded after "+num_tries+" attempts");
            } catch (DeviceCmdFailedEx e) {
                if (num_tries >= tries)
                    throw e;
                SupportLog.log("doCmd retrying due to "+e.toString());
                continue;
            } catch (BleIOException e) {
                if (num_tries >= tries)
                    throw new DeviceCmdFailedEx(e.toString());
                SupportLog.log("doCmd retrying due to "+e.toString());
                continue;
            }
            String err = responseCheckFunc.checkResponse(request, response);
            if (err != null)
                throw new WrongResponseEx(err, summarizeWrongResponse(request, response));
            return response;
        }
    }

    /**
     * Builds the detail text for WrongResponseEx: command and status in hex from both sides, plus
     * the response's LastCmd.
     */
    private String summarizeWrongResponse(WebHeadType request, WebHeadType wrongResponse) {
        StringBuilder sb = new StringBuilder();
        sb.append("Sent Cmd 0x").append(Integer.toHexString(request.Cmd));
        sb.append(", Status 0x").append(Integer.toHexString(request.Status));
        sb.append("; Got Cmd 0x").append(Integer.toHexString(wrongResponse.Cmd));
        sb.append(", Status 0x").append(Integer.toHexString(wrongResponse.Status));
        sb.append(", LastCmd 0x").append(Integer.toHexString(wrongResponse.LastCmd));
        return sb.toString();
    }

    @Override
    public WebHeadType doCmd(WebHeadType request) {
        return doCmd(request, -1);
    }

    @Override
    public void setCheckResponseFunc(ResponseCheckFunc checkerFunc) {
        responseCheckFunc = checkerFunc;
    }

    @Override
    public void sendBeep() {
        // Sent raw, without mark or escaping, but through sendData's padding and chunking.
        bleUart.sendData("beep".getBytes());
    }
}
