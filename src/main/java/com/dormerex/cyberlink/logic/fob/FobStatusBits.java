/*
 * Unpacks a fob status bit field into named flags for bits 0 through 6, keeping the raw value in
 * rawBits.
 */
package com.dormerex.cyberlink.logic.fob;

public class FobStatusBits {
  int rawBits;

  public boolean deadBattery;
  public boolean lowBattery;
  public boolean clockStopped;
  public boolean outOfSchedule;
  public boolean masterPWVerified;
  public boolean isInHoliday;
  public boolean invalidFob;

  public FobStatusBits(int bits) {
    rawBits = bits;

    // For example 0x12 sets lowBattery and masterPWVerified; verifyFobMPW and FobInfo.isVerified
    // read the latter.
    deadBattery = (bits & (1 << 0)) > 0;
    lowBattery = (bits & (1 << 1)) > 0;
    clockStopped = (bits & (1 << 2)) > 0;
    outOfSchedule = (bits & (1 << 3)) > 0;
    masterPWVerified = (bits & (1 << 4)) > 0;
    isInHoliday = (bits & (1 << 5)) > 0;
    invalidFob = (bits & (1 << 6)) > 0;
  }
}
