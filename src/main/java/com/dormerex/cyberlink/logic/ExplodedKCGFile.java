package com.dormerex.cyberlink.logic;

import java.util.ArrayList;
import java.util.List;

/**
 * An exploded KCG ready for writing to devices
 */
public class ExplodedKCGFile {

	/** 
	 * File ID (4 bytes)
	 */
	public byte[] fileID;

	/**
	 * Serial number of target key (4 bytes)
	 */
	public byte[] targetKeySerial;

	/**
	 * The number of seconds to add to the current Key time
	 */
	public long driftSeconds;
	
	/**
	 * Where appropriate, the write commands to sync the Key
	 */
	public List<KeyWriteCmd> writeCmds;
	
	/**
	 * If non-negative, indicates the weekday of the Key
	 */
	public int newWeekday;
	
	/**
	 * Layout: byte 1 is the type and must be 32, file ID at 12-15, target serial at 16-19, drift
	 * at 38-42, weekday at 43, write commands from 44, CRC16 in the last two bytes. 46 bytes is a
	 * file with no commands.
	 */
	protected ExplodedKCGFile(byte[] data) {
		
		if (data == null || data.length < 46 || !Util.checkIrDaCRC16(data))
			throw new RuntimeException("Corrupt KCG file");
		
		// Byte 1 is the type of KCG file
		if (data[ 1 ] != 32)
		{
			throw new RuntimeException("Unsupported KCG type");
		}
		
		// Byte offset 12-15 represents the KCG file ID
		this.fileID = new byte[4];
		System.arraycopy(data, 12, this.fileID, 0, 4);

		// Byte offset 16-19 represents the serial number of the targeted system key
		this.targetKeySerial = new byte[4];
		System.arraycopy(data, 16, this.targetKeySerial, 0, 4);
		
		// Byte offset 38-39 is the day drift (big-endian), the high bit is the sign
		int timeAdjDays = Util.uint16_from_BE(data, 38);
		
		// Byte offset 40 is the hour drift
		int timeAdjHours = data[ 40 ] & 0xFF;
		
		// Byte offset 41 is the minute drift
		int timeAdjMins = data[ 41 ] & 0xFF;
		
		// Byte offset 42 is the second drift
		int timeAdjSeconds = data[ 42 ] & 0xFF;
		
		// Byte offset 43 is the weekday
		int weekday_keyLogFormat = data[ 43 ] & 0xFF;
		
		// Calculate the time drift in seconds
		int sign = (timeAdjDays & 0x8000) != 0 ? -1 : 1; // This value is whether this is negative or not
		timeAdjDays &= 0x7FFF;
		// The sign applies only to the days; hours, minutes and seconds are always added. A day
		// word of 0x8001 with 2 hours gives -86400 + 7200 = -79200.
		this.driftSeconds = sign * timeAdjDays * 24 * 60 * 60;
		this.driftSeconds += timeAdjHours * 60 * 60;
		this.driftSeconds += timeAdjMins * 60;
		this.driftSeconds += timeAdjSeconds;
		
		// 255 means no weekday
		if ( weekday_keyLogFormat == 0xFF )
		{
			this.newWeekday = -1;
		}
		else
		{
			this.newWeekday = weekday_keyLogFormat;
		}
		
		// The write commands start at offset 44 and
		// can be read by reading the first byte as command, the second byte as number
		// of subsequent bytes and the next two bytes as BE address followed by data bytes.
		// This repeats until two bytes are left, which represents the CRC16
		this.writeCmds = new ArrayList<KeyWriteCmd>();
		int readOff = 44;
		// Each record is a command byte (4 or 12), a length byte, a big-endian address and then
		// the data. A record that reaches into the CRC is rejected, so the loop ends exactly at
		// the CRC.
		while ( readOff < ( data.length - 2 ) )
		{
			KeyWriteCmd currWrite = new KeyWriteCmd();
			// Command, length and address must all fit before the CRC16
			if ( readOff + 4 > ( data.length - 2 ) )
				throw new RuntimeException("Bad KCG payload");
			// Must be a write command
			byte cmdID = data[ readOff++ ];
			if ( ( cmdID != 4 ) && ( cmdID != 12 ) )
				throw new RuntimeException("Bad KCG payload");
			currWrite.cmd = cmdID;
			// Number of bytes to write
			int wbytes = data[ readOff ] & 0xFF;
			readOff += 1;
			currWrite.addr = Util.uint16_from_BE(data, readOff);
			readOff += 2;
			if ( wbytes > ( data.length - 2 - readOff ) )
				throw new RuntimeException("Bad KCG payload");
			// Write the bytes to the cmd
			currWrite.data = new byte[ wbytes ];
			System.arraycopy(data, readOff, currWrite.data, 0, currWrite.data.length);
			readOff += currWrite.data.length;
			this.writeCmds.add(currWrite);
		} // end while
	}
	
	private ExplodedKCGFile() {
	}
	
	/**
	 * Counts only data bytes, not the 4-byte record headers.
	 */
	protected int countTotalBytesToWrite() {
		
		int totalBytesToWrite = 0;
		
		for(KeyWriteCmd currWrite : this.writeCmds) {
			totalBytesToWrite += currWrite.data.length;
		}
		
		return totalBytesToWrite;
	}
	
	/**
	 * Searches through each write command to find the byte at the given address
	 */
	protected int searchWriteCmdByte(int addr) {
		// Byte would be unsigned, so return int to allow -1 if it's not found.
		int retByte = -1;
		
		// If several commands cover the address, the last one in list order wins.
		for(KeyWriteCmd currWrite : this.writeCmds) {
			if ((addr >= currWrite.addr) && (addr < (currWrite.addr + currWrite.data.length))) {
				retByte = currWrite.data[addr - currWrite.addr] & 0xFF;
			}
		}
		
		return retByte;
	}
	
	/**
	 * Searches through each write command to find the two bytes at the given address<br>
	 * Results are in big-endian order.
	 */
	protected int searchWriteCmdShort(int addr) {
		// Short would be unsigned, but Java doesn't have that so just return int to allow -1 if it's not found
		int highByte = searchWriteCmdByte(addr);
		// Each byte may come from a different command; 0x01 at addr and 0x2C at addr+1 give 300.
		int lowByte = searchWriteCmdByte(addr + 1);
		
		// If either is -1, return -1
		if( ( highByte == -1 ) || ( lowByte == -1 ) ) {
			return -1;
		}

		// Return short value
		return (highByte << 8) | lowByte;
	}
	
	/**
	 * Updates the byte (if it exists) at the specified address with the specified value.
	 */
	protected void updateWriteByte(int addr, byte data) {
		// Every command covering addr is changed, not just the first.
		for(KeyWriteCmd currWrite : this.writeCmds) {
			if ((addr >= currWrite.addr) && (addr < (currWrite.addr + currWrite.data.length))) {
				// If it finds a matching address in the currWrite, it will write the data there.
				currWrite.data[addr - currWrite.addr] = data;
			}
		}
	}
	
	/**
	 * Removes locklist commands from the KCG file and returns the locklist raw data.
	 */
	protected byte[] removeLocklistCommands() {
		
		// Set up the locklist buffer; the lock count is stored at address 35
		final int Wperklock = 7;
		// No lock count gives an empty buffer; 10 locks give a 70-byte buffer.
		int locklistSize = searchWriteCmdShort(LegacyAddress.LOCKLIST_COUNT_ADDR);
		if (locklistSize == -1) {
			locklistSize = 0;
		}
		byte[] locklistBuff = new byte[locklistSize * Wperklock];
		
		// Remove locklist data from the writeCmds.
		List<KeyWriteCmd> copyList = new ArrayList<KeyWriteCmd>(this.writeCmds.size());
		final int PVDCT_LOCKS_LOC = 0x0B9C;
		final int PVDCT_LOCKS_LEN = 0x6D60;
		int buffLoc = 0;
		// Command 4 writes that lie wholly inside the lock area are placed at their offset from
		// 0x0B9C. Command 12 data is appended in order. All other commands are kept. Data that
		// would overflow the buffer throws.
		for (KeyWriteCmd currCmd : this.writeCmds) {
			if (currCmd.cmd == 4) {
				// If it contains the locklist, copy it to the locklist buffer:
				if ((currCmd.addr >= PVDCT_LOCKS_LOC) && ((currCmd.addr + currCmd.data.length) <= (PVDCT_LOCKS_LOC + PVDCT_LOCKS_LEN))) {
					if ((currCmd.addr - PVDCT_LOCKS_LOC) + currCmd.data.length > locklistBuff.length)
						throw new RuntimeException("Bad KCG payload");
					System.arraycopy(currCmd.data, 0, locklistBuff, currCmd.addr - PVDCT_LOCKS_LOC, currCmd.data.length);
					continue; // Next loop
				} else {
					copyList.add(currCmd);
				}
			} else if (currCmd.cmd == 12) {
				if (currCmd.data.length > locklistBuff.length - buffLoc)
					throw new RuntimeException("Bad KCG payload");
				System.arraycopy(currCmd.data, 0, locklistBuff, buffLoc, currCmd.data.length);
				buffLoc += currCmd.data.length;
			} else {
				copyList.add(currCmd);
			}
		}
		
		// Replace the old list with the new one without locklist data.
		this.writeCmds = copyList;
		
		// Return the locklistBuff
		return locklistBuff;
	}
	
}
