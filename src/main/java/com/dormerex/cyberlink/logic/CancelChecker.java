package com.dormerex.cyberlink.logic;

/**
 * Cancellation is signalled by throwing; neither method returns a result.
 */
public interface CancelChecker
{
	public void CheckCancel();	// Throws if user pressed Cancel

	public void CheckCancel(int msTimeLimit);	// Throws if over 'ms' time limit, or if user did Cancel
}
