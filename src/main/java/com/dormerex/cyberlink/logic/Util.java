/*
 * Static helpers shared by the package: SHA and HMAC digests through the Java crypto API, hex
 * encoding and parsing, several checksums, little- and big-endian integer packing, BCD, UTF-8
 * conversion, URL trimming, version comparison and conversion of dates to Unix and Dormerex
 * seconds. They keep no mutable state, only constants, so they can be called in any order. Checked
 * algorithm exceptions from the crypto API are rethrown as RuntimeException.
 */
package com.dormerex.cyberlink.logic;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Util
{
    // Seconds between the Unix epoch and 1996-01-01, where Dormerex time starts
    private static final int DORMEREX_TIME_UNIX_OFFSET = 820454400;

    // Pick N bytes of cryptographically-strong random data
    public static byte[] secureRandom(int sizeBytes)
    {
        // A new generator on each call; size 0 gives an empty array, and a negative size throws
        // NegativeArraySizeException.
        SecureRandom sr = new SecureRandom();
        byte[] res = new byte[sizeBytes];

        sr.nextBytes(res);

        return res;
    }

    public static void sleep(int millis)
    {
        try {
            // An interrupt is swallowed, so the method can return before millis have passed, and
            // the thread's interrupt flag is left cleared.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // ignore!
        }
    }

    // A Regex for searching for a device-name in a larger string.
    public static Pattern keyDeviceNameMatcher()
    {
        // Compiled on every call; it matches K followed by exactly eight uppercase hex digits, so
        // lowercase digits do not match.
        return Pattern.compile("K[0-9A-F]{8}");
    }

    /** Some code prefers to receive a URL without any path, it will append its own url path(s). */
    public static String getURLWithoutPath(String url)
    {
        int i = url.indexOf("://");
        if (i > 0 && i < url.length() - 4) {
            int j = url.indexOf('/', i + 3);
            if (j > 0)
                url = url.substring(0, j);
        }
        return url;
    }

    public static String getURLWithoutQuery(String url)
    {
        int i = url.indexOf("?");
        // A '?' at index 0 leaves the string as it is; otherwise, e.g., "a/b?x=1" becomes "a/b".
        if (i > 0)
            url = url.substring(0, i);
        return url;
    }

    public static byte[] sha1(byte[] data)
    {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(data);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            // just rethrow this as a runtime exception
            // pretty much impossible since we are using a well-known, mandatory algorithm
            throw new RuntimeException(e);
        }
    }

    public static byte[] sha256(byte[] data)
    {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(data);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            // just rethrow this as a runtime exception
            // pretty much impossible since we are using a well-known, mandatory algorithm
            throw new RuntimeException(e);
        }
    }

    public static byte[] hmac_sha256(byte[] key, byte[] data)
    {
        // Null input and keys shorter than 4 bytes are rejected before the Mac is set up.
        if (key == null || data == null || key.length < 4)
            throw new IllegalArgumentException();

        try {
            final String algo = "HmacSHA256";
            Mac mac = Mac.getInstance(algo);
            mac.init(new SecretKeySpec(key, algo));
            return mac.doFinal(data);
        } catch (NoSuchAlgorithmException|InvalidKeyException e) {
            // just rethrow this as a runtime exception
            // pretty much impossible since we are using a well-known, mandatory algorithm
            throw new RuntimeException(e);
        }
    }

    public static String bytes2hex(byte[] buf)
    {
        // An offset or length of -1 means start at 0 and run to the end of the buffer.
        return bytes2hex(buf, false, -1, -1);
    }

    public static String bytes2hex(byte[] buf, boolean newlines, int offset)
    {
        return bytes2hex(buf, newlines, offset, -1);
    }

    public static String bytes2hex(byte[] buf, boolean newlines)
    {
        return bytes2hex(buf, newlines, -1, -1);
    }

    public static String bytes2hex(byte[] buf, boolean newlines, int offset, int length)
    {
        // A negative offset means 0, and a negative length means everything from offset to the
        // end.
        if (offset < 0)
            offset = 0;

        if (length < 0)
            length = buf.length - offset;

        // Three chars per byte covers two hex digits plus one separator.
        final StringBuilder sb = new StringBuilder(length * 3);
        boolean firstPrinted = false;
        int odd;
        int b;

        for (int i = 0; i < length; i++) {

            // if asked, put a space between bytes and break the line every 16 bytes
            if (!firstPrinted)
                firstPrinted = true;
            else if (newlines) {
                // With newlines on, bytes are separated by spaces and every 16th byte starts after
                // a CRLF instead; no separator follows the last byte.
                odd = i % 16;
                if (odd == 0)
                    sb.append("\r\n");
                else
                    sb.append(' ');
            } // else nothing if !newlines

            // The mask makes negative bytes unsigned, e.g. (byte) -1 prints as "FF".
            b = (int)buf[offset++] & 0xFF;
            sb.append(nibbleToHex(b >> 4));
            sb.append(nibbleToHex(b & 0xF));
        }

        return sb.toString();
    }

    private static char nibbleToHex(int b4)
    {
        if (b4 <= 9)
            return (char) ('0' + b4);
        else
            return (char) ('A' + b4 - 10);
    }

    private static final short[] oddparity = { 0, 1, 1, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0, 1, 1, 0 };

    public static int Crc16(byte[] buf, int offset, int length)
    {
        // Returns 0 when length exceeds the buffer size; otherwise crc starts at 0 and each byte
        // is folded in.
        if (length > buf.length)
            return 0;

        int crc = 0;

        for (int i = 0; i < length; i++) {
            int cur = buf[offset + i] & 0xFF;
            cur = (crc & 0xFF) ^ cur;
            cur = cur & 0xFF;
            // The two oddparity lookups, one per nibble of cur, are XORed; a nonzero result folds
            // 0xC001 into the crc shifted right by 8.
            crc = (crc >> 8) ^ ((oddparity[(cur & 0x0F)] ^ oddparity[(cur >> 4)]) != 0 ? 0xC001 : 0);
            crc = crc ^ (cur << 6) ^ (cur << 7); // Note: same as (cur << 6) ^ ((cur << 6) << 1)
        }

        return crc;
    }

    public static long crc32(byte[] buf)
    {
        // The CRC32 value is an unsigned 32-bit number held in a long.
        CRC32 gen = new CRC32();
        gen.update(buf);
        return gen.getValue();
    }

    public static byte[] parseHex(String hexString)
    {
        // Odd lengths are rejected; a pair that is not hex makes parseInt throw
        // NumberFormatException. For example, "0AFF" gives {0x0A, (byte) 0xFF}.
        if ((hexString.length() & 1) != 0)
            throw new RuntimeException("String length must be even");

        int len = hexString.length() / 2;
        byte[] res = new byte[len];

        for (int i = 0; i < len; i++)
            res[i] = (byte)Integer.parseInt(hexString.substring(2*i,2*i+2), 16);

        return res;
    }

    /** Calculate an 8-bit CRC */
    public static byte Crc8(final byte[] buf, int start, int length){

        final short crcpoly = 0x8c;
        short crc = 0;

        // Bits are consumed least significant first: whenever the low bit of crc XOR data is 1,
        // the right-shifted crc is XORed with crcpoly.
        for ( int word=0; word<length; word++ ){
            // The sign extension does not matter, because the 8 inner steps only use the byte's
            // original low 8 bits.
            short nexti = (short)buf[start + word];

            for ( int i=0; i<8; i++ ){
                short mix = (short) ((crc ^ nexti) & 0x01);
                // crc starts at 0 and only shifts right or is XORed with 0x8c, so it stays in
                // 0..255.
                crc >>= 1;

                if ( mix != 0 )
                    crc ^= crcpoly;

                nexti >>= 1;
            }
        }

        return (byte)crc;
    }


    public static void uint32_to_LE(int v, byte[] buf, int offset) {
        // Each byte is masked before the cast, so only the low 8 bits of each shift are written.
        buf[3+ offset] = (byte)((v & 0xFF000000) >> 24);
        buf[2+ offset] = (byte)((v & 0x00FF0000) >> 16);
        buf[1+ offset] = (byte)((v & 0x0000FF00) >> 8);
        buf[offset] = (byte)((v & 0x000000FF));
    }

    public static void uint32_to_BE(int v, byte[] buf, int offset) {
        buf[ offset] = (byte)((v & 0xFF000000) >> 24);
        buf[1+ offset] = (byte)((v & 0x00FF0000) >> 16);
        buf[2+ offset] = (byte)((v & 0x0000FF00) >> 8);
        buf[3+ offset] = (byte)((v & 0x000000FF));
    }

    public static int uint32_from_LE(byte[] buf, int offset) {
        // Each byte is masked after shifting so sign extension cannot leak into other bytes; a
        // high byte of 0x80 or more gives a negative int.
        return 0 + ((buf[3+ offset]) << 24 & 0xFF000000) +
                   ((buf[2+ offset]) << 16 & 0x00FF0000) +
                   ((buf[1+ offset]) << 8  & 0x0000FF00) +
                   ((buf[offset])          & 0x000000FF) ;
    }

    public static int uint32_from_BE(byte[] buf) {
        return uint32_from_BE(buf, 0);
    }

    public static int uint32_from_BE(byte[] buf, int offset) {
        // Most significant byte first, e.g. 12 34 56 78 gives 0x12345678.
        return 0 + ((buf[offset]) << 24 & 0xFF000000) +
                   ((buf[1+ offset]) << 16 & 0x00FF0000) +
                   ((buf[2+ offset]) << 8  & 0x0000FF00) +
                   ((buf[3+ offset])          & 0x000000FF) ;
    }

    public static void uint16_to_LE(int v, byte[] buf, int offset) {
        // Only the low 16 bits of v are written.
        buf[1+ offset] = (byte)((v & 0xFF00) >> 8);
        buf[offset] = (byte)((v & 0x00FF));
    }

    public static void uint16_to_BE(int v, byte[] buf, int offset) {
        buf[1+ offset] = (byte)((v & 0x00FF));
        buf[offset] = (byte)((v & 0xFF00) >> 8);
    }

    public static int uint16_from_LE(byte[] buf) {
        return uint16_from_LE(buf, 0);
    }

    public static int uint16_from_LE(byte[] buf, int offset) {
        // The result is always 0..65535, e.g. {0x34, 0x12} gives 0x1234.
        return 0 + ((buf[offset]) & 0x000000FF) +
                ((buf[offset + 1]) << 8  & 0x0000FF00) ;
    }

    public static int uint16_from_BE(byte[] buf, int offset) {
        return 0 + ((buf[offset+1]) & 0x000000FF) +
                ((buf[offset]) << 8  & 0x0000FF00) ;
    }

    /** Formats a byte, 0-99, in binary-coded decimal form
     * (the high nibble holds the tens, the low nibble the units)
     */
    public static byte toBCD(int value) {
        // For example, 42 gives tens 4 and units 2, stored as 0x42.
        int tens = (value/10) & 0xFF;
        int units = value - tens*10;
        tens = tens<<4 & 0xFF;
        return (byte)(tens + units);
    }

    /** Encodes the string into UTF-8 */
    public static byte[] stringToUTF8(String str)
    {
        return str.getBytes(StandardCharsets.UTF_8);
    }

    public static String stringFromUTF8(byte[] bytes)
    {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static String stringFromUTF8(byte[] bytes, int offset, int len)
    {
        return new String(bytes, offset, len, StandardCharsets.UTF_8);
    }

    public static String joinStrings(char symbol, String[] array) {
        // For example, ',' with {"a", "b", "c"} gives "a,b,c"; an empty array gives "".
        final StringBuilder sb = new StringBuilder(256);
        boolean firstPrinted = false;
        for (String s : array) {
            if (!firstPrinted)
                firstPrinted = true;
            else
                sb.append(symbol);

            sb.append(s);
        }
        return sb.toString();
    }

    public static String exceptionToString(Throwable ex)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // Captures the full printStackTrace output, including causes, as one string.
        ex.printStackTrace(pw);
        pw.flush();

        return sw.toString();
    }

    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        // Copies until read returns 0 or -1; neither stream is closed here.
        while ((bytesRead = input.read(buffer)) > 0) {
            output.write(buffer, 0, bytesRead);
        }
    }

    public static long LEBytesToLong(byte[] bytes) {
        // Reads exactly bytes 0 to 7, little-endian, masking each one after the shift so negative
        // bytes do not spread; e.g. {1, 0, 0, 0, 0, 0, 0, 0} gives 1.
        return    (0xFFl & ((long) bytes[0]))
                | (0xFF00l & ((long) bytes[1] << 8))
                | (0xFF0000l & ((long) bytes[2] << 16))
                | (0xFF000000l & ((long) bytes[3] << 24))
                | (0xFF00000000l & ((long) bytes[4] << 32))
                | (0xFF0000000000l & ((long) bytes[5] << 40))
                | (0xFF000000000000l & ((long) bytes[6] << 48))
                | (0xFF00000000000000l & ((long) bytes[7] << 56));
    }
    public static boolean checkIrDaCRC16(byte[] irData)
    {
        // -1 means scan the whole array.
        return checkIrDaCRC16(irData, -1);
    }

    public static boolean checkIrDaCRC16(byte[] irData, int limit)
    {
        int crc1 = 0xFF, crc2 = 0xFF, nextChar;
        // A negative limit scans the whole array; otherwise only the first limit bytes are
        // scanned, and they must include the two CRC bytes.
        int dataLen = (limit < 0 ? irData.length : limit);

        // The scan includes the embedded CRC bytes; a valid frame leaves a fixed residue
        for (int i = 0; i < dataLen; i++) {
            nextChar = irData[i] & 0xff;   // Must use unsigned value

            nextChar = crc1 ^ nextChar;
            // The & 0xff masks keep every intermediate value within one unsigned byte.
            nextChar = nextChar ^ (nextChar << 4 & 0xff);

            crc1 = crc2 ^ (nextChar >> 4 & 0xff) ^ (nextChar << 3 & 0xff);
            crc2 = nextChar ^ (nextChar >> 5 & 0xff);
        }

        return (crc1 == 0xb8 && crc2 == 0xf0);
    }

    public static void writeIrDaCRC16(byte[] data)
    {
        // Both state bytes start at 0xFF, as in checkIrDaCRC16.
        byte crc1 = (byte)0xff;
        byte crc2 = (byte)0xff;
        byte nextByte;

        // Scan everything except the last 2 bytes, which will hold the CRC
        for (int i = 0; i < data.length - 2; i++) {
            nextByte = data[i];

            nextByte = (byte) (crc1 ^ nextByte);
            nextByte = (byte) (nextByte ^ nextByte <<4 );
            // Adding 0x100 to a negative byte shifts it as unsigned, matching the & 0xff masks in
            // the checker.
            crc1 = (byte) (crc2 ^ (byte) (nextByte >=0 ? (nextByte >>>4) : (nextByte+0x100) >>>4) ^ (byte) ( nextByte >=0 ? (nextByte <<3) : (nextByte+0x100) <<3 )); // needs unsigned
            crc2 = (byte) (nextByte ^ (byte) ( nextByte >=0 ? (nextByte >>>5) : (nextByte+0x100) >>>5 )) ; // needs unsigned
        }

        // Store CRC values in final 2 bytes
        data[data.length-2] = (byte) ~ crc1;
        // Both stored bytes are the bitwise complement of the final state; data must hold at least
        // 2 bytes.
        data[data.length-1] = (byte) (0xffffffff ^ crc2);
    }

    public static long toUnixSeconds(Date d)
    {
        // Builds 1970-01-01T00:00:00.000 UTC and subtracts it; integer division truncates
        // milliseconds, e.g. new Date(1500) gives 1.
        DateTime dt = new DateTime(DateTimeZone.UTC);

        dt = dt.withYear(1970);
        dt = dt.withMonthOfYear(1);
        dt = dt.withDayOfMonth(1);

        dt = dt.withHourOfDay(0);
        dt = dt.withMinuteOfHour(0);
        dt = dt.withSecondOfMinute(0);
        dt = dt.withMillisOfSecond(0);

        Date utcEpoch = dt.toDate();
        return (d.getTime() - utcEpoch.getTime()) / 1000;
    }

    /* Converts to seconds since the first day of 1996, which is what Dormerex time measures from */
    public static long toDormerexTime(Date d)
    {
        // For example, Unix time DORMEREX_TIME_UNIX_OFFSET + 60 gives 60.
        long lUnixTime = toUnixSeconds(d);
        // Dates before the Dormerex epoch clamp to 0 rather than going negative.
        if (lUnixTime < DORMEREX_TIME_UNIX_OFFSET)
            return 0;
        else
            return lUnixTime - DORMEREX_TIME_UNIX_OFFSET;
    }

    // positive if left is newer, e.g. 1.2.3.4 vs 1.2.3.5 returns -1
    // works if strings have different lengths
    public static int compareVersionStrings(String left,String right)
    {
        // An empty string counts as zero parts; a part that is not a number throws
        // NumberFormatException.
        String[] leftParts = left.isEmpty() ? new String[0] : left.split("\\.");
        String[] rightParts = right.isEmpty() ? new String[0] : right.split("\\.");
        int minLength = leftParts.length < rightParts.length ? leftParts.length : rightParts.length;

        for( int i = 0; i < minLength; ++i ){
            int n1 = Integer.parseInt(leftParts[i]);
            int n2 = Integer.parseInt(rightParts[i]);

            // Returns the actual difference, not just the sign, e.g. "1.5" against "1.2" gives 3.
            int diff = n1 - n2;
            if( diff != 0 )
                return diff;
        }

        // When all shared parts are equal, the longer string counts as newer, so "1.2.0" against
        // "1.2" gives 1.
        if( leftParts.length > rightParts.length )
            return 1;
        if( rightParts.length > leftParts.length )
            return -1;
        return 0;
    }

    public static byte fromBCD(byte bcd) {
        int units = bcd & 0xf;
        bcd = (byte)(bcd & 0xFF);
        // The shift sign-extends negative bytes, but the next mask keeps only the high nibble,
        // e.g. 0x42 gives 42.
        bcd = (byte)(bcd>>4);
        int tens = bcd & 0xf;
        return (byte)(units + 10*tens);
    }
}
