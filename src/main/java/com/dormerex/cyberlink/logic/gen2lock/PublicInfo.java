/*
 * Holds a lock's configuration and status next to the raw bytes they were read from, and derives
 * facts from them. CurrentLockConfig wraps an FCLockConType and answers questions by masking its
 * EncMode, KeyMode and OpMode values and checking its count fields. getEventStats combines the
 * configuration's roll-over flag with the status event address, so config and status must both be
 * set before it is called. The support-info export uses only raw, XORing it with a fixed byte
 * pattern so equal input always gives equal Base64 text.
 */
package com.dormerex.cyberlink.logic.gen2lock;

import android.util.Base64;

import com.dormerex.cyberlink.logic.DeviceCmdFailedEx;
import com.dormerex.cyberlink.logic.Util;
import com.dormerex.cyberlink.logic.DormerexLongId;
import com.dormerex.cyberlink.logic.generated.FCLockConType;
import com.dormerex.cyberlink.logic.generated.FCLockStatusType;

import java.util.Arrays;
import java.util.Locale;

/**
 * Configuration and status data read from a lock.
 */
public class PublicInfo
{
	public CurrentLockConfig config;	/// Lock configuration
	public LockStatus status;			/// Lock Status
	public byte[] raw;					/// Raw data


	/**
	 * XORs the raw data with a fixed pattern and encodes the result as Base64.
	 * @return the obfuscated raw data as Base64 text
	 */
	public String obfuscatedSupportInfo()
	{
		int dataSize = this.raw.length;
		byte[] encoded = new byte[ dataSize ];
		// The mask depends only on its length and may run up to four bytes past dataSize; those
		// extra bytes are never read.
		byte[] mask =  dumbRand( dataSize );

		for( int i= 0; i < dataSize; i++ )
			encoded[i] = (byte) ( this.raw[i] ^ mask[i] );

		return Base64.encodeToString(encoded, Base64.DEFAULT );
	}

	private byte[] dumbRand(int count)
	{
		// Fixed pattern from a multiplicative hash; four spare bytes cover the last partial word
		byte[] ret = new byte[ 4 + count ];
		long seed = 1L;

		// Each pass writes one 32-bit product, low byte first, and moves i on by four, so count 5
		// runs two passes and fills 8 of the 9 bytes.
		for( int i=0; i < count; )
		{
			long num = 2654435761L * (seed++);
			ret[ i++ ] = (byte) (num & 0xFF);
			ret[ i++ ] = (byte) ((num >> 8) & 0xFF);
			ret[ i++ ] = (byte) ((num >> 16) & 0xFF);
			ret[ i++ ] = (byte) ((num >> 24) & 0xFF);
		}
		return ret;
	}


	public static class LockStatus
	{
		public FCLockStatusType sta;

		public LockStatus(FCLockStatusType sta) {
			this.sta = sta;
		}
	}
	public static class CurrentLockConfig
	{
		public FCLockConType lcon;

		public CurrentLockConfig(FCLockConType lcon) {
			this.lcon = lcon;
		}

		public void verifySerial( DormerexLongId expectedId ) {
			byte[] expected = expectedId.getFour();
			byte[] actual = new byte[4];
			// Compares SerID bytes 3 to 6, so SerID needs at least seven bytes or arraycopy
			// throws; the check passes only if getFour returns those same four bytes in order.
			System.arraycopy(this.lcon.SerID, 3, actual, 0, 4);
			if( !Arrays.equals(expected, actual) )
				throw new DeviceCmdFailedEx(String.format(Locale.US, "lock serial discrepancy: got %s, expected %s", Util.bytes2hex(this.lcon.SerID), Util.bytes2hex(expected) ));
		}

		public DormerexLongId getLockID()   {	return new DormerexLongId( lcon.SerID,  0 );	}

		public boolean encModeIsAESCTR()
			{	return (lcon.EncMode &      0x2000) == 0x2000;	}

		public boolean udek()
			{	return (lcon.EncMode &     0xFF) == 0x01;	}

		public int getAESKeySize()
		{
			// Bits 8 to 11 of EncMode times four: EncMode 0x2401 gives 4 * 4 = 16, and also makes
			// encModeIsAESCTR and udek true.
			return ((this.lcon.EncMode >> 8) & 0xF) * 4;
		}

		/**
		 * Returns the local bit variable of the active config set.
		 */
		private byte getCurrentLBitVar()
			{	return (byte) (this.lcon.OpMode.GetConfigSet2()? this.lcon.LBitVar2: this.lcon.LBitVar1);	}


		/**
		 * Needs KeyMode of 2 or more and the top bit set in the LBitVar picked by the config-set
		 * flag.
		 */
		public boolean usesMKDS()
			{	return this.lcon.KeyMode > 1  &&  (this.getCurrentLBitVar() & 0x80) != 0;	}


		public boolean isFullyClassic() {
			return (!lcon.OpMode.GetNoDateEvent() &&
				!lcon.OpMode.GetFLashLockCmd()	&&
				lcon.NumPWords <= 3 &&
				lcon.PWordSize == 8 &&
				lcon.PWMoveSize == 8 &&
				lcon.PWOffset == 0 &&
				lcon.ATYear == 0 &&
				lcon.NumKeyID == 0 &&
				lcon.NumKList == 0 &&
				lcon.NumGList == 0 &&
				lcon.NumSch == 0 &&
				lcon.NDST == 0 &&
				lcon.Holidays == 0);
		}

		public boolean isFullyReset()
			{	return isFullyClassic() &&  lcon.NumPWords == 0  &&  lcon.OpMode.GetFCLockReseted();	}

		public int getNumPasswords()
			{	return this.lcon.NumPWords;	}


		public boolean isEnhanced() {
			return this.lcon.OpMode.GetFLashLockCmd();
		}
	}

	public EventStats getEventStats() {
		EventStats stats = new EventStats();
		stats.isFull = config.lcon.OpMode.GetFCEvtRollOver();
		stats.nextEventAddr = status.sta.EventAddr;
		// A full log reports MaxLockEvents whatever the address; otherwise the address divided by
		// BytesPerEvent, rounded down, is the count.
		if (stats.nextEventAddr == 0 && !stats.isFull) {
			stats.count = 0;
		} else if (stats.isFull) {
			stats.count = Constants.MaxLockEvents;
		} else {
			stats.count = stats.nextEventAddr / Constants.BytesPerEvent;
		}
		return stats;
	}
	public static class EventStats {
		public boolean isFull;
		public int nextEventAddr;
		public int count;
	}

}
