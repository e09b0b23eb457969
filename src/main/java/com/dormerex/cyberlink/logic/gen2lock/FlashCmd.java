/*
 * Builds and parses the frames of one device command. A caller fills Cmd, Status, Addr and either
 * Payload or ReadCount. ToBytes then produces an 8-byte header whose last 2 bytes are a CRC16 of
 * the first 6, followed, when there is a payload, by the payload and its own CRC16. When the
 * device answers, ParseHeaderBytes reads the 8-byte response header into the same object,
 * overwriting Cmd, Status and Addr, records any error code from the CRC slot in ResponseError, and
 * returns how many data bytes follow.
 */
package com.dormerex.cyberlink.logic.gen2lock;

import com.dormerex.cyberlink.logic.DeviceCmdFailedEx;
import com.dormerex.cyberlink.logic.DeviceCorruptResponseEx;
import com.dormerex.cyberlink.logic.SupportLog;
import com.dormerex.cyberlink.logic.Util;
import com.dormerex.cyberlink.logic.generated.FlashCmdHeader;
import com.dormerex.cyberlink.logic.struct_code_gen.LittleEndian;

import java.util.Locale;

public class FlashCmd {
    /**
     * Upper bound for an outgoing payload, for ReadCount, and for the data length a response
     * header may announce.
     */
    public static final int MaxPayload = 2560;
    public static final int HeaderSize = 8;

    public String DebugName; // for logging/debugging
    public int Cmd;
    public int Status;
    public int Addr;
    public int ReadCount; // request to read N bytes from device
    public byte[] Payload; // payload bytes to send to device

    /**
     * A value of 0 or more is written as the payload CRC in place of the computed one; it has no
     * effect on frames without a payload.
     */
    public int overridePayloadCrc = -1; // -1 to use real crc

    /**
     * Both constructors set this to 1.
     */
    public int maxSendAttempts;

    // response handling

    public Constants.KLConfirmStatus ResponseError;

    public FlashCmd(String debugName, int cmd, int status) {
        DebugName = debugName;
        Cmd = cmd;
        Status = status;
        maxSendAttempts = 1;
    }

    public FlashCmd(String debugName, Constants.Cmd cmd, Constants.CmdStatus status) {
        DebugName = debugName;
        Cmd = cmd.value;
        Status = status.value;
        maxSendAttempts = 1;
    }

    // compare protocol data, ignore debugging fields
    public boolean isMatched(FlashCmd other) {
        // The high bit of Cmd is ignored, so 0xB0 matches 0x30, while Status and Addr must be
        // equal.
        return ((other.Cmd & 0x7f) == (this.Cmd & 0x7f) &&
                other.Status == this.Status &&
                other.Addr == this.Addr);
    }

    private void writeHeaderWithCrc(FlashCmdHeader header, byte[] buf) {
        // write header without crc16
        header.ToBytes(buf, 0);

        // calculate and write crc16 in the last 2 bytes of header
        int crc = Util.Crc16(buf, 0, HeaderSize - 2);
        header.crc = crc;
        // The CRC goes little-endian into offsets 6 and 7, where getHeaderCRC reads it back.
        LittleEndian.writeUInt16(header.crc, buf, HeaderSize - 2);
    }

    /**
     * Serializes the whole frame just to read that CRC, so it throws the same range errors as
     * ToBytes.
     */
    public int getHeaderCRC() {
        byte[] buf = ToBytes();
        return Util.uint16_from_LE(buf, HeaderSize - 2);
    }

    public byte[] ToBytes() {
        // Cmd and Status must fit in one byte and Addr in two. A violation is logged and throws
        // IllegalArgumentException before anything is built.
        if (Cmd < 0 || Cmd > 0xff) {
            SupportLog.log("Cmd out of range");
            throw new IllegalArgumentException("Cmd out of range");
        }
        if (Status < 0 || Status > 0xff) {
            SupportLog.log("status out of range");
            throw new IllegalArgumentException("Status out of range");
        }
        if (Addr < 0 || Addr > 0xffff) {
            SupportLog.log("addr out of range");
            throw new IllegalArgumentException("Addr out of range");
        }

        FlashCmdHeader header = new FlashCmdHeader();
        header.cmd = Cmd;
        header.status = (byte) Status;
        header.addr = Addr;

        // An empty array is treated like null, so the frame falls through to the form without a
        // payload.
        if (Payload != null && Payload.length > 0) {
            int dbytes = Payload.length;
            if (dbytes > MaxPayload) {
                throw new IllegalArgumentException("FlashCmd payload too large");
            }
            // A 100-byte payload gives a 110-byte frame: header at 0 to 7, data at 8 to 107,
            // payload CRC at 108 to 109; the largest payload, 2560 bytes, gives 2570.
            header.dbytes = dbytes;

            // create array of header + payload + payload crc16
            byte[] buf = new byte[HeaderSize + dbytes + 2];

            writeHeaderWithCrc(header, buf);

            // payload data
            System.arraycopy(Payload, 0, buf, HeaderSize, dbytes);

            // crc16 of payload
            int crc;
            if (overridePayloadCrc >= 0) {
                crc = overridePayloadCrc;
            } else {
                crc = Util.Crc16(Payload, 0, dbytes);
            }
            LittleEndian.writeUInt16(crc, buf, HeaderSize + dbytes);

            return buf;
        }

        // payload-less command, maybe include ReadCount

        if (ReadCount > 0) {
            if (ReadCount > MaxPayload) {
                throw new IllegalArgumentException("ReadCount too large");
            }
            // Without a payload, dbytes carries ReadCount, the number of bytes asked for in reply.
            // ReadCount is ignored whenever a payload is present.
            header.dbytes = ReadCount;
        }

        byte[] buf = new byte[HeaderSize];
        writeHeaderWithCrc(header, buf);
        return buf;
    }

    // returns number of dbytes expected to follow this header
    public int ParseHeaderBytes(byte[] headerBuf) {
        // an all-zero header is treated as a corrupt response
        boolean allZeros = true;
        // headerBuf must hold at least HeaderSize bytes.
        for (int i = 0; i < HeaderSize; i++) {
            if (headerBuf[i] != 0) {
                allZeros = false;
                break;
            }
        }
        if (allZeros) {
            throw new DeviceCorruptResponseEx();
        }

        FlashCmdHeader header = FlashCmdHeader.FromBytes(headerBuf, 0);

        // These fields are overwritten before the checks below, so even a rejected header replaces
        // the request's Cmd, Status and Addr.
        Cmd = header.cmd;
        Status = header.status;
        Addr = header.addr;

        // the crc field is also used for error codes!
        if (header.crc > 32) {
            // Any value above 32, the largest KLConfirmStatus code, is taken as corruption.
            throw new DeviceCorruptResponseEx();
        }
        Constants.KLConfirmStatus crcAsError = null;
        for (Constants.KLConfirmStatus status : Constants.KLConfirmStatus.values()) {
            if (status.value == header.crc) {
                crcAsError = status;
                break;
            }
        }
        // A code of 0 sets CmdSuccess, so a non-null ResponseError does not by itself mean
        // failure. Codes 22 to 31 match nothing and leave ResponseError as it was.
        if (crcAsError != null) {
            ResponseError = crcAsError;
        }

        // A dbytes above MaxPayload throws. Otherwise it is the number of data bytes the caller
        // reads next, possibly 0.
        if (header.dbytes > MaxPayload) {
            throw new DeviceCmdFailedEx("response dbytes too large");
        }

        return header.dbytes;
    }

    /**
     * DBytes shows the outgoing Payload length, not ReadCount or a response's dbytes. Err appears
     * only once ResponseError is set, shown as its numeric code, and Locale.US keeps the number
     * formats the same on every device.
     */
    public String ToString() {
        int payloadLen = 0;
        if (Payload != null) {
            payloadLen = Payload.length;
        }

        if (ResponseError != null) {
            return String.format(Locale.US, "Cmd 0x%x, Status 0x%x, DBytes %d, Addr 0x%x, Err %d",
                    Cmd, Status, payloadLen, Addr, ResponseError.value);
        } else {
            return String.format(Locale.US, "Cmd 0x%x, Status 0x%x, DBytes %d, Addr 0x%x",
                    Cmd, Status, payloadLen, Addr);
        }
    }
}
