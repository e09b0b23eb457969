/*
 * Builds fixed-layout request frames for first-generation locks, sends them through a
 * CyberLockProgrammer2 with the cFLCAccessDrive target, and turns the replies into results.
 * Gen1LockComm fills a KLCommType with the programmer's serial, the caller's 8-byte password, the
 * current UTC clock and a set of access-mode flags, then serialises it with ToBytes. readCyberLock
 * returns the raw response, readCyberLockStatus checks and decodes a 49-byte status block into a
 * LockStatus, and configCyberLock adds 128 settings bytes after the header. KLAccModeType and
 * DormerexRTCType supply the flag word and the 8-byte clock inside that header.
 */
package com.dormerex.cyberlink.logic.gen1lock;

import com.dormerex.cyberlink.R;
import com.dormerex.cyberlink.logic.CyberLockProgrammer2;
import com.dormerex.cyberlink.logic.FlashCmdResponse;
import com.dormerex.cyberlink.logic.I18N;
import com.dormerex.cyberlink.logic.LockCmdEx;
import com.dormerex.cyberlink.logic.LockCmdResponse;
import com.dormerex.cyberlink.logic.SupportLog;
import com.dormerex.cyberlink.logic.Util;
import com.dormerex.cyberlink.logic.DormerexLongId;
import com.dormerex.cyberlink.logic.WorkerUpdateUI;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class gen1lock {
    /**
     * Logs which command got no response, then throws a localized LockCmdEx, so callers can treat
     * a null response as a communication failure.
     */
    private static void throwIfNull(Object obj, String what) throws LockCmdEx {
        if (obj == null) {
            SupportLog.log("Lock communication failed " + "for command: " + what);
            throw new LockCmdEx(I18N._T(R.string.failed_to_communicate_with_lock));
        }
    }

    public static class MalformedLockStatus extends Exception {
        public MalformedLockStatus() {
            super("malformed lock status data");
        }
    }

    /**
     * Holds the decoded status: the full 49-byte payload, the serial rebuilt from it, and the
     * config ID.
     */
    public static class LockStatus {
        public byte[] raw;
        public DormerexLongId lockSerial;
        public long configID;
    }

    /**
     * Clock as the lock expects it; getUTCTime reuses minute and second as the high and low bytes
     * of a packed time of day.
     */
    public static class DormerexRTCType
    {
        public byte second;
        public byte minute;
        public byte hour;
        public byte day;
        public byte month;
        public byte wday; //0=sunday ... 6=saturday
        public byte year;
        public byte tzindex;
        public byte data[];

        /**
         * Serialises the eight fields in declaration order; the data array is not included.
         */
        public byte[] ToBytes() {
            byte[] res = new byte[8];
            res[0] = second;
            res[1] = minute;
            res[2] = hour;
            res[3] = day;
            res[4] = month;
            res[5] = wday;
            res[6] = year;
            res[7] = tzindex;
            return res;
        }

    }

    /**
     * Flag view of a 32-bit access-mode word, using bits 0 to 10 and 16 to 22.
     */
    public static class KLAccModeType
    {
        public boolean SaveClose;
        public boolean HoldOpen;
        public boolean SyncKnobRTC;
        public boolean ByPassHoldClose;

        public boolean AccHoliday;
        public boolean HaveFobAList;
        public boolean ByPassMFOpen;
        public boolean HoldClose;

        public boolean ReplaceMPWord;
        public boolean SetNewMPWord;
        public boolean MasterFobAcc;
        int bits;

        public boolean LAWrite;
        public boolean LARead;
        public boolean LAConfig;
        public boolean LAManager;

        public boolean LAMaster;
        public boolean LAReset;
        public boolean LASaveLEvent;

        /**
         * Decodes each flag from its bit; bits outside the two used ranges are kept only in the
         * bits field.
         */
        public KLAccModeType(int bits) {
            this.bits = bits;
            SaveClose = ((bits & 0x0001) > 0);
            HoldOpen = ((bits & 0x0002) > 0);
            SyncKnobRTC = ((bits & 0x0004) > 0);
            ByPassHoldClose = ((bits & 0x0008) > 0);
            AccHoliday = ((bits & 0x0010) > 0);
            HaveFobAList = ((bits & 0x0020) > 0);
            ByPassMFOpen = ((bits & 0x0040) > 0);
            HoldClose = ((bits & 0x0080) > 0);
            ReplaceMPWord = ((bits & 0x0100) > 0);
            SetNewMPWord = ((bits & 0x0200) > 0);
            MasterFobAcc = ((bits & 0x0400) > 0);

            LAWrite = ((bits & 0x10000) > 0);
            LARead = ((bits & 0x20000) > 0);
            LAConfig = ((bits & 0x40000) > 0);
            LAManager = ((bits & 0x80000) > 0);

            LAMaster = ((bits & 0x100000) > 0);
            LAReset = ((bits & 0x200000) > 0);
            LASaveLEvent = ((bits & 0x400000) > 0);
        }

        /**
         * Rebuilds the word from the booleans, not from bits, so flags changed after construction
         * are reflected and unused bits are dropped; for example LARead plus LAConfig plus
         * LASaveLEvent gives 0x460000.
         */
        public long ToInt() {
            long res = 0;

            if (SaveClose) res |= 0x0001;
            if (HoldOpen) res |= 0x0002;
            if (SyncKnobRTC) res |= 0x0004;
            if (ByPassHoldClose) res |= 0x0008;

            if (AccHoliday) res |= 0x0010;
            if (HaveFobAList) res |= 0x0020;
            if (ByPassMFOpen) res |= 0x0040;
            if (HoldClose) res |= 0x0080;

            if (ReplaceMPWord) res |= 0x0100;
            if (SetNewMPWord) res |= 0x0200;
            if (MasterFobAcc) res |= 0x0400;

            if (LAWrite) res |= 0x010000;
            if (LARead) res |= 0x020000;
            if (LAConfig) res |= 0x040000;
            if (LAManager) res |= 0x080000;

            if (LAMaster) res |= 0x100000;
            if (LAReset) res |= 0x200000;
            if (LASaveLEvent) res |= 0x400000;
            return res;
        }
    }

    /**
     * Request header sent before lock commands; ToBytes yields exactly 76 bytes.
     */
    public static class KLCommType
    {
        public long SerID;
        public long AccID;
        public long FamCode;
        public DormerexRTCType RTC;
        public KLAccModeType AccMode;
        public byte KeyCode[];
        public byte AuthType;
        public byte DevType;
        public byte Second;
        public byte Minute;
        public long Seconds;
        public long GroupID[];
        public long COSeconds;

        /**
         * Starts with a zero clock and flags, an 8-byte key and eight group IDs, so ToBytes can
         * run on a fresh instance.
         */
        public KLCommType() {
            RTC = new DormerexRTCType();
            AccMode = new KLAccModeType(0);
            KeyCode = new byte[8];
            GroupID = new long[8];
        }

        /**
         * Layout: serial at 0, AccID at 4, FamCode at 8, clock at 12 to 19, access mode at 20, key
         * at 24 to 31, four single bytes at 32 to 35, Seconds at 36, group IDs at 40 to 71 and
         * COSeconds at 72. Long values keep only their low 32 bits, written little-endian.
         */
        public byte[] ToBytes() {
            byte[] res = new byte[76];
            Util.uint32_to_LE((int) SerID, res, 0);
            Util.uint32_to_LE((int) AccID, res, 4);
            Util.uint32_to_LE((int) FamCode, res, 8);
            System.arraycopy(RTC.ToBytes(), 0, res, 12, 8);
            Util.uint32_to_LE((int) AccMode.ToInt(), res, 20);
            System.arraycopy(KeyCode, 0, res, 24, 8);
            res[32] = AuthType;
            res[33] = DevType;
            res[34] = Second;
            res[35] = Minute;
            Util.uint32_to_LE((int) Seconds, res, 36);
            // Expects at most eight group IDs, four bytes each, so the last one ends at 71, right
            // before COSeconds.
            for (int i = 0; i < GroupID.length; i++) {
                Util.uint32_to_LE((int) GroupID[i], res, 40 + i * 4);
            }
            Util.uint32_to_LE((int) COSeconds, res, 72);
            return res;
        }
    }

    /**
     * Sends gen1 commands for one programmer, which commId identifies; its first four bytes become
     * SerID in every header.
     */
    public static class Gen1LockComm
    {
        private final CyberLockProgrammer2 usbProgrammer;
        /**
         * Both constants are 1 and go into the header as DevType and AuthType.
         */
        public final static int cFLTIrDADrive = 1;
        public final static int cFLADeviceID = 1;
        private final DormerexLongId commId;

        public Gen1LockComm(CyberLockProgrammer2 prog, DormerexLongId commId){
            this.usbProgrammer = prog;
            this.commId = commId;
        }

        /**
         * Reads the current UTC time and converts it to the lock's clock form.
         */
        private DormerexRTCType getUTCTime(){
            DormerexRTCType r = new DormerexRTCType();
            DateTime date = new DateTime(DateTimeZone.UTC);
            r.second = (byte) date.getSecondOfMinute();
            r.minute = (byte) date.getMinuteOfHour();
            r.hour = (byte) date.getHourOfDay();
            r.month = (byte) date.getMonthOfYear();
            // Joda numbers Monday 1 to Sunday 7; Sunday is mapped to 0 to match the 0 to 6 range
            // on the wday field.
            r.wday = (byte) (date.getDayOfWeek()==7 ? 0 : date.getDayOfWeek());
            // The year is kept as an offset from 1996 in one byte.
            r.year = (byte) (date.getYear()-1996);
            r.day = (byte) date.getDayOfMonth();
            r.tzindex = 0;

            //pack the time of day, in 2-second units, into the minute (high) and second (low) bytes
            int seconds_of_day = (r.hour * 1800 + r.minute * 30 + r.second/2 );
            // Example: 13:45:31 gives 13*1800 + 45*30 + 15 = 24765 = 0x60BD, so minute becomes
            // 0x60 and second 0xBD; the largest value, 43199, still fits in 16 bits.
            r.minute = (byte)(seconds_of_day >> 8);
            r.second = (byte)(seconds_of_day & 0xFF);

            return r;
        }

        /**
         * Builds the common header and grants only LASaveLEvent; callers add the rights their
         * command needs. The password array is stored, not copied.
         */
        private KLCommType setupKLComm(byte[] aPW){
            if(aPW==null)
                throw new NullPointerException("null pw");
            if(aPW.length!=8)
                throw new IllegalArgumentException("wrong pw size");

            KLCommType r = new KLCommType();
            r.SerID = Util.uint32_from_LE(commId.getFour(), 0);
            r.KeyCode = aPW;
            r.RTC = getUTCTime();
            r.FamCode = 1;
            r.AccMode = new KLAccModeType(0);
            r.AccMode.LASaveLEvent = true;
            r.AuthType = cFLADeviceID;
            r.DevType = cFLTIrDADrive;
            r.GroupID = new long[8];

            return r;
        }

        /**
         * First queries the lock ID and checks only that a reply came, then sends the event
         * download with a header carrying read, config and save-event rights. Here the password
         * length isn't checked; ToBytes copies its first 8 bytes and fails if it is shorter.
         */
        public FlashCmdResponse readCyberLock(byte[] aPW, WorkerUpdateUI aDetailUpdate)
                throws LockCmdEx {
            FlashCmdResponse r;

            r = usbProgrammer.doLockCmd(CyberLockProgrammer2.cFLCAccessDrive, CyberLockProgrammer2.cGetCyberLockID_Acc, 0x00, null, null);
            throwIfNull(r, "cGetCyberLockID_Acc");

            KLCommType aSub = new KLCommType();
            aSub.SerID = Util.uint32_from_LE(commId.getFour(),0);
            aSub.KeyCode = aPW;
            aSub.RTC = getUTCTime();
            aSub.FamCode = 1;
            aSub.AccMode = new KLAccModeType(0);
            aSub.AccMode.LARead = true;
            aSub.AccMode.LAConfig = true;
            aSub.AccMode.LASaveLEvent = true;
            aSub.AuthType = cFLADeviceID;
            aSub.DevType = cFLTIrDADrive;
            aSub.GroupID = new long[8];

            byte[] request = aSub.ToBytes();

            // aDetailUpdate is passed only to this download call, not to the ID query.
            r = usbProgrammer.doLockCmd(CyberLockProgrammer2.cFLCAccessDrive, CyberLockProgrammer2.cDLoadCyberLockEvent_Acc,0x00, request, aDetailUpdate);
            throwIfNull(r, "cDLoadCyberLockEvent_Acc");

            //the raw audit data is in r.payload
            return r;
        }

        /**
         * Requests the status block with read and config rights added to setupKLComm's defaults,
         * then validates it before decoding.
         */
        public LockStatus readCyberLockStatus(byte[] aPW)
                throws MalformedLockStatus {
            KLCommType kl_comm=setupKLComm(aPW);
            //override some default access privs:
            kl_comm.AccMode.LARead = true;
            kl_comm.AccMode.LAConfig = true;
            byte[] request = kl_comm.ToBytes();

            FlashCmdResponse r = usbProgrammer.doLockCmd(CyberLockProgrammer2.cFLCAccessDrive,CyberLockProgrammer2.cDLoadCyberLockStatus_Acc,0x00, request, null);
            // A missing response or any payload length other than 49 is reported as a
            // communication failure, not as malformed data.
            byte payload[] = r == null ? null : r.payload;
            if(payload==null || payload.length!=49)
                throw new LockCmdEx(I18N._T(R.string.failed_to_communicate_with_lock));

            LockStatus status = new LockStatus();
            status.raw = payload;

            // Bytes 0, 7, 14, 21, 28 and 35 must each be the ASCII character '1'; otherwise the
            // block is rejected.
            for(int i=0; i<6; ++i)
                if (payload[7*i] != '1')
                    throw new MalformedLockStatus();

            // The 8-byte serial is payload bytes 1 to 6 followed by bytes 8 and 9, so the marker
            // at index 7 is skipped.
            byte id_bytes[] = new byte[8];
            System.arraycopy(payload, 1, id_bytes, 0, 6);
            id_bytes[6] = payload[8];
            id_bytes[7] = payload[9];
            status.lockSerial = new DormerexLongId(id_bytes, 0);

            if (!status.lockSerial.IsCrcOK())
                throw new MalformedLockStatus();

            // The config ID is read big-endian from offset 38, unlike the little-endian header
            // fields.
            status.configID = Util.uint32_from_BE(payload, 38);
            return status;
        }

        /**
         * Sends the header with write and config rights (0x450000 with save-event) followed by
         * exactly 128 settings bytes.
         */
        public LockCmdResponse configCyberLock(byte[] aPW, byte[] aSettings)
                throws LockCmdEx {

            KLCommType kl_comm=setupKLComm(aPW);
            kl_comm.AccMode.LAWrite = true;
            kl_comm.AccMode.LAConfig = true;

            // This check runs after the password has been validated by setupKLComm.
            if(aSettings.length!=128)
                throw new IllegalArgumentException("wrong config size");

            byte header[] = kl_comm.ToBytes();
            // The request is 76 header bytes plus 128 settings bytes, 204 in all.
            byte request[] = new byte[header.length + 128];
            System.arraycopy(header, 0, request, 0, header.length);
            System.arraycopy(aSettings, 0, request, header.length, 128);

            FlashCmdResponse resp = usbProgrammer.doLockCmd(CyberLockProgrammer2.cFLCAccessDrive,CyberLockProgrammer2.cProgramCyberLock_Acc,0x00,request,null);

            // The reply payload is parsed by LockCmdResponse.FromBytes.
            return LockCmdResponse.FromBytes(resp.payload);
        }


    }
}
