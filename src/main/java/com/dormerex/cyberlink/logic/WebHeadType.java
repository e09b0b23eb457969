/*
 * Encodes and decodes a 24-byte little-endian command header that can be followed by a payload and
 * the payload's own CRC16. FromBytes checks the header CRC over the first 22 bytes before it
 * parses any field, and it treats a zero Cmd as no header. ToBytes works the other way: it sets
 * DBytes from data, writes the fields, computes the header CRC, then appends the payload and its
 * CRC. FromBytes never reads or fills the payload.
 */
package com.dormerex.cyberlink.logic;

public class WebHeadType {
    /**
     * 22 bytes of fields plus a 2-byte CRC16 at offset 22.
     */
    public static final int WIRE_SIZE = 24;

    public int Cmd;
    public int Status;
    public int DBytes;
    public int Pointer1;
    public int Pointer2;
    public int Param1;
    public int Param2;
    public int LastCmd;
    public int CRC16;
    public byte[] data;

    public WebHeadType(int cmd, int status) {
        Cmd = cmd;
        Status = status;
    }

    public WebHeadType(int cmd) {
        Cmd = cmd;
    }

    public WebHeadType() {
    }

    public static WebHeadType FromBytes(byte[] data, int pos) {
        // The stored CRC sits in the last two header bytes and must equal the CRC of bytes
        // pos..pos+21, so data needs at least pos+24 bytes. A mismatch returns null.
        int crc16 = Util.uint16_from_LE(data, pos + WIRE_SIZE - 2);
        if (crc16 != Util.Crc16(data, pos, WIRE_SIZE - 2)) {
            return null;
        }
        WebHeadType res = new WebHeadType();
        res.Cmd = Util.uint16_from_LE(data, pos);
        pos += 2;
        res.Status = Util.uint16_from_LE(data, pos);
        pos += 2;
        res.DBytes = Util.uint32_from_LE(data, pos);
        pos += 4;
        res.Pointer1 = Util.uint32_from_LE(data, pos);
        pos += 4;
        res.Pointer2 = Util.uint32_from_LE(data, pos);
        pos += 4;
        res.Param1 = Util.uint16_from_LE(data, pos);
        pos += 2;
        res.Param2 = Util.uint16_from_LE(data, pos);
        pos += 2;
        res.LastCmd = Util.uint16_from_LE(data, pos);
        res.CRC16 = crc16;
        // Null therefore means either a CRC mismatch or an empty header.
        if (res.Cmd == 0) {
            // empty header, nothing to return
            return null;
        } else {
            return res;
        }
    }

    public byte[] ToBytes() {
        return ToBytes(false);
    }

    /**
     * isResponse sets bit 0x8000 of Cmd only in the output bytes, not in the Cmd field, so Cmd
     * 0x0012 goes on the wire as 0x8012.
     */
    public byte[] ToBytes(boolean isResponse) {
        byte[] res;
        // DBytes is always overwritten from data, so a value the caller set beforehand is ignored.
        // A 10-byte payload gives 24 + 10 + 2 = 36 bytes, and a null or empty payload gives
        // exactly 24.
        if (data == null || data.length == 0) {
            DBytes = 0;
            res = new byte[WIRE_SIZE];
        } else {
            DBytes = data.length;
            res = new byte[WIRE_SIZE + DBytes + 2];
        }
        Util.uint16_to_LE(isResponse ? Cmd | 0x8000 : Cmd, res, 0);
        Util.uint16_to_LE(Status, res, 2);
        Util.uint32_to_LE(DBytes, res, 4);
        Util.uint32_to_LE(Pointer1, res, 8);
        Util.uint32_to_LE(Pointer2, res, 12);
        Util.uint16_to_LE(Param1, res, 16);
        Util.uint16_to_LE(Param2, res, 18);
        Util.uint16_to_LE(LastCmd, res, 20);
        // All 22 field bytes must be written before this CRC is taken. The CRC is also kept in the
        // CRC16 field.
        CRC16 = Util.Crc16(res, 0, 22);
        Util.uint16_to_LE(CRC16, res, 22);
        if (DBytes > 0) {
            System.arraycopy(data, 0, res, WIRE_SIZE, DBytes);
            // This CRC covers only the payload and is placed directly after it.
            Util.uint16_to_LE(Util.Crc16(data, 0, data.length), res, WIRE_SIZE + DBytes);
        }
        return res;
    }
}
