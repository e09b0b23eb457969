package com.dormerex.cyberlink.logic;

import com.dormerex.cyberlib.common.IProgress;

/**
 * High-level commands for IR32 keys, built on a file transport for paged files and legacy
 * action-code reads and writes for config values.
 */
public class IR32KeyCommands {

    /**
     * Bit in the op mode flags read by readOpMode; setEnhanced and isEnhanced touch only this bit.
     */
    static final int
    OpMode_Enhanced = 0x0800;

    // Check password mode
    static final int
    cCheckPassWord = 0x00;

    // File types
    static final int
    cFT_DemoLockList = 0x02,
    cFT_OSKeyEvent = 0x03;

    // Sub commands for action code 7=READ
    static final int
    cGetCheckSum = 0x07;

    // Action code 7 (READ)
    static final int
    cReadUKGConfig07 = 0x8001,
    cReadCP10KEvent07 = 0x8006,
    cReadCP07KEvent07 = 0x8005;

    // Action code 0=WRITE
    static final int
    cSetUKGOpMode00 = 0x8004,
    cDeleteKeyFile00 = 0x8006;

    static final int
    cMaxSeconds = 43200;

    private IR32KeyFileIO fileIO;
    private LegacyKeyIO legacyKeyIO;

    public IR32KeyCommands(IR32KeyFileIO fileIO, LegacyKeyIO legacyKeyIO) {
        this.fileIO = fileIO;
        this.legacyKeyIO = legacyKeyIO;
    }

    /// Continue doing sendFilePacket until the whole file is done.
    /// The progress notifier may be called an arbitrary number
    /// of times between the start and end.
    private void sendFile(int filetype, byte[] finalBytes, IProgress progress) {
        // Relies on sendFilePacket returning a larger offset each time. An empty array sends
        // nothing, and the last progress call reports idx equal to the length.
        for (int idx = 0; idx < finalBytes.length; ) {
            idx = fileIO.sendFilePacket(filetype, finalBytes, idx);
            progress.updateProgress(idx, finalBytes.length);
        }
    }

    /**
     * A convenience function for building firmware update code.
     * Sends one packet of the firmware KCG file, starting with the
     * given offset, to the key. The first 256 header bytes are skipped.
     * @param firmwareKCGFile The entire KCG file as read off disk.
     *                        Must be at least 1000 bytes.
     * @param pos The file offset to start sending from.
     *            If you have no idea, just pass zero.
     * @return The file offset to pass in for the next packet.
     */
    public int sendFirmwarePacket(byte[] firmwareKCGFile, int pos) {
        if (firmwareKCGFile.length < 1000) {
            throw new IllegalArgumentException("Firmware KCG too small");
        }
        // The payload is everything after the 256-byte header; a 1256-byte KCG gives 1000 payload
        // bytes.
        int size = firmwareKCGFile.length - 256;
        byte[] firmware256 = new byte[size];
        // Skip the first 256 header bytes
        System.arraycopy(firmwareKCGFile, 256, firmware256, 0, size);
        // Automatically start after the header if they didn't specify a position
        int startAt = pos == 0 ? 256 : pos;
        // Offsets here are in KCG file coordinates, shifted by 256 to index the payload. With the
        // extra-params transport the payload offset must be a multiple of 2048, so pos must be 256
        // + k*2048. For example, pos 2304 sends payload bytes from 2048.
        int next = fileIO.sendFilePacket(0, firmware256, startAt - 256);
        // Shifting back keeps the result in file coordinates, so the caller loops until it equals
        // firmwareKCGFile.length.
        return next + 256;
    }

    /**
     * Reads the whole event file, 10 bytes per event. An empty file returns an empty array.
     */
    public byte[] readEvents10() {
        byte[] bytes = fileIO.readFile(cFT_OSKeyEvent);
        int len = bytes.length;
        if (len % 10 != 0) {
            throw new DeviceCmdFailedEx(len + " is not a multiple of 10!");
        }
        return bytes;
    }

    /**
     * Returns the number of 10-byte events in the event file.
     */
    public int readEventCount(){
        // Uses the reported size only, without reading the contents.
        int len = fileIO.readFileSize(cFT_OSKeyEvent);
        if (len % 10 != 0) {
            throw new DeviceCmdFailedEx(len + " is not a multiple of 10!");
        }
        return len / 10;
    }

    /**
     * Keeps the first 7 bytes of each 10-byte event, so 20 input bytes become 14.
     */
    private byte[] event10to7(byte[] eventBytes10) {
        int len10 = eventBytes10.length;
        int events = len10 / 10;
        if (events * 10 != len10) {
            throw new IllegalArgumentException(len10 + " is not multiple of 10!");
        }
        byte[] bytes7 = new byte[events * 7];
        int src = 0;
        int dst = 0;
        while (src < len10) {
            System.arraycopy(eventBytes10, src, bytes7, dst, 7);
            src += 10;
            dst += 7;
        }
        return bytes7;
    }

    public byte[] readEvents7() {
        return event10to7(readEvents10());
    }

    /**
     * Deletes the event file on the key.
     *
     * @param code magic number that signifies the delete to the key.
     */
    private void _DeleteKeyFile00(int code) {
        // The code is sent as a little-endian uint32 through a legacy write with action code 0.
        byte[] data = new byte[4];
        Util.uint32_to_LE(code, data, 0);
        legacyKeyIO.legacyKeyWrite(0, cDeleteKeyFile00, data);
    }

    /**
     * Delete key events on the key if it contains the given number.
     * Used to make sure we don't delete events that users can't upload.
     *
     * @param numKeyEventsIntended Must match the number of events in the key.
     * @throws DeviceCmdFailedEx if the count doesn't match or the clear failed
     */
    public void clearEvents(int numKeyEventsIntended) {
        // Checked before deleting so events the caller has not accounted for are never wiped.
        int numKeyEvents = readEventCount();
        if (numKeyEvents != numKeyEventsIntended) {
            throw new DeviceCmdFailedEx("Event clear count mismatch "
                    + numKeyEvents + " != " +
                    numKeyEventsIntended);
        }
        // The key deletes only when given this exact code.
        _DeleteKeyFile00(1327933868);
        // Re-read after the delete to confirm it took effect.
        numKeyEvents = readEventCount();
        // After a successful clear, no events remain.
        if (numKeyEvents != 0) {
            throw new DeviceCmdFailedEx("Clear events failed (" +
                    numKeyEvents + " remain)");
        }
    }

    /**
     * Reads the operating mode.
     * @return flags containing various mostly undocumented settings
     */
    public int readOpMode() {
        // Reads 34 config bytes; the op mode is the little-endian uint32 at bytes 28 to 31.
        byte[] bytes = legacyKeyIO.legacyKeyRead(7, cReadUKGConfig07, 34);
        return Util.uint32_from_LE(bytes, 28);
    }

    /**
     * Sets the operating mode.
     * It has a size of one uint32.
     *
     * @param flags flags containing various mostly undocumented settings
     */
    public void writeOpMode(int flags) {
        byte[] bytes = new byte[4];
        Util.uint32_to_LE(flags, bytes, 0);
        legacyKeyIO.legacyKeyWrite(0, cSetUKGOpMode00, bytes);
    }

    /**
     * Read-modify-write keeps every other flag. Subtraction runs only when the bit is set, so it
     * clears just that bit. The flags are written even when unchanged.
     */
    public void setEnhanced(boolean desired) {
        int flags = readOpMode();
        boolean bit = (flags & OpMode_Enhanced) != 0;
        if (bit != desired) {
            if (desired)
                flags |= OpMode_Enhanced;
            else
                flags -= OpMode_Enhanced;
        }
        writeOpMode(flags);
    }

    public boolean isEnhanced() {
        int mode = readOpMode();
        return (mode & OpMode_Enhanced) != 0;
    }

    /**
     * Sends the lock list (CRCs and locks, 7 bytes per entry)
     * to the key as a file.
     */
    public void sendLocklist(byte[] finalBytes, IProgress progress) {
        // Each entry is 7 bytes, so a 70-byte list holds 10 entries. An empty list sends nothing.
        if (finalBytes.length % 7 != 0)
            throw new IllegalArgumentException("crcsAndLocks not a multiple of 7");
        sendFile(cFT_DemoLockList, finalBytes, progress);
    }
}
