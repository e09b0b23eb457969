/*
 * Drives the app under Robolectric against a ClassicKeySocket that answers for a StandInKey,
 * covering several cases: pairing a key found by a Bluetooth scan, scanning once location is
 * switched on, choosing between two keys with one name, configuring a bonded key through a
 * StandInServer, and refusing a key that is unbonded or lacks the expected service. setUp turns
 * the shadow adapter on and builds the socket before any test launches the app. Discovery, bonding
 * and connection results reach the app asynchronously, so each step is followed by host.settle or
 * a wait on screen text.
 */
package com.dormerex.cyberlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.widget.EditText;

import com.dormerex.stubs.AppHost;
import com.dormerex.stubs.key.ClassicKeySocket;
import com.dormerex.stubs.key.StandInKey;
import com.dormerex.stubs.server.KeyRoutes;
import com.dormerex.stubs.server.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ClassicKeyTest {
    private final AppHost host = new AppHost();
    /**
     * Shared through radio by every test; configuresThePairedKeyFromTheServer fills its events and
     * reads its config and communicator afterwards.
     */
    private final StandInKey key = new StandInKey(114, 3, 5, 0x1256EF01L);
    /**
     * The default adapter is shadowed by Robolectric, so tests set its enabled state and bonded
     * devices directly through shadowOf.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private ClassicKeySocket radio;

    @Before
    public void setUp() {
        // Every test starts with Bluetooth on; only the bonded set varies between tests.
        shadowOf(adapter).setEnabled(true);
        radio = new ClassicKeySocket(key, "00:11:22:33:44:55");
    }

    private void waitForText(String text) {
        // The condition rereads the whole screen on each check, so text that appears after a
        // background step is still seen.
        host.waitForIdle(text, () -> host.screen().contains(text));
    }

    @Test
    public void pairsADiscoveredKey() {
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        host.launch();
        host.menu("Scan for CyberKeys");
        // The discovery answer comes only after the scan was started from the menu, and settle
        // lets the app list it.
        radio.answerDiscovery();
        host.settle();
        assertTrue(host.screen(), host.screen().contains("Tap a CyberKey to pair with it"));

        // Tapping the listed name starts bonding, and completeBond then reports it finished, after
        // which the app must return to MainActivity.
        host.click("K1256EF01");
        radio.completeBond();
        host.settle();
        assertTrue(host.top() instanceof MainActivity);
        // Exactly one device ends up bonded: the one that was tapped.
        assertEquals(Collections.singleton(radio.device), adapter.getBondedDevices());
        assertTrue(host.screen(), host.screen().contains("CyberKey\n  K1256EF01"));
    }

    @Test
    public void scansOnceLocationIsTurnedOnInTheSettings() {
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // With location off, the scan first shows a dialog; button1 is its positive button, which
        // must open the location settings, recorded in host.external.
        Settings.Secure.putInt(host.app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        host.launch();
        host.menu("Scan for CyberKeys");
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        host.settle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, host.external.get(0).getAction());

        Settings.Secure.putInt(host.app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // Location is switched on before the settings screen returns RESULT_CANCELED, so the scan
        // goes on only if the app checks the location mode again rather than the result code.
        shadowOf(host.top()).receiveResult(host.external.get(0), Activity.RESULT_CANCELED, null);
        host.settle();
        radio.answerDiscovery();
        host.settle();
        assertTrue(host.screen(), host.screen().contains("Tap a CyberKey to pair with it"));
    }

    @Test
    public void pairsTheTappedOneOfTwoKeysOfTheSameName() {
        // Same key id and so the same listed name, but another address; the end of the test
        // requires that only radio's device, the first to answer, is bonded.
        ClassicKeySocket twin = new ClassicKeySocket(new StandInKey(114, 3, 5, 0x1256EF01L), "00:11:22:33:44:66");
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        host.launch();
        host.menu("Scan for CyberKeys");
        radio.answerDiscovery();
        twin.answerDiscovery();
        host.settle();

        host.click("K1256EF01");
        radio.completeBond();
        host.settle();
        assertTrue(host.top() instanceof MainActivity);
        assertEquals(Collections.singleton(radio.device), adapter.getBondedDevices());
    }

    /**
     * Each prompt of the configure flow reuses the txtDigits field and an OK button, so one helper
     * serves all three.
     */
    private void typeDigits(String prompt, String digits) {
        waitForText(prompt);
        ((EditText) host.top().findViewById(R.id.txtDigits)).setText(digits);
        host.click("OK");
    }

    @Test
    public void configuresThePairedKeyFromTheServer() throws Exception {
        // try-with-resources closes the server however the test ends.
        try (StandInServer server = new StandInServer()) {
            // The server's record for this key carries the issue number and PIN typed below; its
            // config, serial and events are read back at the end.
            KeyRoutes.KeyRecord record = KeyRoutes.of(server).record("U00000077");
            record.name = "Back gate (U00000077)";
            record.person = "Bo";
            record.issueNumber = "7700";
            record.pin = "1357";
            server.openIssueNumber("Main", "12345678");
            KeyValuePrefs prefs = new KeyValuePrefs(host.app);
            server.pointAppAt(prefs, "Main");
            server.trustIn(prefs);
            // One seven-byte event held by the key, which must reach the server as the single
            // uploaded event.
            key.events.add(new byte[]{1, 2, 3, 4, 5, 6, 7});
            // Bonded before launch, so the key is listed on the main screen and can be clicked by
            // serial without scanning.
            shadowOf(adapter).setBondedDevices(Collections.singleton(radio.device));
            host.launch();
            host.click(key.serial());
            waitForText("Connected to K1256EF01\n  Firmware 3.5, battery 3.7v");
            host.click("Configure");
            typeDigits("This device must be issued", "12345678");
            typeDigits("issue or mission number", "7700");
            typeDigits("enter your PIN", "1357");

            waitForText("•Key has latest settings from server\n•Uploaded 1 CyberKey events\n•Expires in 30 days");
            // The key's stored config bytes, read as UTF-8, must equal what the server holds for
            // the record.
            assertEquals(record.config, new String(key.config, StandardCharsets.UTF_8));
            assertEquals("K1256EF01", record.serial);
            assertEquals(1, record.events.size());
            assertEquals(prefs.getCommunicatorSerial(), key.communicator);
        }
    }

    @Test
    public void keyNoLongerBondedIsRefused() {
        shadowOf(adapter).setBondedDevices(Collections.singleton(radio.device));
        host.launch();
        // Unbonded after launch, so the key is still listed but is no longer bonded when clicked;
        // connects staying 0 shows no socket was opened.
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        host.click(key.serial());
        waitForText("Bluetooth device no longer paired");
        assertEquals(0, radio.connects);
    }

    @Test
    public void keyWithoutTheSerialServiceIsRefused() {
        // An empty UUID array means the device lists no services, so the app must refuse it
        // without connecting.
        shadowOf(radio.device).setUuids(new ParcelUuid[0]);
        shadowOf(adapter).setBondedDevices(Collections.singleton(radio.device));
        host.launch();
        host.click(key.serial());
        waitForText("This key does not offer the Bluetooth service expected.");
        assertEquals(0, radio.connects);
    }
}
