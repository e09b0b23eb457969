package com.dormerex.cyberlink.logic;

/**
 * Raw legacy addresses on the key.
 */
class LegacyAddress {

    // Address range for storing locklist bytes.
    public static final int LOCKLIST_START_ADDR = 2972;
    /**
     * The range spans 28000 bytes, room for 4000 seven-byte entries.
     */
    public static final int LOCKLIST_END_ADDR = 30972;

    /**
     * Evaluates to 38.
     */
    public static final int BITVAR1_ADDR = -1436 + 1474;
    public static final int LARGE_LL_INVALID_ADDR = 44444;

    public static final int LOCKLIST_COUNT_ADDR = 35;

    public static final int KEY_SCHED0_TS_COUNT_ADDR = 976;


}
