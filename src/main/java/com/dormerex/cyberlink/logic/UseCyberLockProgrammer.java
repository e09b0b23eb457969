package com.dormerex.cyberlink.logic;

import com.dormerex.cyberlink.KeyValuePrefs;
import com.dormerex.cyberlink.logic.gen1lock.gen1lock;

/**
 * Brings the USB lock programmer's firmware up to date and syncs the lock held to it.
 */
public class UseCyberLockProgrammer
{
	private final WorkerContext w;
	private final CyberLockProgrammer2 clp2;
	private final KeyValuePrefs prefs;

	public UseCyberLockProgrammer(WorkerContext w, CyberLockProgrammer2 clp2, KeyValuePrefs prefs)
	{
		this.w = w;
		this.clp2 = clp2;
		this.prefs = prefs;
	}

	public void checkProgrammerFirmware()
	{
	}

	public int processLock(LockCmdResponse cmd) throws gen1lock.MalformedLockStatus
	{
		return 0;
	}
}
