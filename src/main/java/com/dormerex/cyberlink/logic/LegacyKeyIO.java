package com.dormerex.cyberlink.logic;

/**
 * Raw transport for legacy key commands; the read timeout is in milliseconds.
 */
interface LegacyKeyIO {
    byte[] legacyKeyRead(int cmd, int size, int timeoutMs);

    void legacyKeyWrite(int cmd, int size, byte[] buf);
}
