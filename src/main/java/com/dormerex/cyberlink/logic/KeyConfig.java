/*
 * Parses a key configuration header: big-endian size, expiry time, config id and lock count, then
 * flags, a length-prefixed UTF-8 name, and an optional 20-byte PIN found at offset size.
 * extractExtraInfo must run first, because extractConfiguration relies on the size and PIN flag it
 * stores to strip the header from the input.
 */
package com.dormerex.cyberlink.logic;

import java.nio.charset.StandardCharsets;

public class KeyConfig {

    private byte[] sizeBytes;
    private byte[] trimmedMessage, incomingMessage;
    private int size, numLocks, fileExpTime, configID;
    private String keyName;
    private boolean pinFlag = false, Disabled;
    public byte[] KCGBytes;
    private byte Recurring;
    private byte[] fileExpBytes, configIDBytes, numLockBytes, PINBytes;

    public KeyConfig() {
        this.sizeBytes = new byte[4];
        this.fileExpBytes = new byte[4];
        this.configIDBytes = new byte[4];
        this.numLockBytes = new byte[4];
        this.PINBytes = new byte[20];
    }

    public void extractExtraInfo(byte[] in) {
        incomingMessage = in;
        for (int i = 0; i < 4; i++) {
            sizeBytes[i] = in[i];
        }
        // Size is the header length in bytes; it also locates the PIN marker byte below.
        size = Util.uint32_from_BE(sizeBytes);
        for (int j = 4; j < 8; j++) {
            fileExpBytes[j - 4] = in[j];

        }
        fileExpTime = Util.uint32_from_BE(fileExpBytes);
        for (int k = 8; k < 12; k++) {
            configIDBytes[k - 8] = in[k];

        }
        configID = Util.uint32_from_BE(configIDBytes);
        for (int l = 12; l < 16; l++) {
            numLockBytes[l - 12] = in[l];
            numLocks = Util.uint32_from_BE(numLockBytes);

        }
        Recurring = in[16];
        Disabled = (in[17] != 0);
        // Byte 23 is the name length, read unsigned so it can be 0 to 255; the name starts at byte
        // 24.
        int len = in[23] & 0xFF;
        byte[] nameBytes = new byte[len];
        for (int q = 0; q < len; q++) {
            nameBytes[q] = in[q + 24];
        }
        keyName = new String(nameBytes, StandardCharsets.UTF_8);
        // A marker byte of 255 at offset size means 20 PIN bytes follow it.
        if (in[size] == (byte) 255) {
            pinFlag = true;
            System.arraycopy(in,size+1,PINBytes,0,20);
        } else {
            pinFlag = false;
            PINBytes = null;
        }
    }

    public byte[] extractConfiguration(byte[] input) {
        int newSize;
        // With a PIN, the header also covers the marker byte and 20 PIN bytes. For example, size
        // 40 gives 61, and a 100-byte input leaves 39 bytes.
        if (pinFlag)
            newSize = size + 21;
        else {
            newSize = size;
        }
        trimmedMessage = new byte[input.length - newSize];
        for (int i = 0; i < trimmedMessage.length; i++) {
            trimmedMessage[i] = input[i + newSize];
        }
        return trimmedMessage;
    }

    public int getnumLocks() {
        return numLocks;
    }

    public int getFileExpireTime() {
        return fileExpTime;
    }

    public int getConfigID() {
        return configID;
    }

    public byte[] getPINBytes() {
        return PINBytes;
    }

    public byte[] getConfigIDBytes() {
        return configIDBytes;
    }

    public boolean getDeletedFlag() {
        return Disabled;
    }

    public boolean pinRequired() {
        return pinFlag;
    }

    public String getKeyName() {
        return keyName;
    }

}
