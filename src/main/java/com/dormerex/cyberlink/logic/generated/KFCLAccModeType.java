/*
 * Wraps a 4-byte little-endian word, bits, whose low five bits are flags read and changed through
 * Get/Set pairs. The other 27 bits are kept as stored, so parsing and then writing returns the
 * same 4 bytes. The public long constants 1, 2, 4, 8 and 16 are the same masks the accessors use,
 * for callers that test bits directly.
 */
package com.dormerex.cyberlink.logic.generated;

import com.dormerex.cyberlink.logic.struct_code_gen.DebugStringBuilder;
import com.dormerex.cyberlink.logic.struct_code_gen.FieldNotEqualEx;
import com.dormerex.cyberlink.logic.struct_code_gen.InvalidStructData;
import com.dormerex.cyberlink.logic.struct_code_gen.LittleEndian;
import com.dormerex.cyberlink.logic.struct_code_gen.TestRand;

public class KFCLAccModeType {
    public static final int TotalSize = 4;
    public long bits;

        /**
         * Sets or clears only the bits in the mask and leaves all others alone. With bits = 13
         * (binary 1101), setBit(4, false) gives 13 & ~4 = 9, and setBit(2, true) gives 13 | 2 =
         * 15.
         */
        private void setBit(long bit, boolean value) {
            if (value) {
                this.bits |= bit;
            } else {
                this.bits &= ~bit;
            }
        }

        /**
         * With bits = 13, this getter, GetMasterKeyAcc and GetMasterPWAcc return true, while
         * GetSetNewMPWord and GetByPassEncMode return false.
         */
        public boolean GetByPassMKOpen() {
            return (bits & (1 << 0)) != 0;
        }

        public void SetByPassMKOpen(boolean value) {
            setBit(1 << 0, value);
        }

        public boolean GetSetNewMPWord() {
            return (bits & (1 << 1)) != 0;
        }

        public void SetSetNewMPWord(boolean value) {
            setBit(1 << 1, value);
        }

        public boolean GetMasterKeyAcc() {
            return (bits & (1 << 2)) != 0;
        }

        public void SetMasterKeyAcc(boolean value) {
            setBit(1 << 2, value);
        }

        public boolean GetMasterPWAcc() {
            return (bits & (1 << 3)) != 0;
        }

        public void SetMasterPWAcc(boolean value) {
            setBit(1 << 3, value);
        }

        public boolean GetByPassEncMode() {
            return (bits & (1 << 4)) != 0;
        }

        public void SetByPassEncMode(boolean value) {
            setBit(1 << 4, value);
        }


    public static KFCLAccModeType FromBytes(byte[] src, int off) {
        if ((src.length - off) < TotalSize) throw new InvalidStructData("data too short for KFCLAccModeType");
        KFCLAccModeType out = new KFCLAccModeType();
        out.bits = LittleEndian.readUInt32(src, off + 0);
        return out;
    }
    public void ToBytes(byte[] out, int off) {
        LittleEndian.writeUInt32(bits, out, off + 0);
    }
    public byte[] ToBytes() {
        byte[] buf = new byte[TotalSize];
        ToBytes(buf, 0);
        return buf;
    }
    /**
     * Passes the five flag states in bit order, then the whole word. Any bits above bit 4
     * therefore show up only in the raw value.
     */
    public void DebugString(DebugStringBuilder b) {
        b.addIfTrue("ByPassMKOpen", this.GetByPassMKOpen());
        b.addIfTrue("SetNewMPWord", this.GetSetNewMPWord());
        b.addIfTrue("MasterKeyAcc", this.GetMasterKeyAcc());
        b.addIfTrue("MasterPWAcc", this.GetMasterPWAcc());
        b.addIfTrue("ByPassEncMode", this.GetByPassEncMode());
        b.addUInt32("bits", bits);
    }
    public static void SelfTest() {
        TestRand rand = new TestRand();
        KFCLAccModeType src = new KFCLAccModeType();
        src.fillRand(rand);

        byte[] buf = src.ToBytes();
        KFCLAccModeType dst = KFCLAccModeType.FromBytes(buf, 0);
        src.assertEqualFields(dst);
    }

    /**
     * Draws a full 32-bit value, so the self-test also covers the bits that have no accessor.
     */
    public void fillRand(TestRand r) {
        bits = r.nextUInt32();
    }

    public void assertEqualFields(KFCLAccModeType o) {
        if (this.bits != o.bits) throw new FieldNotEqualEx();
    }

    /**
     * These equal 1 << 0 through 1 << 4 as used by the accessors, so moving a flag means changing
     * both together.
     */
    public static final long ByPassMKOpen = 1;
    public static final long SetNewMPWord = 2;
    public static final long MasterKeyAcc = 4;
    public static final long MasterPWAcc = 8;
    public static final long ByPassEncMode = 16;

}
