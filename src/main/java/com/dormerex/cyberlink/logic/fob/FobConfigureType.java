/*
 * Parses a fixed little-endian fob configuration record from a byte array, starting at offset 0.
 * It reads an 8-byte ID, the access ID, the family code, the operation bits, an 8-byte master
 * password and the counts. It then reads the version bytes, base year and time zone, eight 32-bit
 * group IDs at offsets 48 to 79, the config ID at 80 and a DST count at 84, so the array needs at
 * least 85 bytes. isMaster reports the master bit from the operation bits.
 */
package com.dormerex.cyberlink.logic.fob;

import com.dormerex.cyberlib.common.Util;
import com.dormerex.cyberlink.logic.DormerexLongId;

public class FobConfigureType {
    public DormerexLongId vid;
    public long accessID;
    public int familyCode;
    public FobOperationBits opMode;
    public byte[] masterPW;
    public short numHolidays;
    public short numLockIDs; // total # lock IDs
    public byte lockSWV;
    public byte lockBuild;
    public byte knobSWV;
    public byte knobBuild;
    public byte fobSWV;
    public byte fobBuild;
    public short numPasswords;
    public short eventPtr;
    public short numSchedules;
    public short numGroupIDs;
    public byte baseYear;
    public byte TZ;
    public int[] groupIDs = new int[8];
    public int configID;
    public byte numDSTDates;

    public FobConfigureType(byte[] data){
        vid = new DormerexLongId(data,0);
        accessID = Util.uint32_from_LE(data,8);
        familyCode = Util.uint32_from_LE(data,12);
        opMode = new FobOperationBits(Util.uint32_from_LE(data, 16));
        masterPW = new byte[8];
        System.arraycopy(data,20,masterPW,0,8);
        // Each 16-bit value is cast to short, so a value above 32767 is stored as a negative
        // number.
        numHolidays = (short)Util.uint16_from_LE(data,28);
        numLockIDs = (short)Util.uint16_from_LE(data,30);
        // On the wire the version and build bytes come in fob, knob, lock order, which is the
        // reverse of the field declarations.
        fobSWV = data[32];
        fobBuild = data[33];
        knobSWV = data[34];
        knobBuild = data[35];
        lockSWV = data[36];
        lockBuild = data[37];
        numPasswords = (short)Util.uint16_from_LE(data,38);
        eventPtr = (short)Util.uint16_from_LE(data,40);
        numSchedules = (short)Util.uint16_from_LE(data,42);
        numGroupIDs = (short)Util.uint16_from_LE(data,44);
        baseYear = data[46];
        TZ = data[47];
        // All eight slots are read whatever numGroupIDs says. For example, slot 7 is read from
        // offset 48 + 7*4 = 76.
        for(int x = 0; x < 8; x++){
            groupIDs[x] = Util.uint32_from_LE(data,48+x*4);
        }
        configID = Util.uint32_from_LE(data,80);
        numDSTDates = data[84];

    }

    public DormerexLongId getFobID(){
        return this.vid;
    }

    public boolean isMaster() {
        return this.opMode.isMaster;
    }

}
