/*
 * Runs the byte round-trip SelfTest of each listed record type in turn; the first failure
 * propagates as an exception and stops the remaining types from being checked.
 */
package com.dormerex.cyberlink.logic.generated;

/* Generated Java class */
public class SelfTest_c_structs {
    public static void SelfTestAll() {
        FCOPModeType.SelfTest();
        FCLockConType.SelfTest();
        FCLockStaType.SelfTest();
        FCLockStatusType.SelfTest();
        VdxRTCType.SelfTest();
        KFCLCommType.SelfTest();
        KFCLAccModeType.SelfTest();
        KFCLAccType.SelfTest();
        FlashFileType.SelfTest();
        PWFileHeadType.SelfTest();
        FlashCmdHeader.SelfTest();
        Gen2DownloadHeaderVer21.SelfTest();
        FCLockConTen.SelfTest();
    }

}
