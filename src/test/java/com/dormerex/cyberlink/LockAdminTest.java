/*
 * Exercises the admin path of the lock programmer: plugging in a LockProgrammerStandIn, choosing
 * Admin, logging in with a password and a two-factor code checked by LockAdminRoutes, then holding
 * a Gen1LockStandIn so its lock view opens. Further tests edit that view and its photo, fill a GPS
 * fix, and check back and Done on the login screens, the biometric save offer and the idle log
 * out. The @Before step registers an admin user and lock L0012ABCD on account Main, so openLogin,
 * submitLogin and twoFactorAndSync can be chained in that order, as logInAndSync does. Between
 * steps tests wait on a screen class or text, since server calls and USB reads finish in the
 * background.
 */
package com.dormerex.cyberlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.dormerex.stubs.AppHost;
import com.dormerex.stubs.server.LockAdminRoutes;
import com.dormerex.stubs.server.LockRoutes;
import com.dormerex.stubs.server.StandInServer;
import com.dormerex.stubs.usb.Gen1LockStandIn;
import com.dormerex.stubs.usb.LockProgrammerStandIn;
import com.dormerex.stubs.usb.StandInUsbDeviceConnection;
import com.dormerex.stubs.usb.StandInUsbManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInUsbManager.class, StandInUsbDeviceConnection.class})
public class LockAdminTest {
    private final AppHost host = new AppHost();
    private final StandInServer server = new StandInServer();
    private final LockAdminRoutes admin = LockAdminRoutes.of(server);
    // Built once for each test instance, and attached to the host by openLogin.
    private final LockProgrammerStandIn programmer = new LockProgrammerStandIn(3, 1);
    // The same eight bytes register the lock on the server and are given to the lock held in
    // twoFactorAndSync.
    private final byte[] password = {1, 2, 3, 4, 5, 6, 7, 8};
    // Built on host.app, so assertions read the values the app itself stores, such as admin mode
    // and session.
    private final KeyValuePrefs prefs = new KeyValuePrefs(host.app);

    @Before
    public void adminUserAndLock() {
        server.pointAppAt(prefs, "Main");
        server.trustIn(prefs);
        server.openIssueNumber("Main", "700001");
        // The server reports programmer firmware 3.1 through this property.
        server.properties.put("usbLockProgrammerFwVer", "3.1");
        // Static field, set with the server's open issue number so the app starts issued to
        // 700001.
        MainActivity.issueNum = "700001";
        admin.user(server, "Main", "ann", "s3cret", "482913", "3035550142");
        LockRoutes.of(server).register(server, "Main", "L0012ABCD", password);
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    /** Plugs the programmer in and picks Admin: the log in screen. */
    private void openLogin() {
        programmer.attach(host);
        host.waitForScreen(RequestModeActivity.class);
        host.click("Admin");
        host.waitForScreen(LockLoginActivity.class);
    }

    private void type(String login, String pw) {
        ((EditText) host.top().findViewById(R.id.login)).setText(login);
        ((EditText) host.top().findViewById(R.id.password)).setText(pw);
    }

    /** Submits the credentials; the device has biometrics, so saving them is offered first. */
    private void submitLogin(String login, String pw) {
        type(login, pw);
        host.click("Submit");
        // getLatestDialog returns the dialog shown last, so checking its title makes sure it is
        // the save offer and not some earlier dialog.
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Save password", shadowOf(offer).getTitle().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // log in without saving
    }

    /** Enters the two-factor code and holds the lock to the programmer: its lock view. */
    private void twoFactorAndSync() {
        ((EditText) host.waitForScreen(LockTwoFactorActivity.class).findViewById(R.id.otp)).setText("482913");
        host.click("Submit");
        host.waitForScreen(ReadyForLockActivity.class);
        // The lock is held only once ReadyForLockActivity is showing, and carries the password
        // registered in setUp.
        programmer.hold(new Gen1LockStandIn(0x0012ABCD, password, 1001));
        host.waitForIdle("the lock view", () -> host.top() instanceof LockViewActivity);
    }

    private void logInAndSync() {
        openLogin();
        submitLogin("ann", "s3cret");
        twoFactorAndSync();
    }

    @Test
    public void adminLogsInWithTwoFactorAndSeesTheSyncedLock() {
        openLogin();
        submitLogin("ann", "wrong");
        // A wrong password leaves the login open with the server's message, so the second submit
        // starts over from the same screen.
        host.waitForIdle("the server's error", () -> host.screen().contains("ERROR: Wrong login or password"));
        submitLogin("ann", "s3cret");
        twoFactorAndSync();

        assertTrue(prefs.getAdminMode());
        String screen = host.screen();
        assertTrue(screen, screen.contains("L0012ABCD\n  Name\n  Lock L0012ABCD\n"));
        // The first user-defined field shows under Floor with the registered value 3.
        assertTrue(screen, screen.contains("Access code\n  Staff\n") && screen.contains("Floor\n  Notes\n  3\n"));
    }

    @Test
    public void adminEditsTheLockAndItsPhoto() {
        logInAndSync();
        ((EditText) ((ViewGroup) host.top().findViewById(R.id.lock_ud_values)).getChildAt(0)).setText("25");
        host.click("Submit");
        host.waitForIdle("the refusal", () -> host.screen().contains("User Defined field #1 is not the proper length"));
        assertEquals("3", admin.locks.get("L0012ABCD").ud[0]);

        // Kept to tell this view apart from the one shown after Submit.
        Activity view = host.top();
        ((EditText) ((ViewGroup) view.findViewById(R.id.lock_ud_values)).getChildAt(0)).setText("12");
        ((EditText) view.findViewById(R.id.lock_name_value)).setText("Back door");
        host.click("South");
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        // The photo click opens the camera outside the app, recorded in host.external; the result
        // hands back a 40 by 30 bitmap in the data extra.
        view.findViewById(R.id.lock_photo).performClick();
        host.settle();
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF336699);
        shadowOf(view).receiveResult(host.external.get(0), Activity.RESULT_OK, new Intent().putExtra("data", photo));
        host.click("Submit");

        // Waits for a different view that already shows the new name, proving the view was rebuilt
        // from the server's answer.
        host.waitForIdle("the next view", () -> host.top() != view && host.screen().contains("Back door"));
        LockAdminRoutes.Lock l = admin.locks.get("L0012ABCD");
        assertEquals("Back door", l.name);
        assertEquals(Collections.singleton("South"), l.tags);
        // Only the first field changed; the second stays empty.
        assertArrayEquals(new String[]{"12", ""}, l.ud);
        assertTrue(host.screen(), host.screen().contains("Floor\n  Notes\n  12\n"));
        // After reloading, the tag box at index 1 is checked and the shown photo equals the bitmap
        // returned by the camera.
        assertTrue(((CheckBox) ((ViewGroup) host.top().findViewById(R.id.lock_tags_container)).getChildAt(1)).isChecked());
        Bitmap shown = ((BitmapDrawable) ((ImageView) host.top().findViewById(R.id.lock_photo)).getDrawable()).getBitmap();
        assertTrue(shown.sameAs(photo));
    }

    @Test
    public void aFloorThatIsNoWholeNumberIsRefusedOnTheLockView() {
        logInAndSync();
        ((EditText) ((ViewGroup) host.top().findViewById(R.id.lock_ud_values)).getChildAt(0)).setText("99999999999");
        host.click("Submit");

        // The refusal quotes the value typed, the view stays open and the server keeps 3.
        host.waitForIdle("the refusal", () -> host.screen().contains("99999999999"));
        assertTrue(host.top() instanceof LockViewActivity);
        assertEquals("3", admin.locks.get("L0012ABCD").ud[0]);
    }

    @Test
    public void getGpsFillsTheFixAndGpsStopsWithTheLockView() {
        logInAndSync();
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = host.app.getSystemService(LocationManager.class);
        // Location on, the GPS provider enabled and a last known fix set, so the latitude can be
        // filled as soon as the button is clicked.
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.5);
        fix.setLongitude(-105.25);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        host.top().findViewById(R.id.lock_photo_location).performClick();
        assertEquals("40.5", ((EditText) host.top().findViewById(R.id.lock_latitude_value)).getText().toString());
        // One update listener stays registered while the view is open; Cancel must destroy the
        // view and remove it.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        Activity view = host.top();
        host.click("Cancel");

        assertTrue(view.isDestroyed());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void backFromTwoFactorLeavesItForTheLogin() {
        openLogin();
        submitLogin("ann", "s3cret");
        Activity twoFactor = host.waitForScreen(LockTwoFactorActivity.class);
        // Back from two-factor must return to the login and destroy the two-factor screen rather
        // than leave it under the login.
        host.back();

        assertTrue(host.top() instanceof LockLoginActivity);
        assertTrue(twoFactor.isDestroyed());
    }

    @Test
    public void idleAdminIsLoggedOutAfter30Minutes() {
        logInAndSync();
        // Advances the main looper's clock by 30 minutes and runs whatever falls due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));

        // The server's sessions empty once the app logs out, and the stored admin mode and session
        // are cleared.
        host.waitForIdle("the log out", () -> admin.sessions.isEmpty());
        assertFalse(prefs.getAdminMode());
        assertNull(prefs.getSession());
        // The next log in names the lock synced last.
        openLogin();
        submitLogin("ann", "s3cret");
        host.waitForScreen(LockTwoFactorActivity.class);
        // The new session carries the lock synced before the log out as its last lock.
        assertEquals("L0012ABCD", admin.sessions.values().iterator().next().lastLockID);
    }

    @Test
    public void withoutBiometricsTheLoginIsNotOfferedForSaving() {
        ((ShadowBiometricManager) Shadow.extract(host.app.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        openLogin();
        type("ann", "s3cret");
        host.click("Submit");

        // No dialog at all was shown, not even the save offer.
        assertNull(ShadowAlertDialog.getLatestDialog());
        host.waitForScreen(LockTwoFactorActivity.class);
    }

    @Test
    public void doneOnThePasswordClosesTheLogin() {
        openLogin();
        ((EditText) host.top().findViewById(R.id.password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.settle();

        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void doneOnTheCodeClosesTheTwoFactorScreen() {
        openLogin();
        submitLogin("ann", "s3cret");
        ((EditText) host.waitForScreen(LockTwoFactorActivity.class).findViewById(R.id.otp)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.settle();

        assertTrue(host.top() instanceof MainActivity);
    }
}
