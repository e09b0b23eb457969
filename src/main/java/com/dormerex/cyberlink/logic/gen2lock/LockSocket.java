package com.dormerex.cyberlink.logic.gen2lock;

/**
 * Carries a command to a Gen 2 lock and brings back its answer.
 */
public interface LockSocket
{
	FlashCmd SendCommandToGen2Lock(FlashCmd fcmd, int minResponseSize);
}
