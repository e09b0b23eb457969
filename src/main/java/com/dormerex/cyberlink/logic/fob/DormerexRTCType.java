package com.dormerex.cyberlink.logic.fob;

import com.dormerex.cyberlib.common.Util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DormerexRTCType {
	public byte second, minute, hour, day, month, wday, year;
	public byte tzindex;		// 64 is UTC, in 15 minute steps
	public boolean isDST;

	public byte data[];
	
	public DormerexRTCType(final byte[] data)
	{
		this.data = data;
		
		this.second = data[0];
		this.minute = data[1];
		this.hour = data[2];
		this.day = data[3];
		this.month = data[4];
		this.wday = data[5];
		this.year = data[6];
		// Byte 7 packs the time zone index in bits 0-6 and the DST flag in bit 7.
		this.tzindex = (byte)(data[7] & 0x7f);
		this.isDST = (data[7] & 0x80) != 0;
	}

	public static DormerexRTCType getHexRTC()
	{
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Date date = cal.getTime();

		// The fields are taken in UTC, as the timezone byte below says, whatever the device's zone.
		DateTime dateTime = new DateTime(date, DateTimeZone.UTC);


		// Stored as years since 1996, so 2024 gives 28. It wraps past 127 years.
		byte year = (byte)(dateTime.getYear() - 1996);	/* year is since 1996 */
		byte month = (byte)dateTime.getMonthOfYear();
		byte day = (byte)dateTime.getDayOfMonth();
		byte hour = (byte)dateTime.getHourOfDay();
		byte minute = (byte)dateTime.getMinuteOfHour();
		byte second = (byte)dateTime.getSecondOfMinute();
		byte dayOfTheWeek = (byte)dateTime.getDayOfWeek();

		byte[] timeData = {
				second,			//! 0 second
				minute,			//! 1 minute
				hour,			//! 2 hour
				day,			//! 3 date
				month,			//! 4 month
				dayOfTheWeek,	//! 5 day of the week (time.weekday)
				year,			//! 6 year
				(byte)0x40,		//! 7 timezone is GMT
								//! bit 7 is the DST flag
		};

		return new DormerexRTCType(timeData);
	}

	public static void setToSeconds(DormerexRTCType rtc)
	{
		// Packs the seconds of the day into 16 bits in two-second units. 12:00:00 is 43200 s,
		// which becomes 21600 = 0x5460, giving second=0x60 and minute=0x54. hour is left
		// unchanged.
		int sec = (rtc.hour * 60 + rtc.minute) * 60 + rtc.second;
		sec >>= 1;		// two-second units
		sec &= 0xffff;		// assure only 16 bits
		rtc.second = (byte)(sec & 0xff);
		rtc.minute = (byte)(sec >> 8);
	}
	
	/* Report time string as year-month-date hours:minutes:seconds */
	public String getTimeStrUTC()
	{
		// Fields are decoded as BCD here, and minutes and seconds are zero-padded to two digits.
		byte minute = Util.fromBCD(this.minute);
		String minS = minute < 10 ? "0" + minute : "" + minute;

		byte second = Util.fromBCD(this.second);
		String secondS = second < 10 ? "0" + second : "" + second;

		String s = (Util.fromBCD(year) + 1996) + "-" + Util.fromBCD(month) + "-" + Util.fromBCD(day) + " " + Util.fromBCD(hour) + ":" + minS + ":" + secondS;
		return s;
	}
	
	public int getTimezoneOffset()
	{
		// tzindex 64 is offset 0, in 15-minute steps. tzindex 44 with DST gives -300+60 = -240
		// min, so -4. The integer division drops partial hours, so tzindex 66 gives 0.
		int offset = (tzindex-64) * 15;
		if( isDST ) offset += 60;
		return offset / 60;
	}
}
