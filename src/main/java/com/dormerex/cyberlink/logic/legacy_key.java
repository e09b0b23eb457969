/*
 * Maps a numeric key-access error code to a text code: null for 0, fixed names for 3, 7, 31 and
 * 32, and a hex-suffixed fallback for every other code.
 */
package com.dormerex.cyberlink.logic;

class legacy_key {
    public static String KeyAccessErrorToStr(int error) {
        switch (error) {
            case 0:
                return null; // no errors
            case 3:
                return "KEY_CMD_FAIL";
            case 7:
                return "KEY_WRITE_DENIED";
            case 31:
            case 32:
                return "KEY_GONE";
            default:
                // Integer.toHexString gives lowercase hex, so error 10 returns "KEY_CMD_FAIL_0xa".
                return "KEY_CMD_FAIL_0x" + Integer.toHexString(error);
        }
    }
}
