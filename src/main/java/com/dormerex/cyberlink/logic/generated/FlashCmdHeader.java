/*
 * Maps an 8-byte little-endian command header to five public fields and back. The layout is a
 * one-byte command and a one-byte status, then three 16-bit values for data length, address and
 * CRC at byte offsets 2, 4 and 6. FromBytes and ToBytes walk the same field order with a running
 * offset, so a layout change must be made in both. SelfTest round-trips random values through
 * ToBytes and FromBytes and compares every field.
 */
package com.dormerex.cyberlink.logic.generated;

import com.dormerex.cyberlink.logic.struct_code_gen.DebugStringBuilder;
import com.dormerex.cyberlink.logic.struct_code_gen.FieldNotEqualEx;
import com.dormerex.cyberlink.logic.struct_code_gen.InvalidStructData;
import com.dormerex.cyberlink.logic.struct_code_gen.LittleEndian;
import com.dormerex.cyberlink.logic.struct_code_gen.TestRand;

public class FlashCmdHeader
{
	/** Serialized size in bytes */
	public static final int TotalSize = 8;

	/** Command (see FCBootCLType) */
	public int cmd;

	/** Completion status (see FCBootSTATType) */
	public int status;

	/** In: total request data out-bytes <i>after this header</i><br>  Out: data read length<br> */
	public int dbytes;

	/** Flash SPI addres or relative to startAddr */
	public int addr;

	/** CRC of all in-bytes following this field */
	public int crc;

	public static FlashCmdHeader FromBytes(byte[] data, int offset)
	{
		// Rejects a buffer with fewer than 8 bytes after offset by throwing InvalidStructData.
		if (data.length - offset < TotalSize)
		{
			throw new InvalidStructData("data too short for FlashCmdHeader");
		}
		FlashCmdHeader res = new FlashCmdHeader();
		int ofs = offset;

		res.cmd = LittleEndian.readUInt8(data, ofs);
		ofs += 1;
		res.status = LittleEndian.readUInt8(data, ofs);
		ofs += 1;
		// Example: bytes 10 00 at offsets 2 and 3 give dbytes 0x0010, that is 16.
		res.dbytes = LittleEndian.readUInt16(data, ofs);
		ofs += 2;
		res.addr = LittleEndian.readUInt16(data, ofs);
		ofs += 2;
		// The last field is read without advancing ofs because nothing follows it; the reads
		// together cover offsets 0 through 7.
		res.crc = LittleEndian.readUInt16(data, ofs);

		return res;
	}

	/**
	 * Writes the same layout as FromBytes but has no length check, so data needs 8 bytes from
	 * offset.
	 */
	public void ToBytes(byte[] data, int offset)
	{
		int ofs = offset;

		LittleEndian.writeUInt8(this.cmd, data, ofs);
		ofs += 1;
		LittleEndian.writeUInt8(this.status, data, ofs);
		ofs += 1;
		LittleEndian.writeUInt16(this.dbytes, data, ofs);
		ofs += 2;
		LittleEndian.writeUInt16(this.addr, data, ofs);
		ofs += 2;
		LittleEndian.writeUInt16(this.crc, data, ofs);
	}

	public byte[] ToBytes()
	{
		byte[] res = new byte[TotalSize];
		ToBytes(res, 0);
		return res;
	}

	public void DebugString(DebugStringBuilder ds)
	{
		ds.addUInt8("cmd", this.cmd);
		ds.addUInt8("status", this.status);
		ds.addUInt16("dbytes", this.dbytes);
		ds.addUInt16("addr", this.addr);
		ds.addUInt16("crc", this.crc);
	}

	public static void SelfTest()
	{
		TestRand rnd = new TestRand();
		FlashCmdHeader orig = new FlashCmdHeader();
		orig.fillRand(rnd);
		byte [] buf = orig.ToBytes();
		FlashCmdHeader after = FromBytes(buf, 0);
		orig.assertEqualFields(after);
	}

	public void fillRand(TestRand rnd)
	{
		// Fills each field with a value from the TestRand call named for its width, in the same
		// field order that ToBytes and assertEqualFields use.
		cmd = rnd.nextUInt8();
		status = rnd.nextUInt8();
		dbytes = rnd.nextUInt16();
		addr = rnd.nextUInt16();
		crc = rnd.nextUInt16();
	}

	public void assertEqualFields(FlashCmdHeader after)
	{
		if (this.cmd != after.cmd)
		{
			throw new FieldNotEqualEx();
		}
		if (this.status != after.status)
		{
			throw new FieldNotEqualEx();
		}
		if (this.dbytes != after.dbytes)
		{
			throw new FieldNotEqualEx();
		}
		if (this.addr != after.addr)
		{
			throw new FieldNotEqualEx();
		}
		if (this.crc != after.crc)
		{
			throw new FieldNotEqualEx();
		}
	}
}
