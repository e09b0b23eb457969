/*
 * Drives the app through Robolectric while a USB lock programmer and locks are simulated by the
 * stub classes, and checks what each sync sends to the local StandInServer and what it writes to
 * the lock. Each test seeds the server's record for a lock through LockRoutes, plugs the
 * programmer in, walks the mode and ready screens, and holds a lock to it. It then waits for a
 * result screen or lock state and compares the lock object's fields with the server's record. The
 * setup issues the communicator for account "Main" and advertises programmer firmware "3.1", so
 * tests that expect a firmware update raise that value first. Routes inserted at index 0 of
 * server.routes let a test act when a chosen request arrives, returning null for requests they do
 * not answer.
 */
package com.dormerex.cyberlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.dormerex.cyberlink.logic.AppEventType;
import com.dormerex.cyberlink.logic.SupportLog;
import com.dormerex.cyberlink.logic.Util;
import com.dormerex.cyberlink.logic.gen2lock.ConfigPlan;
import com.dormerex.stubs.AppHost;
import com.dormerex.stubs.server.LockRoutes;
import com.dormerex.stubs.server.StandInServer;
import com.dormerex.stubs.usb.Gen1LockStandIn;
import com.dormerex.stubs.usb.Gen2LockStandIn;
import com.dormerex.stubs.usb.LockProgrammerStandIn;
import com.dormerex.stubs.usb.StandInUsbDeviceConnection;
import com.dormerex.stubs.usb.StandInUsbManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * Both shadows are installed for every test in the class, so the app's USB manager and device
 * connection calls reach the stubs package rather than the platform.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInUsbManager.class, StandInUsbDeviceConnection.class})
public class LockProgrammerTest {
    private final AppHost host = new AppHost();
    private final StandInServer server = new StandInServer();
    private final LockRoutes locks = LockRoutes.of(server);
    // Setup advertises "3.1" as the programmer firmware version; the tests that set "3.2" see an
    // update, so this object starts below that version.
    private final LockProgrammerStandIn programmer = new LockProgrammerStandIn(3, 1);
    // The same array goes to the lock objects and to locks.register, so the server record and the
    // lock start with matching passwords.
    private final byte[] password = {1, 2, 3, 4, 5, 6, 7, 8};

    // Points the app's prefs at the server under account "Main" and trusts its certificate, so no
    // trust prompt appears; the open issue number and the static MainActivity.issueNum let the
    // communicator be issued without a digit prompt.
    @Before
    public void issuedCommunicator() {
        KeyValuePrefs prefs = new KeyValuePrefs(host.app);
        server.pointAppAt(prefs, "Main");
        server.trustIn(prefs);
        server.openIssueNumber("Main", "700001");
        server.properties.put("usbLockProgrammerFwVer", "3.1");
        MainActivity.issueNum = "700001";
    }

    @After
    public void stopServer() throws Exception {
        // Runs after every test, so each test starts with a new server from its field initialiser.
        server.close();
    }

    /** Plugs the programmer in, picks standard mode and holds the lock to it. */
    private void sync(Object lock) {
        // Each waitForScreen blocks until that activity is on top, so the following click or hold
        // acts on the screen the flow expects.
        programmer.attach(host);
        host.waitForScreen(RequestModeActivity.class);
        host.click("Standard");
        host.waitForScreen(ReadyForLockActivity.class);
        programmer.hold(lock);
        // Returns only once LockReadyActivity is on top and the host is idle, so callers can
        // assert on the server and lock right away.
        host.waitForIdle("the lock ready", () -> host.top() instanceof LockReadyActivity);
    }

    /** After a sync: OK, the programmer plugged in again (the mode is kept) and the next lock held to it. */
    private void syncNext(Object lock) {
        // Unlike sync, there is no wait for RequestModeActivity after attaching.
        host.click("OK");
        programmer.attach(host);
        host.waitForScreen(ReadyForLockActivity.class);
        programmer.hold(lock);
        host.waitForIdle("the lock ready", () -> host.top() instanceof LockReadyActivity);
    }

    private void enterDigits(String digits) {
        ((EditText) host.waitForScreen(DigitPromptActivity.class).findViewById(R.id.txtDigits)).setText(digits);
        host.click("OK");
    }

    @Test
    public void gen1LockUploadsItsStatusAndEventsAndTakesItsConfiguration() {
        // The registered name is "L" followed by the id as eight hex digits: 0x0012ABCD gives
        // "L0012ABCD". The three trailing values are the lock's events.
        Gen1LockStandIn lock = new Gen1LockStandIn(0x0012ABCD, password, 1001, 1002, 1003);
        LockRoutes.Lock l = locks.register(server, "Main", "L0012ABCD", password);
        sync(lock);

        // "3 new events" matches the three event values given to the lock.
        assertTrue(host.screen(), host.screen().contains("Lock L0012ABCD is up to date. 3 new events downloaded."));
        // Server status bytes 1 to 6, six in all, must equal the first six bytes of the lock id.
        assertArrayEquals(Arrays.copyOf(lock.id, 6), Arrays.copyOfRange(l.status, 1, 7));
        assertEquals(3, l.events.size());
        assertArrayEquals(lock.events.get(2), l.events.get(2));
        // The lock must end with the configuration id that the server record holds.
        assertEquals(l.configId, lock.configId());
    }

    @Test
    public void gen2LockRunsTheServersPlan() {
        // Four event values, so the screen below reports 4 new events.
        Gen2LockStandIn lock = new Gen2LockStandIn(0x0034ABCD, password, 2001, 2002, 2003, 2004);
        LockRoutes.Lock l = locks.register(server, "Main", "L0034ABCD", password);
        sync(lock);

        assertTrue(host.screen(), host.screen().contains("Lock L0034ABCD is up to date. 4 new events downloaded."));
        assertEquals(4, l.events.size());
        // The sync both empties the lock's event list and marks the server's plan finished.
        assertTrue(lock.events.isEmpty() && l.finished);
        assertEquals(l.configId, lock.con.CConfigID);
        assertArrayEquals(l.groupIds, lock.con.GroupID);
        assertArrayEquals(l.passwords, lock.passwords);
        assertEquals(5, lock.con.AccDelay);
        assertTrue(lock.con.OpMode.GetFLashLockCmd());
    }

    @Test
    public void newLocksAreAddedWithTheLoginNumberAskedForOnce() {
        // Only login number 12345678 maps to an account, so any other number is refused.
        locks.loginNumbers.put("12345678", server.account("Main"));
        programmer.attach(host);
        host.waitForScreen(RequestModeActivity.class);
        host.click("Standard");
        host.waitForScreen(ReadyForLockActivity.class);
        // No record is registered for L0040ABCD, so holding this lock brings up the login number
        // prompt.
        Gen2LockStandIn lock = new Gen2LockStandIn(0x0040ABCD, new byte[8], 2001);
        programmer.hold(lock);
        enterDigits("11111111");
        // The refusal message names the rejected number and asks again on the same flow.
        host.waitFor("the refusal", () -> host.screen().contains("Login number 11111111 may not add locks\nPlease enter a valid login number"));
        enterDigits("12345678");
        host.waitForIdle("the lock ready", () -> host.top() instanceof LockReadyActivity);
        assertEquals(locks.locks.get("L0040ABCD").configId, lock.con.CConfigID);

        // This lock and the Gen1 one below are added with no digit prompt; enterDigits is not
        // called again.
        syncNext(new Gen2LockStandIn(0x0041ABCD, new byte[8]));
        assertTrue(locks.locks.get("L0041ABCD").finished);
        Gen1LockStandIn gen1 = new Gen1LockStandIn(0x0042ABCD, new byte[8], 1001);
        syncNext(gen1);
        assertEquals(locks.locks.get("L0042ABCD").configId, gen1.configId());
    }

    @Test
    public void gen2PlanLoadsFirmwareClearsStartsOverConfiguresAndGoesClassic() {
        // The lock ends with this firmware, and its id byte 2 reads the minor part, 27.
        locks.lockFirmwareVersion = "3.27";
        Gen2LockStandIn lock = new Gen2LockStandIn(0x0043ABCD, new byte[8], 2001);
        // Set to 3 before the sync so the check that it ends at 0 shows the clear step ran.
        lock.con.Holidays = 3;
        LockRoutes.Lock l = locks.register(server, "Main", "L0043ABCD", new byte[8]);
        // The server record asks for lost keys, an encryption mode and a clear; each is checked on
        // the lock after the sync.
        l.lostKeys = Util.parseHex("00000BB900000BBA");
        l.encryptionMode = 0x2408;
        l.clear = true;
        sync(lock);

        assertArrayEquals(LockRoutes.lockFirmware("3.27"), lock.firmware);
        assertEquals(27, lock.id[2]);
        assertEquals(0, lock.con.Holidays);
        assertArrayEquals(l.lostKeys, lock.lostKeys);
        assertEquals(0x2408, lock.con.EncMode);
        // The plan gives the server record a new password, and the lock's master password must
        // match it.
        assertFalse(Arrays.equals(new byte[8], l.password));
        assertArrayEquals(l.password, lock.masterPassword);
        assertEquals(l.configId, lock.con.CConfigID);
        // Both flags are set before the second sync, which must write two classic configs.
        l.classic = l.reset = true;
        syncNext(lock);
        assertEquals(2, lock.classicConfigs.size());
        // Each check reads a big-endian 32-bit value at offset 0: 0 in the first config and the
        // server's config id in the second.
        assertEquals(0, Util.uint32_from_BE(lock.classicConfigs.get(0), 0));
        assertEquals(l.configId, Util.uint32_from_BE(lock.classicConfigs.get(1), 0));
    }

    @Test
    public void groupIdBeyondThePasswordCountReachesTheLock() {
        // The lock has no events; only the group id change matters here.
        Gen2LockStandIn lock = new Gen2LockStandIn(0x0035ABCD, password);
        LockRoutes.Lock l = locks.register(server, "Main", "L0035ABCD", password);
        sync(lock);
        host.click("OK");
        // Changed on the server between syncs, so the second sync must carry index 5 to the lock.
        l.groupIds[5] = 77;
        programmer.attach(host);
        host.waitForScreen(ReadyForLockActivity.class);
        programmer.hold(lock);

        // Waits on the lock's own field because this second sync is not followed by a screen
        // check.
        host.waitFor("the new group id", () -> lock.con.GroupID[5] == 77);
    }

    @Test
    public void olderProgrammerFirmwareIsUpdated() {
        // Above the "3.1" set in setup, so attaching the programmer fetches its firmware.
        server.properties.put("usbLockProgrammerFwVer", "3.2");
        programmer.attach(host);

        // The update finishes before the mode screen appears, so the asserts below see its result.
        host.waitForScreen(RequestModeActivity.class);
        // Id byte 2 now reads the minor version, 2.
        assertEquals(2, programmer.id[2]);
        assertArrayEquals(LockRoutes.programmerFirmware("3.2"), programmer.firmware);
    }

    @Test
    public void stopDuringTheFirmwareUpdateEndsTheWorker() {
        server.properties.put("usbLockProgrammerFwVer", "3.2");
        // Posts STOP while the firmware download is being served, then returns null so the normal
        // route still answers.
        server.routes.add(0, (s, req) -> {
            if (req.path.endsWith("getLockProgrammerFirmware.do"))
                WorkerThread.instance.postAppEvent(AppEventType.STOP);
            return null;
        });
        programmer.attach(host);
        // Captured once, so the wait below keeps checking this thread even if the static field is
        // set again.
        WorkerThread worker = WorkerThread.instance;

        host.waitFor("the worker to end", () -> !worker.isAlive());
    }

    @Test
    public void programmerUnpluggedDuringTheFirmwareUpdateShowsTheProblem() {
        server.properties.put("usbLockProgrammerFwVer", "3.2");
        // Unplugging while the firmware is served makes the update fail, and the error screen must
        // say so.
        server.routes.add(0, (s, req) -> {
            if (req.path.endsWith("getLockProgrammerFirmware.do"))
                programmer.detach();
            return null;
        });
        programmer.attach(host);

        host.waitForScreen(ShowErrorActivity.class);
        assertTrue(host.screen(), host.screen().contains("Problem communicating"));
    }

    @Test
    public void cancelWhileWaitingForALockReturnsHome() {
        programmer.attach(host);
        host.waitForScreen(RequestModeActivity.class);
        host.click("Standard");
        host.waitForScreen(ReadyForLockActivity.class);
        // Cancel on the ready screen, before any lock is held, goes back to MainActivity.
        host.click("Cancel");

        host.waitForScreen(MainActivity.class);
    }

    @Test
    public void gen2LockTakenAwayShowsTheProblem() {
        // Removes the lock while the app fetches the Gen2 config plan, so the plan cannot be
        // applied.
        server.routes.add(0, (s, req) -> {
            if (req.path.endsWith("getGen2LockConfigPlan.do"))
                programmer.hold(null);
            return null;
        });
        locks.register(server, "Main", "L0036ABCD", password);
        programmer.attach(host);
        host.waitForScreen(RequestModeActivity.class);
        host.click("Standard");
        host.waitForScreen(ReadyForLockActivity.class);
        programmer.hold(new Gen2LockStandIn(0x0036ABCD, password));

        host.waitForScreen(ShowErrorActivity.class);
        // The Gen2 failure text differs from the Gen1 one checked in the next test.
        assertTrue(host.screen(), host.screen().contains("Problem communicating"));
    }

    @Test
    public void gen1LockTakenAwayShowsTheLockProblem() {
        // For a Gen1 lock the removal happens when its config is fetched, and the message names
        // the lock.
        server.routes.add(0, (s, req) -> {
            if (req.path.endsWith("getLockConfig.do"))
                programmer.hold(null);
            return null;
        });
        locks.register(server, "Main", "L0038ABCD", password);
        programmer.attach(host);
        host.waitForScreen(RequestModeActivity.class);
        host.click("Standard");
        host.waitForScreen(ReadyForLockActivity.class);
        programmer.hold(new Gen1LockStandIn(0x0038ABCD, password, 1001));

        host.waitForScreen(ShowErrorActivity.class);
        assertTrue(host.screen(), host.screen().contains("Failed to communicate with lock"));
    }

    @Test
    public void planStepTheAppDoesNotKnowShowsTheServerProblem() {
        // Answers the plan request with a plan encrypted with ConfigPlan.DK, whose single step
        // type the app does not accept; every other request passes on.
        server.routes.add(0, (s, req) -> !req.path.endsWith("getGen2LockConfigPlan.do") ? null
                : StandInServer.binary(LockRoutes.encrypt("{\"steps\":[{\"type\":\"SetLockClock\"}]}".getBytes(), ConfigPlan.DK)));
        Gen2LockStandIn lock = new Gen2LockStandIn(0x0039ABCD, password);
        locks.register(server, "Main", "L0039ABCD", password);
        programmer.attach(host);
        host.waitForScreen(RequestModeActivity.class);
        host.click("Standard");
        host.waitForScreen(ReadyForLockActivity.class);
        programmer.hold(lock);

        host.waitForScreen(ShowErrorActivity.class);
        // An unknown step is reported as a server parse problem, not as a lock problem.
        assertTrue(host.screen(), host.screen().contains("Failed to parse server info"));
    }

    @Test
    public void adminModeOnAServerFromTheLimitOpensTheLockView() {
        // Admin mode is stored before attach, and firstDisplay is false, so the flow goes straight
        // to ReadyForLockActivity without the mode screen.
        new KeyValuePrefs(host.app).setAdminMode(true);
        RequestModeActivity.firstDisplay = false;
        // Cleared so any VIEW_LOCK line found below comes from this sync.
        SupportLog.clear();
        locks.register(server, "Main", "L0037ABCD", password);
        programmer.attach(host);
        host.waitForScreen(ReadyForLockActivity.class);
        programmer.hold(new Gen1LockStandIn(0x0037ABCD, password));

        // No screen is checked here; the support log line is the evidence that the lock view
        // opened.
        host.waitFor("the lock view", () -> {
            StringBuilder log = new StringBuilder();
            SupportLog.getLines(log);
            return log.toString().contains("VIEW_LOCK");
        });
    }
}
