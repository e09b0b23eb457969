package com.dormerex.cyberlink.logic;

/**
 * Simple combo class
 */
public class BothWebServices {
	/**
	 * Neither field is set here; both stay null until assigned.
	 */
	public Gen2WebService g2ws;
	public CellnodeWebService cnws;
}
