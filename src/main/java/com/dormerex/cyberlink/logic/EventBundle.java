package com.dormerex.cyberlink.logic;

import org.joda.time.DateTime;

/**
 * Plain holder with public fields; rawEventCount, the timestamps and the serialized lists describe
 * one event download.
 */
public class EventBundle {
	
	/**事件数*/
	public int rawEventCount;
	
	/**
	 * How long since the events downloaded
	 */
	public Stopwatch timeSinceDownload;
	
	/**
	 * Time the events were downloaded
	 */
	public DateTime eventDownloadTime;
	
	/**
	 * Time stamp of the Key
	 */
	public DateTime eventKeyTime;
	
	/**
	 * Serialized event list
	 */
	public byte[] eventKVT;
	
	/**
	 * Serialized lock list
	 */
	public byte[] locklistKVT;
}
