/*
 * Decodes a fob status record of at least 42 bytes into public fields, reading multi-byte values
 * as little-endian and passing the eight clock bytes to DormerexRTCType. The constructor does all
 * the work, and every field is set once from a fixed offset.
 */
package com.dormerex.cyberlink.logic.fob;

import com.dormerex.cyberlib.common.Util;

public class FobStatusType {
	public short eventAddr;
	public short eventCount;
	public short eventSector;
	public FobStatusBits statusBits;
	public DormerexRTCType RTC;
	public int firmChecksum, debugAddr;
	public short RTCAddr;
	public short battVolt;
	public short eventSectorEnd;
	public short maxFobEvents;
	public short refVolt;
	public byte RCON, BV, lowBattCount, deadBattCount;
	
	public FobStatusType(final byte[] data)
	{
		// Values are read as unsigned 16-bit numbers and then cast to short, so any reading above
		// 32767 is stored as a negative number.
		this.eventAddr = (short)Util.uint16_from_LE(data, 0);
		this.eventCount = (short)Util.uint16_from_LE(data, 2);
		this.eventSector = (short)Util.uint16_from_LE(data, 4);
		// Offsets 6 and 7 are not read before these status bits.
		this.statusBits = new FobStatusBits(Util.uint32_from_LE(data, 8));
		// Bytes 12 to 19 are copied into their own array, so the clock object does not share the
		// caller's buffer.
		byte[] value = new byte[8];
		System.arraycopy(data, 12, value, 0, value.length);
		this.RTC = new DormerexRTCType(value);
		this.firmChecksum = Util.uint32_from_LE(data, 20);
		this.debugAddr = Util.uint32_from_LE(data, 24);
		this.RTCAddr = (short)Util.uint16_from_LE(data, 28);
		this.battVolt = (short)Util.uint16_from_LE(data, 30);
		this.eventSectorEnd = (short)Util.uint16_from_LE(data, 32);
		this.maxFobEvents = (short)Util.uint16_from_LE(data, 34);
		this.refVolt = (short)Util.uint16_from_LE(data, 36);
		this.RCON = data[38];
		this.BV = data[39];
		this.lowBattCount = data[40];
		this.deadBattCount = data[41];
	}
}
