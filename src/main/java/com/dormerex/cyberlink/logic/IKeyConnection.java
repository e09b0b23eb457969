package com.dormerex.cyberlink.logic;

public interface IKeyConnection {
	void setCheckResponseFunc(ResponseCheckFunc responseCheckFunc);
	void close();
	void sendBeep();
	WebHeadType doCmd(WebHeadType t);
	/**
	 * Same as doCmd(t), but with a number of tries for this call only.
	 */
	WebHeadType doCmd(WebHeadType t, int maxTries);
	/**
	 * @return For an IP device, "192.168.1.2:514", and for Bluetooth "00:00:11:22:33"
	 */
	String getDeviceAddr();
}
