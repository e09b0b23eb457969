/*
 * Generic device view: two IDs, a status of type SType and a configuration of type CType.
 */
package com.dormerex.cyberlink.logic.fob;

public interface DeviceInfo<CType,SType> {

    enum DeviceTypes {
        Lock, Knob, Fob, Unknown
    }

    String getDeviceId();

    String getDeviceHwId();
    
    SType getStatus();

    CType getConfigure();

}
