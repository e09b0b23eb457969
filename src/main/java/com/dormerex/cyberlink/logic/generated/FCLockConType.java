package com.dormerex.cyberlink.logic.generated;

import com.dormerex.cyberlink.logic.struct_code_gen.DebugStringBuilder;
import com.dormerex.cyberlink.logic.struct_code_gen.FieldNotEqualEx;
import com.dormerex.cyberlink.logic.struct_code_gen.InvalidStructData;
import com.dormerex.cyberlink.logic.struct_code_gen.LittleEndian;
import com.dormerex.cyberlink.logic.struct_code_gen.TestRand;

/*
BEGIN PASCAL DEFINITION---------------------------------------------------------------
 FCLockConType   =   Packed Record  {Total size = 128 bytes}
   SerID          :   U8str8T;
   AccID          :   U32T;
   FamCode        :   U32T;
   PCheckSum      :   U32T;
   EAPtrCount     :   U8T;
   Tmp1           :   Array[1..3] of U8T;
   GroupID        :   Array[1..8] of U32T;
   CConfigID      :   U32T;
   PWFileID       :   U32T;
   OpMode         :   FCOPModeType;
   EncMode        :   U16T;
   EKIndex        :   U16T;
   NumPWords      :   U16T;
   PWordSize      :   U8T;
   PWMoveSize     :   U8T;
   PWRollTime     :   U32T;
   BPWTimeOut     :   U32T;
   PWOffset       :   U16T;
   NBwdPWords     :   U8T;
   NFwdPWords     :   U8T;
   PWRParam       :   U16T;
   PWRMode        :   U8T;
   ATYear         :   U8T;
   NumKeyID       :   U16T;
   NumLostKey     :   U16T;
   NumKList       :   U16T;
   NumGList       :   U16T;
   NumSch         :   U8T;
   NDST           :   U8T;
   Holidays       :   U8T;
   TZone          :   U8T;
   LBitVar1       :   U8T;
   ValidDate1     :   Array[1..3] of U8T;
   LBitVar2       :   U8T;
   ValidDate2     :   Array[1..3] of U8T;
   KeyMode        :   U8T;
   AccDelay       :   U8T;
   LKeyCRC16      :   U16T;
   Tmp            :   Array[1..10] of U8T;
   CRC16          :   U16T;
 end;   {FCLockConType}
//BYTEWISE,LSB_MSB
END PASCAL DEFINITION-----------------------------------------------------------------
*/
public class FCLockConType {
	/**
	 * Fixed wire size. The offsets in FromBytes and ToBytes add up to exactly this, with CRC16 in
	 * bytes 126-127 as the last field. Changing any field width means changing this too.
	 */
	public static final int TotalSize = 128;

	/**
	 * The byte arrays have fixed lengths that the layout depends on. ToBytes copies exactly this
	 * many bytes, so a shorter replacement array makes System.arraycopy throw.
	 */
	public byte[] SerID = new byte[8];// str
	/**
	 * Unsigned 32-bit fields are held in long and 8- and 16-bit fields in int, because Java has no
	 * unsigned types. Keep each value within its field's unsigned range.
	 */
	public long AccID; // u32t
	public long FamCode; // u32t
	public long PCheckSum; // u32t
	public int EAPtrCount; // u8t
	public byte[] Tmp1 = new byte[3]; // 3 x u8t
	/**
	 * Eight entries take 32 bytes, at offsets 24-55. FromBytes loops over the array length while
	 * the other methods use a literal 8, so the two must stay equal.
	 */
	public long[] GroupID = new long[8]; // 8 x u32t
	public long CConfigID; // u32t
	public long PWFileID; // u32t
	/**
	 * Starts non-null because ToBytes, DebugString, fillRand and assertEqualFields all dereference
	 * it.
	 */
	public FCOPModeType OpMode = new FCOPModeType();
	public int EncMode; // u16t
	public int EKIndex; // u16t
	public int NumPWords; // u16t
	public int PWordSize; // u8t
	public int PWMoveSize; // u8t
	public long PWRollTime; // u32t
	public long BPWTimeOut; // u32t
	public int PWOffset; // u16t
	public int NBwdPWords; // u8t
	public int NFwdPWords; // u8t
	public int PWRParam; // u16t
	public int PWRMode; // u8t
	public int ATYear; // u8t
	public int NumKeyID; // u16t
	public int NumLostKey; // u16t
	public int NumKList; // u16t
	public int NumGList; // u16t
	public int NumSch; // u8t
	public int NDST; // u8t
	public int Holidays; // u8t
	public int TZone; // u8t
	public int LBitVar1; // u8t
	public byte[] ValidDate1 = new byte[3]; // 3 x u8t
	public int LBitVar2; // u8t
	public byte[] ValidDate2 = new byte[3]; // 3 x u8t
	public int KeyMode; // u8t
	public int AccDelay; // u8t
	public int LKeyCRC16; // u16t
	public byte[] Tmp = new byte[10]; // 10 x u8t
	public int CRC16; // u16t

	/**
	 * Parses a record that starts at offset, reading fields in declaration order with multi-byte
	 * values little-endian. At least 128 bytes must remain from offset, or InvalidStructData is
	 * thrown. The arrays are copied into fresh ones, so the result does not share storage with
	 * data. For example, with offset 10, AccID is read from bytes 18-21.
	 */
	public static FCLockConType FromBytes(final byte[] data, final int offset) {
		if( data.length - offset < TotalSize ) throw new InvalidStructData("data too short for FCLockConType");
		FCLockConType ret = new FCLockConType();
		int at = offset;
		System.arraycopy(data, at, ret.SerID, 0, 8); at += 8; // str
		ret.AccID = LittleEndian.readUInt32(data, at); at += 4; // u32t
		ret.FamCode = LittleEndian.readUInt32(data, at); at += 4; // u32t
		ret.PCheckSum = LittleEndian.readUInt32(data, at); at += 4; // u32t
		ret.EAPtrCount = LittleEndian.readUInt8(data, at); at += 1; // u8t
		System.arraycopy(data, at, ret.Tmp1, 0, 3); at += 3; // 3 x u8t
		for(int i = 0; i < ret.GroupID.length; ++i) {
			ret.GroupID[i] = LittleEndian.readUInt32(data, at); at += 4; // u32t
		}
		ret.CConfigID = LittleEndian.readUInt32(data, at); at += 4; // u32t
		ret.PWFileID = LittleEndian.readUInt32(data, at); at += 4; // u32t
		// The cursor always moves a fixed 4 bytes here, so FCOPModeType must take exactly bytes
		// 64-67. If it took more or fewer, every later field would shift.
		ret.OpMode = FCOPModeType.FromBytes(data, at); at += 4; // FCOPModeType
		ret.EncMode = LittleEndian.readUInt16(data, at); at += 2; // u16t
		ret.EKIndex = LittleEndian.readUInt16(data, at); at += 2; // u16t
		ret.NumPWords = LittleEndian.readUInt16(data, at); at += 2; // u16t
		ret.PWordSize = LittleEndian.readUInt8(data, at); at += 1; // u8t
		ret.PWMoveSize = LittleEndian.readUInt8(data, at); at += 1; // u8t
		ret.PWRollTime = LittleEndian.readUInt32(data, at); at += 4; // u32t
		ret.BPWTimeOut = LittleEndian.readUInt32(data, at); at += 4; // u32t
		ret.PWOffset = LittleEndian.readUInt16(data, at); at += 2; // u16t
		ret.NBwdPWords = LittleEndian.readUInt8(data, at); at += 1; // u8t
		ret.NFwdPWords = LittleEndian.readUInt8(data, at); at += 1; // u8t
		ret.PWRParam = LittleEndian.readUInt16(data, at); at += 2; // u16t
		ret.PWRMode = LittleEndian.readUInt8(data, at); at += 1; // u8t
		ret.ATYear = LittleEndian.readUInt8(data, at); at += 1; // u8t
		ret.NumKeyID = LittleEndian.readUInt16(data, at); at += 2; // u16t
		ret.NumLostKey = LittleEndian.readUInt16(data, at); at += 2; // u16t
		ret.NumKList = LittleEndian.readUInt16(data, at); at += 2; // u16t
		ret.NumGList = LittleEndian.readUInt16(data, at); at += 2; // u16t
		ret.NumSch = LittleEndian.readUInt8(data, at); at += 1; // u8t
		ret.NDST = LittleEndian.readUInt8(data, at); at += 1; // u8t
		ret.Holidays = LittleEndian.readUInt8(data, at); at += 1; // u8t
		ret.TZone = LittleEndian.readUInt8(data, at); at += 1; // u8t
		ret.LBitVar1 = LittleEndian.readUInt8(data, at); at += 1; // u8t
		System.arraycopy(data, at, ret.ValidDate1, 0, 3); at += 3; // 3 x u8t
		ret.LBitVar2 = LittleEndian.readUInt8(data, at); at += 1; // u8t
		System.arraycopy(data, at, ret.ValidDate2, 0, 3); at += 3; // 3 x u8t
		ret.KeyMode = LittleEndian.readUInt8(data, at); at += 1; // u8t
		ret.AccDelay = LittleEndian.readUInt8(data, at); at += 1; // u8t
		ret.LKeyCRC16 = LittleEndian.readUInt16(data, at); at += 2; // u16t
		System.arraycopy(data, at, ret.Tmp, 0, 10); at += 10; // 10 x u8t
		// CRC16 is the final field, so the cursor is not advanced. Both CRC fields are taken as
		// stored; nothing here computes or checks them.
		ret.CRC16 = LittleEndian.readUInt16(data, at); // u16t
		return ret;
	}

	/**
	 * Writes exactly 128 bytes starting at at, mirroring FromBytes field for field. The order and
	 * widths must match it exactly or the round trip breaks. The caller must supply at least
	 * TotalSize bytes from at.
	 */
	public void ToBytes(byte[] out_data, int at) {
		System.arraycopy(this.SerID, 0, out_data, at, 8); at += 8; // str
		LittleEndian.writeUInt32(this.AccID, out_data, at); at += 4; // u32t
		LittleEndian.writeUInt32(this.FamCode, out_data, at); at += 4; // u32t
		LittleEndian.writeUInt32(this.PCheckSum, out_data, at); at += 4; // u32t
		LittleEndian.writeUInt8(this.EAPtrCount, out_data, at); at += 1; // u8t
		System.arraycopy(this.Tmp1, 0, out_data, at, 3);
		at += 3; // 3 x u8t
		for(int i = 0; i < 8; ++i) {
			LittleEndian.writeUInt32(this.GroupID[i], out_data, at); at += 4; // u32t
		}
		LittleEndian.writeUInt32(this.CConfigID, out_data, at); at += 4; // u32t
		LittleEndian.writeUInt32(this.PWFileID, out_data, at); at += 4; // u32t
		// This must advance by the same 4 bytes as FromBytes, or everything from EncMode (byte 68)
		// onward lands at the wrong offset.
		this.OpMode.ToBytes(out_data, at); at += 4;
		LittleEndian.writeUInt16(this.EncMode, out_data, at); at += 2; // u16t
		LittleEndian.writeUInt16(this.EKIndex, out_data, at); at += 2; // u16t
		LittleEndian.writeUInt16(this.NumPWords, out_data, at); at += 2; // u16t
		LittleEndian.writeUInt8(this.PWordSize, out_data, at); at += 1; // u8t
		LittleEndian.writeUInt8(this.PWMoveSize, out_data, at); at += 1; // u8t
		LittleEndian.writeUInt32(this.PWRollTime, out_data, at); at += 4; // u32t
		LittleEndian.writeUInt32(this.BPWTimeOut, out_data, at); at += 4; // u32t
		LittleEndian.writeUInt16(this.PWOffset, out_data, at); at += 2; // u16t
		LittleEndian.writeUInt8(this.NBwdPWords, out_data, at); at += 1; // u8t
		LittleEndian.writeUInt8(this.NFwdPWords, out_data, at); at += 1; // u8t
		LittleEndian.writeUInt16(this.PWRParam, out_data, at); at += 2; // u16t
		LittleEndian.writeUInt8(this.PWRMode, out_data, at); at += 1; // u8t
		LittleEndian.writeUInt8(this.ATYear, out_data, at); at += 1; // u8t
		LittleEndian.writeUInt16(this.NumKeyID, out_data, at); at += 2; // u16t
		LittleEndian.writeUInt16(this.NumLostKey, out_data, at); at += 2; // u16t
		LittleEndian.writeUInt16(this.NumKList, out_data, at); at += 2; // u16t
		LittleEndian.writeUInt16(this.NumGList, out_data, at); at += 2; // u16t
		LittleEndian.writeUInt8(this.NumSch, out_data, at); at += 1; // u8t
		LittleEndian.writeUInt8(this.NDST, out_data, at); at += 1; // u8t
		LittleEndian.writeUInt8(this.Holidays, out_data, at); at += 1; // u8t
		LittleEndian.writeUInt8(this.TZone, out_data, at); at += 1; // u8t
		LittleEndian.writeUInt8(this.LBitVar1, out_data, at); at += 1; // u8t
		System.arraycopy(this.ValidDate1, 0, out_data, at, 3);
		at += 3; // 3 x u8t
		LittleEndian.writeUInt8(this.LBitVar2, out_data, at); at += 1; // u8t
		System.arraycopy(this.ValidDate2, 0, out_data, at, 3);
		at += 3; // 3 x u8t
		LittleEndian.writeUInt8(this.KeyMode, out_data, at); at += 1; // u8t
		LittleEndian.writeUInt8(this.AccDelay, out_data, at); at += 1; // u8t
		LittleEndian.writeUInt16(this.LKeyCRC16, out_data, at); at += 2; // u16t
		System.arraycopy(this.Tmp, 0, out_data, at, 10); at += 10; // 10 x u8t
		LittleEndian.writeUInt16(this.CRC16, out_data, at); // u16t
	}

	/**
	 * All 128 bytes of the new buffer are written by the call above.
	 */
	public byte[] ToBytes() {
		byte[] ret = new byte[TotalSize];
		this.ToBytes(ret, 0);
		return ret;
	}

	/**
	 * Emits fields in wire order. The nested OpMode type gets its own sub-builder.
	 */
	public void DebugString(DebugStringBuilder out) {
		out.addBytes("SerID", this.SerID); // str
		out.addUInt32("AccID", this.AccID); // u32t
		out.addUInt32("FamCode", this.FamCode); // u32t
		out.addUInt32("PCheckSum", this.PCheckSum); // u32t
		out.addUInt8("EAPtrCount", this.EAPtrCount); // u8t
		out.addBytes("Tmp1", this.Tmp1); // 3 x u8t
		// GroupID entries are keyed by their index, 0 to 7.
		DebugStringBuilder nested = out.nested("GroupID");
		for(int i = 0; i < 8; ++i) {
			nested.addUInt32(out.itoa(i), this.GroupID[i]); // u32t
		}
		out.addUInt32("CConfigID", this.CConfigID); // u32t
		out.addUInt32("PWFileID", this.PWFileID); // u32t
		this.OpMode.DebugString(out.nested("OpMode")); // FCOPModeType
		out.addUInt16("EncMode", this.EncMode); // u16t
		out.addUInt16("EKIndex", this.EKIndex); // u16t
		out.addUInt16("NumPWords", this.NumPWords); // u16t
		out.addUInt8("PWordSize", this.PWordSize); // u8t
		out.addUInt8("PWMoveSize", this.PWMoveSize); // u8t
		out.addUInt32("PWRollTime", this.PWRollTime); // u32t
		out.addUInt32("BPWTimeOut", this.BPWTimeOut); // u32t
		out.addUInt16("PWOffset", this.PWOffset); // u16t
		out.addUInt8("NBwdPWords", this.NBwdPWords); // u8t
		out.addUInt8("NFwdPWords", this.NFwdPWords); // u8t
		out.addUInt16("PWRParam", this.PWRParam); // u16t
		out.addUInt8("PWRMode", this.PWRMode); // u8t
		out.addUInt8("ATYear", this.ATYear); // u8t
		out.addUInt16("NumKeyID", this.NumKeyID); // u16t
		out.addUInt16("NumLostKey", this.NumLostKey); // u16t
		out.addUInt16("NumKList", this.NumKList); // u16t
		out.addUInt16("NumGList", this.NumGList); // u16t
		out.addUInt8("NumSch", this.NumSch); // u8t
		out.addUInt8("NDST", this.NDST); // u8t
		out.addUInt8("Holidays", this.Holidays); // u8t
		out.addUInt8("TZone", this.TZone); // u8t
		out.addUInt8("LBitVar1", this.LBitVar1); // u8t
		out.addBytes("ValidDate1", this.ValidDate1); // 3 x u8t
		out.addUInt8("LBitVar2", this.LBitVar2); // u8t
		out.addBytes("ValidDate2", this.ValidDate2); // 3 x u8t
		out.addUInt8("KeyMode", this.KeyMode); // u8t
		out.addUInt8("AccDelay", this.AccDelay); // u8t
		out.addUInt16("LKeyCRC16", this.LKeyCRC16); // u16t
		out.addBytes("Tmp", this.Tmp); // 10 x u8t
		out.addUInt16("CRC16", this.CRC16); // u16t
	}

	/**
	 * Round-trip check: random fields are serialised, parsed back and compared. This catches any
	 * offset or width mismatch between ToBytes and FromBytes, and throws FieldNotEqualEx at the
	 * first field that differs.
	 */
	public static void SelfTest() {
		TestRand rand = new TestRand();
		FCLockConType one = new FCLockConType();
		one.fillRand(rand);
		FCLockConType two = FCLockConType.FromBytes(one.ToBytes(), 0);
		one.assertEqualFields(two);
	}

	/**
	 * Fills every field, including OpMode, with random values within that field's width, so the
	 * round trip covers full value ranges.
	 */
	public void fillRand(TestRand rand) {
		rand.nextBytes(this.SerID); // str
		this.AccID = rand.nextUInt32(); // u32t
		this.FamCode = rand.nextUInt32(); // u32t
		this.PCheckSum = rand.nextUInt32(); // u32t
		this.EAPtrCount = rand.nextUInt8(); // u8t
		rand.nextBytes(this.Tmp1); // 3 x u8t
		for(int i = 0; i < 8; ++i) {
			this.GroupID[i] = rand.nextUInt32(); // u32t
		}
		this.CConfigID = rand.nextUInt32(); // u32t
		this.PWFileID = rand.nextUInt32(); // u32t
		this.OpMode.fillRand(rand); // FCOPModeType
		this.EncMode = rand.nextUInt16(); // u16t
		this.EKIndex = rand.nextUInt16(); // u16t
		this.NumPWords = rand.nextUInt16(); // u16t
		this.PWordSize = rand.nextUInt8(); // u8t
		this.PWMoveSize = rand.nextUInt8(); // u8t
		this.PWRollTime = rand.nextUInt32(); // u32t
		this.BPWTimeOut = rand.nextUInt32(); // u32t
		this.PWOffset = rand.nextUInt16(); // u16t
		this.NBwdPWords = rand.nextUInt8(); // u8t
		this.NFwdPWords = rand.nextUInt8(); // u8t
		this.PWRParam = rand.nextUInt16(); // u16t
		this.PWRMode = rand.nextUInt8(); // u8t
		this.ATYear = rand.nextUInt8(); // u8t
		this.NumKeyID = rand.nextUInt16(); // u16t
		this.NumLostKey = rand.nextUInt16(); // u16t
		this.NumKList = rand.nextUInt16(); // u16t
		this.NumGList = rand.nextUInt16(); // u16t
		this.NumSch = rand.nextUInt8(); // u8t
		this.NDST = rand.nextUInt8(); // u8t
		this.Holidays = rand.nextUInt8(); // u8t
		this.TZone = rand.nextUInt8(); // u8t
		this.LBitVar1 = rand.nextUInt8(); // u8t
		rand.nextBytes(this.ValidDate1); // 3 x u8t
		this.LBitVar2 = rand.nextUInt8(); // u8t
		rand.nextBytes(this.ValidDate2); // 3 x u8t
		this.KeyMode = rand.nextUInt8(); // u8t
		this.AccDelay = rand.nextUInt8(); // u8t
		this.LKeyCRC16 = rand.nextUInt16(); // u16t
		rand.nextBytes(this.Tmp); // 10 x u8t
		this.CRC16 = rand.nextUInt16(); // u16t
	}

	/**
	 * Arrays are compared element by element, because == on arrays compares only references. The
	 * method throws at the first mismatch and returns normally when all fields are equal.
	 */
	public void assertEqualFields(FCLockConType b) {
		for(int i = 0; i < 8; ++i) {
			if( this.SerID[i] != b.SerID[i] ) throw new FieldNotEqualEx();
		} // str
		if( this.AccID != b.AccID ) throw new FieldNotEqualEx(); // u32t
		if( this.FamCode != b.FamCode ) throw new FieldNotEqualEx(); // u32t
		if( this.PCheckSum != b.PCheckSum ) throw new FieldNotEqualEx(); // u32t
		if( this.EAPtrCount != b.EAPtrCount ) throw new FieldNotEqualEx(); // u8t
		for(int i = 0; i < 3; ++i) {
			if( this.Tmp1[i] != b.Tmp1[i] ) throw new FieldNotEqualEx();
		} // 3 x u8t
		for(int i = 0; i < 8; ++i) {
			if( this.GroupID[i] != b.GroupID[i] ) throw new FieldNotEqualEx();
		} // u32t
		if( this.CConfigID != b.CConfigID ) throw new FieldNotEqualEx(); // u32t
		if( this.PWFileID != b.PWFileID ) throw new FieldNotEqualEx(); // u32t
		this.OpMode.assertEqualFields(b.OpMode); // FCOPModeType
		if( this.EncMode != b.EncMode ) throw new FieldNotEqualEx(); // u16t
		if( this.EKIndex != b.EKIndex ) throw new FieldNotEqualEx(); // u16t
		if( this.NumPWords != b.NumPWords ) throw new FieldNotEqualEx(); // u16t
		if( this.PWordSize != b.PWordSize ) throw new FieldNotEqualEx(); // u8t
		if( this.PWMoveSize != b.PWMoveSize ) throw new FieldNotEqualEx(); // u8t
		if( this.PWRollTime != b.PWRollTime ) throw new FieldNotEqualEx(); // u32t
		if( this.BPWTimeOut != b.BPWTimeOut ) throw new FieldNotEqualEx(); // u32t
		if( this.PWOffset != b.PWOffset ) throw new FieldNotEqualEx(); // u16t
		if( this.NBwdPWords != b.NBwdPWords ) throw new FieldNotEqualEx(); // u8t
		if( this.NFwdPWords != b.NFwdPWords ) throw new FieldNotEqualEx(); // u8t
		if( this.PWRParam != b.PWRParam ) throw new FieldNotEqualEx(); // u16t
		if( this.PWRMode != b.PWRMode ) throw new FieldNotEqualEx(); // u8t
		if( this.ATYear != b.ATYear ) throw new FieldNotEqualEx(); // u8t
		if( this.NumKeyID != b.NumKeyID ) throw new FieldNotEqualEx(); // u16t
		if( this.NumLostKey != b.NumLostKey ) throw new FieldNotEqualEx(); // u16t
		if( this.NumKList != b.NumKList ) throw new FieldNotEqualEx(); // u16t
		if( this.NumGList != b.NumGList ) throw new FieldNotEqualEx(); // u16t
		if( this.NumSch != b.NumSch ) throw new FieldNotEqualEx(); // u8t
		if( this.NDST != b.NDST ) throw new FieldNotEqualEx(); // u8t
		if( this.Holidays != b.Holidays ) throw new FieldNotEqualEx(); // u8t
		if( this.TZone != b.TZone ) throw new FieldNotEqualEx(); // u8t
		if( this.LBitVar1 != b.LBitVar1 ) throw new FieldNotEqualEx(); // u8t
		for(int i = 0; i < 3; ++i) {
			if( this.ValidDate1[i] != b.ValidDate1[i] ) throw new FieldNotEqualEx();
		} // 3 x u8t
		if( this.LBitVar2 != b.LBitVar2 ) throw new FieldNotEqualEx(); // u8t
		for(int i = 0; i < 3; ++i) {
			if( this.ValidDate2[i] != b.ValidDate2[i] ) throw new FieldNotEqualEx();
		} // 3 x u8t
		if( this.KeyMode != b.KeyMode ) throw new FieldNotEqualEx(); // u8t
		if( this.AccDelay != b.AccDelay ) throw new FieldNotEqualEx(); // u8t
		if( this.LKeyCRC16 != b.LKeyCRC16 ) throw new FieldNotEqualEx(); // u16t
		for(int i = 0; i < 10; ++i) {
			if( this.Tmp[i] != b.Tmp[i] ) throw new FieldNotEqualEx();
		} // 10 x u8t
		if( this.CRC16 != b.CRC16 ) throw new FieldNotEqualEx(); // u16t
	}
}
