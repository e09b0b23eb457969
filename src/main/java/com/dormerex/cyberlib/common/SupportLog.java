package com.dormerex.cyberlib.common;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;

/**
 * <p>
 *     Keeps the last MAX_ENTRIES lines of "events" in a rotating log buffer
 * </p>
 */
public class SupportLog {
    private static final LinkedList<String> lines = new LinkedList<String>();
    private static final int MAX_ENTRIES = 512;
    private static final DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    public static void log(String  msg) {
        Date date = new Date();
        // Formatting happens inside the lock, which also serializes use of the shared DateFormat,
        // a class that is not thread-safe.
        synchronized (lines) {
            lines.add(formatter.format(date) + ": " + msg);
            // Evicts the oldest lines so at most MAX_ENTRIES (512) remain; the 513th add drops the
            // first.
            while(lines.size() > MAX_ENTRIES) {
                lines.removeFirst();
            }
        }

        // Console output is outside the lock and has no timestamp.
        System.out.println(msg);
    }

    public static void clear() {
        synchronized (lines) {
            lines.clear();
        }
        // Logged after clearing, so the buffer holds one line right after clear().
        log("Cleared");
    }

    public static void getLines(StringBuilder builder) {
        synchronized (lines) {
            for(String msg: lines) {
                builder.append(msg);
                builder.append('\n');
            }
        }
    }

    public static void log(Exception e) {
        log(compactStackTrace(e));
    }

    /**
     * Return a stack trace, without references to our package path
     */
    private static String compactStackTrace(Exception e) {
        String s = Util.exceptionToString(e);
        // Only frames under this exact prefix are shortened; all other frames keep their full
        // names.
        s = s.replace("at com.dormerex.cyberlink.", "at ");
        return s;
    }

    /**
     * Log the string and the given stack trace
     */
    public static void log(String msg, Exception e) {
        log(msg + "\n" + compactStackTrace(e));
    }
}
