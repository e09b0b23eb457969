/*
 * Converts a fixed 36-byte little-endian download header to public fields and back. FromBytes
 * parses it at an offset, the ToBytes overloads write it, DebugString reports each field in layout
 * order, and SelfTest round-trips random values and requires every field to survive. In order, the
 * layout is: magic (4 bytes), a 6-byte legacySerial, eventDataCrc (2), totalFileSize (4),
 * lockSerial (4), headerCrc (2), formatVer and numInfoBytes (1 each), totalEventBytes (4), year
 * (2), and six single bytes from month to pad2.
 */
package com.dormerex.cyberlink.logic.generated;

import com.dormerex.cyberlink.logic.struct_code_gen.DebugStringBuilder;
import com.dormerex.cyberlink.logic.struct_code_gen.FieldNotEqualEx;
import com.dormerex.cyberlink.logic.struct_code_gen.InvalidStructData;
import com.dormerex.cyberlink.logic.struct_code_gen.LittleEndian;
import com.dormerex.cyberlink.logic.struct_code_gen.TestRand;

public class Gen2DownloadHeaderVer21 {
    /**
     * Sum of the field sizes: 4 + 6 + 2 + 4 + 4 + 2 + 1 + 1 + 4 + 2 + 6 × 1 = 36.
     */
    public static final int TotalSize = 36;
    /**
     * Unsigned 32-bit values are held in long, and 16- and 8-bit ones in int. That way each stays
     * non-negative across its full range: up to 4294967295, 65535 or 255.
     */
    public long magic;
    public byte[] legacySerial = new byte[6];
    public int eventDataCrc;
    public long totalFileSize;
    public long lockSerial;
    public int headerCrc;
    public int formatVer;
    public int numInfoBytes;
    public long totalEventBytes;
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;
    public int pad2;
    /**
     * Checks only that 36 bytes remain after off. Magic is not compared with any expected value
     * and neither CRC is recomputed, so a header with wrong values still parses and those fields
     * are carried as stored.
     */
    public static Gen2DownloadHeaderVer21 FromBytes(byte[] src, int off) {
        if ((src.length - off) < TotalSize) throw new InvalidStructData("data too short for Gen2DownloadHeaderVer21");
        Gen2DownloadHeaderVer21 out = new Gen2DownloadHeaderVer21();
        out.magic = LittleEndian.readUInt32(src, off + 0);
        System.arraycopy(src, off + 4, out.legacySerial, 0, out.legacySerial.length);
        // Two-byte fields are read low byte first. For example, bytes 34 12 at off + 10 give
        // eventDataCrc 0x1234 = 4660.
        out.eventDataCrc = LittleEndian.readUInt16(src, off + 10);
        out.totalFileSize = LittleEndian.readUInt32(src, off + 12);
        out.lockSerial = LittleEndian.readUInt32(src, off + 16);
        out.headerCrc = LittleEndian.readUInt16(src, off + 20);
        out.formatVer = LittleEndian.readUInt8(src, off + 22);
        out.numInfoBytes = LittleEndian.readUInt8(src, off + 23);
        out.totalEventBytes = LittleEndian.readUInt32(src, off + 24);
        out.year = LittleEndian.readUInt16(src, off + 28);
        out.month = LittleEndian.readUInt8(src, off + 30);
        out.day = LittleEndian.readUInt8(src, off + 31);
        out.hour = LittleEndian.readUInt8(src, off + 32);
        out.minute = LittleEndian.readUInt8(src, off + 33);
        out.second = LittleEndian.readUInt8(src, off + 34);
        // pad2 fills the last byte so the record ends at 36. It is read and written like any other
        // field, so whatever it holds survives a round trip.
        out.pad2 = LittleEndian.readUInt8(src, off + 35);
        return out;
    }
    /**
     * Writes at off with no length check of out. The offsets must match those in FromBytes or
     * SelfTest's round trip fails. legacySerial is copied as a fixed 6 bytes whatever its array
     * length.
     */
    public void ToBytes(byte[] out, int off) {
        LittleEndian.writeUInt32(magic, out, off + 0);
        System.arraycopy(legacySerial, 0, out, off + 4, 6);
        LittleEndian.writeUInt16(eventDataCrc, out, off + 10);
        LittleEndian.writeUInt32(totalFileSize, out, off + 12);
        LittleEndian.writeUInt32(lockSerial, out, off + 16);
        LittleEndian.writeUInt16(headerCrc, out, off + 20);
        LittleEndian.writeUInt8(formatVer, out, off + 22);
        LittleEndian.writeUInt8(numInfoBytes, out, off + 23);
        LittleEndian.writeUInt32(totalEventBytes, out, off + 24);
        LittleEndian.writeUInt16(year, out, off + 28);
        LittleEndian.writeUInt8(month, out, off + 30);
        LittleEndian.writeUInt8(day, out, off + 31);
        LittleEndian.writeUInt8(hour, out, off + 32);
        LittleEndian.writeUInt8(minute, out, off + 33);
        LittleEndian.writeUInt8(second, out, off + 34);
        LittleEndian.writeUInt8(pad2, out, off + 35);
    }
    public byte[] ToBytes() {
        byte[] buf = new byte[TotalSize];
        ToBytes(buf, 0);
        return buf;
    }
    public void DebugString(DebugStringBuilder b) {
        b.addUInt32("magic", magic);
        b.addBytes("legacySerial", legacySerial);
        b.addUInt16("eventDataCrc", eventDataCrc);
        b.addUInt32("totalFileSize", totalFileSize);
        b.addUInt32("lockSerial", lockSerial);
        b.addUInt16("headerCrc", headerCrc);
        b.addUInt8("formatVer", formatVer);
        b.addUInt8("numInfoBytes", numInfoBytes);
        b.addUInt32("totalEventBytes", totalEventBytes);
        b.addUInt16("year", year);
        b.addUInt8("month", month);
        b.addUInt8("day", day);
        b.addUInt8("hour", hour);
        b.addUInt8("minute", minute);
        b.addUInt8("second", second);
        b.addUInt8("pad2", pad2);
    }
    /**
     * All fields come from one TestRand. assertEqualFields throws FieldNotEqualEx at the first
     * field that differs after writing and parsing, which points to an offset or width that
     * FromBytes and ToBytes disagree on.
     */
    public static void SelfTest() {
        TestRand rand = new TestRand();
        Gen2DownloadHeaderVer21 src = new Gen2DownloadHeaderVer21();
        src.fillRand(rand);

        byte[] buf = src.ToBytes();
        Gen2DownloadHeaderVer21 dst = Gen2DownloadHeaderVer21.FromBytes(buf, 0);
        src.assertEqualFields(dst);
    }

    public void fillRand(TestRand r) {
        magic = r.nextUInt32();
        r.nextBytes(legacySerial);
        eventDataCrc = r.nextUInt16();
        totalFileSize = r.nextUInt32();
        lockSerial = r.nextUInt32();
        headerCrc = r.nextUInt16();
        formatVer = r.nextUInt8();
        numInfoBytes = r.nextUInt8();
        totalEventBytes = r.nextUInt32();
        year = r.nextUInt16();
        month = r.nextUInt8();
        day = r.nextUInt8();
        hour = r.nextUInt8();
        minute = r.nextUInt8();
        second = r.nextUInt8();
        pad2 = r.nextUInt8();
    }

    public void assertEqualFields(Gen2DownloadHeaderVer21 o) {
        if (this.magic != o.magic) throw new FieldNotEqualEx();
        for (int i = 0; i < 6; i++) if (this.legacySerial[i] != o.legacySerial[i]) throw new FieldNotEqualEx();
        if (this.eventDataCrc != o.eventDataCrc) throw new FieldNotEqualEx();
        if (this.totalFileSize != o.totalFileSize) throw new FieldNotEqualEx();
        if (this.lockSerial != o.lockSerial) throw new FieldNotEqualEx();
        if (this.headerCrc != o.headerCrc) throw new FieldNotEqualEx();
        if (this.formatVer != o.formatVer) throw new FieldNotEqualEx();
        if (this.numInfoBytes != o.numInfoBytes) throw new FieldNotEqualEx();
        if (this.totalEventBytes != o.totalEventBytes) throw new FieldNotEqualEx();
        if (this.year != o.year) throw new FieldNotEqualEx();
        if (this.month != o.month) throw new FieldNotEqualEx();
        if (this.day != o.day) throw new FieldNotEqualEx();
        if (this.hour != o.hour) throw new FieldNotEqualEx();
        if (this.minute != o.minute) throw new FieldNotEqualEx();
        if (this.second != o.second) throw new FieldNotEqualEx();
        if (this.pad2 != o.pad2) throw new FieldNotEqualEx();
    }

}
