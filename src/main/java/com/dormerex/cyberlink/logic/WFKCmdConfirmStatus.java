package com.dormerex.cyberlink.logic;

// WFK command confirmation status values
class WFKCmdConfirmStatus {

    /**
     * Only cWCSCmdOK reports success. Every other value names a failure reason.
     */
    static final int cWCSCmdOK = 0x00; //* Command OK
    static final int cWCSCmdWrong = 0x01; //* Command wrong
    static final int cWCSCmdNotSupport = 0x02; //* Command not supported
    static final int cWCSMemoryFull = 0x03; //* Memory full
    static final int cWCSFileNotExist = 0x04; //* File does not exist
    static final int cWCSBadRecv = 0x05; //* Badly received
}
