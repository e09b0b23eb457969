/*
 * Writes an indented text dump of struct fields, one per line, into a single shared buffer.
 * Children made by nested share that buffer, add two spaces of indent and copy skipZeros when
 * created; while skipZeros is set, zero integers and all-zero byte arrays are left out.
 */
package com.dormerex.cyberlink.logic.struct_code_gen;

import com.dormerex.cyberlink.logic.misc.Tools;

public class DebugStringBuilder {
	final private StringBuilder sb;
	final private String indent;
	public boolean skipZeros;
	
	/**
	 * A child appends to the parent's buffer, so both write into the same text.
	 */
	private DebugStringBuilder(DebugStringBuilder parent) {
		sb = parent.sb;
		indent = parent.indent + "  ";
		skipZeros = parent.skipZeros;
	}
	
	public DebugStringBuilder() {
		sb = new StringBuilder(128);
		indent = "  ";
		skipZeros = true;
	}
	
	public String itoa(int value) {
		return Integer.toString(value);
	}
	
	public DebugStringBuilder nested(String prefix) {
		sb.append(indent).append(prefix).append(":\n");
		return new DebugStringBuilder(this);
	}
	
	public void addIfTrue(String name, boolean flag) {
		if (flag) sb.append(indent).append(name).append('\n');
	}

	public void addUInt8(String name, int value) {
		add_uint(name, value, "%02X");
	}

	public void addUInt16(String name,int value) {
		add_uint(name, value, "%04X");
	}

	public void addUInt32(String name,long value) {
		add_uint(name, value, "%08X");
	}
	
	/**
	 * Values are widened to long and zero-padded to the format's width, so addUInt16("len", 0x1A)
	 * at top level appends "  len: 0x001A".
	 */
	private void add_uint(String name, long value, String format) {
		if (value != 0 || !skipZeros) sb.append(indent).append(name).append(": 0x").append(String.format(format,value)).append('\n');
	}
	
	public void addBytes(String name,byte[] bytes) {
		// An empty array counts as all zeros and is skipped.
		if (skipZeros) {
			boolean zeros = true;
			for (byte b : bytes) {
				if (b != 0) {
					zeros = false;
					break;
				}
			}
			if (zeros) return;
		}
		sb.append(indent).append(name).append(": ").append(Tools.printBytesToString(bytes, false)).append('\n');
	}
}
