package com.dormerex.cyberlink.logic.misc;

import com.dormerex.cyberlink.logic.Util;

import java.util.Arrays;

/**
 * Byte-array helpers of the generated structs and the lock crypto; hmac_sha256 is Util's.
 */
public class Tools extends Util
{
	public static byte[] concat(byte[] a, byte[] b)
	{
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	// Bytes from index from up to, not including, index to
	public static byte[] slice(byte[] a, int from, int to)
	{
		return Arrays.copyOfRange(a, from, to);
	}

	public static byte[] longToFourLEBytes(long v)
	{
		return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
	}

	public static String printBytesToString(byte[] bytes, boolean newlines)
	{
		return bytes2hex(bytes, newlines);
	}
}
