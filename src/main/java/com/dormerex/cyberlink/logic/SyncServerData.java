package com.dormerex.cyberlink.logic;

class SyncServerData {

    // All the values of this class come from tableGuid 3
    public float battVolts;
    public float deadBatVolts;
    public float lowBattVolts;

    // Walks the (tableGuid, dataLen, data) records of the reply
    public SyncServerData(byte[] buf)
    {
        int index = 0;
        int tableGuid;
        int dataLen;

        // A record header needs more than 4 bytes left, so a bare 4-byte header at the very end is
        // ignored.
        while (index+4 < buf.length) {
            tableGuid = Util.uint16_from_LE(buf, index);
            index += 2;
            dataLen = Util.uint16_from_LE(buf, index);
            index += 2;

            if (tableGuid == 3)
                parse_WFKStatusType(buf, index);

            // Every record's data is skipped by its length, including tableGuid 3, so unknown
            // tables are passed over.
            index += dataLen;
        }
    }

    /**
     * buf must hold at least 52 bytes from pos, because the last field read sits at pos+50.
     */
    private void parse_WFKStatusType(byte[] buf, int pos)
    {
        int rawdeadBatVolts, rawlowBattVolts;
        int rawbattVolts;

        rawdeadBatVolts = Util.uint16_from_LE(buf, pos + 32);
        rawlowBattVolts = Util.uint16_from_LE(buf, pos + 34);
        deadBatVolts = WFK_BATT10_TO_VOLTS(rawdeadBatVolts);
        lowBattVolts = WFK_BATT10_TO_VOLTS(rawlowBattVolts);

        rawbattVolts = Util.uint16_from_LE(buf, pos + 50);
        battVolts = WFK_BATT10_TO_VOLTS(rawbattVolts);
    }

    // Converts a 10-bit battery reading to volts
    static public float WFK_BATT10_TO_VOLTS(int batt10)
    {
        // e.g. raw 512 gives 512 / 1024 * 7.2 = 3.6 V, and raw 1023 gives about 7.19 V.
        return batt10 / 1024.0f * 7.2f;
    }
}
