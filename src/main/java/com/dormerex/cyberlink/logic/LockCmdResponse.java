/*
 * Turns a lock's raw reply bytes into a LockCmdResponse and answers questions about it. FromBytes
 * copies the first four bytes into result, lockResp, lockDelay and lockMode, builds lockID from
 * offset 4, and then validateLock rejects a corrupt ID. Null or short input and a bad ID both end
 * in a LockCmdEx with a translated message.
 */
package com.dormerex.cyberlink.logic;

import com.dormerex.cyberlink.R;

public class LockCmdResponse {
  public byte result, lockResp, lockDelay, lockMode;
  public DormerexLongId lockID;

  /**
   * The cLR values are compared with result and the cLM values with lockMode.
   */
  public static final int cLRNoLock = 0x10;
  public static final int cLRBadLockID = 0x18;
  public static final int cLRBadEEPromAddr = 0x19;
  public static final int cLRLockCommFailed = 0x1A;

  public static final int cLMNoLockID = 0;
  public static final int cLMNewLock = 1;
  public static final int cLMProgrammedLock = 2;

  public static final int cLRSendLockID = 0x11;
  public static final int cLRLockOpened = 0x12;
  public static final int cLRLockReset = 0x13;
  public static final int cLRLockConfigured = 0x14;
  public static final int cLRLockEvent = 0x15;
  public static final int cLRLockDLoaded = 0x16;
  public static final int cLRLockAccFailed = 0x17;

  public static final int cResultOK = 0;

  public static LockCmdResponse FromBytes(byte[] data) {
    // The 12-byte minimum covers the four status bytes plus eight bytes from offset 4 for the ID.
    if ((data == null) || data.length < 12) {
      SupportLog.log("LockCmdResponse.FromBytes: data too short!");
      throw new LockCmdEx(I18N._T(R.string.failed_to_communicate_with_lock));
    }
    LockCmdResponse res = new LockCmdResponse();
    res.result = data[0];
    res.lockResp = data[1];
    res.lockDelay = data[2];
    res.lockMode = data[3];
    res.lockID = new DormerexLongId(data, 4);
    validateLock(res);
    return res;
  }

  public static void validateLock(LockCmdResponse resp) {
    // no lock id is not fatal
    if (resp.noLock() || resp.lockID.IsCrcOK()) return;
    SupportLog.log("LockCmdResponse.FromBytes: corrupt lock serial: " + Util.bytes2hex(resp.lockID.getEight()));
    throw new LockCmdEx(I18N._T(R.string.corrupt_lock_id));
  }

  public boolean wasConfigured() {
    // lockID.isGen2LockPID is reached only when result is cLRLockOpened and lockResp is 9, so an
    // opened reply with any other lockResp counts as not configured.
    return
        (result == LockCmdResponse.cLRLockConfigured) ||
            ((result == LockCmdResponse.cLRLockOpened) && (lockResp == 9) && lockID.isGen2LockPID());
  }

  public boolean wasReset() {
    return (result == LockCmdResponse.cLRLockReset);
  }

  public boolean noLock() {
    return (result == cLRNoLock);
  }

  public boolean isProgrammedLock() {
    return (lockMode == cLMProgrammedLock);
  }
}
