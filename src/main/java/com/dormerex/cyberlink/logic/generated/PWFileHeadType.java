/*
 * Maps a fixed 60-byte little-endian header to public fields and back. FromBytes checks the length
 * once, then reads sixteen fields at fixed offsets into a new object. ToBytes writes them back at
 * the same offsets, and DebugString reports each one under its name, with GroupID nested by index.
 * SelfTest chains fillRand, the byte round trip and assertEqualFields. Any offset must stay
 * matched between FromBytes and ToBytes for that round trip to hold.
 */
package com.dormerex.cyberlink.logic.generated;

import com.dormerex.cyberlink.logic.struct_code_gen.DebugStringBuilder;
import com.dormerex.cyberlink.logic.struct_code_gen.FieldNotEqualEx;
import com.dormerex.cyberlink.logic.struct_code_gen.InvalidStructData;
import com.dormerex.cyberlink.logic.struct_code_gen.LittleEndian;
import com.dormerex.cyberlink.logic.struct_code_gen.TestRand;

/* Generated Java class */
public class PWFileHeadType {
    /**
     * Unsigned 16-bit, at bytes 0..1, kept in an int so the full 0..65535 range fits.
     */
    public int NumPWords;	// 0
    /**
     * Unsigned single-byte fields like this one are kept in int, which is wide enough for 0..255.
     */
    public int PWordSize;	// 2
    public int PWMoveSize;	// 3
    /**
     * Unsigned 32-bit values are kept in long because an int cannot hold values above 2147483647.
     */
    public long PWRollTime;	// 4
    public long BPWTimeOut;	// 8
    public int PWOffset;	// 12
    public int NBwdPWords;	// 14
    public int NFwdPWords;	// 15
    public int KCRParam;	// 16
    public int KCRMode;	// 18
    public int PWMode;	// 19
    public int LBitVar;	// 20
    /**
     * Three raw bytes at 21..23, copied unchanged; ToBytes copies exactly 3, so the array must
     * keep that length.
     */
    public byte[] ValidDate = new byte[3];	// 21
    public int CPWIndex;	// 24
    /**
     * Two bytes at 26..27, directly before GroupID at offset 28.
     */
    public int Tmp;	// 26
    /**
     * Eight unsigned 32-bit entries, entry i at 28 + 4*i; entry 7 covers bytes 56..59, the last
     * bytes of the header.
     */
    public long GroupID[] = new long[8];	// 28

    /**
     * Sum of widths: 2+1+1+4+4+2+1+1+2+1+1+1+3+2+2+32 = 60.
     */
    public static final int TotalSize = 60;

    /**
     * Rejects input when fewer than 60 bytes remain from idx; for example, idx 10 in a 65-byte
     * array leaves 55 and throws InvalidStructData. Otherwise every read falls inside that window.
     */
    public static PWFileHeadType FromBytes(byte[] data, int idx) {
        if (data.length - idx < TotalSize) {
            throw new InvalidStructData("data too short for PWFileHeadType");
        }
        PWFileHeadType self = new PWFileHeadType();

        // NumPWords  uint16
        self.NumPWords = LittleEndian.readUInt16(data, idx + 0);
        // PWordSize  uint8
        self.PWordSize = LittleEndian.readUInt8(data, idx + 2);
        // PWMoveSize  uint8
        self.PWMoveSize = LittleEndian.readUInt8(data, idx + 3);
        // PWRollTime  uint32
        self.PWRollTime = LittleEndian.readUInt32(data, idx + 4);
        // BPWTimeOut  uint32
        self.BPWTimeOut = LittleEndian.readUInt32(data, idx + 8);
        // PWOffset  uint16
        self.PWOffset = LittleEndian.readUInt16(data, idx + 12);
        // NBwdPWords  uint8
        self.NBwdPWords = LittleEndian.readUInt8(data, idx + 14);
        // NFwdPWords  uint8
        self.NFwdPWords = LittleEndian.readUInt8(data, idx + 15);
        // KCRParam  uint16
        self.KCRParam = LittleEndian.readUInt16(data, idx + 16);
        // KCRMode  uint8
        self.KCRMode = LittleEndian.readUInt8(data, idx + 18);
        // PWMode  uint8
        self.PWMode = LittleEndian.readUInt8(data, idx + 19);
        // LBitVar  uint8
        self.LBitVar = LittleEndian.readUInt8(data, idx + 20);
        // ValidDate  byte[3]
        System.arraycopy(data, idx + 21, self.ValidDate, 0, self.ValidDate.length);
        // CPWIndex  uint16
        self.CPWIndex = LittleEndian.readUInt16(data, idx + 24);
        // Tmp  uint16
        self.Tmp = LittleEndian.readUInt16(data, idx + 26);
        // GroupID  uint32-array[8]
        for (int i_ = 0; i_ < self.GroupID.length; i_++) {
            // The bound here is GroupID.length, 8 for a fresh object, which matches the fixed 8
            // used when writing.
            self.GroupID[i_] = LittleEndian.readUInt32(data, idx + 28 + i_ * 4);
        }

        return self;
    }

    /**
     * Writes 60 bytes from idx with no size check of its own, so the caller must provide TotalSize
     * bytes of room; the offsets mirror FromBytes exactly.
     */
    public void ToBytes(byte[] data, int idx) {
        // NumPWords  uint16
        LittleEndian.writeUInt16(this.NumPWords, data, idx + 0);
        // PWordSize  uint8
        LittleEndian.writeUInt8(this.PWordSize, data, idx + 2);
        // PWMoveSize  uint8
        LittleEndian.writeUInt8(this.PWMoveSize, data, idx + 3);
        // PWRollTime  uint32
        LittleEndian.writeUInt32(this.PWRollTime, data, idx + 4);
        // BPWTimeOut  uint32
        LittleEndian.writeUInt32(this.BPWTimeOut, data, idx + 8);
        // PWOffset  uint16
        LittleEndian.writeUInt16(this.PWOffset, data, idx + 12);
        // NBwdPWords  uint8
        LittleEndian.writeUInt8(this.NBwdPWords, data, idx + 14);
        // NFwdPWords  uint8
        LittleEndian.writeUInt8(this.NFwdPWords, data, idx + 15);
        // KCRParam  uint16
        LittleEndian.writeUInt16(this.KCRParam, data, idx + 16);
        // KCRMode  uint8
        LittleEndian.writeUInt8(this.KCRMode, data, idx + 18);
        // PWMode  uint8
        LittleEndian.writeUInt8(this.PWMode, data, idx + 19);
        // LBitVar  uint8
        LittleEndian.writeUInt8(this.LBitVar, data, idx + 20);
        // ValidDate  byte[3]
        System.arraycopy(this.ValidDate, 0, data, idx + 21, 3);
        // CPWIndex  uint16
        LittleEndian.writeUInt16(this.CPWIndex, data, idx + 24);
        // Tmp  uint16
        LittleEndian.writeUInt16(this.Tmp, data, idx + 26);
        // GroupID  uint32-array[8]
        for (int i_ = 0; i_ < 8; i_++) {
            // Entry i is written at 28 + 4*i, so entry 3 goes to bytes 40..43.
            LittleEndian.writeUInt32(this.GroupID[i_], data, idx + 28 + i_ * 4);
        }
    }

    /**
     * Allocates a new TotalSize buffer and encodes into it from offset 0.
     */
    public byte[] ToBytes() {
        byte[] data = new byte[TotalSize];
        this.ToBytes(data, 0);
        return data;
    }

    public void DebugString(DebugStringBuilder dst) {
        dst.addUInt16("NumPWords", this.NumPWords);
        dst.addUInt8("PWordSize", this.PWordSize);
        dst.addUInt8("PWMoveSize", this.PWMoveSize);
        dst.addUInt32("PWRollTime", this.PWRollTime);
        dst.addUInt32("BPWTimeOut", this.BPWTimeOut);
        dst.addUInt16("PWOffset", this.PWOffset);
        dst.addUInt8("NBwdPWords", this.NBwdPWords);
        dst.addUInt8("NFwdPWords", this.NFwdPWords);
        dst.addUInt16("KCRParam", this.KCRParam);
        dst.addUInt8("KCRMode", this.KCRMode);
        dst.addUInt8("PWMode", this.PWMode);
        dst.addUInt8("LBitVar", this.LBitVar);
        dst.addBytes("ValidDate", this.ValidDate);
        dst.addUInt16("CPWIndex", this.CPWIndex);
        dst.addUInt16("Tmp", this.Tmp);
        {
            // GroupID entries appear under a nested builder, each labelled with its index
            // converted by itoa.
            DebugStringBuilder sub = dst.nested("GroupID");
            for (int i_ = 0; i_ < 8; i_++) {
                sub.addUInt32(dst.itoa(i_), this.GroupID[i_]);
            }
        }
    }

    /**
     * Encodes random field values and decodes them back; assertEqualFields throws FieldNotEqualEx
     * if any value changed along the way.
     */
    public static void SelfTest() {
        TestRand rng = new TestRand();
        PWFileHeadType def = new PWFileHeadType();
        def.fillRand(rng);
        byte[] data = def.ToBytes();
        PWFileHeadType fromBytes = PWFileHeadType.FromBytes(data, 0);
        def.assertEqualFields(fromBytes);
    }

    /**
     * Fills every field in layout order, choosing the generator call by the field's declared
     * width.
     */
    public void fillRand(TestRand rng) {
        // NumPWords  uint16
        this.NumPWords = rng.nextUInt16();
        // PWordSize  uint8
        this.PWordSize = rng.nextUInt8();
        // PWMoveSize  uint8
        this.PWMoveSize = rng.nextUInt8();
        // PWRollTime  uint32
        this.PWRollTime = rng.nextUInt32();
        // BPWTimeOut  uint32
        this.BPWTimeOut = rng.nextUInt32();
        // PWOffset  uint16
        this.PWOffset = rng.nextUInt16();
        // NBwdPWords  uint8
        this.NBwdPWords = rng.nextUInt8();
        // NFwdPWords  uint8
        this.NFwdPWords = rng.nextUInt8();
        // KCRParam  uint16
        this.KCRParam = rng.nextUInt16();
        // KCRMode  uint8
        this.KCRMode = rng.nextUInt8();
        // PWMode  uint8
        this.PWMode = rng.nextUInt8();
        // LBitVar  uint8
        this.LBitVar = rng.nextUInt8();
        // ValidDate  byte[3]
        rng.nextBytes(this.ValidDate);
        // CPWIndex  uint16
        this.CPWIndex = rng.nextUInt16();
        // Tmp  uint16
        this.Tmp = rng.nextUInt16();
        // GroupID  uint32-array[8]
        for (int i_ = 0; i_ < 8; i_++) {
            this.GroupID[i_] = rng.nextUInt32();
        }
    }

    /**
     * Compares fields in layout order and throws FieldNotEqualEx at the first mismatch; it returns
     * normally only if all sixteen match.
     */
    public void assertEqualFields(PWFileHeadType other) {
        // NumPWords  uint16
        if (this.NumPWords != other.NumPWords) throw new FieldNotEqualEx();
        // PWordSize  uint8
        if (this.PWordSize != other.PWordSize) throw new FieldNotEqualEx();
        // PWMoveSize  uint8
        if (this.PWMoveSize != other.PWMoveSize) throw new FieldNotEqualEx();
        // PWRollTime  uint32
        if (this.PWRollTime != other.PWRollTime) throw new FieldNotEqualEx();
        // BPWTimeOut  uint32
        if (this.BPWTimeOut != other.BPWTimeOut) throw new FieldNotEqualEx();
        // PWOffset  uint16
        if (this.PWOffset != other.PWOffset) throw new FieldNotEqualEx();
        // NBwdPWords  uint8
        if (this.NBwdPWords != other.NBwdPWords) throw new FieldNotEqualEx();
        // NFwdPWords  uint8
        if (this.NFwdPWords != other.NFwdPWords) throw new FieldNotEqualEx();
        // KCRParam  uint16
        if (this.KCRParam != other.KCRParam) throw new FieldNotEqualEx();
        // KCRMode  uint8
        if (this.KCRMode != other.KCRMode) throw new FieldNotEqualEx();
        // PWMode  uint8
        if (this.PWMode != other.PWMode) throw new FieldNotEqualEx();
        // LBitVar  uint8
        if (this.LBitVar != other.LBitVar) throw new FieldNotEqualEx();
        // ValidDate  byte[3]
        for (int i_ = 0; i_ < 3; i_++) {
            // Compared element by element because != on the arrays would compare references, not
            // contents.
            if (this.ValidDate[i_] != other.ValidDate[i_]) throw new FieldNotEqualEx();
        }
        // CPWIndex  uint16
        if (this.CPWIndex != other.CPWIndex) throw new FieldNotEqualEx();
        // Tmp  uint16
        if (this.Tmp != other.Tmp) throw new FieldNotEqualEx();
        // GroupID  uint32-array[8]
        for (int i_ = 0; i_ < 8; i_++) {
            if (this.GroupID[i_] != other.GroupID[i_]) throw new FieldNotEqualEx();
        }
    }

}
