/*
 * Reads and writes unsigned 8-, 16- and 32-bit integers in little-endian order at an offset in a
 * byte array, with no bounds check beyond Java's own array indexing.
 */
package com.dormerex.cyberlink.logic.struct_code_gen;

import com.dormerex.cyberlink.logic.misc.Tools;

public class LittleEndian {

	/**
	 * Masks each byte to drop sign extension and returns a long so values above 0x7FFFFFFF stay
	 * positive; bytes 01 02 03 04 give 0x04030201.
	 */
	public static long readUInt32(byte[] buff, int pos) {
		return ((buff[pos] & 0xFF) | (buff[pos + 1] << 8 & 0xFF00) | (buff[pos + 2] << 16 & 0xFF0000) | buff[pos + 3] << 24 & 0xFF000000L);
	}

	public static int readUInt16(byte[] buff, int pos) {
		return ((buff[pos] & 0xFF) | (buff[pos + 1] << 8 & 0xFF00));
	}

	public static int readUInt8(byte[] buff, int pos) {
		return (buff[pos] & 0xFF);
	}

	// Out-of-range values are reported via exceptions
	
	public static void writeUInt32(long value, byte[] buff, int pos) {
		if (value < 0 || value > 4294967295L) throw new IntegerOverflowEx(value, 32);
		// Copies the four bytes returned by Tools.longToFourLEBytes into buff in order.
		byte[] b = Tools.longToFourLEBytes(value);
		buff[pos + 0] = b[0]; buff[pos + 1] = b[1];	buff[pos + 2] = b[2]; buff[pos + 3] = b[3];
	}

	public static void writeUInt16(int value, byte[] buff, int pos) {
		if (value < 0 || value > 65535) throw new IntegerOverflowEx(value, 16);
		buff[pos + 0] = (byte) (value & 0xFF);
		buff[pos + 1] = (byte) ((value >> 8) & 0xFF);
	}

	public static void writeUInt8(int value, byte[] buff, int pos) {
		if (value < 0 || value > 255) throw new IntegerOverflowEx(value, 8);
		buff[pos + 0] = (byte) value;
	}
}
