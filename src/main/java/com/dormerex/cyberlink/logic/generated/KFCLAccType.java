/*
 * Converts a 16-byte little-endian access record to fields and back. Its first 4 bytes are handled
 * by an embedded KFCLAccModeType: parsing, writing, debug output, random fill and comparison each
 * delegate that part to the matching KFCLAccModeType method before handling their own fields. The
 * rest is EKIndex and PWIndex as 16-bit values at 4 and 6, four single bytes at 8 to 11, and a raw
 * 4-byte Tmp block at 12 to 15.
 */
package com.dormerex.cyberlink.logic.generated;

import com.dormerex.cyberlink.logic.struct_code_gen.DebugStringBuilder;
import com.dormerex.cyberlink.logic.struct_code_gen.FieldNotEqualEx;
import com.dormerex.cyberlink.logic.struct_code_gen.InvalidStructData;
import com.dormerex.cyberlink.logic.struct_code_gen.LittleEndian;
import com.dormerex.cyberlink.logic.struct_code_gen.TestRand;

public class KFCLAccType {
    public static final int TotalSize = 16;
    /**
     * Must be non-null whenever ToBytes, DebugString, fillRand or assertEqualFields runs, since
     * each calls into it. FromBytes replaces this initial instance with a newly parsed one.
     */
    public KFCLAccModeType AccMode = new KFCLAccModeType();
    public int EKIndex;
    public int PWIndex;
    public int AuthType;
    public int DevType;
    public int SchIndex;
    public int ALMode;
    public byte[] Tmp = new byte[4];
    public static KFCLAccType FromBytes(byte[] src, int off) {
        // Once this 16-byte check passes, the nested 4-byte check in KFCLAccModeType.FromBytes
        // cannot fail.
        if ((src.length - off) < TotalSize) throw new InvalidStructData("data too short for KFCLAccType");
        KFCLAccType out = new KFCLAccType();
        out.AccMode = KFCLAccModeType.FromBytes(src, off + 0);
        out.EKIndex = LittleEndian.readUInt16(src, off + 4);
        out.PWIndex = LittleEndian.readUInt16(src, off + 6);
        out.AuthType = LittleEndian.readUInt8(src, off + 8);
        out.DevType = LittleEndian.readUInt8(src, off + 9);
        out.SchIndex = LittleEndian.readUInt8(src, off + 10);
        out.ALMode = LittleEndian.readUInt8(src, off + 11);
        System.arraycopy(src, off + 12, out.Tmp, 0, out.Tmp.length);
        return out;
    }
    public void ToBytes(byte[] out, int off) {
        // The nested type writes bytes off to off + 3 itself, and the next field starts at off +
        // 4, its TotalSize.
        AccMode.ToBytes(out, off + 0);
        LittleEndian.writeUInt16(EKIndex, out, off + 4);
        LittleEndian.writeUInt16(PWIndex, out, off + 6);
        LittleEndian.writeUInt8(AuthType, out, off + 8);
        LittleEndian.writeUInt8(DevType, out, off + 9);
        LittleEndian.writeUInt8(SchIndex, out, off + 10);
        LittleEndian.writeUInt8(ALMode, out, off + 11);
        // Copies a fixed 4 bytes, so a Tmp array replaced with a shorter one throws here and a
        // longer one is cut to its first 4 bytes.
        System.arraycopy(Tmp, 0, out, off + 12, 4);
    }
    public byte[] ToBytes() {
        byte[] buf = new byte[TotalSize];
        ToBytes(buf, 0);
        return buf;
    }
    public void DebugString(DebugStringBuilder b) {
        AccMode.DebugString(b.nested("AccMode"));
        b.addUInt16("EKIndex", EKIndex);
        b.addUInt16("PWIndex", PWIndex);
        b.addUInt8("AuthType", AuthType);
        b.addUInt8("DevType", DevType);
        b.addUInt8("SchIndex", SchIndex);
        b.addUInt8("ALMode", ALMode);
        b.addBytes("Tmp", Tmp);
    }
    public static void SelfTest() {
        TestRand rand = new TestRand();
        KFCLAccType src = new KFCLAccType();
        src.fillRand(rand);

        byte[] buf = src.ToBytes();
        KFCLAccType dst = KFCLAccType.FromBytes(buf, 0);
        src.assertEqualFields(dst);
    }

    public void fillRand(TestRand r) {
        AccMode.fillRand(r);
        EKIndex = r.nextUInt16();
        PWIndex = r.nextUInt16();
        AuthType = r.nextUInt8();
        DevType = r.nextUInt8();
        SchIndex = r.nextUInt8();
        ALMode = r.nextUInt8();
        r.nextBytes(Tmp);
    }

    public void assertEqualFields(KFCLAccType o) {
        // The mode word is compared first, so a differing AccMode throws FieldNotEqualEx before
        // any later field is checked.
        AccMode.assertEqualFields(o.AccMode);
        if (this.EKIndex != o.EKIndex) throw new FieldNotEqualEx();
        if (this.PWIndex != o.PWIndex) throw new FieldNotEqualEx();
        if (this.AuthType != o.AuthType) throw new FieldNotEqualEx();
        if (this.DevType != o.DevType) throw new FieldNotEqualEx();
        if (this.SchIndex != o.SchIndex) throw new FieldNotEqualEx();
        if (this.ALMode != o.ALMode) throw new FieldNotEqualEx();
        for (int i = 0; i < 4; i++) if (this.Tmp[i] != o.Tmp[i]) throw new FieldNotEqualEx();
    }

}
