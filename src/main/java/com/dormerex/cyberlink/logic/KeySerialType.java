package com.dormerex.cyberlink.logic;

public class KeySerialType {

    // K12 keys are reached over Bluetooth Classic.
    public static boolean shouldUseBluetoothClassic(String serialNumber) {
        // Prefix match is case-sensitive.
        return serialNumber.startsWith("K12");
    }

}
