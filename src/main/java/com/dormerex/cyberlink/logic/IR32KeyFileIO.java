package com.dormerex.cyberlink.logic;

/**
 * File access on the key by numeric file type.
 */
interface IR32KeyFileIO {

    byte[] readFile(int filetype);

    /**
     * Returns the file length in bytes without reading the contents.
     */
    int readFileSize(int filetype);

    /**
     * Sends one packet of the given file, starting at idx.
     * Returns the offset to send the next packet from.
     */
    int sendFilePacket(int filetype, byte[] originalData, int idx);

}
