/*
 * Collects the integer codes used with legacy keys as static final int constants with no behavior:
 * command numbers, byte counts, buffer sizes, key addresses, format and delete codes, and
 * file-type numbers. Values repeat across groups, so code that reads one of these numbers must
 * know which group it belongs to.
 */
package com.dormerex.cyberlink.logic;

class LegacyKeyCmd {
  public static final int cKeyCmdMask = 0x0F;
  public static final int cKeyCmdFlag = 0x0F;
  public static final int cKeyCmdBytes = 4;
  public static final int cCMDLength = 4;
  public static final int cKeyIDBytes = 8;

  /**
   * Several names here share a value: cReadProm and cReadKeyE2 are both 1, cWriteProm and
   * cWriteKeyE2 are both 4, the RTC read and set pairs are 2 and 3, and cReadPORTB07 and
   * cWriteKeyID are both 6. A received 6 therefore cannot tell those two apart by value alone.
   */
  public static final int cReadProm = 1;
  public static final int cWriteProm = 4;
  public static final int cReadRTC = 2;
  public static final int cSetRTC = 3;
  public static final int cReadKeyRTC = 2;
  public static final int cSetKeyRTC = 3;
  public static final int cReadKeyE2 = 1;
  public static final int cWriteKeyE2 = 4;
  public static final int cReadPORTB07 = 6;
  public static final int cWriteKeyID = 6;

  /**
   * In hex these are 0x11 and 0x20 to 0x23, above the 1 to 6 range of the group before.
   */
  public static final int cGetKeyResult = 17;
  public static final int cDynamicSchedule = 34;
  public static final int cLockPassWord = 32;
  public static final int cLockConfigSet = 33;
  public static final int cWritePeopleID = 35;

  /**
   * 48 to 50 are 0x30 to 0x32, a separate run from the 0x20 block.
   */
  public static final int cWriteEncoderE2 = 49;
  public static final int cReadEncoderE2 = 48;
  public static final int cReadDFPage = 50;

  // command bytes
  public static final int cEKSetEncoderID = 0;
  public static final int cEKForceSetECID = 1;
  public static final int cEKSendEncoderID = 16;

  /**
   * In the 0x8000 range, the names ending in 07 run from 0x8001 to 0x800A. Those ending in 00,
   * together with the unsuffixed ones, run from 0x8001 to 0x8011 and skip 0x800F. So 0x8005 stands
   * for both cSetUKGProfile00 and cReadCP07KEvent07, and 0x8001 for both cReadUKGConfig07 and
   * cCheckUKGPWord00, and only the name tells which command is meant.
   */
  public static final int cReadUKGConfig07 = 0x8001;
  public static final int cSetUKGUserInfo00 = 0x8002;
  public static final int cSetUKGPWord00 = 0x8003;
  public static final int cCheckUKGPWord00 = 0x8001;
  public static final int cSetUKGConfig = 0;
  public static final int cSetUKGOpMode00 = 0x8004;
  public static final int cSetUKGProfile00 = 0x8005;
  public static final int cWriteLargeLocklist = 0x0C;

  public static final int cReadCheckSum07 = 0;
  public static final int cReadUKStatus07 = 0x8002;
  public static final int cReadCPKConfig07 = 0x8003;
  public static final int cReadCPKLList07 = 0x8004;
  public static final int cReadCP07KEvent07 = 0x8005;
  public static final int cReadCP10KEvent07 = 0x8006;
  public static final int cReadCPLEvent07 = 0x8007;

  /**
   * cSendKeyFile and cWriteUSBKDFlash are both 16, and cReadUSBKFile shares 17 with cGetKeyResult.
   */
  public static final int cSendKeyFile = 16;
  public static final int cReadUSBKFile = 17;
  public static final int cWriteUSBKFile = 20;
  public static final int cReadUSBKDFlash = 18;
  public static final int cWriteUSBKDFlash = 16;

  public static final int cCheckKeyPW = 0;
  public static final int cCheckKeyBatt = 5;
  public static final int cCheckKeySch = 24029;
  public static final int cCheckScramble = 24030;
  public static final int cComputeCSum = 24287;
  public static final int cGetCheckSum = 7;
  /**
   * 24027 through 24031 form a consecutive run: cClearHSecBit, cWriteKeyEvent, cCheckKeySch,
   * cCheckScramble and cDoBeepCommand. cComputeCSum, at 24287, lies outside it.
   */
  public static final int cClearHSecBit = 24027;
  public static final int cWriteKeyEvent = 24028;
  public static final int cDoBeepCommand = 24031;
  public static final int cControlKeyCharge00 = 0x8009;
  public static final int cDeleteKeyFile00 = 0x8006;

  public static final int cMaxKeyBuf_f = 64;
  public static final int cMaxKeyBuf_K = 32;

  public static final int cLowBattSAddr = 32764;
  public static final int cProtectSAddr = 32671;

  public static final int cFlashLED00 = 0x800A;
  public static final int cFormatUSBKey00 = 0x8007;
  public static final int cReadAppData07 = 0x8008;
  public static final int cSetEPMCPoint = 0x800B;
  public static final int cSetDbgMode00 = 0x800D;
  public static final int cControlDMode = 0x8010;
  public static final int cControlWiFi = 0x800E;
  public static final int cControlHCharge = 0x8011;
  public static final int cSetWFKConfig00 = 0x800C;
  public static final int cReadDemoBinFile07 = 0x8009;
  public static final int cReadDemoTxtFile07 = 0x800A;
  public static final int cBadKeyCmd = 8;
  public static final int cBattScaleSize = 2;
  public static final int cCheckBattery = 5;
  public static final int cCheckPassWord = 0;
  public static final int cDoCheckBattery = 0;
  public static final int cDoCheckPWord00 = 0;
  public static final int cUSBPortPayLoad = 56;
  public static final int cUSBKPortPayLoad = 64;
  public static final int cUSBKeyCmdBytes = 6;

  /**
   * These four 32-bit codes are kept as given and differ only in their lowest byte.
   */
  public static final int cUSBKeyFormatCode = 0x4F26A9AB;
  public static final int cDeleteUSBKConfig = 0x4F26A9AE;
  public static final int cDeleteUSBKEvents = 0x4F26A9AC;
  public static final int cDeleteUSBKLDload = 0x4F26A9AD;
  public static final int cSetCurrAP = 0x8002F;
  public static final int cSetExtraParams00 = 0x8008;

  /**
   * cUKFTMaxFType shares the value 5 with cUKFTAppData, and cUKFTFATable, at 8, lies outside the 0
   * to 5 run.
   */
  public static final int cUKFTFirmware = 0;
  public static final int cUKFTMaxFType = 5;
  public static final int cUKFTProfile = 1;
  public static final int cUKFTKeyEvent = 3;
  public static final int cUKFTLockEvent = 4;
  public static final int cUKFTLockList = 2;
  public static final int cUKFTAppData = 5;
  public static final int cUKFTFATable = 8;

  public static final int cBlueToothInfo = 0x5E00;
}
