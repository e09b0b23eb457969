/*
 * Converts a fixed 256-byte little-endian record to public fields and back. FromBytes parses a
 * record at an offset, the two ToBytes overloads write one, and DebugString passes each field to a
 * builder in layout order. The layout is five single bytes at 0 to 4, a 3-byte Tmp block at 5 to
 * 7, seven unsigned 32-bit values at 8 to 35, and a 220-byte FData block at 36 to 255. SelfTest
 * writes a randomly filled instance, parses the bytes back and requires every field to match, so
 * an offset changed in one method must be changed in the others.
 */
package com.dormerex.cyberlink.logic.generated;

import com.dormerex.cyberlink.logic.struct_code_gen.DebugStringBuilder;
import com.dormerex.cyberlink.logic.struct_code_gen.FieldNotEqualEx;
import com.dormerex.cyberlink.logic.struct_code_gen.InvalidStructData;
import com.dormerex.cyberlink.logic.struct_code_gen.LittleEndian;
import com.dormerex.cyberlink.logic.struct_code_gen.TestRand;

public class FlashFileType {
    /**
     * Byte length of the record: the last block's offset plus its size, 36 + 220 = 256. FromBytes
     * needs at least this many bytes, and the no-argument ToBytes allocates exactly this many.
     */
    public static final int TotalSize = 256;
    public int ECode;
    public int ConType;
    public int ProductID;
    public int SVersion;
    public int BVersion;
    public byte[] Tmp = new byte[3];
    /**
     * The seven 32-bit fields are longs because an unsigned value such as 0xFFFFFFFF (4294967295)
     * would turn negative in a Java int.
     */
    public long FileMode;
    public long FileSize;
    public long FileID;
    public long DeviceID;
    public long SystemID1;
    public long SystemID2;
    public long SystemID3;
    public byte[] FData = new byte[220];
    /**
     * Reads from src starting at off, and only checks that at least 256 bytes remain. A 255-byte
     * tail throws InvalidStructData before any field is read, and bytes past off + 256 are
     * ignored. For example, bytes 78 56 34 12 at off + 8 give FileMode 0x12345678.
     */
    public static FlashFileType FromBytes(byte[] src, int off) {
        if ((src.length - off) < TotalSize) throw new InvalidStructData("data too short for FlashFileType");
        FlashFileType out = new FlashFileType();
        out.ECode = LittleEndian.readUInt8(src, off + 0);
        out.ConType = LittleEndian.readUInt8(src, off + 1);
        out.ProductID = LittleEndian.readUInt8(src, off + 2);
        out.SVersion = LittleEndian.readUInt8(src, off + 3);
        out.BVersion = LittleEndian.readUInt8(src, off + 4);
        // Copies into the instance's own array, so the result shares no storage with src.
        System.arraycopy(src, off + 5, out.Tmp, 0, out.Tmp.length);
        out.FileMode = LittleEndian.readUInt32(src, off + 8);
        out.FileSize = LittleEndian.readUInt32(src, off + 12);
        out.FileID = LittleEndian.readUInt32(src, off + 16);
        out.DeviceID = LittleEndian.readUInt32(src, off + 20);
        out.SystemID1 = LittleEndian.readUInt32(src, off + 24);
        out.SystemID2 = LittleEndian.readUInt32(src, off + 28);
        out.SystemID3 = LittleEndian.readUInt32(src, off + 32);
        System.arraycopy(src, off + 36, out.FData, 0, out.FData.length);
        return out;
    }
    /**
     * Writes at off without a length check. A buffer with fewer than 256 bytes from off fails
     * partway, at the latest in the final FData copy, after earlier fields are already written.
     */
    public void ToBytes(byte[] out, int off) {
        LittleEndian.writeUInt8(ECode, out, off + 0);
        LittleEndian.writeUInt8(ConType, out, off + 1);
        LittleEndian.writeUInt8(ProductID, out, off + 2);
        LittleEndian.writeUInt8(SVersion, out, off + 3);
        LittleEndian.writeUInt8(BVersion, out, off + 4);
        // Copies exactly 3 bytes whatever Tmp's current length. A shorter replacement array throws
        // here, and a longer one is cut to its first 3 bytes. The FData copy below works the same
        // way with 220.
        System.arraycopy(Tmp, 0, out, off + 5, 3);
        LittleEndian.writeUInt32(FileMode, out, off + 8);
        LittleEndian.writeUInt32(FileSize, out, off + 12);
        LittleEndian.writeUInt32(FileID, out, off + 16);
        LittleEndian.writeUInt32(DeviceID, out, off + 20);
        LittleEndian.writeUInt32(SystemID1, out, off + 24);
        LittleEndian.writeUInt32(SystemID2, out, off + 28);
        LittleEndian.writeUInt32(SystemID3, out, off + 32);
        System.arraycopy(FData, 0, out, off + 36, 220);
    }
    public byte[] ToBytes() {
        byte[] buf = new byte[TotalSize];
        ToBytes(buf, 0);
        return buf;
    }
    public void DebugString(DebugStringBuilder b) {
        b.addUInt8("ECode", ECode);
        b.addUInt8("ConType", ConType);
        b.addUInt8("ProductID", ProductID);
        b.addUInt8("SVersion", SVersion);
        b.addUInt8("BVersion", BVersion);
        b.addBytes("Tmp", Tmp);
        b.addUInt32("FileMode", FileMode);
        b.addUInt32("FileSize", FileSize);
        b.addUInt32("FileID", FileID);
        b.addUInt32("DeviceID", DeviceID);
        b.addUInt32("SystemID1", SystemID1);
        b.addUInt32("SystemID2", SystemID2);
        b.addUInt32("SystemID3", SystemID3);
        b.addBytes("FData", FData);
    }
    public static void SelfTest() {
        TestRand rand = new TestRand();
        FlashFileType src = new FlashFileType();
        src.fillRand(rand);

        byte[] buf = src.ToBytes();
        FlashFileType dst = FlashFileType.FromBytes(buf, 0);
        src.assertEqualFields(dst);
    }

    public void fillRand(TestRand r) {
        ECode = r.nextUInt8();
        ConType = r.nextUInt8();
        ProductID = r.nextUInt8();
        SVersion = r.nextUInt8();
        BVersion = r.nextUInt8();
        r.nextBytes(Tmp);
        FileMode = r.nextUInt32();
        FileSize = r.nextUInt32();
        FileID = r.nextUInt32();
        DeviceID = r.nextUInt32();
        SystemID1 = r.nextUInt32();
        SystemID2 = r.nextUInt32();
        SystemID3 = r.nextUInt32();
        r.nextBytes(FData);
    }

    /**
     * Compares in layout order and throws FieldNotEqualEx at the first mismatch. The byte blocks
     * are compared element by element over their fixed lengths, 3 and 220, not by array identity.
     */
    public void assertEqualFields(FlashFileType o) {
        if (this.ECode != o.ECode) throw new FieldNotEqualEx();
        if (this.ConType != o.ConType) throw new FieldNotEqualEx();
        if (this.ProductID != o.ProductID) throw new FieldNotEqualEx();
        if (this.SVersion != o.SVersion) throw new FieldNotEqualEx();
        if (this.BVersion != o.BVersion) throw new FieldNotEqualEx();
        for (int i = 0; i < 3; i++) if (this.Tmp[i] != o.Tmp[i]) throw new FieldNotEqualEx();
        if (this.FileMode != o.FileMode) throw new FieldNotEqualEx();
        if (this.FileSize != o.FileSize) throw new FieldNotEqualEx();
        if (this.FileID != o.FileID) throw new FieldNotEqualEx();
        if (this.DeviceID != o.DeviceID) throw new FieldNotEqualEx();
        if (this.SystemID1 != o.SystemID1) throw new FieldNotEqualEx();
        if (this.SystemID2 != o.SystemID2) throw new FieldNotEqualEx();
        if (this.SystemID3 != o.SystemID3) throw new FieldNotEqualEx();
        for (int i = 0; i < 220; i++) if (this.FData[i] != o.FData[i]) throw new FieldNotEqualEx();
    }

}
