// Stand-in for the management server's fob paths (flashlock/update and flashlock/sync): session
// login with the FLSESSID cookie, adding a fob with an admin login number, the sync answer (a JSON
// header and config files) computed from the fob and the events it uploaded, and the configure
// report checked against the config id issued.
package com.dormerex.stubs.server;

import com.dormerex.cyberlink.logic.Util;
import com.dormerex.stubs.server.StandInServer.Account;
import com.dormerex.stubs.server.StandInServer.Communicator;
import com.dormerex.stubs.server.StandInServer.Request;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;

public class FobRoutes implements StandInServer.Routes {
    private static final String FLASHLOCK = "/endpoint/services/flashlock/";

    /** A fob added to an account, by its hardware serial (16 hex). */
    public static class Fob {
        public final String serial;
        public final Account account;
        public int eventsUploaded;
        public long configId;
        public boolean configured;
        /** The config files last sent: type 7 access list (the account's locks). */
        public final Map<Integer, byte[]> files = new LinkedHashMap<>();

        public Fob(String serial, Account account) {
            this.serial = serial;
            this.account = account;
        }
    }

    public final Map<String, Fob> fobs = new LinkedHashMap<>();
    /** Admin login numbers that may add fobs, with their account. */
    public final Map<String, Account> adminLogins = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    /** Fob firmware the server offers to fobs with an older version (major * 100 + minor), or null. */
    public byte[] fobFirmware;
    public int fobFirmwareVersion;

    public static FobRoutes of(StandInServer s) {
        for (StandInServer.Routes r : s.routes)
            if (r instanceof FobRoutes)
                return (FobRoutes) r;
        return null;
    }

    /** The account's fob access id (4 bytes) and access code (8 bytes). */
    public static byte[] access(Account a) {
        return Arrays.copyOf(Util.sha256(a.guid.getBytes(StandardCharsets.UTF_8)), 12);
    }

    @Override
    public MockResponse serve(StandInServer s, Request req) throws Exception {
        if (!req.path.startsWith(FLASHLOCK))
            return null;
        String cookie = req.header("Cookie");
        Account session = cookie == null ? null : sessions.get(cookie.replace("FLSESSID=", ""));
        String serial = req.param("param[serial]");
        Fob fob = fobs.get(serial);
        switch (req.path.substring(FLASHLOCK.length()) + " " + req.param("action")) {
            case "update AUTHENTICATE_CYBERLINK": {
                Communicator c = s.communicator(req);
                if (c == null || !c.authToken.equals(req.param("param[auth_token]")) || !c.account.name.equals(req.param("account_name")))
                    return error("auth_error", "not authenticated");
                String sid = UUID.randomUUID().toString();
                sessions.put(sid, c.account);
                return StandInServer.json(new JSONObject().put("action", "CONNECTED").put("account_name", c.account.name))
                        .addHeader("Set-Cookie", "FLSESSID=" + sid + "; Path=/");
            }
            case "update ADD_DEVICE":
                if (session == null || adminLogins.get(req.param("param[login_number]")) != session)
                    return error("add_error", "555 login number does not exist");
                fobs.put(serial, new Fob(serial, session));
                return StandInServer.json(new JSONObject());
            case "update CONFIGURE":
                if (fob == null || fob.account != session || !String.valueOf(fob.configId).equals(req.param("param[config_id]"))
                        || !"true".equals(req.param("param[success]")))
                    return error("configure_error", "configuration not confirmed");
                fob.configured = true;
                return StandInServer.json(new JSONObject());
            case "sync null":
                break;
            default:
                return null;
        }
        if (session == null)
            return error("auth_error", "not authenticated");
        if (fob == null || fob.account != session)
            return error("missing_fob", "fob not found");
        byte[] access = access(session);
        JSONObject header = new JSONObject().put("action", "CONFIGURE").put("name", "Fob " + serial.substring(6, 14))
                .put("person_name", session.name).put("expires", "2030-12-31")
                .put("server_access_id", Base64.getEncoder().encodeToString(Arrays.copyOf(access, 4)))
                .put("server_access_code", Base64.getEncoder().encodeToString(Arrays.copyOfRange(access, 4, 12)));
        if (!req.parts.containsKey("events")) {
            // The first sync of a session: new firmware when the fob's (in its serial) is older.
            int version = Integer.parseInt(serial.substring(2, 4), 16) % 128 * 100 + Integer.parseInt(serial.substring(4, 6), 16);
            boolean firmware = fobFirmware != null && version < fobFirmwareVersion;
            return blob(firmware ? header.put("action", "FIRMWARE") : header, firmware ? 3 : 0, fobFirmware);
        }
        // The status report with the fob's events: the configuration follows from them.
        fob.eventsUploaded += req.parts.get("events").length / 10;
        fob.configId = (serial.hashCode() & 0x7FFFL) << 16 | fob.eventsUploaded;
        byte[] locks = new byte[12];
        for (int i = 0; i < 3; i++)
            Util.uint32_to_LE(session.id * 1000 + i + 1, locks, 4 * i);
        fob.files.put(7, locks);
        DateTime now = new DateTime(DateTimeZone.UTC);
        header.put("serial", "F" + serial.substring(6, 14)).put("config_id", fob.configId).put("want_reset", false)
                .put("deleted", false).put("known_fob", true).put("tz", 0).put("dst", 0).put("dst_reversed", false)
                .put("server_time", new JSONObject().put("Year", now.getYear()).put("Month", now.getMonthOfYear())
                        .put("Day", now.getDayOfMonth()).put("Hour", now.getHourOfDay()).put("Minute", now.getMinuteOfHour())
                        .put("Second", now.getSecondOfMinute()).put("DayOfWeek", now.getDayOfWeek() % 7));
        return blob(header, 7, locks);
    }

    private static MockResponse error(String code, String message) throws Exception {
        return StandInServer.json(new JSONObject().put("code", code).put("message", message)).setResponseCode(526);
    }

    /** The sync answer: u16 LE header length, the JSON header, then a file record (type, u32 LE length, data). */
    private static MockResponse blob(JSONObject header, int type, byte[] file) {
        byte[] h = header.toString().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(h.length);
        out.write(h.length >> 8);
        out.write(h, 0, h.length);
        if (type != 0) {
            byte[] len = new byte[4];
            Util.uint32_to_LE(file.length, len, 0);
            out.write(type);
            out.write(len, 0, 4);
            out.write(file, 0, file.length);
        }
        return StandInServer.binary(out.toByteArray());
    }
}
