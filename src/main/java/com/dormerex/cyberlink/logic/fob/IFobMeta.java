/*
 * Read-only name, serial and expiry of a fob, each given as text.
 */
package com.dormerex.cyberlink.logic.fob;

public interface IFobMeta {
	
	String getName();
	String getSerial();
	String getExpires();
}
