/*
 * Protocol codes for the lock commands: command codes, status sub-codes, file type codes and the
 * confirm statuses a device reports, each enum carrying its wire number in value. FlashCmd takes
 * Cmd and CmdStatus values when it is built, and it maps a response's error field back to
 * KLConfirmStatus by comparing value.
 */
package com.dormerex.cyberlink.logic.gen2lock;

public class Constants {
    public static final int BytesPerEvent = 10;
    public static final int EventEndAddr = 0xfffa;
    /**
     * 6553 is EventEndAddr divided by BytesPerEvent: 0xfffa is 65530, and 65530 / 10 = 6553.
     */
    public static final int MaxLockEvents = 6553;

    /**
     * FlashCmd.isMatched compares only the low 7 bits of a command, so 0xB0 and 0x30 count as the
     * same command.
     */
    public static enum Cmd {
        cFLCConfigLock(0x30),
        cFLCReadLockStatus(0x31),
        cFLCAccessLock(0x32),
        cFLCReadLockProm(0x33),
        cFLCSendLockBFile(0x36),
        cFLCReadLockEvtFile(0x37),
        cFLCSendLockFLFile(0x38);

        public final int value;

        Cmd(int i) {
            value = i;
        }
    }

    /**
     * Values are not unique (None, cReadConfig_Sta and cOpenlock_Acc are all 0), so a status byte
     * cannot be mapped back to one constant without knowing the command. value is package-private
     * here, unlike in the other enums.
     */
    public static enum CmdStatus {
        None(0),
        cReadConfig_Sta(0),
        cGetCyberLockID_Acc(0x12),
        cOpenlock_Acc(0),
        cVerifiyMPW_Acc(1),
        cOpenFCSolenoid_Acc(2),
        cGetFCLockAccInfo_Acc(3),
        cExchangeAESIV_Acc(4),
        cAddAppInfo_Acc(5),
        cSendAccMode_Acc(6),
        cFormatSystem_Cfg(0x04),
        cRemoveEvent_Cfg(0x09),
        cSetConfigID_Cfg(0x0c),
        cSetEncryptKey_Cfg(0x60),
        cSetFCLockConParams_Cfg(0x61),
        cSetFCLockDelay_Cfg_unused(0x62),
        cSetEncryptMode_Cfg(0x63),
        cAddAppInfo_Cfg(0x64),
        cRepacePWord_Cfg(0x65),
        cSetPWordSize_Cfg(0x66),
        cSetOPMode_Cfg(0x67),
        cSetFCLockCon_Cfg(0x68);

        final int value;

        CmdStatus(int i) {
            value = i;
        }
    }

    /**
     * Gives a short log name for each status, and all 23 constants have a case. A null argument
     * throws NullPointerException at the switch.
     */
    public static String KCConfirmStatusToString(KLConfirmStatus s) {
        switch (s) {
            case CmdSuccess:
                return "Success";
            case CmdError:
                return "CmdError";
            case CmdNotSupport:
                return "NotSupport";
            case CmdHasBFile:
                return "HasBFile";
            case CmdBadFile:
                return "BadFile";
            case LockComFailed:
                return "LockCommFail";
            case BDBootFailed:
                return "BootFailed";
            case WrongDevice:
                return "WrongDevice";
            case NoDevice:
                return "NoDevice";
            case FDriveTimeOut:
                return "DriveTimeout";
            case DeviceTimeOut:
                return "DeviceTimeout";
            case BadEvtAddr:
                return "BadEvtAddr";
            case BadFileAddr:
                return "BadFileAddr";
            case NoFobAcc:
                return "NoAccess";
            case LostFobID:
                return "LostFobID";
            case UnmatchedMPW:
                return "UnmatchedMasterPassword";
            case OutFobAccSch:
                return "OutOfSchedule";
            case BadKCode:
                return "BadKCode";
            case CorruptFCLock:
                return "CorruptLock";
            case NotAuthorized:
                return "NotAuthorized";
            case WrongState1:
                return "WrongState(a)";
            case WrongState12:
                return "WrongState(b)";
            case NoResponse:
                return "NoResponse";
        }
        return "Unknown" + s;
    }

    /**
     * Codes 1 to 10, one for each kind of file.
     */
    public enum FlashLockFileTypes {
        cFLFBootFile(1),
        cFLFKeyCodeFile(2),
        cFLFEventFile(3),
        cFLFHolidays(4),
        cFLFSchedules(5),
        cFLFPasswords(6),
        cFLFAccLists(7),
        cFLFLostFobIDs(8),
        cFLFLockFobList(9),
        cFLFAppFile(10);

        public final int value;

        FlashLockFileTypes(int i) {
            value = i;
        }
    }

    /**
     * Codes run from 0 to 21 and then 32. FlashCmd.ParseHeaderBytes rejects any code above 32, and
     * codes 22 to 31 match no constant.
     */
    public static enum KLConfirmStatus {
        CmdSuccess(0),
        CmdError(1),
        CmdNotSupport(2),
        CmdHasBFile(3),
        CmdBadFile(4),
        LockComFailed(5),
        BDBootFailed(6),
        WrongDevice(7),
        NoDevice(8),
        BadEvtAddr(9),
        BadFileAddr(10),
        NoFobAcc(11),
        FDriveTimeOut(12),
        LostFobID(13),
        UnmatchedMPW(14),
        DeviceTimeOut(15),
        OutFobAccSch(16),
        BadKCode(17),
        CorruptFCLock(18),
        NotAuthorized(19),
        WrongState1(20),
        WrongState12(21),
        NoResponse(32);

        public final int value;

        KLConfirmStatus(int i) {
            value = i;
        }
    }
}
