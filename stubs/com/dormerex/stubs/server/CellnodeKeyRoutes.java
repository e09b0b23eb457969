// Stand-in for the management server's cellnode key paths used with the IR encoder (legacy and IR32
// keys): status report, touch check, issue, initialize, synchronization command, key configuration
// and saved events. It keeps each key's issue state, name, locks and the events and lock lists
// uploaded, and builds the KCG files it answers with from them and from the key status (KST)
// received; a sync's KCG corrects the key's clock where it is more than a minute off the time the
// app read the key.
package com.dormerex.stubs.server;

import com.dormerex.cyberlink.logic.DormerexLongId;
import com.dormerex.cyberlink.logic.Util;
import com.dormerex.stubs.server.StandInServer.Account;
import com.dormerex.stubs.server.StandInServer.Communicator;
import com.dormerex.stubs.server.StandInServer.Request;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

public class CellnodeKeyRoutes implements StandInServer.Routes {
    private static final String CELLNODE = "/CyberAuditWeb/services/cellnode/";
    private static final long EPOCH_1996 = 820454400L;

    /** A key the server knows, by its serial (K + 8 hex). */
    public static class Key {
        public final String serial;
        public final Account account;
        public boolean issued, initialized;
        public String name;
        /** Lock ids the key opens. */
        public final List<Integer> locks = new ArrayList<>();
        /** Events per upload, in order. */
        public final List<Integer> eventUploads = new ArrayList<>();
        /** Locks in each lock list a sync carried, in order. */
        public final List<Integer> locklistUploads = new ArrayList<>();
        public int configId;

        Key(String serial, Account account) {
            this.serial = serial;
            this.account = account;
            this.name = "Key " + serial.substring(5);
            for (int i = 1; i <= 3; i++)
                locks.add(account.id * 1000 + i);
        }

        /** The lock list as the key holds it: a CRC8 byte a lock, then 6 bytes a lock (id, all access). */
        public byte[] locklist() {
            byte[] l = new byte[7 * locks.size()];
            for (int i = 0; i < locks.size(); i++) {
                byte[] id = new byte[6];
                Util.uint32_to_BE(locks.get(i), id, 0);
                id[4] = id[5] = (byte) 0xFF;
                l[i] = Util.Crc8(id, 0, 4);
                System.arraycopy(id, 0, l, locks.size() + 6 * i, 6);
            }
            return l;
        }

        /** The 13-byte personality the sync writes at address 50: the key's name. */
        public byte[] personality() {
            return Arrays.copyOf(name.getBytes(StandardCharsets.UTF_8), 13);
        }
    }

    private static final List<String> PATHS = Arrays.asList("sendStatusReport.do", "checkCanTouchKey.do", "issueKey.do",
            "initializeKey.do", "getSynchronizationCmd.do", "getKeyConfig2.do", "saveKeyEvents.do");

    public final Map<String, Key> keys = new LinkedHashMap<>();
    /** The last status report per key serial. */
    public final Map<String, byte[]> statusReports = new LinkedHashMap<>();

    public static CellnodeKeyRoutes of(StandInServer s) {
        for (StandInServer.Routes r : s.routes)
            if (r instanceof CellnodeKeyRoutes)
                return (CellnodeKeyRoutes) r;
        return null;
    }

    /** Registers a key for the account, as the server's admin does, to be issued with number -1. */
    public Key register(StandInServer s, String account, String serial) {
        Key k = new Key(serial, s.account(account));
        keys.put(serial, k);
        return k;
    }

    private static String serialOf(byte[] kst) {
        return new DormerexLongId(kst, 0).ToShortId('K');
    }

    @Override
    public MockResponse serve(StandInServer s, Request req) {
        String op = req.path.startsWith(CELLNODE) ? req.path.substring(CELLNODE.length()) : "";
        if (!PATHS.contains(op))
            return null;
        Communicator c = s.authenticated(req);
        if (c == null)
            return StandInServer.error555(46, "CELLNODE_AUTHENTICATION_FAIL");
        byte[] kst = req.parts.containsKey("status") ? req.parts.get("status") : req.parts.get("statusData");
        String serial = kst != null ? serialOf(kst) : req.param("keySerial");
        Key k = keys.get(serial);
        if (op.equals("sendStatusReport.do")) {
            statusReports.put(serial, kst);
            return StandInServer.text(200, "");
        }
        if (op.equals("issueKey.do")) {
            String number = req.param("issueNumber");
            boolean registered = k != null && k.account == c.account && "-1".equals(number);
            if (!registered && s.issueNumbers.get(number) != c.account)
                return StandInServer.error555(12, "UNKNOWN_ISSUE_NUMBER");
            s.issueNumbers.remove(number);
            if (!registered)
                keys.put(serial, k = new Key(serial, c.account));
            k.issued = true;
            return StandInServer.text(200, "1");
        }
        if (k == null || !k.issued || k.account != c.account)
            return StandInServer.error555(2, "KEY_DOESNT_EXIST");
        switch (op) {
            case "initializeKey.do":
                k.initialized = true;
                return StandInServer.text(200, "");
            case "checkCanTouchKey.do":
                return StandInServer.text(200, "");
            case "getSynchronizationCmd.do": {
                if (!k.initialized)
                    return StandInServer.error555(15, "KEY_UNINITIALIZED");
                int events = eventCount(req.parts.get("events"));
                if (events != Util.uint16_from_BE(kst, 44))
                    return StandInServer.error555(9, "KEY_DATA_MISMATCH");
                k.eventUploads.add(events);
                if (req.parts.containsKey("locklist"))
                    k.locklistUploads.add(eventCount(req.parts.get("locklist")));
                // The sync writes the personality (address 50) and corrects a key clock more than
                // a minute off the time the app read the key.
                byte[] sync = kcg(kst, k.eventUploads.size(), 0x32, k.personality());
                long drift = Long.parseLong(req.param("expectedTime")) - keyTime(kst);
                if (Math.abs(drift) > 60) {
                    drift(sync, drift);
                    Util.writeIrDaCRC16(sync);
                }
                return StandInServer.binary(sync);
            }
            case "getKeyConfig2.do": {
                k.configId++;
                byte[] name = k.name.getBytes(StandardCharsets.UTF_8);
                byte[] header = new byte[24 + name.length];
                Util.uint32_to_BE(header.length, header, 0);
                Util.uint32_to_BE(k.configId, header, 8);
                Util.uint32_to_BE(k.locks.size(), header, 12);
                header[23] = (byte) name.length;
                System.arraycopy(name, 0, header, 24, name.length);
                // Lock count (35), settings (38: the key's own, enabled) and the lock list (2972).
                byte[] count = new byte[2];
                Util.uint16_to_BE(k.locks.size(), count, 0);
                byte[] kcg = kcg(kst, k.configId, 35, count, 38, new byte[]{(byte) (kst[49 + 14] & ~0x20)}, 2972, k.locklist());
                byte[] answer = Arrays.copyOf(header, header.length + kcg.length);
                System.arraycopy(kcg, 0, answer, header.length, kcg.length);
                return StandInServer.binary(answer);
            }
            default: // saveKeyEvents.do
                k.eventUploads.add(eventCount(req.parts.get("eventData")));
                return StandInServer.text(200, "");
        }
    }

    /** The key's clock in a KST (bytes 24-30: seconds x4, minute, hour, day, month, weekday, year - 1996), in seconds since 1996. */
    private static long keyTime(byte[] kst) {
        return new DateTime(1996 + kst[30], kst[28], kst[27], kst[26], kst[25], (kst[24] & 0xFF) / 4, DateTimeZone.UTC)
                .getMillis() / 1000 - EPOCH_1996;
    }

    /** Writes a clock drift into a KCG: signed days (bytes 38-39, sign in the top bit), then hours, minutes and seconds added. */
    private static void drift(byte[] kcg, long seconds) {
        long days = Math.floorDiv(seconds, 86400), rest = seconds - days * 86400;
        Util.uint16_to_BE((int) (days < 0 ? 0x8000 | -days : days), kcg, 38);
        kcg[40] = (byte) (rest / 3600);
        kcg[41] = (byte) (rest / 60 % 60);
        kcg[42] = (byte) (rest % 60);
    }

    /** Events (or locks) in a KVT: the 75 KST bytes, 7 bytes an event, a 4-byte file name and 10 bytes. */
    private static int eventCount(byte[] kvt) {
        return (kvt.length - 75 - 14) / 7;
    }

    /** A plain KCG for the key of this KST: file id, no clock drift, and writes (address, data)... */
    private static byte[] kcg(byte[] kst, int fileId, Object... writes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] head = new byte[44];
        head[0] = 0x31;
        head[1] = 32;
        Util.uint32_to_BE(fileId, head, 12);
        System.arraycopy(kst, 3, head, 16, 4);
        head[43] = (byte) 0xFF;
        out.write(head, 0, 44);
        for (int i = 0; i < writes.length; i += 2) {
            byte[] data = (byte[]) writes[i + 1];
            out.write(4);
            out.write(data.length);
            out.write((Integer) writes[i] >> 8);
            out.write((Integer) writes[i]);
            out.write(data, 0, data.length);
        }
        byte[] f = Arrays.copyOf(out.toByteArray(), out.size() + 2);
        Util.writeIrDaCRC16(f);
        return f;
    }
}
