package com.dormerex.cyberlink.logic;

/**
 * Would rather not crash but we've reached an illegal state we cannot return from
 */
public class ExitAppEx extends RuntimeException {
	/**
	 * Unchecked, so it propagates through any method without a throws clause.
	 */
	public ExitAppEx(String msg) {
		super(msg);
	}
}
