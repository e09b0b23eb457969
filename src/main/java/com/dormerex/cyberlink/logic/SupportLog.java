/*
 * Keeps the 512 most recent log entries in one static list, each prefixed with a short date and
 * long time, and echoes the bare text to standard output. Every read or write of the list holds
 * its lock, so log, clear and getLines can run from several threads. The exception overloads turn
 * the stack trace into text, shortening this app's package names, and store it as a single entry.
 */
package com.dormerex.cyberlink.logic;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;

/**
 * Class to keep in memory the last messages logged (bounded, so we don't use all the memory)
 */
public class SupportLog {

    private static final int MAX_ENTRIES = 512;

    private static final LinkedList<String> lines = new LinkedList<String>();

    private static final DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);

    public static void log(String line)
    {
        String msg;

        Date dNow = new Date();

        synchronized (lines) {
            // Formatting stays inside the lock because a shared DateFormat is not safe for
            // concurrent use.
            msg = formatter.format(dNow) + ": " + line;

            lines.add(msg);

            // Drops the oldest entries, so after any call the list holds at most MAX_ENTRIES
            // lines.
            while (lines.size() > MAX_ENTRIES)
                lines.removeFirst();
        }

        // The console gets the line without the timestamp, outside the lock.
        System.out.println(line);
    }

    public static void clear()
    {
        synchronized (lines) {
            lines.clear();
        }

        // After clear the list holds exactly one entry, the "Cleared" line.
        log("Cleared");
    }

    public static void getLines(StringBuilder sb)
    {
        // Holding the lock while appending gives the caller a consistent snapshot, one entry per
        // line.
        synchronized (lines) {
            for (String line : lines) {
                sb.append(line);
                sb.append('\n');
            }
        }
    }

    public static void log(Exception ex)
    {
        log(compactStackTrace(ex));
    }

    private static String compactStackTrace(Exception ex)
    {
        // Shortens frames from this app's own packages, e.g. "at
        // com.dormerex.cyberlink.logic.Util.sha1" becomes "at logic.Util.sha1".
        return Util.exceptionToString(ex).replace("at com.dormerex.cyberlink.", "at ");
    }

    public static void log(String msg, Exception ex)
    {
        log(msg + "\n" + compactStackTrace(ex));
    }
}
