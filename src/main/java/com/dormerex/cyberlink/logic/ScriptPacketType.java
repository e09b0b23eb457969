/*
 * Numbers the script packet kinds as int constants whose high byte is 0xFF. Every value falls
 * between 0xFF00 and 0xFF3B, and none repeats.
 */
package com.dormerex.cyberlink.logic;

class ScriptPacketType {
  /**
   * 0xFF00 through 0xFF1B run without gaps across this group and the next three.
   */
  public static final int SPT_Unknown = 0xFF00;
  public static final int SPT_BadPacket = 0xFF01;
  public static final int SPT_Confirm = 0xFF02;
  public static final int SPT_ErrorCode = 0xFF03;
  public static final int SPT_ErrorMsg = 0xFF04;
  public static final int SPT_UndefinedResponse = 0xFF05;
  public static final int SPT_LoadCommScript = 0xFF06;
  public static final int SPT_GetScriptStatus = 0xFF07;
  public static final int SPT_Echo = 0xFF08;

  public static final int SPT_ClearSyslog = 0xFF09;
  public static final int SPT_ReadSyslog = 0xFF0A;
  public static final int SPT_ReadDebugLog = 0xFF0B;
  public static final int SPT_clearDebugLog = 0xFF0C;
  public static final int SPT_clockGet = 0xFF0D;
  public static final int SPT_clockSet = 0xFF0E;

  public static final int SPT_BytecodeFileCreate = 0xFF0F;
  public static final int SPT_BytecodeFileAppend = 0xFF10;
  public static final int SPT_BytecodeFileCommit = 0xFF11;
  public static final int SPT_BytecodeFileExec = 0xFF12;
  public static final int SPT_ensureScriptReady = 0xFF13;

  public static final int SPT_deleteFiles = 0xFF14;
  public static final int SPT_ReadEventFile = 0xFF15;
  public static final int SPT_ReadSettingsFile = 0xFF16;
  public static final int SPT_GetScriptVersion = 0xFF17;
  public static final int SPT_GetScriptError = 0xFF18;
  public static final int SPT_CheckScriptPass = 0xFF19;
  public static final int SPT_SetDebug = 0xFF1A;
  public static final int SPT_ReadFAT = 0xFF1B;
  /**
   * 0xFF1C to 0xFF1F are not assigned. 0xFF20 is declared after 0xFF21 and 0xFF22, so the source
   * order is not the numeric order.
   */
  public static final int SPT_AuthGetChallenge = 0xFF21;
  public static final int SPT_AuthCommPassword = 0xFF22;
  public static final int SPT_GetBasicInfo = 0xFF20;

  /**
   * These three continue the 0xFF30 to 0xFF38 block declared below, so 0xFF30 through 0xFF3B form
   * one gapless run.
   */
  public static final int SPT_SmartResendResponse = 0xFF39;
  public static final int SPT_ErrSmartPacketNotReceived = 0xFF3A;
  public static final int SPT_ErrSmartResponseCorrupted = 0xFF3B;

  public static final int SPT_HttpReady = 0xFF30;
  public static final int SPT_HttpGetRequestBody = 0xFF31;
  public static final int SPT_HttpGotResponse = 0xFF32;
  public static final int SPT_HttpGotResponseBody = 0xFF33;
  public static final int SPT_HttpFail = 0xFF34;
  public static final int SPT_VBunGetHeaderCRC = 0xFF35;
  public static final int SPT_VBunWriteBegin = 0xFF36;
  public static final int SPT_VBunWriteAppend = 0xFF37;
  public static final int SPT_VBunWriteCommit = 0xFF38;
}
