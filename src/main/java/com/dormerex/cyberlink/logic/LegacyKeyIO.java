package com.dormerex.cyberlink.logic;

/**
 * Raw transport for legacy key commands.
 */
interface LegacyKeyIO {
    byte[] legacyKeyRead(int cmd, int addr, int len);

    void legacyKeyWrite(int cmd, int addr, byte[] data);
}
