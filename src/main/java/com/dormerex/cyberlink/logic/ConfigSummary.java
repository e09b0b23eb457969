/*
 * Pairs a KeyInfo with a plan string array; both start null.
 */
package com.dormerex.cyberlink.logic;

class ConfigSummary {
	KeyInfo keyInfo;
	String[] plan;
}
