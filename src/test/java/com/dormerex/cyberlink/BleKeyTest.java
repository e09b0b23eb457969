package com.dormerex.cyberlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.util.Base64;
import android.widget.EditText;

import com.dormerex.cyberlink.logic.SupportLog;
import com.dormerex.cyberlink.logic.Util;
import com.dormerex.stubs.AppHost;
import com.dormerex.stubs.key.BleKeyRadio;
import com.dormerex.stubs.key.StandInKey;
import com.dormerex.stubs.server.KeyRoutes;
import com.dormerex.stubs.server.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class BleKeyTest {
    private final AppHost host = new AppHost();
    private final StandInKey key = new StandInKey(114, 3, 5, 0x1034ABCDL);
    /**
     * Stored base64 in the prefs by connect; tests that put the same bytes on the key make it
     * accept this communicator.
     */
    private final byte[] shadow = "shadow issued to this communicator".getBytes(StandardCharsets.UTF_8);
    private BleKeyRadio radio;
    private KeyValuePrefs prefs;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        radio = new BleKeyRadio(key, "66:55:44:33:22:11");
        prefs = new KeyValuePrefs(host.app);
    }

    /** Taps the key, paired before, in the key list. */
    private void tapKey() {
        // The pairing is stored before launch, so the key list shows the key without a scan.
        prefs.putBondedBLEDevice(radio.device.getAddress(), key.serial());
        host.launch();
        host.click(key.serial());
    }

    /** With the account, GUID and shadow stored as a server test leaves them, opens the key's menu. */
    private void connect() {
        prefs.setServer("127.0.0.1:8443");
        prefs.setAccount("Main");
        prefs.setAccountGUID("guid-main");
        // The shadow is stored base64 without line breaks and tied to the same GUID set just
        // above.
        prefs.setCommPswdShadow(Base64.encodeToString(shadow, Base64.NO_WRAP), "guid-main");
        tapKey();
        host.waitForIdle("connected menu", () -> host.top() instanceof ConnectedActivity);
    }

    private void waitForText(String text) {
        host.waitForIdle(text, () -> host.screen().contains(text));
    }

    @Test
    public void pairsAnAdvertisingKeyFromTheScanScreen() {
        // Scanning needs coarse location granted first.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        host.launch();
        host.menu("Scan for Bluetooth LE CyberKeys");
        radio.advertise();
        // Lets the scan results reach the screen before the list is read.
        host.settle();
        assertTrue(host.screen(), host.screen().contains("Tap a CyberKey to pair with it"));

        host.click("K1034ABCD");
        host.waitForIdle("key list", () -> host.top() instanceof MainActivity);

        // Pairing makes the key beep exactly once.
        assertEquals(1, key.beeps);
        // Bonded devices are keyed by radio address, with the key serial as the value.
        assertEquals("K1034ABCD", prefs.getBondedBLEDevices().get("66:55:44:33:22:11"));
        assertTrue(host.screen(), host.screen().contains("CyberKey\n  K1034ABCD"));
    }

    @Test
    public void scanAfterAFailedPairingScansAfreshAndPairsTheKeyAdvertisingNow() {
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The first pairing attempt fails because the key is out of range.
        radio.inRange = false;
        host.launch();
        host.menu("Scan for Bluetooth LE CyberKeys");
        radio.advertise();
        host.settle();
        host.click("K1034ABCD");
        waitForText("Failed to connect to CyberKey BLE");
        host.click("OK");
        host.waitForIdle("key list", () -> host.top() instanceof MainActivity);

        // A second key with its own serial and address: pairing it shows that the new scan lists
        // keys advertising now.
        BleKeyRadio other = new BleKeyRadio(new StandInKey(114, 3, 5, 0x1034ABCEL), "66:55:44:33:22:12");
        host.menu("Scan for Bluetooth LE CyberKeys");
        other.advertise();
        host.settle();
        host.click("K1034ABCE");
        host.waitForIdle("key list", () -> host.top() instanceof MainActivity);
        assertEquals(1, other.key.beeps);
        assertEquals("K1034ABCE", prefs.getBondedBLEDevices().get("66:55:44:33:22:12"));
    }

    @Test
    public void connectShowsTheKeyAndReturnsHomeAfter15sIdle() {
        // 3620 mV is shown as "battery 3.6v".
        key.milliVolts = 3620;
        connect();
        String screen = host.screen();
        assertTrue(screen, screen.contains("Connected to K1034ABCD\n  Firmware 3.5, battery 3.6v"));

        // Nothing is touched after connecting, so the idle timeout returns home; the test then
        // checks that the connection was closed.
        host.waitForIdle("home", () -> host.top() instanceof MainActivity);
        assertTrue(shadowOf(radio.gatt).isClosed());
    }

    @Test
    public void writeTheRadioFailedIsSentAgain() {
        // The first write fails at the radio; the menu still opens because the app sends it again.
        radio.failWrites = 1;
        connect();
        assertTrue(host.screen(), host.screen().contains("Connected to K1034ABCD"));
        host.back();
        host.waitForIdle("home", () -> host.top() instanceof MainActivity);
    }

    @Test
    public void beep() {
        connect();
        host.click("Beep");
        host.waitForIdle("beep", () -> key.beeps == 1);
        // Beeping keeps the connected menu open.
        assertTrue(host.top() instanceof ConnectedActivity);
    }

    private void typeDigits(String prompt, String digits) {
        host.waitForIdle(prompt, () -> host.screen().contains(prompt));
        ((EditText) host.top().findViewById(R.id.txtDigits)).setText(digits);
        host.click("OK");
    }

    @Test
    public void configureIssuesTheKeyAndStoresTheConfigurationTheServerComputedFromItsEvents() throws Exception {
        try (StandInServer server = new StandInServer()) {
            KeyRoutes.KeyRecord record = KeyRoutes.of(server).record("U00000042");
            record.name = "Front door (U00000042)";
            record.person = "Ann";
            record.issueNumber = "4242";
            record.pin = "9876";
            server.openIssueNumber("Main", "12345678");
            server.pointAppAt(prefs, "Main");
            server.trustIn(prefs);
            // Auto-disable is on, which is why the next alarm asserted below is the
            // "program.set.timer" one.
            prefs.setRememberKeyAccount(true);
            prefs.setAutoDisable(true);
            // Three events with different first bytes, so the server counts three distinct events.
            for (int i = 1; i <= 3; i++)
                key.events.add(new byte[]{(byte) i, 2, 3, 4, 5, 6, 7});
            tapKey();
            host.waitForIdle("connected menu", () -> host.top() instanceof ConnectedActivity);
            host.click("Configure");
            typeDigits("This device must be issued", "12345678");
            typeDigits("issue or mission number", "4242");
            // A PIN prompt follows because the record has a PIN set.
            typeDigits("enter your PIN", "9876");

            waitForText("Success");
            assertTrue(host.screen(), host.screen().contains("•Key has latest settings from server\n•Uploaded 3 CyberKey events\n"
                    + "•Expires in 30 days\n•Firmware 3.5, battery 3.7v"));
            // The key holds the configuration the server computed, the events moved from key to
            // server, and the record took the key's serial.
            assertEquals(record.config, new String(key.config, StandardCharsets.UTF_8));
            assertEquals(3, record.events.size());
            assertTrue(key.events.isEmpty());
            assertEquals("K1034ABCD", record.serial);
            // The key receives the shadow the server holds for this communicator and the account's
            // id.
            assertArrayEquals(server.communicator(prefs.getCommunicatorSerial(), "Main").shadow, key.shadow);
            assertEquals(server.account("Main").id, key.accountNumber);
            JSONObject zone = new JSONObject(key.timeZone);
            assertEquals("America/Denver 0", zone.getString("tz") + " " + zone.getInt("zone"));
            AlarmManager alarms = host.app.getSystemService(AlarmManager.class);
            assertEquals("program.set.timer", shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getAction());

            host.click("OK");
            host.waitForIdle("home", () -> host.top() instanceof MainActivity);
            // The record is named "Front door (U00000042)", but the list shows "Front door" with
            // the serial on the next line and the server and account after it.
            assertTrue(host.screen(), host.screen().contains("Front door\n  K1034ABCD\n  " + server.address() + " - Main"));
        }
    }

    /** Configures the key, issued to a record of the server before, with a communicator issued on the way. */
    private void configureIssuedKey(StandInServer server) {
        KeyRoutes.KeyRecord record = KeyRoutes.of(server).record("U00000042");
        record.name = "Front door (U00000042)";
        record.person = "Ann";
        record.serial = key.serial();
        // The key is already on the record, and the record expires one day (86400 s) after
        // StandInKey.now1996().
        record.expiry = StandInKey.now1996() + 86400;
        server.openIssueNumber("Main", "12345678");
        server.pointAppAt(prefs, "Main");
        server.trustIn(prefs);
        tapKey();
        host.waitForIdle("connected menu", () -> host.top() instanceof ConnectedActivity);
        host.click("Configure");
        // Only the communicator's issue number is typed here; callers wait for the screens that
        // follow.
        typeDigits("This device must be issued", "12345678");
    }

    @Test
    public void configureUpgradesOlderFirmwareThenReconnectsAndGoesOn() throws Exception {
        try (StandInServer server = new StandInServer()) {
            // The server holds newer firmware, so configure upgrades the key before going on.
            KeyRoutes.of(server).holdFirmware(114, 3, 6);
            // Clearing the log means the check below sees only this run's lines.
            SupportLog.clear();
            configureIssuedKey(server);
            waitForText("Applying firmware");
            // The upgrade forces a second connection before configure can finish.
            host.waitForIdle("reconnect", () -> radio.connects == 2);
            waitForText("Success");
            assertTrue(host.screen(), host.screen().contains("•Firmware 3.6, battery 3.7v"));
            StringBuilder log = new StringBuilder();
            SupportLog.getLines(log);
            assertTrue(log.toString(), log.toString().contains("Upgrading key firmware / 3.5 to 3.6"));
        }
    }

    @Test
    public void configureLoadsTheServersKeyScriptAndTheKeyRunsIt() throws Exception {
        try (StandInServer server = new StandInServer()) {
            KeyRoutes keys = KeyRoutes.of(server);
            // The key must end with script version 13 in file 2, a CRC matching the server's, and
            // the pass value showing the script ran.
            keys.holdScript(13);
            configureIssuedKey(server);
            waitForText("Success");
            assertEquals(13, key.scriptVer);
            assertEquals(2, key.scriptFileNum);
            assertEquals(keys.scriptCrcHex(), Util.bytes2hex(key.scriptCrc));
            assertEquals(StandInKey.SCRIPT_PASS, key.scriptPass);
        }
    }

    @Test
    public void activateThenDeactivate() {
        // The same shadow as connect stores, so the key accepts this communicator.
        key.shadow = shadow;
        key.activationFlags = 2 | 8;
        connect();
        host.click("Activate");
        waitForText("Activation complete");
        assertTrue(key.activated);
        // Activation records this communicator's serial on the key.
        assertEquals(prefs.getCommunicatorSerial(), key.communicator);

        host.click("OK");
        host.waitForIdle("home", () -> host.top() instanceof MainActivity);
        // The idle timeout or OK returns home, so the key is tapped again to reconnect before
        // deactivating.
        host.click(key.serial());
        host.waitForIdle("connected menu", () -> host.top() instanceof ConnectedActivity);
        host.click("Deactivate");
        waitForText("Key is deactivated");
        assertFalse(key.activated);
    }

    @Test
    public void showExpirationThenNever() {
        key.shadow = shadow;
        // Three days, two hours and thirty minutes ahead is shown as "3 days and 2 hours"; the
        // thirty minutes are not shown.
        key.expiry = StandInKey.now1996() + 3 * 86400 + 2 * 3600 + 1800;
        connect();
        host.click("Show expiration");
        waitForText("Expires in 3 days and 2 hours, at ");

        key.expiry = StandInKey.NEVER;
        host.click("Show expiration");
        waitForText("Never expires");
    }

    @Test
    public void commTestEchoesUntilCancelled() {
        // Dev mode is turned on before connecting so the connected menu offers the communication
        // test.
        prefs.setDevMode(true);
        connect();
        host.click("Communication test");
        host.waitFor("echoes", () -> host.screen().contains("Iteration 3"));
        // Going back cancels the echo loop, which by then has run at least three times.
        host.back();
        host.waitForIdle("home", () -> host.top() instanceof MainActivity);
        assertTrue(key.echoes >= 3);
    }

    @Test
    public void keyOfAnotherAccountIsRefused() {
        // A shadow the communicator does not hold makes the key refuse it, and the message names
        // the account.
        key.shadow = "shadow of another account".getBytes(StandardCharsets.UTF_8);
        connect();
        host.click("Activate");
        waitForText("This key is configured with a different account (Main).");
        assertFalse(key.activated);
    }

    @Test
    public void keyOutOfRangeFailsAfterTwoTries() {
        radio.inRange = false;
        tapKey();
        waitForText("Failed to connect to CyberKey BLE");
        // No server is set up; the connection is attempted exactly twice before failing.
        assertEquals(2, radio.connects);
    }
}
