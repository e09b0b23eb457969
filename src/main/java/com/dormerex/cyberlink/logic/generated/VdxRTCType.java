/*
 * Maps an 8-byte record of eight unsigned single-byte fields to ints and back, at offsets 0
 * through 7 in declaration order. Because every field is one byte, byte order plays no part in the
 * encoding. KFCLCommType embeds this record at its offset 44. It calls FromBytes, ToBytes,
 * DebugString, fillRand and assertEqualFields on it in step with its own fields.
 */
package com.dormerex.cyberlink.logic.generated;

import com.dormerex.cyberlink.logic.struct_code_gen.DebugStringBuilder;
import com.dormerex.cyberlink.logic.struct_code_gen.FieldNotEqualEx;
import com.dormerex.cyberlink.logic.struct_code_gen.InvalidStructData;
import com.dormerex.cyberlink.logic.struct_code_gen.LittleEndian;
import com.dormerex.cyberlink.logic.struct_code_gen.TestRand;

/* Generated Java class */
public class VdxRTCType {
    public int Second;	// 0
    public int Minute;	// 1
    public int Hour;	// 2
    public int Date;	// 3
    public int Month;	// 4
    public int WDay;	// 5
    public int Year;	// 6
    public int TZIndex;	// 7

    /**
     * One byte for each of the eight fields gives 8; KFCLCommType relies on this size when it
     * places COSeconds at 52 = 44 + 8.
     */
    public static final int TotalSize = 8;

    /**
     * Throws InvalidStructData when fewer than 8 bytes remain from idx; for example, idx 5 in a
     * 12-byte array leaves 7. When the record is embedded, KFCLCommType's own check already
     * guarantees these bytes.
     */
    public static VdxRTCType FromBytes(byte[] data, int idx) {
        if (data.length - idx < TotalSize) {
            throw new InvalidStructData("data too short for VdxRTCType");
        }
        VdxRTCType self = new VdxRTCType();

        // Second  uint8
        self.Second = LittleEndian.readUInt8(data, idx + 0);
        // Minute  uint8
        self.Minute = LittleEndian.readUInt8(data, idx + 1);
        // Hour  uint8
        self.Hour = LittleEndian.readUInt8(data, idx + 2);
        // Date  uint8
        self.Date = LittleEndian.readUInt8(data, idx + 3);
        // Month  uint8
        self.Month = LittleEndian.readUInt8(data, idx + 4);
        // WDay  uint8
        self.WDay = LittleEndian.readUInt8(data, idx + 5);
        // Year  uint8
        self.Year = LittleEndian.readUInt8(data, idx + 6);
        // TZIndex  uint8
        self.TZIndex = LittleEndian.readUInt8(data, idx + 7);

        return self;
    }

    /**
     * Writes bytes idx through idx+7 with no size check, so the caller must provide 8 bytes of
     * room; KFCLCommType passes its own buffer with idx + 44.
     */
    public void ToBytes(byte[] data, int idx) {
        // Second  uint8
        LittleEndian.writeUInt8(this.Second, data, idx + 0);
        // Minute  uint8
        LittleEndian.writeUInt8(this.Minute, data, idx + 1);
        // Hour  uint8
        LittleEndian.writeUInt8(this.Hour, data, idx + 2);
        // Date  uint8
        LittleEndian.writeUInt8(this.Date, data, idx + 3);
        // Month  uint8
        LittleEndian.writeUInt8(this.Month, data, idx + 4);
        // WDay  uint8
        LittleEndian.writeUInt8(this.WDay, data, idx + 5);
        // Year  uint8
        LittleEndian.writeUInt8(this.Year, data, idx + 6);
        // TZIndex  uint8
        LittleEndian.writeUInt8(this.TZIndex, data, idx + 7);
    }

    public byte[] ToBytes() {
        byte[] data = new byte[TotalSize];
        this.ToBytes(data, 0);
        return data;
    }

    public void DebugString(DebugStringBuilder dst) {
        dst.addUInt8("Second", this.Second);
        dst.addUInt8("Minute", this.Minute);
        dst.addUInt8("Hour", this.Hour);
        dst.addUInt8("Date", this.Date);
        dst.addUInt8("Month", this.Month);
        dst.addUInt8("WDay", this.WDay);
        dst.addUInt8("Year", this.Year);
        dst.addUInt8("TZIndex", this.TZIndex);
    }

    /**
     * Standalone round trip: random bytes are encoded, decoded and compared, and FieldNotEqualEx
     * is thrown at the first field that differs.
     */
    public static void SelfTest() {
        TestRand rng = new TestRand();
        VdxRTCType def = new VdxRTCType();
        def.fillRand(rng);
        byte[] data = def.ToBytes();
        VdxRTCType fromBytes = VdxRTCType.FromBytes(data, 0);
        def.assertEqualFields(fromBytes);
    }

    /**
     * Draws the eight fields in layout order, so they are filled in the same sequence they are
     * encoded.
     */
    public void fillRand(TestRand rng) {
        // Second  uint8
        this.Second = rng.nextUInt8();
        // Minute  uint8
        this.Minute = rng.nextUInt8();
        // Hour  uint8
        this.Hour = rng.nextUInt8();
        // Date  uint8
        this.Date = rng.nextUInt8();
        // Month  uint8
        this.Month = rng.nextUInt8();
        // WDay  uint8
        this.WDay = rng.nextUInt8();
        // Year  uint8
        this.Year = rng.nextUInt8();
        // TZIndex  uint8
        this.TZIndex = rng.nextUInt8();
    }

    /**
     * Compares all eight fields in byte order and returns normally only if each matches;
     * KFCLCommType relies on this for its RTC part.
     */
    public void assertEqualFields(VdxRTCType other) {
        // Second  uint8
        if (this.Second != other.Second) throw new FieldNotEqualEx();
        // Minute  uint8
        if (this.Minute != other.Minute) throw new FieldNotEqualEx();
        // Hour  uint8
        if (this.Hour != other.Hour) throw new FieldNotEqualEx();
        // Date  uint8
        if (this.Date != other.Date) throw new FieldNotEqualEx();
        // Month  uint8
        if (this.Month != other.Month) throw new FieldNotEqualEx();
        // WDay  uint8
        if (this.WDay != other.WDay) throw new FieldNotEqualEx();
        // Year  uint8
        if (this.Year != other.Year) throw new FieldNotEqualEx();
        // TZIndex  uint8
        if (this.TZIndex != other.TZIndex) throw new FieldNotEqualEx();
    }

}
