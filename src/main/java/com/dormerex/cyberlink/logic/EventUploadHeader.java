package com.dormerex.cyberlink.logic;

/**
 * Represents the useful information in an event upload header
 */
class EventUploadHeader {
	public int eventCount;
	
	public String missionState;
	
	public EventUploadHeader(byte[] headerData) {

		// The mission state is a NUL-terminated string at offset 21 that must start with '{';
		// without a terminator the scan runs off the array.
		if (headerData[21] != '{')
			throw new RuntimeException("expected {");
		
		// Find the next \0 char...
		int posEnd;
		for (posEnd = 21 ; headerData[posEnd] != 0 ; posEnd++);
		missionState = Util.stringFromUTF8(headerData, 21, posEnd - 21);
		
		int poss = posEnd + 1; // Skip the \0
		if (!(headerData[poss++] == 'F' && headerData[poss++] == 'S' && headerData[poss++] == 'E' && headerData[poss++] == 'T'))
			throw new RuntimeException("Expected FSET");
		
		poss++; // Skip one byte after FSET
		
		// Count of 7-byte records to skip
		byte eventCountBytes = headerData[poss++];
		// Skips the 7-byte records, so three records skip 21 bytes before the 16-bit event count.
		poss += eventCountBytes * 7;
		
		// Watch for little-endian
		eventCount = Util.uint16_from_LE(headerData, poss);
	}

}
