// Stand-in for the management server's key paths: time zone rules, key status reports, key plans
// (DISABLE once a key's configuration expired), key lookup by issue number, key info and PINs, key
// firmware and the key script check (from the firmware and script held, where set), and the paths
// the stand-in key's pass-through script calls (events upload answered with the key's
// configuration, or none with no-config-change; server time). State: the key records the server
// holds, and the key firmware and key script.
package com.dormerex.stubs.server;

import com.dormerex.cyberlink.logic.Util;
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
    /** Key firmware files by product id, and the key script's bytecode: held only where set. */
    public final Map<Integer, byte[]> firmware = new LinkedHashMap<>();
    public byte[] script;

    /**
     * Holds key firmware of this version for the product: a 256-byte header (product id at byte 32,
     * version at 128-129), then the image the key takes, which starts with the same three bytes.
     */
    public void holdFirmware(int productId, int major, int minor) {
        byte[] file = new byte[256 + 65536];
        file[32] = file[256] = (byte) productId;
        file[128] = file[257] = (byte) major;
        file[129] = file[258] = (byte) minor;
        firmware.put(productId, file);
    }

    /** Holds a key script of this version: bytecode that starts with its version (u32 LE). */
    public void holdScript(int version) {
        script = new byte[5000];
        Util.uint32_to_LE(version, script, 0);
    }

    /** The held script's version, or 0. */
    public int scriptVer() {
        return script == null ? 0 : Util.uint32_from_LE(script, 0);
    }

    /** The held script's bytecode CRC as the key reports it (hex), or "". */
    public String scriptCrcHex() {
        if (script == null)
            return "";
        byte[] crc = new byte[2];
        Util.uint16_to_LE(Util.Crc16(script, 0, script.length), crc, 0);
        return Util.bytes2hex(crc);
    }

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
            case GEN2 + "getKeyFirmware": {
                byte[] file = firmware.get(Integer.parseInt(req.param("productId")));
                return file == null ? StandInServer.text(404, "no firmware") : StandInServer.binary(file);
            }
            case WIFI + "checkKeyScript": { // the held script (version, then bytecode) when the key's differs
                if (script == null || (String.valueOf(scriptVer()).equals(req.param("keyScriptVer")) && scriptCrcHex().equals(req.param("keyBytecodeCRC"))))
                    return StandInServer.binary(new byte[0]);
                byte[] body = new byte[4 + script.length];
                Util.uint32_to_LE(scriptVer(), body, 0);
                System.arraycopy(script, 0, body, 4, script.length);
                return StandInServer.binary(body);
            }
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
