/*
 * Tests how the app serves another app's SYNC_KEY intent. Each test starts the app with that
 * intent through AppHost and makes the key reachable, either by a BLE advertisement or by a
 * Classic discovery answer and bond. Where the key is meant to stay absent, the test advances the
 * main looper's clock instead. It then waits for the started activity to finish and checks the
 * JSON it returns. JUnit builds a fresh instance per test, so the host, key, server and radio are
 * new each time, and setUp runs before every request.
 */
package com.dormerex.cyberlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.dormerex.stubs.AppHost;
import com.dormerex.stubs.key.BleKeyRadio;
import com.dormerex.stubs.key.ClassicKeySocket;
import com.dormerex.stubs.key.StandInKey;
import com.dormerex.stubs.server.KeyRoutes;
import com.dormerex.stubs.server.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyTest {
    /**
     * Building the host clears the app's static state left by an earlier test in this JVM.
     */
    private final AppHost host = new AppHost();
    private final StandInKey key = new StandInKey(114, 3, 5, 0x1034ABCDL);
    private final StandInServer server = new StandInServer();
    private BleKeyRadio radio;
    private KeyValuePrefs prefs;
    private Activity main;

    @Before
    public void setUp() {
        // Android's Bluetooth scanning needs the adapter on and location permission granted, so
        // both are set before any request.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        radio = new BleKeyRadio(key, "66:55:44:33:22:11");
        prefs = new KeyValuePrefs(host.app);
        server.trustIn(prefs);
        // Account "Main" gets issue number 12345678, the same deviceIssueNumber that request
        // sends.
        server.openIssueNumber("Main", "12345678");
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /** Another app's request to sync the key with the server's account, as it sends it. */
    private void request(String account) {
        request(account, key.serial());
    }

    private void request(String account, String keySerial) {
        // host.start settles the main looper before it returns, so the first screen is already
        // showing when a test reads it.
        main = host.start(new Intent("com.dormerex.cyberlink.SYNC_KEY").putExtra("type", "SYNC_KEY_WITH_SERVER")
                .putExtra("keySerial", keySerial).putExtra("cawServer", server.address()).putExtra("cawAccount", account)
                .putExtra("deviceIssueNumber", "12345678").putExtra("issueNumber", "4242"));
    }

    /** The JSON that MainActivity hands back to the requesting app. */
    private JSONObject reply() throws Exception {
        // waitForIdle throws an AssertionError after 30 s of wall-clock time, and failures such as
        // "not found" still come back as RESULT_OK.
        host.waitForIdle("reply", main::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        return new JSONObject(shadowOf(main).getResultIntent().getStringExtra("json"));
    }

    @Test
    public void anotherAppHasItsKeyFoundAndSyncedAndGetsTheResult() throws Exception {
        KeyRoutes.KeyRecord record = KeyRoutes.of(server).record("U00000042");
        record.name = "Front door (U00000042)";
        record.person = "Ann";
        record.issueNumber = "4242";
        request("Main");
        // The search screen must be up before advertise, since advertise calls the LE scan
        // callbacks that are already registered.
        assertTrue(host.screen(), host.screen().contains("Searching for key K1034ABCD"));
        radio.advertise();

        JSONObject reply = reply();
        assertEquals("K1034ABCD", reply.getString("keySerial"));
        assertEquals("Main", reply.getString("accountName"));
        assertEquals("Ann", reply.getString("ownerName"));
        assertEquals("[Uploaded 0 CyberKey events, Expires in 30 days, Firmware 3.5, battery 3.7v]", reply.getString("summary"));
        // After the sync, the key's config bytes equal the server record's config.
        assertEquals(record.config, new String(key.config, "UTF-8"));
    }

    @Test
    public void aKeyNotFoundIsReportedByName() throws Exception {
        request("Main");
        // Advancing the clock 15 s with no advertisement ends the search, and the reply names the
        // serial that was asked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("K1034ABCD not found", reply().getString("result"));
    }

    @Test
    public void aLaterRequestForAnAbsentKeyIsReportedByItsName() throws Exception {
        request("Nobody");
        radio.advertise();
        // The "Nobody" account gets CATALOG_DOESNT_EXIST even though the key is found.
        assertEquals("CATALOG_DOESNT_EXIST", reply().getString("result"));

        // A second request in the same process must report its own serial, K1034ABCE, and not the
        // first request's.
        request("Main", "K1034ABCE");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("K1034ABCE not found", reply().getString("result"));
    }

    /** The second scan finds its key after the first scan's time would have run out. */
    @Test
    public void aClassicKeyIsFoundAndSyncedAfterAnEarlierOne() throws Exception {
        ClassicKeySocket first = new ClassicKeySocket(new StandInKey(114, 3, 5, 0x1256EF01L), "00:11:22:33:44:55");
        request("Nobody", "K1256EF01");
        // The sequence is discovery answer, 0.5 s of clock time, then bond completion.
        first.answerDiscovery();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        first.completeBond();
        assertEquals("CATALOG_DOESNT_EXIST", reply().getString("result"));

        KeyRoutes.KeyRecord record = KeyRoutes.of(server).record("U00000042");
        record.name = "Side door (U00000042)";
        record.person = "Cy";
        record.issueNumber = "4242";
        ClassicKeySocket second = new ClassicKeySocket(new StandInKey(114, 3, 5, 0x1256EF02L), "00:11:22:33:44:66");
        request("Main", "K1256EF02");
        // The answer comes 14.7 s into the second search and the bond at 15.2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14700));
        second.answerDiscovery();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        second.completeBond();
        JSONObject reply = reply();
        // optString returns an empty string instead of throwing, and the message prints the whole
        // reply.
        assertEquals(reply.toString(), "K1256EF02", reply.optString("keySerial"));
    }

    @Test
    public void aClassicKeyThatRefusesToPairIsReported() throws Exception {
        ClassicKeySocket classic = new ClassicKeySocket(new StandInKey(114, 3, 5, 0x1256EF01L), "00:11:22:33:44:55");
        request("Main", "K1256EF01");
        classic.answerDiscovery();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        classic.refuseBond();
        // A refused bond plus 15 s yields the same "not found" reply as a key that never answers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("K1256EF01 not found", reply().getString("result"));
    }

    @Test
    public void aServerErrorIsReportedForAListedKey() throws Exception {
        // The radio's address is recorded as a bonded BLE device for this key before the request.
        prefs.putBondedBLEDevice(radio.device.getAddress(), key.serial());
        request("Nobody");
        // Comparing the whole JSON proves the error reply carries only the result field.
        assertEquals("{\"result\":\"CATALOG_DOESNT_EXIST\"}", reply().toString());
    }
}
