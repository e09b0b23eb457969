/*
 * Maps a fixed 72-byte little-endian record to public fields and back. FromBytes checks the length
 * once and reads each field at its fixed offset into a new object. The two ToBytes methods write
 * the fields back at the same offsets, and DebugString passes each value to a DebugStringBuilder.
 * The eight bytes at offset 44 are handled in both directions by VdxRTCType. SelfTest runs
 * fillRand, ToBytes, FromBytes and assertEqualFields in turn as a round-trip check.
 */
package com.dormerex.cyberlink.logic.generated;

import com.dormerex.cyberlink.logic.struct_code_gen.DebugStringBuilder;
import com.dormerex.cyberlink.logic.struct_code_gen.FieldNotEqualEx;
import com.dormerex.cyberlink.logic.struct_code_gen.InvalidStructData;
import com.dormerex.cyberlink.logic.struct_code_gen.LittleEndian;
import com.dormerex.cyberlink.logic.struct_code_gen.TestRand;

/* Generated Java class */
public class KFCLCommType {
    /**
     * The trailing numbers are byte offsets in the record; ToBytes copies exactly 4 bytes from
     * this array, so it must keep at least that length.
     */
    public byte[] SerID = new byte[4];	// 0
    public long AccID;	// 4
    public long FamCode;	// 8
    /**
     * Eight unsigned 32-bit values, 4 bytes each, back to back: entry i sits at 12 + 4*i, so entry
     * 7 covers bytes 40..43, just before RTC at 44.
     */
    public long GroupID[] = new long[8];	// 12
    public VdxRTCType RTC = new VdxRTCType();	// 44
    public long COSeconds;	// 52
    /**
     * A single byte at offset 56, separate from the Second byte inside RTC.
     */
    public int Second;	// 56
    public int Minute;	// 57
    public byte[] Tmp = new byte[6];	// 58
    public byte[] HalfAESIV = new byte[8];	// 64

    /**
     * Sum of all field widths: 4 + 4 + 4 + 32 + 8 + 4 + 1 + 1 + 6 + 8 = 72, which is also the
     * offset just past HalfAESIV.
     */
    public static final int TotalSize = 72;

    /**
     * The single length check covers every read below; for example, a 100-byte array accepts idx
     * up to 28, and idx 29 throws InvalidStructData.
     */
    public static KFCLCommType FromBytes(byte[] data, int idx) {
        if (data.length - idx < TotalSize) {
            throw new InvalidStructData("data too short for KFCLCommType");
        }
        // The RTC object made by this constructor is replaced below by the one
        // VdxRTCType.FromBytes returns; that call's own length check cannot fail, since 44 + 8
        // stays inside the 72 bytes already checked.
        KFCLCommType self = new KFCLCommType();

        // SerID  byte[4]
        System.arraycopy(data, idx + 0, self.SerID, 0, self.SerID.length);
        // AccID  uint32
        self.AccID = LittleEndian.readUInt32(data, idx + 4);
        // FamCode  uint32
        self.FamCode = LittleEndian.readUInt32(data, idx + 8);
        // GroupID  uint32-array[8]
        for (int i_ = 0; i_ < self.GroupID.length; i_++) {
            self.GroupID[i_] = LittleEndian.readUInt32(data, idx + 12 + i_ * 4);
        }
        // RTC  VdxRTCType
        self.RTC = VdxRTCType.FromBytes(data, idx + 44);
        // COSeconds  uint32
        self.COSeconds = LittleEndian.readUInt32(data, idx + 52);
        // Second  uint8
        self.Second = LittleEndian.readUInt8(data, idx + 56);
        // Minute  uint8
        self.Minute = LittleEndian.readUInt8(data, idx + 57);
        // Tmp  byte[6]
        System.arraycopy(data, idx + 58, self.Tmp, 0, self.Tmp.length);
        // HalfAESIV  byte[8]
        System.arraycopy(data, idx + 64, self.HalfAESIV, 0, self.HalfAESIV.length);

        return self;
    }

    /**
     * Writes all 72 bytes from idx with no size check of its own, so the caller must supply
     * TotalSize bytes of room; each field lands at the offset FromBytes reads it from.
     */
    public void ToBytes(byte[] data, int idx) {
        // SerID  byte[4]
        System.arraycopy(this.SerID, 0, data, idx + 0, 4);
        // AccID  uint32
        LittleEndian.writeUInt32(this.AccID, data, idx + 4);
        // FamCode  uint32
        LittleEndian.writeUInt32(this.FamCode, data, idx + 8);
        // GroupID  uint32-array[8]
        for (int i_ = 0; i_ < 8; i_++) {
            LittleEndian.writeUInt32(this.GroupID[i_], data, idx + 12 + i_ * 4);
        }
        // RTC  VdxRTCType
        this.RTC.ToBytes(data, idx + 44);
        // COSeconds  uint32
        LittleEndian.writeUInt32(this.COSeconds, data, idx + 52);
        // Second  uint8
        LittleEndian.writeUInt8(this.Second, data, idx + 56);
        // Minute  uint8
        LittleEndian.writeUInt8(this.Minute, data, idx + 57);
        // Tmp  byte[6]
        System.arraycopy(this.Tmp, 0, data, idx + 58, 6);
        // HalfAESIV  byte[8]
        System.arraycopy(this.HalfAESIV, 0, data, idx + 64, 8);
    }

    public byte[] ToBytes() {
        byte[] data = new byte[TotalSize];
        this.ToBytes(data, 0);
        return data;
    }

    public void DebugString(DebugStringBuilder dst) {
        dst.addBytes("SerID", this.SerID);
        dst.addUInt32("AccID", this.AccID);
        dst.addUInt32("FamCode", this.FamCode);
        {
            // GroupID entries go under a nested builder labelled by index, while RTC below gets
            // its own nested builder filled by VdxRTCType.DebugString.
            DebugStringBuilder sub = dst.nested("GroupID");
            for (int i_ = 0; i_ < 8; i_++) {
                sub.addUInt32(dst.itoa(i_), this.GroupID[i_]);
            }
        }
        this.RTC.DebugString(dst.nested("RTC"));
        dst.addUInt32("COSeconds", this.COSeconds);
        dst.addUInt8("Second", this.Second);
        dst.addUInt8("Minute", this.Minute);
        dst.addBytes("Tmp", this.Tmp);
        dst.addBytes("HalfAESIV", this.HalfAESIV);
    }

    /**
     * Random values are encoded and decoded, and assertEqualFields throws FieldNotEqualEx if any
     * field, RTC included, does not survive the trip.
     */
    public static void SelfTest() {
        TestRand rng = new TestRand();
        KFCLCommType def = new KFCLCommType();
        def.fillRand(rng);
        byte[] data = def.ToBytes();
        KFCLCommType fromBytes = KFCLCommType.FromBytes(data, 0);
        def.assertEqualFields(fromBytes);
    }

    public void fillRand(TestRand rng) {
        // SerID  byte[4]
        rng.nextBytes(this.SerID);
        // AccID  uint32
        this.AccID = rng.nextUInt32();
        // FamCode  uint32
        this.FamCode = rng.nextUInt32();
        // GroupID  uint32-array[8]
        for (int i_ = 0; i_ < 8; i_++) {
            this.GroupID[i_] = rng.nextUInt32();
        }
        // RTC  VdxRTCType
        this.RTC.fillRand(rng);
        // COSeconds  uint32
        this.COSeconds = rng.nextUInt32();
        // Second  uint8
        this.Second = rng.nextUInt8();
        // Minute  uint8
        this.Minute = rng.nextUInt8();
        // Tmp  byte[6]
        rng.nextBytes(this.Tmp);
        // HalfAESIV  byte[8]
        rng.nextBytes(this.HalfAESIV);
    }

    public void assertEqualFields(KFCLCommType other) {
        // SerID  byte[4]
        for (int i_ = 0; i_ < 4; i_++) {
            // Byte arrays are compared element by element because != on the arrays themselves
            // would compare references, not contents.
            if (this.SerID[i_] != other.SerID[i_]) throw new FieldNotEqualEx();
        }
        // AccID  uint32
        if (this.AccID != other.AccID) throw new FieldNotEqualEx();
        // FamCode  uint32
        if (this.FamCode != other.FamCode) throw new FieldNotEqualEx();
        // GroupID  uint32-array[8]
        for (int i_ = 0; i_ < 8; i_++) {
            if (this.GroupID[i_] != other.GroupID[i_]) throw new FieldNotEqualEx();
        }
        // RTC  VdxRTCType
        { this.RTC.assertEqualFields(other.RTC); }
        // COSeconds  uint32
        if (this.COSeconds != other.COSeconds) throw new FieldNotEqualEx();
        // Second  uint8
        if (this.Second != other.Second) throw new FieldNotEqualEx();
        // Minute  uint8
        if (this.Minute != other.Minute) throw new FieldNotEqualEx();
        // Tmp  byte[6]
        for (int i_ = 0; i_ < 6; i_++) {
            if (this.Tmp[i_] != other.Tmp[i_]) throw new FieldNotEqualEx();
        }
        // HalfAESIV  byte[8]
        for (int i_ = 0; i_ < 8; i_++) {
            if (this.HalfAESIV[i_] != other.HalfAESIV[i_]) throw new FieldNotEqualEx();
        }
    }

}
