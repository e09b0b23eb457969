/*
 * Holds a lock status word that is a single unsigned 32-bit value stored as 4 little-endian bytes.
 * Named one-bit masks pick out individual flags: each getter tests its mask, and each setter goes
 * through setBit. FromBytes and ToBytes convert between the word and its byte form. DebugString
 * lists the flags that are set, and SelfTest round-trips a random word through those conversions.
 */
package com.dormerex.cyberlink.logic.generated;

import com.dormerex.cyberlink.logic.struct_code_gen.DebugStringBuilder;
import com.dormerex.cyberlink.logic.struct_code_gen.FieldNotEqualEx;
import com.dormerex.cyberlink.logic.struct_code_gen.InvalidStructData;
import com.dormerex.cyberlink.logic.struct_code_gen.LittleEndian;
import com.dormerex.cyberlink.logic.struct_code_gen.TestRand;

/*
BEGIN PASCAL DEFINITION---------------------------------------------------------------
 FCLockStaType  = Packed Record
   bits           :   U32T;
 end;   {FCLockStaType}

//BYTEWISE,LSB_MSB
END PASCAL DEFINITION-----------------------------------------------------------------

const {FCLockStaType bit masks} 
   FCMasterKey    =   $00000001;
   FCKeyAdding    =   $00000002;
   FCKeyAdded     =   $00000004;
   FCPWVerified   =   $00000008;
   FCMPWVerified  =   $00000010;
   FCMasterKReset =   $00000020;
   FCPWordRolled  =   $00000040;
   FCLHoliday     =   $00000100;
   FCLockDST      =   $00000200;
   FCSpringBWard  =   $00000400;
   FCKeyRemoving  =   $00000800;
   FCKeyRemoved   =   $00001000;
   FCManagerKey   =   $00002000;
   FCConfigKey    =   $00004000;
   FCLockCorrupt  =   $00010000;
   FCLockStatus2  =   $00020000;
 
*/
public class FCLockStaType {
	/**
	 * Width of the single u32 word. FromBytes needs at least this many bytes after the offset, and
	 * the no-argument ToBytes allocates exactly this many.
	 */
	public static final int TotalSize = 4;

	/**
	 * Each mask has exactly one bit set, and each Get/Set pair below works on one mask. 0x80 and
	 * 0x8000 have no name, so those bits are only kept and copied, never tested by name.
	 */
	public static final long FCMasterKey     = 0x00000001;
	public static final long FCKeyAdding     = 0x00000002;
	public static final long FCKeyAdded      = 0x00000004;
	public static final long FCPWVerified    = 0x00000008;
	public static final long FCMPWVerified   = 0x00000010;
	public static final long FCMasterKReset  = 0x00000020;
	public static final long FCPWordRolled   = 0x00000040;
	public static final long FCLHoliday      = 0x00000100;
	public static final long FCLockDST       = 0x00000200;
	public static final long FCSpringBWard   = 0x00000400;
	public static final long FCKeyRemoving   = 0x00000800;
	public static final long FCKeyRemoved    = 0x00001000;
	public static final long FCManagerKey    = 0x00002000;
	public static final long FCConfigKey     = 0x00004000;
	public static final long FCLockCorrupt   = 0x00010000;
	public static final long FCLockStatus2   = 0x00020000;

	/**
	 * Held in a long so that words up to 0xFFFFFFFF stay non-negative. Bits without a named mask
	 * are kept as read and written back unchanged.
	 */
	public long bits; // u32t

	/**
	 * Each getter is true when its mask bit is set in bits. For example, bits = 0x0000000A gives
	 * true for FCKeyAdding (0x2) and FCPWVerified (0x8), and false for FCMasterKey (0x1).
	 */
	public boolean GetFCMasterKey() { return (this.bits & FCMasterKey) != 0; }
	public void SetFCMasterKey(boolean set) { setBit(FCMasterKey, set); }
	public boolean GetFCKeyAdding() { return (this.bits & FCKeyAdding) != 0; }
	public void SetFCKeyAdding(boolean set) { setBit(FCKeyAdding, set); }
	public boolean GetFCKeyAdded() { return (this.bits & FCKeyAdded) != 0; }
	public void SetFCKeyAdded(boolean set) { setBit(FCKeyAdded, set); }
	public boolean GetFCPWVerified() { return (this.bits & FCPWVerified) != 0; }
	public void SetFCPWVerified(boolean set) { setBit(FCPWVerified, set); }
	public boolean GetFCMPWVerified() { return (this.bits & FCMPWVerified) != 0; }
	public void SetFCMPWVerified(boolean set) { setBit(FCMPWVerified, set); }
	public boolean GetFCMasterKReset() { return (this.bits & FCMasterKReset) != 0; }
	public void SetFCMasterKReset(boolean set) { setBit(FCMasterKReset, set); }
	public boolean GetFCPWordRolled() { return (this.bits & FCPWordRolled) != 0; }
	public void SetFCPWordRolled(boolean set) { setBit(FCPWordRolled, set); }
	public boolean GetFCLHoliday() { return (this.bits & FCLHoliday) != 0; }
	public void SetFCLHoliday(boolean set) { setBit(FCLHoliday, set); }
	public boolean GetFCLockDST() { return (this.bits & FCLockDST) != 0; }
	public void SetFCLockDST(boolean set) { setBit(FCLockDST, set); }
	public boolean GetFCSpringBWard() { return (this.bits & FCSpringBWard) != 0; }
	public void SetFCSpringBWard(boolean set) { setBit(FCSpringBWard, set); }
	public boolean GetFCKeyRemoving() { return (this.bits & FCKeyRemoving) != 0; }
	public void SetFCKeyRemoving(boolean set) { setBit(FCKeyRemoving, set); }
	public boolean GetFCKeyRemoved() { return (this.bits & FCKeyRemoved) != 0; }
	public void SetFCKeyRemoved(boolean set) { setBit(FCKeyRemoved, set); }
	public boolean GetFCManagerKey() { return (this.bits & FCManagerKey) != 0; }
	public void SetFCManagerKey(boolean set) { setBit(FCManagerKey, set); }
	public boolean GetFCConfigKey() { return (this.bits & FCConfigKey) != 0; }
	public void SetFCConfigKey(boolean set) { setBit(FCConfigKey, set); }
	public boolean GetFCLockCorrupt() { return (this.bits & FCLockCorrupt) != 0; }
	public void SetFCLockCorrupt(boolean set) { setBit(FCLockCorrupt, set); }
	public boolean GetFCLockStatus2() { return (this.bits & FCLockStatus2) != 0; }
	public void SetFCLockStatus2(boolean set) { setBit(FCLockStatus2, set); }

	/**
	 * Changes only the given mask bit and leaves every other bit as it was. Example: bits
	 * 0x0000000A with FCKeyAdding and set false gives 0x0000000A & ~0x2 = 0x00000008. Setting a
	 * bit that is already set leaves bits unchanged.
	 */
	private void setBit(long mask, boolean set) {
		if( set ) {
			this.bits = this.bits | mask;
		} else {
			this.bits = this.bits & ~mask;
		}
	}

	/**
	 * Reads 4 bytes at offset, least significant byte first. InvalidStructData is thrown when
	 * fewer than 4 bytes remain; for example, a 6-byte array at offset 3 leaves only 3 bytes.
	 */
	public static FCLockStaType FromBytes(final byte[] data, final int offset) {
		if( data.length - offset < TotalSize ) throw new InvalidStructData("data too short for FCLockStaType");
		FCLockStaType ret = new FCLockStaType();
		int at = offset;
		ret.bits = LittleEndian.readUInt32(data, at); // u32t
		return ret;
	}

	/**
	 * Writes in the same byte order FromBytes reads, so a word written here parses back to the
	 * same value. The caller must leave 4 bytes of room at the given position.
	 */
	public void ToBytes(byte[] out_data, int at) {
		LittleEndian.writeUInt32(this.bits, out_data, at); // u32t
	}

	public byte[] ToBytes() {
		byte[] ret = new byte[TotalSize];
		this.ToBytes(ret, 0);
		return ret;
	}

	/**
	 * Names only the flags that are set, then prints the raw word, so set bits without a named
	 * mask still show in the number.
	 */
	public void DebugString(DebugStringBuilder out) {
		out.addIfTrue("FCMasterKey", this.GetFCMasterKey());
		out.addIfTrue("FCKeyAdding", this.GetFCKeyAdding());
		out.addIfTrue("FCKeyAdded", this.GetFCKeyAdded());
		out.addIfTrue("FCPWVerified", this.GetFCPWVerified());
		out.addIfTrue("FCMPWVerified", this.GetFCMPWVerified());
		out.addIfTrue("FCMasterKReset", this.GetFCMasterKReset());
		out.addIfTrue("FCPWordRolled", this.GetFCPWordRolled());
		out.addIfTrue("FCLHoliday", this.GetFCLHoliday());
		out.addIfTrue("FCLockDST", this.GetFCLockDST());
		out.addIfTrue("FCSpringBWard", this.GetFCSpringBWard());
		out.addIfTrue("FCKeyRemoving", this.GetFCKeyRemoving());
		out.addIfTrue("FCKeyRemoved", this.GetFCKeyRemoved());
		out.addIfTrue("FCManagerKey", this.GetFCManagerKey());
		out.addIfTrue("FCConfigKey", this.GetFCConfigKey());
		out.addIfTrue("FCLockCorrupt", this.GetFCLockCorrupt());
		out.addIfTrue("FCLockStatus2", this.GetFCLockStatus2());
		out.addUInt32("bits", this.bits); // u32t
	}

	/**
	 * Round-trip check: a random word is turned into bytes and parsed back. assertEqualFields
	 * throws FieldNotEqualEx if the value changed on the way.
	 */
	public static void SelfTest() {
		TestRand rand = new TestRand();
		FCLockStaType one = new FCLockStaType();
		one.fillRand(rand);
		FCLockStaType two = FCLockStaType.FromBytes(one.ToBytes(), 0);
		one.assertEqualFields(two);
	}

	public void fillRand(TestRand rand) {
		this.bits = rand.nextUInt32(); // u32t
	}

	/**
	 * The whole word is compared at once, so any differing bit throws FieldNotEqualEx, including
	 * bits without a named mask.
	 */
	public void assertEqualFields(FCLockStaType b) {
		if( this.bits != b.bits ) throw new FieldNotEqualEx(); // u32t
	}
}
