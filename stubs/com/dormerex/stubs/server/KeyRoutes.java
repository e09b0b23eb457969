// Stand-in for the management server's key paths: time zone rules, key status reports, key plans
// (DISABLE once a key's configuration expired), key lookup by issue number, key info and PINs, the
// key script check, and the paths the stand-in key's pass-through script calls (events upload
// answered with the key's configuration, or none with no-config-change; server time). State: the
// key records the server holds.
package com.dormerex.stubs.server;

import com.dormerex.stubs.server.StandInServer.Communicator;
import com.dormerex.stubs.server.StandInServer.Request;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.zone.ZoneRules;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;

public class KeyRoutes implements StandInServer.Routes {
    private static final String GEN2 = "/endpoint/services/cyberlink/";
    private static final String WIFI = "/endpoint/services/wifi/";
    private static final long EPOCH_1996 = 820454400L;

    /** A key record of an account: who holds it, and the physical key issued to it. */
    public static class KeyRecord {
        public final String id;
        public String name;
        public String person;
        /** Digits that find this record when a key is issued to it. */
        public String issueNumber;
        public String pin;
        public boolean mustCreatePIN;
        /** The serial (K + 8 hex) of the key issued to this record, or null. */
        public String serial;
        /** Seconds a configuration stays valid (30 days and a half: "Expires in 30 days"). */
        public long validSeconds = 30 * 86400 + 43200;
        /** Events uploaded by the key, 7 bytes each. */
        public final List<byte[]> events = new ArrayList<>();
        public String config;
        /** Its configuration's expiry (seconds since 1996), and whether that configuration disables it. */
        public long expiry;
        public boolean disabled;

        KeyRecord(String id) {
            this.id = id;
        }
    }

    /** Key records by id. */
    public final Map<String, KeyRecord> records = new LinkedHashMap<>();
    /** Status reports (json_data) by key serial. */
    public final Map<String, JSONObject> reports = new LinkedHashMap<>();

    /** The key paths of this server. */
    public static KeyRoutes of(StandInServer s) {
        for (StandInServer.Routes r : s.routes)
            if (r instanceof KeyRoutes)
                return (KeyRoutes) r;
        throw new IllegalStateException();
    }

    public KeyRecord record(String id) {
        return records.computeIfAbsent(id, KeyRecord::new);
    }

    /** The record by its id, or by the serial of the key issued to it. */
    private KeyRecord find(String idOrSerial) {
        for (KeyRecord r : records.values())
            if (r.id.equals(idOrSerial) || idOrSerial.equals(r.serial))
                return r;
        return null;
    }

    @Override
    public MockResponse serve(StandInServer s, Request req) throws Exception {
        switch (req.path) {
            case WIFI + "dstInfo": {
                ZoneRules rules = ZoneId.of(req.header("zone")).getRules();
                Instant now = Instant.now();
                return StandInServer.json(new JSONObject().put("tz", req.header("zone"))
                        .put("std_offset", rules.getStandardOffset(now).getTotalSeconds())
                        .put("dst_offset", rules.getDaylightSavings(now).getSeconds())
                        .put("next_change", rules.nextTransition(now).toEpochSecond() - EPOCH_1996));
            }
            case GEN2 + "reportStatus": {
                JSONObject key = new JSONObject(req.param("json_data")).getJSONObject("key");
                reports.put(key.getString("serial"), key);
                return StandInServer.json(new JSONObject());
            }
            case GEN2 + "getKeyPlan": {
                KeyRecord r = find(req.param("key_serial"));
                return StandInServer.json(new JSONObject().put("AccountId", s.account(req.param("account_name")).id)
                        .put("Plan", r == null ? "ISSUE" : r.expiry <= System.currentTimeMillis() / 1000 - EPOCH_1996 ? "DISABLE" : "CONFIGURE"));
            }
            case GEN2 + "findKeyNumber": {
                for (KeyRecord r : records.values())
                    if (req.param("digits").equals(r.issueNumber))
                        return StandInServer.json(new JSONObject().put("Result", r.id));
                return StandInServer.json(new JSONObject().put("Result", JSONObject.NULL));
            }
            case GEN2 + "getKeyInfo": {
                KeyRecord r = find(req.param("keyID"));
                if (r == null)
                    return StandInServer.json(new JSONObject().put("Error", "KEY_NOT_FOUND"));
                return StandInServer.json(new JSONObject().put("keyName", r.name).put("personName", r.person)
                        .put("mustVerifyPIN", r.pin != null && !r.mustCreatePIN).put("mustCreateNewPIN", r.mustCreatePIN));
            }
            case GEN2 + "verifyPIN": {
                CRC32 crc = new CRC32();
                String pin = find(req.param("keyID")).pin;
                crc.update(pin.getBytes(StandardCharsets.UTF_8));
                return StandInServer.json(new JSONObject().put("Correct", String.format("%08x", crc.getValue()).equals(req.param("pinCRCHex"))));
            }
            case GEN2 + "createPIN": {
                KeyRecord r = find(req.param("keyID"));
                r.pin = req.param("pinDigits");
                r.mustCreatePIN = false;
                return StandInServer.json(new JSONObject());
            }
            case WIFI + "checkKeyScript": // the key runs this server's script version: nothing to load
                return StandInServer.binary(new byte[0]);
            case WIFI + "events":
                return events(s, req);
            case WIFI + "dormerex_time":
                return StandInServer.text(200, Long.toString(System.currentTimeMillis() / 1000 - EPOCH_1996));
            default:
                return null;
        }
    }

    /**
     * An event upload from the key, for the record named by configurewith (DISABLE-<serial>
     * disables it): the record takes the key and its events, and the answer is the key's new
     * configuration, or none when the app asks for no-config-change.
     */
    private MockResponse events(StandInServer s, Request req) {
        Communicator c = s.authenticated(req);
        String with = req.header("configurewith");
        KeyRecord r = find(with.replaceFirst("^DISABLE-", ""));
        if (c == null || r == null)
            return StandInServer.text(403, "not allowed");
        byte[] b = req.body;
        r.serial = String.format("K%02X%02X%02X%02X", b[3], b[4], b[5], b[6]);
        int p = 21;
        while (b[p] != 0)
            p++;
        p += 6 + 7 * b[p + 6] + 1; // NUL, FSET, one byte, record count and records
        int count = (b[p] & 0xFF) | (b[p + 1] & 0xFF) << 8;
        for (int i = 0; i < count; i++)
            r.events.add(Arrays.copyOfRange(b, p + 2 + 7 * i, p + 9 + 7 * i));
        if ("true".equals(req.header("no-config-change")))
            return StandInServer.binary(new byte[0]);
        r.expiry = System.currentTimeMillis() / 1000 - EPOCH_1996 + r.validSeconds;
        r.disabled = with.startsWith("DISABLE-");
        r.config = "key=" + r.id + "\nname=" + r.name + "\naccount=" + req.header("account") + "\nevents=" + r.events.size()
                + "\nexpiry=" + r.expiry + "\nshadow=" + c.shadowBase64() + "\n" + (r.disabled ? "disabled=1\n" : "");
        return StandInServer.binary(r.config.getBytes(StandardCharsets.UTF_8));
    }
}
