package com.dormerex.cyberlink.logic.generated;

import com.dormerex.cyberlink.logic.struct_code_gen.DebugStringBuilder;
import com.dormerex.cyberlink.logic.struct_code_gen.FieldNotEqualEx;
import com.dormerex.cyberlink.logic.struct_code_gen.InvalidStructData;
import com.dormerex.cyberlink.logic.struct_code_gen.LittleEndian;
import com.dormerex.cyberlink.logic.struct_code_gen.TestRand;

/**
 * Lock Status
 */
public class FCLockStatusType
{
	/** Serialized size in bytes */
	public static final int TotalSize = 48;

	/** Access count */
	public long AccCount;

	/** Event pointer */
	public int EventAddr;

	/** Change Program Word current index */
	public int CPWIndex;

	/** Time of last successful key or swipe (real time) */
	public long RTSeconds;

	/** Last key used to open lock */
	public int LastKeyID;

	/** Last key used for entering device number (2 keys) */
	public int iKey;

	/** Number of valid master keys */
	public int NumMKey;

	/** Last date entered by supervisor [ddmmyy], based on last swipe not real date */
	public byte[] LastDate = new byte[3];

	/** See statusbit definitions */
	public int StatusBits;

	/** [0] Last access status:<br>
 00 = valid access from valid card<br>
 01 = valid access on error lockout<br>
 02 = error lockout<br>
 03 = invalid access from unknown card<br>
 04 = access attempt under lockout<br>
 05 = invalid access on lockout<br>
 [1] Last access identifier = slot # low nibble;<br>
 [2] = # of "bad" attempts;<br>
 [3] # of "error" attempts */
	public byte[] Tmp = new byte[4];

	/** Time of last successful key or swipe (logic time) */
	public long Seconds;

	/** Current sequence counter. Use SeqCount + CRC16 to make sure data is valid */
	public int SeqCount;

	/** Running CRC16 of accesses so far. This field is zeroed along with AccCnt, LastKeyID, LastDate[3], Seconds each time one of the header close commands is issued.<br>  Use SeqCount + CRC16 to make sure data is valid */
	public int CRC16;

	/** Current FC status */
	public FCLockStaType Sta = new FCLockStaType();

	/** device access card serial number  */
	public long ADSerID;

	/** RC Co-pressor On Indicator */
	public int RCON;

	/** Current RTC or ACS battery voltage reading */
	public int BV;

	/** Result from last AC function */
	public int LResult;

	/** unused bytes just to fill up to 48 byte size */
	public byte[] Tmp2 = new byte[5];

	/**
	 * Reads the 48-byte little-endian layout starting at offset. Byte map: AccCount 0, EventAddr
	 * 4, CPWIndex 6, RTSeconds 8, LastKeyID 12, iKey 14, NumMKey 15, LastDate 16, StatusBits 19,
	 * Tmp 20, Seconds 24, SeqCount 28, CRC16 30, Sta 32, ADSerID 36, RCON 40, BV 41, LResult 42,
	 * Tmp2 43 to 47.
	 */
	public static FCLockStatusType FromBytes(byte[] data, int offset)
	{
		// A short buffer fails here with InvalidStructData before any field is read. Bytes past
		// offset + 48 are ignored.
		if (data.length - offset < TotalSize)
		{
			throw new InvalidStructData("data too short for FCLockStatusType");
		}
		FCLockStatusType res = new FCLockStatusType();
		int ofs = offset;

		// 32-bit fields are held in long and 16-bit fields in int, so the full unsigned range fits
		// without turning negative.
		res.AccCount = LittleEndian.readUInt32(data, ofs);
		ofs += 4;
		res.EventAddr = LittleEndian.readUInt16(data, ofs);
		ofs += 2;
		res.CPWIndex = LittleEndian.readUInt16(data, ofs);
		ofs += 2;

		res.RTSeconds = LittleEndian.readUInt32(data, ofs);
		ofs += 4;
		res.LastKeyID = LittleEndian.readUInt16(data, ofs);
		ofs += 2;
		res.iKey = LittleEndian.readUInt8(data, ofs);
		ofs += 1;
		res.NumMKey = LittleEndian.readUInt8(data, ofs);
		ofs += 1;
		// The bytes are copied into this object's own array, so the result shares no array with
		// data.
		System.arraycopy(data, ofs, res.LastDate, 0, res.LastDate.length);
		ofs += 3;
		res.StatusBits = LittleEndian.readUInt8(data, ofs);
		ofs += 1;
		System.arraycopy(data, ofs, res.Tmp, 0, res.Tmp.length);
		ofs += 4;

		res.Seconds = LittleEndian.readUInt32(data, ofs);
		ofs += 4;
		res.SeqCount = LittleEndian.readUInt16(data, ofs);
		ofs += 2;
		res.CRC16 = LittleEndian.readUInt16(data, ofs);
		ofs += 2;

		// The offset moves 4 bytes past Sta, so FCLockStaType must serialize to exactly 4 bytes or
		// every later field shifts.
		res.Sta = FCLockStaType.FromBytes(data, ofs);
		ofs += 4;

		res.ADSerID = LittleEndian.readUInt32(data, ofs);
		ofs += 4;
		res.RCON = LittleEndian.readUInt8(data, ofs);
		ofs += 1;
		res.BV = LittleEndian.readUInt8(data, ofs);
		ofs += 1;
		res.LResult = LittleEndian.readUInt8(data, ofs);
		ofs += 1;
		// Tmp2 is the last field and ends at byte 47, so no offset update follows.
		System.arraycopy(data, ofs, res.Tmp2, 0, res.Tmp2.length);

		return res;
	}

	/**
	 * Writes the same layout as FromBytes, and the two must change together. There is no length
	 * check here, so the caller must supply at least offset + 48 bytes.
	 */
	public void ToBytes(byte[] data, int offset)
	{
		int ofs = offset;

		LittleEndian.writeUInt32(this.AccCount, data, ofs);
		ofs += 4;
		LittleEndian.writeUInt16(this.EventAddr, data, ofs);
		ofs += 2;
		LittleEndian.writeUInt16(this.CPWIndex, data, ofs);
		ofs += 2;

		LittleEndian.writeUInt32(this.RTSeconds, data, ofs);
		ofs += 4;
		LittleEndian.writeUInt16(this.LastKeyID, data, ofs);
		ofs += 2;
		LittleEndian.writeUInt8(this.iKey, data, ofs);
		ofs += 1;
		LittleEndian.writeUInt8(this.NumMKey, data, ofs);
		ofs += 1;
		// The array copies use fixed lengths of 3, 4 and 5. If an array is replaced with a shorter
		// one, arraycopy throws. If it is replaced with a longer one, only its first bytes are
		// written.
		System.arraycopy(this.LastDate, 0, data, ofs, 3);
		ofs += 3;
		LittleEndian.writeUInt8(this.StatusBits, data, ofs);
		ofs += 1;
		System.arraycopy(this.Tmp, 0, data, ofs, 4);
		ofs += 4;

		LittleEndian.writeUInt32(this.Seconds, data, ofs);
		ofs += 4;
		LittleEndian.writeUInt16(this.SeqCount, data, ofs);
		ofs += 2;
		LittleEndian.writeUInt16(this.CRC16, data, ofs);
		ofs += 2;

		Sta.ToBytes(data, ofs);
		ofs += 4;

		LittleEndian.writeUInt32(this.ADSerID, data, ofs);
		ofs += 4;
		LittleEndian.writeUInt8(this.RCON, data, ofs);
		ofs += 1;
		LittleEndian.writeUInt8(this.BV, data, ofs);
		ofs += 1;
		LittleEndian.writeUInt8(this.LResult, data, ofs);
		ofs += 1;
		System.arraycopy(this.Tmp2, 0, data, ofs, 5);
	}

	public byte[] ToBytes()
	{
		// The buffer is sized from TotalSize, which must equal the sum of the field widths (48).
		byte[] res = new byte[TotalSize];
		ToBytes(res, 0);
		return res;
	}

	public void DebugString(DebugStringBuilder ds)
	{
		ds.addUInt32("AccCount", this.AccCount);
		ds.addUInt16("EventAddr", this.EventAddr);
		ds.addUInt16("CPWIndex", this.CPWIndex);
		ds.addUInt32("RTSeconds", this.RTSeconds);
		ds.addUInt16("LastKeyID", this.LastKeyID);
		ds.addUInt8("iKey", this.iKey);
		ds.addUInt8("NumMKey", this.NumMKey);
		ds.addBytes("LastDate", this.LastDate);
		ds.addUInt8("StatusBits", this.StatusBits);
		ds.addBytes("Tmp", this.Tmp);
		ds.addUInt32("Seconds", this.Seconds);
		ds.addUInt16("SeqCount", this.SeqCount);
		ds.addUInt16("CRC16", this.CRC16);
		Sta.DebugString(ds.nested("Sta"));
		ds.addUInt32("ADSerID", this.ADSerID);
		ds.addUInt8("RCON", this.RCON);
		ds.addUInt8("BV", this.BV);
		ds.addUInt8("LResult", this.LResult);
		ds.addBytes("Tmp2", this.Tmp2);
	}

	/**
	 * Round-trips random values through ToBytes and FromBytes. Any offset or width mismatch
	 * between the two surfaces as FieldNotEqualEx.
	 */
	public static void SelfTest()
	{
		TestRand rnd = new TestRand();
		FCLockStatusType orig = new FCLockStatusType();
		orig.fillRand(rnd);
		byte [] buf = orig.ToBytes();
		FCLockStatusType after = FromBytes(buf, 0);
		orig.assertEqualFields(after);
	}

	public void fillRand(TestRand rnd)
	{
		AccCount = rnd.nextUInt32();
		EventAddr = rnd.nextUInt16();
		CPWIndex = rnd.nextUInt16();
		RTSeconds = rnd.nextUInt32();
		LastKeyID = rnd.nextUInt16();
		iKey = rnd.nextUInt8();
		NumMKey = rnd.nextUInt8();
		rnd.nextBytes(LastDate);
		StatusBits = rnd.nextUInt8();
		rnd.nextBytes(Tmp);
		Seconds = rnd.nextUInt32();
		SeqCount = rnd.nextUInt16();
		CRC16 = rnd.nextUInt16();
		Sta.fillRand(rnd);
		ADSerID = rnd.nextUInt32();
		RCON = rnd.nextUInt8();
		BV = rnd.nextUInt8();
		LResult = rnd.nextUInt8();
		rnd.nextBytes(Tmp2);
	}

	/**
	 * Throws FieldNotEqualEx at the first differing field and leaves Sta to its own comparison.
	 * Tmp and Tmp2 are compared byte by byte.
	 */
	public void assertEqualFields(FCLockStatusType after)
	{
		if (this.AccCount != after.AccCount)
		{
			throw new FieldNotEqualEx();
		}
		if (this.EventAddr != after.EventAddr)
		{
			throw new FieldNotEqualEx();
		}
		if (this.CPWIndex != after.CPWIndex)
		{
			throw new FieldNotEqualEx();
		}
		if (this.RTSeconds != after.RTSeconds)
		{
			throw new FieldNotEqualEx();
		}
		if (this.LastKeyID != after.LastKeyID)
		{
			throw new FieldNotEqualEx();
		}
		if (this.iKey != after.iKey)
		{
			throw new FieldNotEqualEx();
		}
		if (this.NumMKey != after.NumMKey)
		{
			throw new FieldNotEqualEx();
		}
		for (int i = 0; i < 3; ++i)
		{
			if (this.LastDate[i] != after.LastDate[i])
			{
				throw new FieldNotEqualEx();
			}
		}
		if (this.StatusBits != after.StatusBits)
		{
			throw new FieldNotEqualEx();
		}
		for (int i = 0; i < 4; ++i)
		{
			if (this.Tmp[i] != after.Tmp[i])
			{
				throw new FieldNotEqualEx();
			}
		}
		if (this.Seconds != after.Seconds)
		{
			throw new FieldNotEqualEx();
		}
		if (this.SeqCount != after.SeqCount)
		{
			throw new FieldNotEqualEx();
		}
		if (this.CRC16 != after.CRC16)
		{
			throw new FieldNotEqualEx();
		}
		this.Sta.assertEqualFields(after.Sta);
		if (this.ADSerID != after.ADSerID)
		{
			throw new FieldNotEqualEx();
		}
		if (this.RCON != after.RCON)
		{
			throw new FieldNotEqualEx();
		}
		if (this.BV != after.BV)
		{
			throw new FieldNotEqualEx();
		}
		if (this.LResult != after.LResult)
		{
			throw new FieldNotEqualEx();
		}
		for (int i = 0; i < 5; ++i)
		{
			if (this.Tmp2[i] != after.Tmp2[i])
			{
				throw new FieldNotEqualEx();
			}
		}
	}
}
