/*
 * Maps a fixed 10-byte record to fields and back: an unsigned byte at offset 0, three bytes at 1
 * to 3, a byte at 4, three bytes at 5 to 7, then single bytes at 8 and 9. FromBytes and ToBytes
 * use the same offsets, so writing and then parsing gives the same fields back. SelfTest checks
 * this by filling random values, writing them, parsing the result and comparing every field.
 */
package com.dormerex.cyberlink.logic.generated;

import com.dormerex.cyberlink.logic.struct_code_gen.DebugStringBuilder;
import com.dormerex.cyberlink.logic.struct_code_gen.FieldNotEqualEx;
import com.dormerex.cyberlink.logic.struct_code_gen.InvalidStructData;
import com.dormerex.cyberlink.logic.struct_code_gen.LittleEndian;
import com.dormerex.cyberlink.logic.struct_code_gen.TestRand;

public class FCLockConTen
{
	public static final int TotalSize = 10;

	public int LBitVar1;	//  8 bits
	public byte[] ValidDate1 = new byte[3];
	public int LBitVar2;	//  8 bits
	public byte[] ValidDate2 = new byte[3];
	public int KeyMode;	//  8 bits
	public int AccDelay;	//  8 bits

	public static FCLockConTen FromBytes(byte[] src, int offset)
	{
		// If offset plus ten runs past the end of the array, InvalidStructData is thrown before
		// any field is read.
		if( src.length - offset < TotalSize )
			throw new InvalidStructData("data too short for FCLockConTen");

		FCLockConTen res = new FCLockConTen();
		res.LBitVar1 = LittleEndian.readUInt8(src, offset + 0);
		// The bytes are copied into the object's own arrays, so later changes to src do not reach
		// the parsed record.
		System.arraycopy(src, offset + 1, res.ValidDate1, 0, res.ValidDate1.length);
		res.LBitVar2 = LittleEndian.readUInt8(src, offset + 4);
		System.arraycopy(src, offset + 5, res.ValidDate2, 0, res.ValidDate2.length);
		res.KeyMode = LittleEndian.readUInt8(src, offset + 8);
		res.AccDelay = LittleEndian.readUInt8(src, offset + 9);
		return res;
	}

	/**
	 * There is no length check here: dst must have ten bytes from offset, and each date array
	 * needs at least three bytes for the fixed-length copies.
	 */
	public void ToBytes(byte[] dst, int offset)
	{
		LittleEndian.writeUInt8(LBitVar1, dst, offset + 0);
		System.arraycopy(ValidDate1, 0, dst, offset + 1, 3);
		LittleEndian.writeUInt8(LBitVar2, dst, offset + 4);
		System.arraycopy(ValidDate2, 0, dst, offset + 5, 3);
		LittleEndian.writeUInt8(KeyMode, dst, offset + 8);
		LittleEndian.writeUInt8(AccDelay, dst, offset + 9);
	}
	public byte[] ToBytes() {
		byte[] ret = new byte[TotalSize];
		this.ToBytes(ret, 0);
		return ret;
	}

	public void DebugString(DebugStringBuilder d)
	{
		d.addUInt8("LBitVar1", LBitVar1);
		d.addBytes("ValidDate1", ValidDate1);
		d.addUInt8("LBitVar2", LBitVar2);
		d.addBytes("ValidDate2", ValidDate2);
		d.addUInt8("KeyMode", KeyMode);
		d.addUInt8("AccDelay", AccDelay);
	}

	public static void SelfTest()
	{
		TestRand r = new TestRand();
		FCLockConTen obj1 = new FCLockConTen();
		obj1.fillRand(r);
		byte[] bytes = obj1.ToBytes();
		FCLockConTen obj2 = FCLockConTen.FromBytes(bytes, 0);
		obj1.assertEqualFields(obj2);
	}

	public void fillRand(TestRand r)
	{
		LBitVar1 = r.nextUInt8();
		r.nextBytes(ValidDate1);
		LBitVar2 = r.nextUInt8();
		r.nextBytes(ValidDate2);
		KeyMode = r.nextUInt8();
		AccDelay = r.nextUInt8();
	}

	public void assertEqualFields(FCLockConTen other)
	{
		if( LBitVar1 != other.LBitVar1 ) throw new FieldNotEqualEx();
		// The dates are compared element by element because == on arrays compares references; the
		// first difference throws.
		for( int i_0=0;i_0<0+3;i_0++) if( ValidDate1[i_0] != other.ValidDate1[i_0] ) throw new FieldNotEqualEx();
		if( LBitVar2 != other.LBitVar2 ) throw new FieldNotEqualEx();
		for( int i_1=0;i_1<0+3;i_1++) if( ValidDate2[i_1] != other.ValidDate2[i_1] ) throw new FieldNotEqualEx();
		if( KeyMode != other.KeyMode ) throw new FieldNotEqualEx();
		if( AccDelay != other.AccDelay ) throw new FieldNotEqualEx();
	}
}
