package com.dormerex.cyberlib.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The library's helpers. The byte, hex, BCD and text helpers it shares with the app are the
 * app's own (logic.Util); this class adds the ones only the library uses.
 */
public class Util extends com.dormerex.cyberlink.logic.Util {

    /**
     * Returns the decoded query parameters of the URL, or null when it has no query or cannot be
     * parsed.
     */
    public static Map<String, String> parseQueryParameters(String url) {
        String query;
        try {
            query = new URI(url).getRawQuery();
        } catch (URISyntaxException e) {
            return null;
        }
        if (query == null)
            return null;

        Map<String, String> kv = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                kv.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                return null;
            }
        }
        return kv;
    }

    /**
     * Copies until end of stream. The cancellable is asked before each block; the progress gets
     * the bytes copied so far out of contentLength (-1 when unknown). Either may be null.
     */
    public static void copyStream(InputStream input, OutputStream output, ICancellable cancellable, IProgress progress, int contentLength) throws IOException, ICancellable.CancelException {
        byte[] buffer = new byte[1024];
        int total = 0;
        int bytesRead;
        while (true) {
            if (cancellable != null)
                cancellable.checkCancel();
            if ((bytesRead = input.read(buffer)) < 0)
                break;
            output.write(buffer, 0, bytesRead);
            total += bytesRead;
            if (progress != null)
                progress.updateProgress(total, contentLength);
        }
    }

    public static void copyStream(InputStream input, OutputStream output, IProgress progress, int contentLength) throws IOException {
        try {
            copyStream(input, output, null, progress, contentLength);
        } catch (ICancellable.CancelException e) {
            // nothing to cancel without a cancellable
        }
    }

    public static <T> List<T> emptyIfNull(List<T> list) {
        return list == null ? Collections.<T>emptyList() : list;
    }

    public static int crc16(byte[] buf, int offset, int length) {
        return Crc16(buf, offset, length);
    }

    /**
     * Scrambles the first len bytes of code in place with the key (the challenge's uid and CRC),
     * so that the fob's master password never crosses the link as is: each byte is XORed with the
     * key byte at the same position, the key repeating.
     */
    public static void scrambleFobCode(int len, byte[] code, byte[] key) {
        for (int i = 0; i < len; i++)
            code[i] ^= key[i % key.length];
    }
}
