/*
 * Wraps an 8-byte device id copied out of a larger buffer. Byte 0 classifies the product, bytes 1
 * and 2 hold the firmware major (low 7 bits) and minor, bytes 3 to 6 form the serial, and byte 7
 * is a CRC-8 over bytes 0 to 6. getEight and getFour return copies, so changes a caller makes to
 * them never reach the stored id. Short ids join a one-character prefix with the hex of bytes 3 to
 * 6.
 */
package com.dormerex.cyberlink.logic;

public class DormerexLongId {
    private final byte[] Eight = new byte[8];

    public int productId; // first byte of the id, e.g. 101 = FlashLock
    public int firmwareMajor;
    public int firmwareMinor;

    public DormerexLongId(byte[] rawId, int startIndex){
        // Throws if rawId has fewer than startIndex + 8 bytes.
        System.arraycopy(rawId, startIndex, Eight, 0, 8);

        // Fields come from signed bytes, so a product byte or minor byte above 0x7F is stored as a
        // negative int.
        productId = Eight[0];
        // The mask drops the top bit of byte 1, e.g. 0x83 gives major 3.
        firmwareMajor = (Eight[1] & 127);
        firmwareMinor = Eight[2];
    }

    public boolean isUSBKey() {
        return productId == 0x71;
    }

    public boolean isScriptable() {
        // Tests only the first serial byte (byte 3), accepting 0x10 through 0x35.
        return  Eight[3] >= 0x10 && Eight[3] < 0x36;
    }

    public boolean isRXD2Key() { // Uses the same PID as USB Key
        return productId == 0x71;
    }

    public boolean isIR32Key() {
        return productId == 0x6F;
    }

    public byte[] getEight(){
        byte[] cp = new byte[8];
        System.arraycopy( Eight, 0, cp, 0, 8 );
        return cp;
    }

    public byte[] getFour(){
        byte[] cp = new byte[4];
        System.arraycopy( Eight, 3, cp, 0, 4 );
        return cp;
    }

    public long getID(){
        // Reads bytes 3 to 6 big-endian, e.g. 00 00 01 02 gives 258.
        return Util.uint32_from_BE(Eight, 3);
    }

    public boolean IsCrcOK(){
        byte checkcrc = Util.Crc8(Eight, 0, 7);
        return checkcrc == Eight[7];
    }

    public String ToShortId(char prefix){
        // a space means: use the product id as the first char
        char cFirstChar = ' '!=prefix?
                prefix :
                (char)productId;

        // Hex is taken without separators, e.g. prefix 'B' with serial bytes 12 34 AB CD gives
        // "B1234ABCD".
        return "" + cFirstChar + Util.bytes2hex(Eight, false, 3, 4);
    }

    public String toShortId(){
        String shortId;
        // The first matching product check picks the prefix; any other product byte throws.
        if (isFlashBoxId()) {
            shortId = ToShortId('B');
        } else if (isFlashLockId()) {
            shortId = ToShortId('e');
        } else if (isFobId()) {
            shortId = ToShortId('F');
        } else {
            throw new RuntimeException("Unknown device id! " + new String(Eight));
        }
        return shortId;
    }

    public boolean isFlashLockId() {
        return Eight[0] == 0x65;
    }

    public boolean isFlashBoxId() {
        return Eight[0] == 0x42;
    }

    public boolean isFobId() {
        return Eight[0] == 0x46;
    }

    public String getFWString() {
        return "" + firmwareMajor + '.' + firmwareMinor;
    }

    public int getFWDecimal() { // closest thing to version int.
        // Only these two products fold the minor in; every other product reports just the major.
        if (isUSBKey() || isIR32Key())
            return firmwareMajor * 100 + firmwareMinor; // 3.26 == 326
        else
            return firmwareMajor;
    }

    public int compareFWVer(int major, int minor) {
        // The major difference decides and the minor is compared only on a tie, e.g. firmware 3.5
        // against (3, 7) gives -2.
        int comp = firmwareMajor-major;
        if (comp==0)
            comp = firmwareMinor-minor;
        return comp;
    }

    public boolean isGen2LockPID() {
        return productId == 0x63;
    }
}
