package com.dormerex.cyberlink.logic;

/**
 * Reads and writes files on the key, paging via the extra params command.
 */
class IR32KeyFileIOViaExtraParams implements IR32KeyFileIO {

    private LegacyKeyIO legacyIO;

    public IR32KeyFileIOViaExtraParams(LegacyKeyIO legacyIO) {
        this.legacyIO = legacyIO;
    }

    /**
     * A 64 KiB page holds exactly 32 packets, so page starts always fall on packet starts.
     */
    private final int PACKET_SIZE = 2048;

    /**
     * Layout is page number as uint16 LE in bytes 0-1, file type in byte 2 and id in byte 3. The
     * file type must fit one byte.
     */
    private void setExtraParams(int page, byte id, int filetype)
    {
        if (filetype < 0 || filetype > 255) {
            throw new IllegalArgumentException("Invalid fileType: " + filetype);
        }
        // Page number, file type and id
        byte[] bytes = new byte[4];
        Util.uint16_to_LE(page, bytes, 0);
        bytes[2] = (byte) filetype;
        bytes[3] = id;
        legacyIO.legacyKeyWrite(0, LegacyKeyCmd.cSetExtraParams00, bytes);
    }

    // Returns file length
    private int prepareReadFile(int raw_filetype) {
        // Only file types 2 and 3 have a size record here; any other type throws.
        int addr;  // Address for get file size and time.
        switch (raw_filetype) {
            case 2:
                addr = 0x8004;
                break;
            case 3:
                addr = 0x8006;
                break;
            default:
                throw new RuntimeException("file type not supported: " + raw_filetype);
        }
        // Response contents: uint32 file size at byte 0, RFType at byte 6
        byte[] bytes = legacyIO.legacyKeyRead(7, addr, 8);
        int filesize = Util.uint32_from_LE(bytes, 0);

        // Caps the size at 8 MiB, which is 8388608 bytes.
        if (filesize > 8*1024*1024)
            throw new DeviceCmdFailedEx("prepareReadEvents10: insane file size: " + filesize);
        int RFType = bytes[6];
        // The key echoes the file type, and a mismatch means the response is for another file.
        if (RFType != raw_filetype)
            throw new DeviceCmdFailedEx("RFType " + RFType
                    + " does not match " + raw_filetype);
        return filesize;
    }

    @Override
    public byte[] readFile(int raw_filetype) {
        int filesize = prepareReadFile(raw_filetype);
        byte[] finalBytes = new byte[filesize];
        // Read the data, a packet at a time
        int pos = 0;
        // No file under the 8 MiB cap reaches page 999, so the first pass always sets the page.
        int modePage = 999;
        while (pos < filesize) {
            // Gets how many bytes remaining, up to a 2048 byte limit.
            int total = filesize - pos;
            if (total > PACKET_SIZE)
                total = PACKET_SIZE;
            // Set page if changed.
            int page = pos >> 16;
            if (page != modePage) {
                setExtraParams(page, (byte) 0, raw_filetype);
                modePage = page;
            }
            // ADDR is page-local
            int ADDR = (pos & 0xFFFF);
            byte[] bytes = legacyIO.legacyKeyRead(LegacyKeyCmd.cReadUSBKFile, ADDR, total);
            // A short read aborts rather than leaving zeros in the result.
            if (bytes.length != total)
                throw new UnsupportedOperationException();
            System.arraycopy(bytes, 0, finalBytes, pos, total);
            pos += total;
        }
        return finalBytes;
    }

    @Override
    public int readFileSize(int filetype) {
        return prepareReadFile(filetype);
    }

    /**
     * Write one packet of up to PACKET_SIZE bytes.
     * Filetype 0 writes firmware upgrades.
     *
     * Incoming: large file, byte array to send one packet of,
     *           offset to start from
     * Outgoing: new offset to keep sending packets from.
     *           If you have a lot of bytes,
     *           write in a loop, probably showing progress.
     */
    @Override
    public int sendFilePacket(int raw_filetype, byte[] finalBytes, int offset) {
        // do not allow empty files
        if (offset < 0 || offset >= finalBytes.length || offset % PACKET_SIZE != 0) {
            throw new IllegalArgumentException("Illegal offset: " + offset);
        }
        // Past the check, offset is a multiple of 2048 inside the array. An empty array is always
        // rejected.
        int pos = offset;
        int rPos = (pos & 0xFFFF);
        // Set page at the start of each page
        if (rPos == 0) {
            int pageNo = pos >> 16;
            setExtraParams(pageNo, (byte) 0, raw_filetype);
        }
        // Sends up to PACKET_SIZE bytes at a time.
        int total = finalBytes.length - pos;
        if (total > PACKET_SIZE)
            total = PACKET_SIZE;
        byte[] bytes = new byte[total];
        System.arraycopy(finalBytes, offset, bytes, 0, total);
        legacyIO.legacyKeyWrite(LegacyKeyCmd.cWriteUSBKFile, rPos, bytes);
        // For 5000 bytes, offsets 0, 2048 and 4096 return 2048, 4096 and 5000.
        return pos + total;
    }
}
