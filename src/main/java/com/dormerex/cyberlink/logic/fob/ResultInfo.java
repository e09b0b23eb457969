/*
 * Mutable holder for one fob's information, an admin flag, and optional firmware and configuration
 * results. The device type is always Fob.
 */
package com.dormerex.cyberlink.logic.fob;

public class ResultInfo {
    private FobInfo mFobInfo;
    private boolean isAdmin;
    /**
     * Fixed at Fob and has no setter, so getDeviceType never returns any other type.
     */
    private final DeviceInfo.DeviceTypes mDeviceType = DeviceInfo.DeviceTypes.Fob;

    /**
     * Both results stay null until their setters are called, so callers must check for null before
     * using them.
     */
    private FobFirmwareResult mFobFirmwareResult;
    private FobConfigurationResult mFobConfigurationResult;

    public ResultInfo(FobInfo fobInfo)
    {
        mFobInfo = fobInfo;
    }

    public DeviceInfo.DeviceTypes getDeviceType()
    {
        return mDeviceType;
    }

    public FobInfo getFobInfo()
    {
        return mFobInfo;
    }

    /**
     * Defaults to false until setIsAdmin is called.
     */
    public boolean isAdmin()
    {
        return isAdmin;
    }

    public FobFirmwareResult getFobFirmwareResult()
    {
        return mFobFirmwareResult;
    }

    public FobConfigurationResult getFobConfigurationResult()
    {
        return mFobConfigurationResult;
    }

    /**
     * Replaces the info given to the constructor, and null is accepted.
     */
    public void setFobInfo(FobInfo fobInfo)
    {
        mFobInfo = fobInfo;
    }

    public void setIsAdmin(boolean isAdmin)
    {
        this.isAdmin = isAdmin;
    }

    public void setFobFirmwareResult(FobFirmwareResult fobFirmwareResult)
    {
        mFobFirmwareResult = fobFirmwareResult;
    }

    public void setFobConfigurationResult(FobConfigurationResult fobConfigurationResult)
    {
        mFobConfigurationResult = fobConfigurationResult;
    }
}
