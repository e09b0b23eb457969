package com.dormerex.cyberlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.widget.EditText;

import com.dormerex.stubs.AppHost;
import com.dormerex.stubs.ShadowJobWorkScheduler;
import com.dormerex.stubs.ShadowUnbatchedLeScanner;
import com.dormerex.stubs.key.BleKeyRadio;
import com.dormerex.stubs.key.StandInKey;
import com.dormerex.stubs.server.KeyRoutes;
import com.dormerex.stubs.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobWorkScheduler.class)
public class BackgroundJobsTest {
    private final AppHost host = new AppHost();
    private final StandInServer server = new StandInServer();
    private final StandInKey key = new StandInKey(114, 3, 5, 0x1034ABCDL);
    private final KeyValuePrefs prefs = new KeyValuePrefs(host.app);
    /**
     * The server record the key is issued against. Its fields are set in setUp, and the tests read
     * them back to see what the app uploaded.
     */
    private final KeyRoutes.KeyRecord record = KeyRoutes.of(server).record("U00000042");
    private BleKeyRadio radio;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        radio = new BleKeyRadio(key, "66:55:44:33:22:11");
        // The key is stored as paired before launch, so the key list shows it without a scan.
        prefs.putBondedBLEDevice(radio.device.getAddress(), key.serial());
        record.name = "Front door";
        record.person = "Ann";
        record.issueNumber = "4242";
        // Opens the issue number that configure types at the first prompt, for the same account
        // the app is pointed at.
        server.openIssueNumber("Main", "12345678");
        server.pointAppAt(prefs, "Main");
        server.trustIn(prefs);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private void typeDigits(String prompt, String digits) {
        // Waits for the prompt first, because the dialog appears only after background work
        // finishes.
        host.waitForIdle(prompt, () -> host.screen().contains(prompt));
        ((EditText) host.top().findViewById(R.id.txtDigits)).setText(digits);
        host.click("OK");
    }

    /** Issues the communicator and the key from the key's Configure, and goes home. */
    private void configure(boolean autoDisable) {
        // The expiry tests pass true and the audit tests pass false; it is set before launch so
        // configure runs with it.
        prefs.setAutoDisable(autoDisable);
        host.launch();
        host.click(key.serial());
        host.waitForIdle("connected menu", () -> host.top() instanceof ConnectedActivity);
        host.click("Configure");
        typeDigits("This device must be issued", "12345678");
        typeDigits("issue or mission number", "4242");
        // Waits for the result dialog and dismisses it, so each test starts from the home screen
        // with configure's alarms already set.
        host.waitForIdle("Success", () -> host.screen().contains("Success"));
        host.click("OK");
        host.waitForIdle("home", () -> host.top() instanceof MainActivity);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(host.app.getSystemService(AlarmManager.class));
    }

    @Test
    public void expiryAlarmDisablesTheKeyOnTheKeyAndTheServer() throws Exception {
        // A five-second validity gives a configuration that expires soon; fireNextAlarm runs the
        // alarm without waiting for it.
        record.validSeconds = 5;
        configure(true);
        host.fireNextAlarm();
        assertTrue(key.disabled);
        assertTrue(record.disabled);
        // After disabling, the key holds the configuration the server record now has.
        assertEquals(record.config, new String(key.config, StandardCharsets.UTF_8));
        // Once the key is disabled, nothing is left scheduled.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void configureAfterTheConfigurationExpiredDisablesTheKeyAndShowsItDisabled() throws Exception {
        // With one second of validity and a 1.5 s sleep, the configuration has expired before the
        // second Configure.
        record.validSeconds = 1;
        configure(true);
        Thread.sleep(1500);
        host.click(key.serial());
        host.waitForIdle("connected menu", () -> host.top() instanceof ConnectedActivity);
        host.click("Configure");
        host.waitForIdle("Key disabled", () -> host.screen().contains("Key disabled"));
        assertTrue(key.disabled);
        assertTrue(record.disabled);
    }

    @Test
    public void keyOutOfRangeAtExpirySetsTheAlarmAgainIn5Minutes() throws Exception {
        record.validSeconds = 5;
        configure(true);
        // The key stops answering before the expiry alarm fires.
        radio.inRange = false;
        host.fireNextAlarm();
        ShadowAlarmManager.ScheduledAlarm retry = alarms().peekNextScheduledAlarm();
        // The retry must be 300000 ms (5 minutes) from now, within a 1000 ms tolerance for time
        // spent in the test.
        assertEquals(System.currentTimeMillis() + 300000, retry.getTriggerAtMs(), 1000);
        // The retry's intent carries the key serial in its "interval" extra, so the retry knows
        // which key to disable.
        assertEquals(key.serial(), shadowOf(retry.operation).getSavedIntent().getStringExtra("interval"));
        assertFalse(key.disabled);
    }

    @Test
    public void autoAuditAlarmUploadsTheEventsOfAKeyAdvertisingANewCount() throws Exception {
        configure(false);
        // Captured to show that an audit leaves the configuration unchanged on both sides.
        String config = record.config;
        key.events.add(new byte[]{1, 2, 3, 4, 5, 6, 7});
        key.events.add(new byte[]{8, 2, 3, 4, 5, 6, 7});
        // Advertising after adding the events is what lets the job see a new count.
        radio.advertise();
        // Turns background auditing on through Settings, then goes back home before firing the
        // alarm.
        host.menu("Settings");
        host.click("Audit keys in the background");
        host.back();

        host.fireNextAlarm();
        host.waitFor("toast", () -> "Events retrieved".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, record.events.size());
        // Uploaded events are removed from the key.
        assertTrue(key.events.isEmpty());
        assertEquals(config, record.config);
        assertEquals(config, new String(key.config, StandardCharsets.UTF_8));
    }

    /**
     * This shadow turns off scan batching, which changes how the background scan finds the key.
     */
    @Test
    @Config(shadows = ShadowUnbatchedLeScanner.class)
    public void autoAuditWithoutScanBatchingAuditsAKeyOutOfRangeAtTheFirstAlarmAtTheNext() throws Exception {
        configure(false);
        key.events.add(new byte[]{1, 2, 3, 4, 5, 6, 7});
        radio.advertise();
        host.menu("Settings");
        host.click("Audit keys in the background");
        host.back();
        // Out of range for the first alarm; the connection count is taken so a new attempt can be
        // detected.
        radio.inRange = false;
        int connects = radio.connects;

        host.fireNextAlarm();
        // Waits for the failed attempt to be made and its connection closed before the key comes
        // back in range, so the two alarms do not overlap.
        host.waitFor("the failed connection", () -> radio.connects > connects && shadowOf(radio.gatt).isClosed());
        radio.inRange = true;
        host.fireNextAlarm();
        host.waitFor("toast", () -> "Events retrieved".equals(ShadowToast.getTextOfLatestToast()));
        // The one event is uploaded by the second alarm.
        assertEquals(1, record.events.size());
    }
}
