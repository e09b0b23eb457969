/*
 * Pairs the configuration and status read from a fob and derives display and check values from
 * them; getBatteryVoltage and isVerified read the status, the rest read the configuration.
 */
package com.dormerex.cyberlink.logic.fob;

import com.dormerex.cyberlib.common.Util;

public class FobInfo implements DeviceInfo<FobConfigureType, FobStatusType> {

  private final FobConfigureType mConfigure;
  /**
   * Null for fobs below firmware 3.00, see readFobInfo.
   */
  private final FobStatusType mStatus;

  public FobInfo(FobConfigureType config, FobStatusType status) {
    this.mConfigure = config;
    this.mStatus = status;
  }

  public double getBatteryVoltage() {
    // battVolt 200 with refVolt 128 gives 200*1.024/64 = 3.2; refVolt 64 divides by zero in double
    // arithmetic and yields infinity or NaN rather than an exception.
    double vc = (mStatus.battVolt * 1.024d) / (double) (mStatus.refVolt - 64);
    return vc;
  }

  public boolean isProgrammed() {
    return this.getConfigure().opMode.hasMasterPW;
  }

  public boolean isVerified() {
    return this.getStatus().statusBits.masterPWVerified;
  }

  public boolean isMaster() {
    return this.getConfigure().isMaster();
  }

  @Override
  public FobConfigureType getConfigure() {
    return mConfigure;
  }

  @Override
  public FobStatusType getStatus() {
    return mStatus;
  }

  @Override
  public String getDeviceId() {
    return mConfigure.vid.toShortId();
  }

  @Override
  public String getDeviceHwId() {
    return Util.bytes2hex(mConfigure.vid.getEight());
  }
}
