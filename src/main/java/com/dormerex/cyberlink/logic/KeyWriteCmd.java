/*
 * Holds one key write: command, address and data bytes; the empty constructor leaves them unset.
 */
package com.dormerex.cyberlink.logic;

class KeyWriteCmd {

    public int cmd;
    public int addr;
    public byte[] data;

    public KeyWriteCmd() {
    }

    public KeyWriteCmd(int cmd, int addr, byte[] data) {
        this.cmd = cmd;
        this.addr = addr;
        this.data = data;
    }
}
