/*
 * Unpacks a fob operation-mode bit field into named flags at construction, keeping the raw value
 * in rawBits.
 */
package com.dormerex.cyberlink.logic.fob;

public class FobOperationBits {
  int rawBits;

  public boolean debugMode;
  public boolean willWriteDebugInfo;
  public boolean isAdmin;
  public boolean isMaster;
  public boolean hasMasterPW;
  public boolean isBlocked;
  public boolean scheduleDefined;
  public boolean isDST;
  public boolean noRollover;
  public boolean fSpringBWard;

  public FobOperationBits(int bits) {
    rawBits = bits;

    // Bits 0-4 and 16-20 are decoded, 0x100000 being bit 20; for example 0x10018 sets isMaster,
    // hasMasterPW and isBlocked. All tested bits are below bit 31, so a nonzero AND is always
    // positive.
    debugMode = (bits & (1 << 0)) > 0;
    willWriteDebugInfo = (bits & (1 << 1)) > 0;
    isAdmin = (bits & (1 << 2)) > 0;
    isMaster = (bits & (1 << 3)) > 0;
    hasMasterPW = (bits & (1 << 4)) > 0;
    isBlocked = (bits & (1 << 16)) > 0;
    scheduleDefined = (bits & (1 << 17)) > 0;
    isDST = (bits & (1 << 18)) > 0;
    noRollover = (bits & (1 << 19)) > 0;
    fSpringBWard = (bits & 0x100000) > 0;
  }
}
