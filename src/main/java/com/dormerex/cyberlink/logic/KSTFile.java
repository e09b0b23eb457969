/*
 * Holds key status values and derives how many events the key holds, capping the count for keys
 * that are not in enhanced mode.
 */
package com.dormerex.cyberlink.logic;

import org.joda.time.DateTime;

public class KSTFile {

    public final int MAX_KEY_EVENTS = 4000;

    DateTime keyTime;
    boolean isConfigureKey;
    boolean isEnhancedIR32Key;
    public byte[] eightyNine;
    int eventAddr;
    int rawEventCount;
    int locklistCount;

    byte bitVar1, bitVar2, bitVar3, bitVar4;
    byte[] config26;

    void debugPrint() {
        System.out.println("KSTFile Info:");
        System.out.println("Key Time: " + keyTime);
        System.out.println("Event addr=" + eventAddr + " count=" + rawEventCount);
    }

    public int realEventCount() {
        if (isEnhancedIR32Key) {
            // Different procedure here.
            return rawEventCount;
        }
        // Example: with 1000 locklist entries the cap is 3000, so a raw count of 3500 reports
        // 3000, as does any count once the rollover bit 0x10 of bitVar1 is set.
        int max = getMaxNumEvents();
        boolean rolledOver = eventsRolledOver();
        // Old way
        if (rawEventCount > max || rolledOver) {
            return max;
        } else {
            return rawEventCount;
        }
    }

    public boolean eventsRolledOver() {
        return (bitVar1 & 0x10) != 0;
    }

    public int getMaxNumEvents() {
        return MAX_KEY_EVENTS - locklistCount;
    }

}
