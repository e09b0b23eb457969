package com.dormerex.cyberlink.logic;

// WFK command code values
class WFKCommandCodes {

    /**
     * All values fit in one unsigned byte. 0x81 exceeds Byte.MAX_VALUE, so compare it against a
     * byte masked with 0xFF, not a raw signed byte.
     */
    static final int cWFKIdle = 0x00; //* idle command
    static final int cWFKSyncServer = 0x01; //* server sync
    static final int cWFKTapOnShoulder = 0x02; //* tap on shoulder
    static final int cWFKSendMsg = 0x03; //* send a message
    static final int cWFKUpLoadEvent = 0x04; //* upload events
    static final int cWFKConfirm = 0x20; //* confirm command, reply to a command
    static final int cWFKSetupWFK = 0x21; //* setup WFK
    static final int cWFKSoftReset = 0x22; //* soft reset
    static final int cWFKVerifyPWord = 0x23; //* verify password
    static final int cWFKKeyPortCmd = 0x24; //* key-port command
    static final int cWFKWriteFile = 0x50; //* write file
    static final int cWFKReadFile = 0x51; //* read file
    static final int cWFKSendScriptPacket = 0x52; //* send script packet
    static final int cWFKRecvScriptPacket = 0x53; //* receive script packet
    static final int cWFKEchoTest = 0x54; //* echo test
    static final int cWFKSmartPacket = 0x55; //* smart packet
    static final int cWFKStreamTest = 0x56; //* stream test
    /**
     * Declared after the 0x5x codes although lower in value. The order here does not follow value,
     * so check for uniqueness when adding codes.
     */
    static final int cWFKConfig = 0x40; //* config
    static final int cWFKNetParameters = 0x41; //* network parameters
    static final int cWFKSetProxy = 0x42; //* set proxy
    static final int cWFKAddOneAccPoint = 0x43; //* add one access point
    static final int cWFKAddAllAccPoints = 0x44; //* add all access points
    static final int cWFKScriptHTTP = 0x81; //* script HTTP
}
