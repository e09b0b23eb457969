package com.dormerex.cyberlink.logic;

/**
 * Plain holder; battery level is in millivolts.
 */
public class KeyBasicInfo {

    public DormerexLongId keyId;
    public int battMilliVolts; // battery level
    public boolean isDocked; // docked?
    public boolean isBattLow; // low battery flag

}
