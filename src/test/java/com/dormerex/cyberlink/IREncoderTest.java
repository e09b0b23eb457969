/*
 * Plugs an IREncoderStandIn into the app over shadowed USB and holds different key and fob models
 * to it, checking each sync against a StandInServer: uploaded events, lock lists, personality
 * bytes, configuration, firmware and clocks written to the device, and the error shown for a
 * removed key or a malformed or failing server answer. The @Before step points the app's
 * KeyValuePrefs at account "Main", trusts the server, opens issue number 700001 and sets
 * MainActivity.issueNum, so the communicator starts out issued. Each test first arranges routes
 * and the held device, then calls encoder.attach(host) and waits for KeyReadyActivity,
 * ShowErrorActivity or screen text; @After closes the server.
 */
package com.dormerex.cyberlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.dormerex.stubs.AppHost;
import com.dormerex.cyberlink.logic.SupportLog;
import com.dormerex.cyberlink.logic.Util;
import com.dormerex.stubs.key.StandInKey;
import com.dormerex.stubs.server.CellnodeKeyRoutes;
import com.dormerex.stubs.server.FobRoutes;
import com.dormerex.stubs.server.KeyRoutes;
import com.dormerex.stubs.server.StandInServer;
import com.dormerex.stubs.usb.FobStandIn;
import com.dormerex.stubs.usb.IREncoderStandIn;
import com.dormerex.stubs.usb.LegacyKeyStandIn;
import com.dormerex.stubs.usb.StandInUsbDeviceConnection;
import com.dormerex.stubs.usb.StandInUsbManager;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.TimeZone;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInUsbManager.class, StandInUsbDeviceConnection.class})
public class IREncoderTest {
    private final AppHost host = new AppHost();
    // JUnit makes a fresh instance for every test, so each test gets its own server and routes
    // added in one test never reach another.
    private final StandInServer server = new StandInServer();
    private final IREncoderStandIn encoder = new IREncoderStandIn();

    @Before
    public void issuedCommunicator() {
        KeyValuePrefs prefs = new KeyValuePrefs(host.app);
        server.pointAppAt(prefs, "Main");
        server.trustIn(prefs);
        server.openIssueNumber("Main", "700001");
        // Static state, set here together with the server's open issue number so the app and the
        // server agree on 700001.
        MainActivity.issueNum = "700001";
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    // Waits for DigitPromptActivity rather than for a text, so it fits any digit prompt the flow
    // shows.
    private void enterDigits(String digits) {
        ((EditText) host.waitForScreen(DigitPromptActivity.class).findViewById(R.id.txtDigits)).setText(digits);
        host.click("OK");
    }

    @Test
    public void legacyKeyUploadsItsEventsAndTakesItsConfiguration() {
        LegacyKeyStandIn key = new LegacyKeyStandIn(0x6E, 0x0012ABCD, 1001, 1002, 1003);
        // This key is not registered beforehand, so the app must ask for an issue number; 4242 is
        // opened so that prompt accepts it.
        server.openIssueNumber("Main", "4242");
        encoder.hold(key);
        encoder.attach(host);
        enterDigits("4242");

        host.waitForScreen(KeyReadyActivity.class);
        CellnodeKeyRoutes.Key k = CellnodeKeyRoutes.of(server).keys.get("K0012ABCD");
        // Event counts of each upload in order; the first matches the three numbers given to the
        // key, and the screen reports 3.
        assertEquals(Arrays.asList(3, 4), k.eventUploads);
        assertArrayEquals(k.locklist(), key.locklist());
        // copyOfRange excludes its end, so this compares bytes 50 to 62 of the key's memory, 13
        // bytes, with the server's personality.
        assertArrayEquals(k.personality(), Arrays.copyOfRange(key.mem, 50, 63));
        // Bit 0x20 of byte 38 must be clear once the key is programmed.
        assertEquals(0, key.mem[38] & 0x20);
        assertTrue(host.screen(), host.screen().contains("Uploaded 3 CyberKey events"));
    }

    @Test
    public void ir32KeyUploadsItsEventsAndTakesItsConfiguration() {
        LegacyKeyStandIn key = new LegacyKeyStandIn(0x6F, 0x0034CDEF, 2001, 2002);
        // Registered in advance, so unlike the legacy case no issue number prompt appears and no
        // digits are entered.
        CellnodeKeyRoutes.Key k = CellnodeKeyRoutes.of(server).register(server, "Main", "K0034CDEF");
        encoder.hold(key);
        encoder.attach(host);

        host.waitForScreen(KeyReadyActivity.class);
        // 2 synced; then the 3 logged while programming, after the event file was deleted
        assertEquals(Arrays.asList(2, 3), k.eventUploads);
        assertEquals(3, key.lockCount());
        // The key's lock list must equal the server's byte for byte after programming.
        assertArrayEquals(k.locklist(), key.locklist());
        assertArrayEquals(k.personality(), Arrays.copyOfRange(key.mem, 50, 63));
        assertTrue(host.screen(), host.screen().contains("Uploaded 2 CyberKey events"));
    }

    @Test
    public void ir32KeyReadWhoseAnswerStopsShortIsTriedAgain() {
        // Six events make the event file span more than one report, which cutAnswers then cuts
        // short.
        LegacyKeyStandIn key = new LegacyKeyStandIn(0x6F, 0x0036CDEF, 2001, 2002, 2003, 2004, 2005, 2006);
        CellnodeKeyRoutes.Key k = CellnodeKeyRoutes.of(server).register(server, "Main", "K0036CDEF");
        encoder.cutAnswers = 1; // the first answer of more than one report (the 60-byte event file) stops after one
        encoder.hold(key);
        encoder.attach(host);

        host.waitForScreen(KeyReadyActivity.class);
        // The first upload still carries all six events, so the short answer was read again rather
        // than accepted.
        assertEquals(Arrays.asList(6, 3), k.eventUploads);
    }

    @Test
    public void enhancedConfigureKeySendsItsLockListAndEventsPastTheScheduleAreaAndTakesALongName() {
        LegacyKeyStandIn key = new LegacyKeyStandIn(0x6E, 0x0057ABCD, 5001, 5002, 5003, 5004, 5005);
        CellnodeKeyRoutes.Key k = CellnodeKeyRoutes.of(server).register(server, "Main", "K0057ABCD");
        k.name = "Stores " + String.join("", Collections.nCopies(123, "x")); // 130 bytes
        key.mem[38] |= 1; // a configure key
        key.mem[41] |= 2; // enhanced: the event table goes on at 32768
        // Writes 3 as a big-endian 16-bit value into bytes 35 and 36, beside the 21 lock-list
        // bytes copied to 2972 next.
        Util.uint16_to_BE(3, key.mem, 35);
        System.arraycopy(k.locklist(), 0, key.mem, 2972, 21);
        // 30972 - 21 = 30951, so three seven-byte events sit before the end of the table and the
        // other two continue at 32768.
        key.eventStart = 30972 - 3 * 7; // 3 events at the end of the table, 2 from 32768
        // Cleared so the log search below sees only lines from this sync.
        SupportLog.clear();
        encoder.hold(key);
        encoder.attach(host);

        host.waitForScreen(KeyReadyActivity.class);
        // The configure key's lock list is sent once, with three entries.
        assertEquals(Arrays.asList(3), k.locklistUploads);
        StringBuilder log = new StringBuilder();
        SupportLog.getLines(log);
        // Every event, from both parts of the table, must show in the log as 001 and its lock
        // number in eight hex digits; 5001 gives 001 00001389.
        for (int lock = 5001; lock <= 5005; lock++)
            assertTrue(log.toString(), log.toString().contains(String.format("001 %08X", lock)));
        assertArrayEquals(k.personality(), Arrays.copyOfRange(key.mem, 50, 63));
        assertTrue(host.screen(), host.screen().contains("Uploaded 5 CyberKey events"));
    }

    @Test
    public void phoneOutsideUtcSetsTheKeyClockRight() {
        // Both JDK and Joda defaults are saved and switched, since either may be read by the app;
        // finally restores them so later tests keep their own zone.
        TimeZone zone = TimeZone.getDefault();
        DateTimeZone jodaZone = DateTimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        DateTimeZone.setDefault(DateTimeZone.forID("America/New_York"));
        try {
            // The key's clock (UTC) is behind, at a date on the other side of daylight saving time in New York.
            LegacyKeyStandIn key = new LegacyKeyStandIn(0x6E, 0x0058ABCD, 6001);
            // Picks a month on the other side of daylight saving: if New York is on standard time
            // now, July, else January.
            int month = DateTimeZone.getDefault().isStandardOffset(System.currentTimeMillis()) ? 7 : 1;
            key.setClock(new DateTime(2024, month, 10, 2, 30, DateTimeZone.UTC));
            CellnodeKeyRoutes.of(server).register(server, "Main", "K0058ABCD");
            encoder.hold(key);
            encoder.attach(host);

            host.waitForScreen(KeyReadyActivity.class);
            // The key clock must be within 30 seconds of the current instant, so it cannot have
            // been shifted by New York's offset.
            assertEquals(System.currentTimeMillis(), key.clock().getMillis(), 30000);
        } finally {
            TimeZone.setDefault(zone);
            DateTimeZone.setDefault(jodaZone);
        }
    }

    @Test
    public void scriptableKeyIsIssuedAndTakesTheConfigurationTheServerComputedFromItsEvents() {
        // The server's record for this key; the issue number 9900 is what the prompt below is
        // answered with.
        KeyRoutes.KeyRecord record = KeyRoutes.of(server).record("U00000099");
        record.name = "Side door (U00000099)";
        record.person = "Cy";
        record.issueNumber = "9900";
        StandInKey key = new StandInKey(114, 3, 5, 0x1099ABCDL);
        key.events.add(new byte[]{1, 2, 3, 4, 5, 6, 7});
        key.events.add(new byte[]{2, 2, 3, 4, 5, 6, 7});
        encoder.hold(key);
        encoder.attach(host);
        enterDigits("9900");

        // Waits on the Success text, since this flow is checked by its summary rather than by a
        // screen class.
        host.waitFor("Success", () -> host.screen().contains("Success"));
        assertTrue(host.screen(), host.screen().contains("•Key has latest settings from server\n•Uploaded 2 CyberKey events\n"
                + "•Expires in 30 days\n•Firmware 3.5, battery 3.7v"));
        assertEquals(record.config, new String(key.config, StandardCharsets.UTF_8));
        assertEquals("K1099ABCD", record.serial);
        assertEquals(2, record.events.size());
        // Events are removed from the key once the server has them.
        assertTrue(key.events.isEmpty());
        String communicator = new KeyValuePrefs(host.app).getCommunicatorSerial();
        assertEquals(communicator, key.communicator);
        // The key's shadow bytes must equal those the server keeps for this communicator in
        // account Main.
        assertArrayEquals(server.communicator(communicator, "Main").shadow, key.shadow);
    }

    @Test
    public void keyRemovedMidwayShowsKeyWasRemoved() {
        CellnodeKeyRoutes.of(server).register(server, "Main", "K0056ABCD");
        // Put at index 0 so it is consulted before the normal routes; returning null hands the
        // request on, after the key is taken off the encoder when checkCanTouchKey.do is called.
        server.routes.add(0, (s, req) -> {
            if (req.path.endsWith("checkCanTouchKey.do"))
                encoder.hold(null);
            return null;
        });
        encoder.hold(new LegacyKeyStandIn(0x6E, 0x0056ABCD, 3001));
        encoder.attach(host);

        host.waitForScreen(ShowErrorActivity.class);
        assertTrue(host.screen(), host.screen().contains("Key was removed"));
    }

    @Test
    public void unknownFobIsAddedWithAnAdminLoginNumberAndConfigured() {
        FobRoutes fobs = FobRoutes.of(server);
        // Only 12345678 is an admin login of the account, so 11111111 is refused first and the
        // prompt returns.
        fobs.adminLogins.put("12345678", server.account("Main"));
        FobStandIn fob = new FobStandIn(0x0078ABCD, 4001, 4002);
        encoder.hold(fob);
        encoder.attach(host);
        enterDigits("11111111");
        host.waitFor("the refusal", () -> host.screen().contains("Login number does not exist"));
        enterDigits("12345678");

        host.waitForScreen(KeyReadyActivity.class);
        // The server keys fobs by the hex form of the fob id.
        FobRoutes.Fob f = fobs.fobs.get(Util.bytes2hex(fob.id));
        assertTrue(f.configured);
        assertEquals(2, f.eventsUploaded);
        assertEquals(0, fob.events.size());
        assertEquals(f.configId, fob.configId);
        assertEquals(1, fob.configFiles.size());
        // The fob holds exactly one config file, equal to the server's file 7.
        assertArrayEquals(f.files.get(7), fob.configFiles.get(0));
        assertTrue(host.screen(), host.screen().contains("Uploaded 2 fob events"));
    }

    @Test
    public void fobAddThatNeverReachedTheServerIsAskedAgain() {
        // For an ADD_DEVICE request the connection drops after the request arrives, so the app
        // gets no answer and must ask for the login number again.
        server.routes.add(0, (s, req) -> "ADD_DEVICE".equals(req.param("action"))
                ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) : null);
        encoder.hold(new FobStandIn(0x0079ABCD));
        encoder.attach(host);
        enterDigits("12345678");

        host.waitFor("the prompt again", () -> host.screen().contains("Invalid login number"));
    }

    @Test
    public void fobGetsNewFirmwareAndTimeToRebootBeforeItIsConfigured() {
        FobRoutes fobs = FobRoutes.of(server);
        fobs.fobFirmwareVersion = 327;
        // 0x20100 bytes, 131328, filled from a Random seeded with 7, so the image is the same on
        // every run.
        fobs.fobFirmware = new byte[0x20100];
        new Random(7).nextBytes(fobs.fobFirmware);
        FobStandIn fob = new FobStandIn(0x007AABCD);
        // Known to the account before attaching, so no login number is asked and the firmware step
        // comes straight away.
        fobs.fobs.put(Util.bytes2hex(fob.id), new FobRoutes.Fob(Util.bytes2hex(fob.id), server.account("Main")));
        encoder.hold(fob);
        encoder.attach(host);

        host.waitForScreen(KeyReadyActivity.class);
        assertArrayEquals(fobs.fobFirmware, fob.firmware);
        assertEquals(fobs.fobs.get(Util.bytes2hex(fob.id)).configId, fob.configId);
    }

    /** A fob of the account, held to the encoder. */
    private FobStandIn holdKnownFob(FobStandIn fob) {
        String serial = Util.bytes2hex(fob.id);
        // Registering the hex serial with account Main is what lets the sync go ahead without a
        // login prompt.
        FobRoutes.of(server).fobs.put(serial, new FobRoutes.Fob(serial, server.account("Main")));
        encoder.hold(fob);
        encoder.attach(host);
        return fob;
    }

    @Test
    public void programmedFobBelowFirmware3GetsNewFirmwareAndIsConfigured() {
        FobRoutes fobs = FobRoutes.of(server);
        fobs.fobFirmwareVersion = 327;
        fobs.fobFirmware = new byte[0x20100];
        // Only the first three bytes are set; the other bytes of the image stay zero.
        fobs.fobFirmware[0] = 'F';
        fobs.fobFirmware[1] = 3;
        fobs.fobFirmware[2] = 27;
        FobStandIn fob = new FobStandIn(0x007BABCD).runs(2, 50);
        // The account's access bytes are split: bytes 0 to 3 become accessId and bytes 4 to 11 the
        // masterPassword, so the fob is already programmed for Main.
        byte[] access = FobRoutes.access(server.account("Main"));
        fob.accessId = Arrays.copyOf(access, 4);
        fob.masterPassword = Arrays.copyOfRange(access, 4, 12);
        String serial = Util.bytes2hex(fob.id);
        holdKnownFob(fob);

        host.waitForScreen(KeyReadyActivity.class);
        assertTrue(fobs.fobs.get(serial).configured);
        assertEquals(fobs.fobs.get(serial).configId, fob.configId);
    }

    @Test
    public void fobFirmwareThatDoesNotLoadEndsTheSync() {
        FobRoutes fobs = FobRoutes.of(server);
        fobs.fobFirmwareVersion = 327;
        // An all-zero image of 0x10000 bytes, which must end the sync with an error and leave the
        // fob unconfigured.
        fobs.fobFirmware = new byte[0x10000];
        FobStandIn fob = holdKnownFob(new FobStandIn(0x007CABCD));

        host.waitForScreen(ShowErrorActivity.class);
        assertTrue(host.screen(), host.screen().contains("Could not upgrade firmware"));
        assertFalse(fobs.fobs.get(Util.bytes2hex(fob.id)).configured);
    }

    /** The fob sync answers (the status report's, or the first) without this header key. */
    private void syncAnswersWithout(String key, boolean statusReport) {
        server.routes.add(0, (s, req) -> {
            // The sync request that has an events part is the status report; statusReport picks
            // which of the two answers is rewritten, and the other passes on.
            if (!req.path.endsWith("flashlock/sync") || req.parts.containsKey("events") != statusReport)
                return null;
            byte[] blob = FobRoutes.of(s).serve(s, req).getBody().readByteArray();
            // The answer starts with a two-byte little-endian header length, then that many bytes
            // of JSON; bytes 0x2A 0x01 give 42 + 256 = 298.
            int length = (blob[0] & 0xFF) | (blob[1] & 0xFF) << 8;
            JSONObject header = new JSONObject(new String(blob, 2, length, StandardCharsets.UTF_8));
            header.remove(key);
            byte[] h = header.toString().getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // ByteArrayOutputStream.write(int) keeps only the low eight bits, so these two calls
            // write the new length low byte first.
            out.write(h.length);
            out.write(h.length >> 8);
            out.write(h, 0, h.length);
            // Everything after the old header is copied unchanged.
            out.write(blob, 2 + length, blob.length - 2 - length);
            return StandInServer.binary(out.toByteArray());
        });
    }

    @Test
    public void fobSyncAnswerWithoutAnActionIsAnError() {
        syncAnswersWithout("action", false);
        FobStandIn fob = holdKnownFob(new FobStandIn(0x007DABCD));

        host.waitForScreen(ShowErrorActivity.class);
        assertTrue(host.screen(), host.screen().contains("header JSON could not be processed"));
        assertFalse(FobRoutes.of(server).fobs.get(Util.bytes2hex(fob.id)).configured);
    }

    @Test
    public void fobStatusAnswerWithoutAConfigIdIsAnIncompleteConfiguration() {
        syncAnswersWithout("config_id", true);
        FobStandIn fob = holdKnownFob(new FobStandIn(0x007EABCD));

        host.waitForScreen(ShowErrorActivity.class);
        assertTrue(host.screen(), host.screen().contains("Server sent an incomplete configuration"));
        // The fob's configId stays 0 because the incomplete configuration is never written.
        assertEquals(0, fob.configId);
    }

    @Test
    public void fobProgrammedOnADeviceOutsideUtcGetsTheUtcTime() {
        TimeZone zone = TimeZone.getDefault();
        DateTimeZone jodaZone = DateTimeZone.getDefault();
        // Five hours ahead of UTC in both libraries, so a local-time clock would be five hours
        // off.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        DateTimeZone.setDefault(DateTimeZone.forOffsetHours(5));
        try {
            FobStandIn fob = holdKnownFob(new FobStandIn(0x007FABCD));

            host.waitForScreen(KeyReadyActivity.class);
            int[] f = new int[7];
            // Each clock byte is binary-coded decimal: high nibble tens, low nibble units, so 0x47
            // reads as 47.
            for (int i = 0; i < 7; i++)
                f[i] = (fob.clock[i] >> 4 & 0xF) * 10 + (fob.clock[i] & 0xF);
            // f[0] to f[4] are taken as seconds, minutes, hours, day and month, f[6] as years
            // after 1996; f[5] is not used.
            DateTime clock = new DateTime(1996 + f[6], f[4], f[3], f[2], f[1], f[0], DateTimeZone.UTC);
            assertEquals(0x40, fob.clock[7]);
            // The clock must be within two minutes of the current instant read as UTC.
            assertTrue(clock.toString(), Math.abs(clock.getMillis() - System.currentTimeMillis()) < 120000);
        } finally {
            TimeZone.setDefault(zone);
            DateTimeZone.setDefault(jodaZone);
        }
    }
}
