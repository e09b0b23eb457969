/*
 * Drives a USB HID encoder with two framings. One is a flash-command frame: an 8-byte header with
 * a CRC16, an optional payload with its own CRC16, sent as 64-byte reports, and a reply that must
 * echo the command. The other is a shorter legacy key frame. Legacy key reads and writes take one
 * of these paths depending on the key recorded by the last pollKeyID call, and large transfers are
 * split into chunks. pollKeyID refreshes the lastDockedKey and lastDockedFob fields at most once
 * per KEY_POLL_RATE_MS, and the wait and query methods read those fields. WebHead requests and
 * config uploads are turned into flash commands of at most cMaxIRDataSize bytes each, and WebHead
 * requests are retried within a 5 second window.
 */
package com.dormerex.cyberlink.logic;

import android.util.Pair;

import com.dormerex.cyberlib.common.ICancellable;
import com.dormerex.cyberlink.hid.HIDComm;
import com.dormerex.cyberlink.logic.fob.DeviceCmdFailedException;
import com.dormerex.cyberlink.logic.fob.FobConfigureType;
import com.dormerex.cyberlink.logic.fob.FobInfo;
import com.dormerex.cyberlink.logic.fob.FobResponse;

/**
 * Keeps mutable state shared across calls (the cached device ID, the last polled key and fob, and
 * the timers), so polling, waiting and WebHead retries affect one another through these fields.
 */
public class IREncoder10 implements IKeyConnection, LegacyKeyIO {

    private static final boolean DEBUG = false;

    public static final int HID_PRODUCT_ID = 0x0144;

    public String getProductName()
    {
        return "IR Encoder 10";
    }

    @Override
    public void sendBeep() {
    }

    public boolean supportsKeyCharging() {
        return false;
    }

    /**
     * close() closes this connection, so the HIDComm passed to the constructor belongs to this
     * object from then on.
     */
    private final HIDComm hidcon;
    private final CancelChecker cancelChecker;
    /**
     * Shared by waitForKeyIn, waitForKeyOut and sendWebHead; each restarts it to measure its own
     * deadline.
     */
    private final Stopwatch timer;
    /**
     * Used only in hidSendAllFlashCmd to time each 64-byte report write.
     */
    private final Stopwatch hidTimer;

    /**
     * Filled by the first successful getDeviceId call and reused after that; nothing shown here
     * clears it.
     */
    private DormerexLongId deviceId;

    /**
     * Limits pollKeyID to one real query per KEY_POLL_RATE_MS; it is restarted at the end of every
     * real poll, whether or not the poll succeeded.
     */
    private final Stopwatch timeSinceKeyPoll;
    /**
     * Set to null at the start of every real poll and set again only when the legacy ID read
     * succeeds; when it has productId 111, wasIR32Key sends key I/O down the ir32key path.
     */
    private DormerexLongId lastDockedKey;
    /**
     * Set only when the flash-framed key query succeeds and never reset to null by pollKeyID, so
     * it keeps the last fob that was seen.
     */
    private FobInfo lastDockedFob;

    public IREncoder10(HIDComm hidcon, CancelChecker cancelChecker)
    {
        this.hidcon = hidcon;
        this.cancelChecker = cancelChecker;
        timer = new Stopwatch();
        hidTimer = new Stopwatch();
        timeSinceKeyPoll = new Stopwatch();
    }

    @Override
    public void close()
    {
        hidcon.close();
    }

    @Override
    public WebHeadType doCmd(WebHeadType request, int maxTries) {
        return sendWebHead(request, maxTries);
    }

    @Override
    public WebHeadType doCmd(WebHeadType request) {
        return sendWebHead(request);
    }

    @Override
    public void setCheckResponseFunc(ResponseCheckFunc responseCheckFunc) {
        this.responseCheckFunc = responseCheckFunc;

    }

    /**
     * Chunk size for reads and writes on the ir32key path; larger transfers are split into pieces
     * of this size.
     */
    private final static int OptimalScriptPacketPayloadSize = 2048;
    /**
     * Upper bound on the payload of a single firmware, config or smart-packet flash command.
     */
    private final static int cMaxIRDataSize = 2560;

    private static final byte cFLCConfigFob = 0x10;

    /**
     * Values of the confirm-status field: cFKCNoDevice is mapped to KeyGoneEx, and
     * cFKCDeviceTimeOut to a command failure.
     */
    private static final int cFKCNoDevice = 8;
    private static final int cFKCDeviceTimeOut = 15;

    /**
     * Builds a flash frame: cmd, status, a little-endian 16-bit data size, a 16-bit address, and a
     * CRC16 over those first 6 bytes. Any data follows, with its own CRC16 after it. For example,
     * 10 data bytes give 8 + 2 + 10 = 20 bytes, which go out as one zero-padded 64-byte report.
     * Only the low 16 bits of addr are kept, so callers carry higher address bits in status.
     */
    private void send_FlashCmdType(int cmd, int status, int addr, byte[] data)
    {
        short dlen = (data != null) ? (short)data.length : 0;
        // The extra 2 bytes hold the trailing payload CRC; with no data, the frame is just the
        // 8-byte header.
        byte[] packet = new byte[8 + (dlen > 0 ? 2+dlen : 0)];
        packet[0] = (byte)cmd;    // FlashCmdRequest.Command
        packet[1] = (byte)status; // FlashCmdRequest.Status
        Util.uint16_to_LE(dlen, packet, 2); // DataSize
        Util.uint16_to_LE((short)addr, packet, 4); // RequestAddress
        Util.uint16_to_LE(Util.Crc16(packet, 0, 6), packet, 6); // Checksum
        if (data != null && dlen > 0) {
            System.arraycopy(data, 0, packet, 8, dlen);
            Util.uint16_to_LE(Util.Crc16(data, 0, dlen), packet, 8 + dlen);
        }
        hidSendAllFlashCmd(packet);
    }
    /**
     * Splits a frame into 64-byte reports. For example, 150 bytes go out as 64, 64, and 22 bytes
     * followed by 42 zeros. When a single write takes longer than 125 ms, it checks for up to 25
     * ms whether the device has already answered. Any report arriving mid-send aborts the send: a
     * confirm status (bytes 6-7) of cFKCNoDevice becomes KeyGoneEx, and anything else becomes a
     * failure.
     */
    private void hidSendAllFlashCmd(byte[] data)
    {
        byte[] buffer = new byte[64];  // one HID report
        int offset = 0;
        while (offset < data.length) {
            int rsize = data.length - offset; // remaining size
            // The buffer is reused across chunks; a full chunk overwrites all 64 bytes, so only
            // the final partial chunk needs its tail zeroed.
            if (rsize > buffer.length)
                rsize = buffer.length;
            else {
                // clear out unused bytes
                for (int i=rsize ; i < buffer.length ; i++)
                    buffer[i] = 0;
            }
            System.arraycopy(data, offset, buffer, 0, rsize);
            offset += rsize;
            hidTimer.restart();
            hidcon.sendAll(buffer);
            if (hidTimer.elapsedMillis() > 125) {
                byte[] report = hidcon.receiveReport(25);
                if (report != null) {
                    if (Util.uint16_from_LE(report, 6) == cFKCNoDevice)
                        throw new KeyGoneEx();
                    throw new DeviceCmdFailedEx("Got " +
                            Util.bytes2hex(report, false, 0, 8) + " while sending");
                }
            }
        }
    }
    /**
     * Same header as send_FlashCmdType, but DataSize carries the number of bytes being requested
     * and no payload is attached; ir32key reads use it.
     */
    private void send_FlashCmdType_fixedDBytes(int cmd, int status, int addr, short dlen)
    {
        byte[] packet = new byte[8];
        packet[0] = (byte)cmd;    // FlashCmdRequest.Command
        packet[1] = (byte)status; // FlashCmdRequest.Status
        Util.uint16_to_LE(dlen, packet, 2); // DataSize
        Util.uint16_to_LE((short)addr, packet, 4); // RequestAddress
        Util.uint16_to_LE(Util.Crc16(packet, 0, 6), packet, 6); // Checksum

        hidSendAllFlashCmd(packet);
    }

    /**
     * receive header of flashunit command.  (payload optional)
     * @return response.  transport errors are converted to exception, null if the payload timed out
     */
    private FlashCmdResponse recv_FlashCmdType(int timeout_ms) {
        byte[] packet = hidcon.receiveReport(timeout_ms);
        if (packet == null)
            throw new DeviceCmdTimeoutEx("header was null");

        FlashCmdResponse resp = new FlashCmdResponse();
        resp.cmd = packet[0] & 0xff;
        resp.status = packet[1] & 0xff;
        int dlen = Util.uint16_from_LE(packet, 2);
        resp.addr = Util.uint16_from_LE(packet, 4);
        resp.confirmStatus = Util.uint16_from_LE(packet, 6);
        // a header without any zero byte is treated as corrupt
        boolean noZero = true;
        for (int i=0 ; i < 8 ; ++i) {
            if (packet[i] == 0) {
                noZero = false;
                break;
            }
        }
        if (noZero)
            throw new DeviceCorruptResponseEx();

        // Caps the declared payload at 0x4000 (16384) bytes, so a corrupt header cannot cause a
        // huge allocation.
        if (dlen > 0x4000) // no huge packets
            throw new DeviceCmdFailedEx("Insane response size");
        if (dlen > 0) {
            byte[] payload = new byte[dlen + 2];
            int amount = packet.length - 8;
            if (amount > payload.length)
                amount = payload.length;
            System.arraycopy(packet, 8, payload, 0, amount);
            if (!hidcon.receiveAll(payload, amount, payload.length - amount, 250))
                return null;

            // The CRC covers the payload bytes only; the last 2 bytes of the buffer hold the CRC
            // itself.
            int crc = Util.Crc16(payload, 0, payload.length - 2);
            if (Util.uint16_from_LE(payload, payload.length - 2) != crc)
                throw new DeviceCorruptResponseEx();

            resp.payload = new byte[dlen];
            System.arraycopy(payload, 0, resp.payload, 0, resp.payload.length);
        } else
            resp.payload = new byte[0];

        return resp;
    }

    /**
     * Discards stale reports left in the receive buffer.
     */
    private void purgeRecv() {
        int tries = 0;
        while (hidcon.receiveReport(50) != null) {
            if (tries++ > 25)
                throw new DeviceCmdFailedEx("Purge failed");
        }
    }

    /**
     * Public form with no minimum payload length and the default 1000 ms header timeout.
     */
    public FlashCmdResponse doCmd(int cmd, int status, int addr, byte[] data) {
        return doCmd(cmd, status, addr, data, 0, -1);
    }
    /**
     * Purges before sending, so a stale report is never taken as the reply. It then sends, waits
     * for the header, and checks that cmd and status are echoed. A non-zero confirm status is
     * turned into an exception, and the payload must be at least min_resp_size bytes. A null
     * response means the payload timed out.
     */
    private FlashCmdResponse doCmd(int cmd, int status, int addr, byte[] data, int min_resp_size, int timeout_ms) {
        purgeRecv();
        FlashCmdResponse resp;
        send_FlashCmdType(cmd, status, addr, data);
        if (timeout_ms < 1)
            timeout_ms = 1000;
        resp = recv_FlashCmdType(timeout_ms);
        if (resp == null)
            throw new DeviceCmdTimeoutEx("Resp was null");
        if (resp.cmd != cmd || resp.status != status) {
            SupportLog.log("Expected Response: " + cmd);
            SupportLog.log("Received Response: " + resp.cmd);
            SupportLog.log("Expected status: " + status);
            SupportLog.log("Received status: " + resp.status);
            throw new DeviceCorruptResponseEx();
        }
        if (resp.confirmStatus != 0) {
            if (resp.confirmStatus == cFKCNoDevice)
                throw new KeyGoneEx();
            else if (resp.confirmStatus == cFKCDeviceTimeOut)
                throw new DeviceCmdFailedEx("FlashCmd response was cFKCDeviceTimeOut");
            else
                throw new DeviceCmdFailedEx("FlashCmd expected confirm but got " + resp.confirmStatus);
        }
        if (resp.payload.length < min_resp_size)
            throw new DeviceCmdFailedEx("FlashCmd response too short (expected " + min_resp_size + " but got " + resp.payload.length + ")");
        return resp;
    }

    /**
     * Read device's unique ID.
     * @return unique ID of device
     */
    public DormerexLongId getDeviceId() {
        FlashCmdResponse resp;
        if (deviceId == null) {
            try {
                resp = doCmd(0x01, 0, 0 ,null, 12, -1);
            } catch (DeviceCmdFailedEx e) {
                // just try twice, if it happens
                resp = doCmd(0x01, 0, 0 ,null, 12, -1);
            }

            DormerexLongId id = new DormerexLongId(resp.payload, 4);
            if (!id.IsCrcOK())
                throw new DeviceCmdFailedEx("Corrupt device ID");
            deviceId = id;
        }
        return deviceId;
    }

    /**
     * Shows the first 4 bytes of each packet in hex, which are the bytes doLegacyCmd compares.
     */
    private String summarizeWrongResponse(byte[] sent, byte[] got) {
        int sent_len = 4;
        int got_len = 4;
        StringBuilder str = new StringBuilder();
        str.append("Sent ").append(Util.bytes2hex(sent, false, 0, sent_len));
        str.append("; Got ").append(Util.bytes2hex(got, false, 0, got_len));
        return str.toString();
    }

    private String summarizeWrongResponse(WebHeadType request, WebHeadType response) {
        StringBuilder str = new StringBuilder();
        str.append("Sent Cmd 0x");
        str.append(Integer.toHexString(request.Cmd));
        str.append(", Status 0x");
        str.append(Integer.toHexString(request.Status));
        str.append("; Got Cmd 0x");
        str.append(Integer.toHexString(response.Cmd));
        str.append(", Status 0x");
        str.append(Integer.toHexString(response.Status));
        str.append(", LastCmd 0x");
        str.append(Integer.toHexString(response.LastCmd));
        return str.toString();
    }

    /**
     *
     * @param data firmware data
     * @param offset start of firmware data within data
     * @return new offset
     */
    public int sendDriveFirmwarePacket(byte[] data, int offset) {
        int send_amount = data.length - offset;
        if (send_amount > cMaxIRDataSize)
            send_amount = cMaxIRDataSize;
        byte[] packet = new byte[send_amount];
        System.arraycopy(data, offset, packet, 0, packet.length);
        FlashCmdResponse resp = doCmd(6, (offset>>16)&0xff, offset&0xffff, packet);
        if (resp.cmd != 6 || resp.confirmStatus != 0)
            throw new DeviceCmdFailedEx("Bad response from firmware cmd: " + resp.cmd + ", " + resp.confirmStatus);
        return offset + send_amount;
    }


    private byte[] doLegacyCmd(int cmd, int addr, int len, boolean read) {
        return doLegacyCmd(cmd, addr, len, read, null);
    }
    /**
     * Legacy frame: cmd, a little-endian 16-bit addr, a one-byte length, a status byte and a
     * checksum byte (both 0 here), then any write data. It is sent with one sendAll call. The
     * reply's first 4 bytes must match the request, and byte 4 holds an error code. Because len is
     * stored as one byte, callers keep each request at 255 bytes or fewer.
     */
    private byte[] doLegacyCmd(int cmd, int addr, int len, boolean read, byte[] wdata) {
        byte[] packet = new byte[6 + (wdata != null ? wdata.length : 0)];
        packet[0] = (byte)cmd;  // Cmdbyte
        Util.uint16_to_LE(addr, packet, 1); // Addr
        packet[3] = (byte)len;  // DataLen
        packet[4] = 0;          // KeyCmdStatus
        packet[5] = 0;          // Checksum
        if (wdata != null && wdata.length > 0)
            System.arraycopy(wdata, 0, packet, 6, wdata.length);
        hidcon.sendAll(packet);

        // read response header
        byte[] resp = hidcon.receiveReport(1000);
        if (resp == null)
            throw new DeviceCmdTimeoutEx("Timeout");
        // check first 4 bytes is same
        for (int i=0 ; i < 4 ; ++i) {
            if (resp[i] != packet[i])
                throw new WrongResponseEx("MISMATCH",
                        summarizeWrongResponse(packet, resp));
        }
        byte err = resp[4];
        if (err != 0)
            throw new KeyCommandError(legacy_key.KeyAccessErrorToStr(err),
                    summarizeWrongResponse(packet, resp));

        // Read data starts at offset 6 of the reply header report; any remainder is read with a
        // 250 ms limit, and a shortfall there is a timeout.
        if (read && len > 0) {
            byte[] rdata = new byte[len];
            int amount = resp.length - 6;
            if (amount > rdata.length)
                amount = rdata.length;
            System.arraycopy(resp, 6, rdata, 0, amount);
            if (!hidcon.receiveAll(rdata, amount, rdata.length - amount, 250))
                throw new DeviceCmdTimeoutEx("Timeout");

            return rdata;
        }

        return null;
    }

    private byte[] doLegacyCmdWithRetry(int cmd, int addr, int len, boolean read) {
        return doLegacyCmdWithRetry(cmd, addr, len, read, null, 5);
    }
    /**
     * Makes up to max_tries attempts, sleeping i * 66 ms before attempt i. With 5 tries the sleeps
     * are 66, 132, 198 and 264 ms. Only DeviceCmdFailedEx is retried. When every attempt fails,
     * the first error is thrown, not the last.
     */
    private byte[] doLegacyCmdWithRetry(int cmd, int addr, int len, boolean read, byte[] wdata, int max_tries) {
        DeviceCmdFailedEx orig_err = null;
        for (int i=0 ; i < max_tries ; ++i) {
            if (i > 0) {
                // sleep a few ms before retry
                Util.sleep(i * 66);
                System.out.println("Retrying due to: " + orig_err.getMessage());
            }
            try {
                return doLegacyCmd(cmd, addr, len, read, wdata);
            } catch (DeviceCmdFailedEx e) {
                if (orig_err == null)
                    orig_err = e;
            }
        }
        throw orig_err;
    }

    /**
     * Depends on the key recorded by the most recent real poll, so routing can change only after
     * pollKeyID has run.
     */
    private boolean wasIR32Key() {
        return (lastDockedKey != null && lastDockedKey.productId == 111);
    }

    private byte[] ir32key_doCmd(int cmd, int addr, int len, boolean read) {
        return ir32key_doCmd(cmd, addr, len, read, null);
    }
    /**
     * Carries a legacy key command inside a flash frame, with status set to 0x80 | cmd; for
     * example, cmd 0x05 gives status 0x85. Reads use opcode 0x11 with the length in the header.
     * Writes use opcode 0x10 with the data as payload. The reply must echo the opcode, status and
     * address within 500 ms, and a non-zero confirm status is reported as a key command error.
     */
    private byte[] ir32key_doCmd(int cmd, int addr, int len, boolean read, byte[] wdata) {
        purgeRecv();

        int usbcmd, status = 0x80 | cmd;
        FlashCmdResponse resp;
        if (read) {
            usbcmd = 0x11;
            send_FlashCmdType_fixedDBytes(usbcmd, status, addr, (short) len);
            resp = recv_FlashCmdType(500);
        } else {
            usbcmd = 0x10;
            send_FlashCmdType(usbcmd, status, addr, wdata);
            resp = recv_FlashCmdType(500);
        }
        if (resp == null)
            throw new DeviceCmdTimeoutEx("Resp was null");

        if (resp.cmd != usbcmd || resp.status != status || resp.addr != addr) {
            StringBuilder msg = new StringBuilder();
            msg.append(resp.summarize());
            msg.append("; Sent Cmd 0x").append(usbcmd);
            msg.append(" Sta 0x").append(status);
            msg.append(" Addr ").append(addr);
            throw new DeviceCmdFailedEx("ir32key_doCmd: wrong response: " + msg);
        }
        if (resp.confirmStatus != 0) {
            String err = legacy_key.KeyAccessErrorToStr(resp.confirmStatus);
            throw new KeyCommandError(err, resp.summarize());
        }

        // A read must return exactly len bytes; for a write, any payload length is accepted.
        if (!(!read || resp.payload.length == len))
            throw new DeviceCmdFailedEx("Tried to read " + len + " bytes but got " + resp.payload.length);

        return resp.payload;
    }

    private byte[] ir32key_doCmdWithRetry(int cmd, int addr, int len, boolean read) {
        return ir32key_doCmdWithRetry(cmd, addr, len, read, null, 5);
    }
    /**
     * Same retry scheme as doLegacyCmdWithRetry: delays of i * 66 ms, and the first error is
     * rethrown after the last attempt.
     */
    private byte[] ir32key_doCmdWithRetry(int cmd, int addr, int len, boolean read, byte[] wdata, int max_tries) {
        DeviceCmdFailedEx orig_err = null;
        for (int i=0 ; i < max_tries ; ++i) {
            if (i > 0) {
                // sleep a few ms before retry
                Util.sleep(i * 66);
                System.out.println("Retrying due to: " + orig_err.getMessage());
            }
            try {
                return ir32key_doCmd(cmd, addr, len, read, wdata);
            } catch (DeviceCmdFailedEx e) {
                if (orig_err == null)
                    orig_err = e;
            }
        }
        throw orig_err;
    }

    /**
     * Reads in chunks of at most OptimalScriptPacketPayloadSize bytes, advancing the address by
     * the bytes already read. For example, len 5000 is read as 2048 bytes at addr, 2048 at addr +
     * 2048 and 904 at addr + 4096.
     */
    public byte[] ir32key_legacyRead(int cmd, int addr, int len) {
        if (len <= OptimalScriptPacketPayloadSize) {
            return ir32key_doCmdWithRetry(cmd, addr, len, true);
        } else {
            byte[] result = new byte[len];
            int offset = 0;
            while (offset < len) {
                int req_size = len - offset;
                if (req_size > OptimalScriptPacketPayloadSize)
                    req_size = OptimalScriptPacketPayloadSize;
                byte[] part = ir32key_doCmdWithRetry(cmd, addr + offset, req_size, true);
                System.arraycopy(part, 0, result, offset, req_size);
                offset += req_size;
            }
            return result;
        }
    }

    /**
     * Writes in chunks like ir32key_legacyRead does; the part buffer is reallocated only for the
     * shorter final chunk.
     */
    private void ir32key_legacyWrite(int cmd, int addr, byte[] data) {
        if (data.length <= OptimalScriptPacketPayloadSize) {
            ir32key_doCmdWithRetry(cmd, addr, data.length, false, data, 5);
        } else {
            byte[] part = new byte[OptimalScriptPacketPayloadSize];
            int offset = 0;
            while (offset < data.length) {
                int req_size = data.length - offset;
                if (req_size > OptimalScriptPacketPayloadSize)
                    req_size = OptimalScriptPacketPayloadSize;
                if (part.length != req_size)
                    part = new byte[req_size];
                System.arraycopy(data, offset, part, 0, req_size);
                ir32key_doCmdWithRetry(cmd, addr + offset, req_size, false, part, 5);
                offset += req_size;
            }
        }
    }

    @Override
    public byte[] legacyKeyRead(int cmd, int addr, int len) {
        if (wasIR32Key()) {
            return ir32key_legacyRead(cmd, addr, len);
        } else {
            purgeRecv();
            if (len <= 56) {
                return doLegacyCmdWithRetry(cmd, addr, len, true);
            } else {
                byte[] result = new byte[len];
                int offset = 0;
                while (offset < len) {
                    int req_size = len - offset;
                    if (req_size > 56)
                        req_size = 56;
                    byte[] part = doLegacyCmdWithRetry(cmd, addr + offset, req_size, true);
                    System.arraycopy(part, 0, result, offset, req_size);
                    offset += req_size;
                }
                return result;
            }
        }
    }

    @Override
    public void legacyKeyWrite(int cmd, int addr, byte[] data) {
        if (wasIR32Key()) {
            ir32key_legacyWrite(cmd, addr, data);
        } else {
            if (data.length <= 255) {
                doLegacyCmdWithRetry(cmd, addr, data.length, false, data, 5);
            } else {
                byte[] part = new byte[255];
                int offset = 0;
                while (offset < data.length) {
                    int req_size = data.length - offset;
                    if (req_size > 255)
                        req_size = 255;
                    if (part.length != req_size)
                        part = new byte[req_size];
                    System.arraycopy(data, offset, part, 0, req_size);
                    doLegacyCmdWithRetry(cmd, addr + offset, req_size, false, part, 5);
                    offset += req_size;
                }
            }
        }
    }

    private static final int KEY_POLL_RATE_MS = 1000;

    private ResponseCheckFunc responseCheckFunc;
    /**
     * When less than KEY_POLL_RATE_MS has passed, it returns and the cached fields stay as they
     * are. Otherwise it first tries flash opcode 0x11 with a 2000 ms limit, ignoring any
     * exception. On success it records the fob from the payload and leaves lastDockedKey null. If
     * that try gives no ID, it reads 8 bytes with legacy cmd 1, and a CRC-checked ID becomes
     * lastDockedKey. Key and device errors are only printed.
     */
    private void pollKeyID()
    {
        if (timeSinceKeyPoll.elapsedMillis() < KEY_POLL_RATE_MS)
            return;
        lastDockedKey = null;

        purgeRecv();

        try {
            DormerexLongId vid = null;
            try {
                FlashCmdResponse resp = doCmd(0x11, 0, 0, null, 0, 2000);
                vid = new DormerexLongId(resp.payload, 0);
                lastDockedFob = new FobInfo(new FobConfigureType(resp.payload), null);
            } catch (Exception e) { }

            if (vid == null) {
                // fall back to the legacy key ID read
                byte[] dev_id = doLegacyCmd(1, 0, 8, true);
                DormerexLongId vl_id = new DormerexLongId(dev_id, 0);
                if (!vl_id.IsCrcOK())
                    throw new DeviceCmdFailedEx("Corrupt key ID");
                lastDockedKey = vl_id;
            }
        } catch (KeyCommandError e) {
            // ignore, key might be removed
            if (!e.isKeyGone())
                System.out.println("Ignoring " + e.getMessage());
        } catch (DeviceCmdFailedEx e) {
            System.out.println("Ignoring " + e.getMessage());
        }

        timeSinceKeyPoll.restart();
    }

    /**
     * Runs at most one poll, which may be skipped by the throttle. When nothing is recorded, it
     * sleeps out the rest of timeout_ms and returns null; for example, a 3000 ms timeout with a
     * 400 ms poll sleeps 2600 ms. Otherwise it returns the key and fob at once, and either one may
     * be null.
     */
    public Pair<DormerexLongId,FobInfo> waitForKeyIn(int timeout_ms) {
        timer.restart();

        pollKeyID();

        if (lastDockedKey == null && lastDockedFob == null) {
            // nothing docked: wait out the rest of the timeout
            int remaining = timeout_ms - timer.elapsedMillis();
            if (remaining > 0)
                Util.sleep(remaining);
            return null;
        }

        return new Pair<DormerexLongId,FobInfo>(lastDockedKey, lastDockedFob);
    }

    /**
     * @return null if no key inserted
     */
    public DormerexLongId getDockedKey() {
        return getDockedKey(false);
    }
    public DormerexLongId getDockedKey(boolean force) {
        if (force)
            timeSinceKeyPoll.restart();
        pollKeyID();
        return lastDockedKey;
    }

    /**
     * The labelled block is left early only when a poll and a second check 333 ms later both find
     * no key, and then it returns true. Otherwise it sleeps out the remainder of timeout_ms on the
     * shared timer and returns false.
     */
    public boolean waitForKeyOut(int timeout_ms) {
        timer.restart();

        keyInserted:
        {
            pollKeyID();
            if (lastDockedKey == null) {
                // may be transitioning on/off.. try again
                Util.sleep(333);
                timeSinceKeyPoll.restart();
                pollKeyID();
                if (lastDockedKey == null)
                    break keyInserted;
            }
            // If key is/was inserted, just wait for full duration
            int remaining = timeout_ms - timer.elapsedMillis();
            if (remaining > 0)
                Util.sleep(remaining);
            return false;
        }

        return true;
    }

    @Override
    public String getDeviceAddr() {
        return null;
    }

    /**
     * Both factories pass this object as the transport for the command classes; this one also
     * passes the cancel checker.
     */
    public CyberKey3Commands makeCyberKey3(DormerexLongId id) {
        return new CyberKey3Commands(this, cancelChecker);
    }

    public IR32KeyCommands makeIR32KeyCommands(DormerexLongId dev_id) {
        IR32KeyFileIO fileio = new IR32KeyFileIOViaExtraParams(this);
        return new IR32KeyCommands(fileio, this);
    }

    /**
     * Sent as opcode cFLCConfigFob with status 0xd5 and the packet index as the address, a 1500 ms
     * limit and a required reply of at least 2 bytes. Content must be cMaxIRDataSize bytes or
     * fewer and, except for SPT_SmartResendResponse, at least 2 bytes long. The resend type is
     * replaced by its own 2-byte code. The echoed address must equal packet_ix.
     */
    private byte[] superkeySmartPacket(int service, int packet_ix, byte[] content) {
        if (content.length > cMaxIRDataSize)
            throw new IllegalArgumentException("SmartPacket over IrDA cannot exceed " + cMaxIRDataSize);

        if (service != ScriptPacketType.SPT_SmartResendResponse) {
            if (content.length < 2)
                throw new IllegalArgumentException("SmartPacket payload too short (packet type " + service + ")");
        }
        else {
            // this packet type carries only its own type code
            byte[] new_content = new byte[2];
            Util.uint16_to_LE(service, new_content, 0);
            content = new_content;
        }

        FlashCmdResponse resp = doCmd(cFLCConfigFob, 0xd5, packet_ix, content, 2, 1500);
        if (resp.addr != packet_ix)
            throw new DeviceCmdFailedEx("FlashCmd SmartPacket response has wrong seqNum");

        return resp.payload;
    }

    /**
     * Prefixes the data with an 8-byte header: a little-endian 32-bit offset, then the total size.
     * This leaves room for at most cMaxIRDataSize - 8 = 2552 data bytes. The address is (offset +
     * 33) & 0xffff; for example, offset 0x10000 gives 33.
     */
    private void superkeySendFirmwarePacket(int offset, int totalSize, byte[] packetData) {
        if (packetData.length + 8 > cMaxIRDataSize)
            throw new IllegalArgumentException("Firwmare packet over IrDA cannot exceed " + (cMaxIRDataSize-8));
        byte[] data = new byte[packetData.length + 8];
        Util.uint32_to_LE(offset, data, 0);
        Util.uint32_to_LE(totalSize, data, 4);
        System.arraycopy(packetData, 0, data, 8, packetData.length);
        final int always_starts_with = 33;
        int addr = (offset + always_starts_with) & 0xffff;
        doCmd(cFLCConfigFob, 0xd0, addr, data, 0, 1500);
    }

    public WebHeadType sendWebHead(WebHeadType toSend) {
        return sendWebHead(toSend, -1);
    }
    /**
     * Handles only the two request forms below; any other Cmd throws a plain RuntimeException,
     * which is not caught and so is not retried. maxRetries below 1 becomes 3, and cancellation is
     * checked before each attempt. After KeyGoneEx it calls CheckCancel(333) before trying again.
     * Retries stop after 5000 ms on the shared timer.
     */
    public WebHeadType sendWebHead(WebHeadType toSend, int maxRetries) {

        WebHeadType toReturn = new WebHeadType(0);
        if (maxRetries < 1)
            maxRetries = 3;
        Throwable last_error = null;
        timer.restart();
        for (int retry=0 ; retry < maxRetries ; retry++) {
            cancelChecker.CheckCancel();
            try {
                // Param1 is the service code and Param2 the packet index. The reply's Param1 is
                // the first 2 payload bytes read as little-endian, which is why
                // superkeySmartPacket requires at least 2 reply bytes.
                if (toSend.Cmd == WFKCommandCodes.cWFKSmartPacket) {
                    //special handling for supported commands
                    if (toSend.data == null)
                        toSend.data = new byte[0];
                    int oper_code = toSend.Param1;
                    int seq_num = toSend.Param2;
                    toReturn.data = superkeySmartPacket(oper_code, seq_num, toSend.data);
                    int result = Util.uint16_from_LE(toReturn.data, 0);
                    toReturn.Cmd = WFKCommandCodes.cWFKConfirm;
                    toReturn.Param1 = result;
                    toReturn.Param2 = toSend.Param2;
                } else if (toSend.Cmd == 80 && toSend.Param1 == 0) {
                    superkeySendFirmwarePacket(toSend.Pointer1, toSend.Pointer2, toSend.data);
                    toReturn.Cmd = WFKCommandCodes.cWFKConfirm;
                    toReturn.LastCmd = toSend.Cmd;
                    toReturn.Pointer1 = toSend.Pointer1;
                    toReturn.Pointer2 = toSend.Pointer2;
                    toReturn.Param1 = toSend.Param1;
                    toReturn.Param2 = toSend.Param2;
                } else
                    throw new RuntimeException("WebHead Cmd " + toSend.Cmd + " not implemented for the Encoder 10");

                return toReturn;
            } catch (KeyGoneEx e) {
                // ignore
                last_error = e;
                cancelChecker.CheckCancel(333);
            } catch (DeviceCmdFailedEx e) {
                last_error = e;
                // ignore
            }

            // after 5 seconds of retries, stop
            if (timer.elapsedMillis() > 5000)
                break;
        }

        // At least one attempt always runs and success returns early, so last_error is set by the
        // time this line is reached.
        throw (RuntimeException)last_error;
    }

    public CancelChecker getCancelChecker() {
        return cancelChecker;
    }

    /**
     * Uploads content by calling sendFirmwarePacket repeatedly, taking the next offset from each
     * step's int response, and stops with success set to false on a negative offset. After each
     * successful step the accumulated text is replaced by a percentage. For example, 5000 bytes
     * give offsets 2560 and then 5000, shown as 51.2% and then 100.0%.
     */
    public FobResponse sendConfigFile(int configType, byte[] content) throws DeviceCmdFailedException, ICancellable.CancelException {
        FobResponse toReturn = new FobResponse();
        toReturn.setMessage(toReturn.getMessage() + "inside sendConfigFile, size: " + content.length + "\n");
        int currentIndex = 0;
        while(currentIndex < content.length){
            FobResponse stepResponse = sendFirmwarePacket(configType, content, currentIndex);
            toReturn.setMessage(toReturn.getMessage() + "sendFirmwarePacket:\n");
            toReturn.setMessage(toReturn.getMessage() + stepResponse.getMessage());
            toReturn.setMessage(toReturn.getMessage() + "--end sendFirmwarePacket--\n");
            currentIndex = stepResponse.getIntResponse();
            if(currentIndex < 0){
                String errorMsg = "loading a config file failed, offset: " + currentIndex;
                SupportLog.log(errorMsg);
                toReturn.setMessage(toReturn.getMessage() + errorMsg + "\n");
                toReturn.setSuccess(false);
                return toReturn;
            }
            else{
                double progress = currentIndex;
                double total = content.length;
                toReturn.setMessage("  " + ((progress / total) * 100.0)+"%");
                toReturn.setSuccess(true);
            }
        }

        return toReturn;

    }

    /**
     * Rejects an index outside 0 to content.length - 1 with -1. It puts bits 16-23 of the index in
     * status and the low 16 bits in the address; for example, index 70000 (0x11170) gives status
     * 0x01 and address 0x1170. It sends up to cMaxIRDataSize bytes with configType as the opcode.
     * doCmd throws on timeout or mismatch, so those cases arrive as exceptions rather than as -1.
     */
    public FobResponse sendFirmwarePacket(int configType, byte[] content, int index) throws DeviceCmdFailedException, ICancellable.CancelException {
        FobResponse toReturn = new FobResponse();
        int fileSize = content.length;
        if (index < 0){
            toReturn.setMessage("negative offset");
            toReturn.setSuccess(false);
            toReturn.setIntResponse(-1);
            return toReturn;
        }

        if (index >= fileSize) {
            toReturn.setMessage("offset >= fileSize");
            toReturn.setSuccess(false);
            toReturn.setIntResponse(-1);
            return toReturn;
        }

        int Address = index &0xFFFF;
        byte Status = (byte)((index >> 16) & 0xFF);


        int chunkSize = fileSize - index;
        if(chunkSize > cMaxIRDataSize)
            chunkSize = cMaxIRDataSize;

        byte[] data = new byte[chunkSize];
        System.arraycopy(content, index, data, 0, chunkSize);

        FlashCmdResponse response = doCmd(configType, Status, Address, data);

        if(response == null){
            toReturn.setMessage("Response was null!\n");
            toReturn.setSuccess(false);
            toReturn.setIntResponse(-1);            return toReturn;
        }
        else{
            toReturn.setSuccess(true);
            toReturn.setIntResponse(index + data.length);
            return toReturn;
      }
    }
}
