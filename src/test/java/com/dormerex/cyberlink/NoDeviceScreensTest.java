/*
 * Exercises the screens that work with no key or lock attached: the key list's context menu,
 * settings, stored accounts, About, tech support and issue links. Tests seed KeyValuePrefs before
 * launching and read it afterwards, because it reads and writes the same store the app uses. The
 * helpers act on whatever activity host.top() returns and call settle, so each assertion sees the
 * finished result of the step before it. ShadowUnbondingDevice is installed for the class, and
 * removeKeys checks the classic bond through it.
 */
package com.dormerex.cyberlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dormerex.cyberlink.logic.SupportLog;
import com.dormerex.stubs.AppHost;
import com.dormerex.stubs.ShadowUnbondingDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/** The screens that need no device: J9-J11, J14, J16-J18, J24. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUnbondingDevice.class)
public class NoDeviceScreensTest {
    private static final String BLE = "66:55:44:33:22:11", CLASSIC = "00:11:22:33:44:55";
    private final AppHost host = new AppHost();
    /**
     * Built from the same app object the host runs, so values put here are visible to the launched
     * activities.
     */
    private final KeyValuePrefs prefs = new KeyValuePrefs(host.app);

    /** Picks the item with this title from the top screen's options menu. */
    private void menu(String title) {
        // Every item with a matching title is performed; if none matches, nothing happens and a
        // later assertion fails instead.
        Menu menu = shadowOf(host.top()).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++)
            if (title.contentEquals(menu.getItem(i).getTitle()))
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
        host.settle();
    }

    private void type(int id, String text) {
        ((EditText) host.top().findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    /** Long-presses the key row showing this serial and picks the item from its context menu. */
    private void longPressKey(String serial, String item) {
        // Only laid-out child rows are searched, and the serial must equal the row's detail text
        // exactly.
        RecyclerView rows = host.top().findViewById(R.id.lstKeys);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((TextView) rows.getChildAt(i).findViewById(R.id.lblDetail)).getText().toString().equals(serial))
                rows.getChildAt(i).performLongClick();
        // The long press must have opened an AlertDialog with a list; the item is picked by its
        // exact text.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItemAtPosition(i).toString().equals(item))
                items.performItemClick(null, i, 0);
        host.settle();
    }

    private void confirmDialog() {
        // button1 is the dialog's positive button, so this confirms the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        host.settle();
    }

    @Test
    public void renameKey() {
        prefs.putBondedBLEDevice(BLE, "K0012ABCD");
        host.launch();
        longPressKey("K0012ABCD", "Rename");
        type(R.id.keyName, "Front door");
        host.click("Submit");
        // The alias is stored under the BLE key's address, and the row shows it above the serial.
        assertEquals("Front door", prefs.getDeviceAlias(BLE));
        assertTrue(host.screen(), host.screen().contains("Front door\n  K0012ABCD"));
    }

    @Test
    public void removeKeys() {
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        shadowOf(ba).setEnabled(true);
        BluetoothDevice classic = ba.getRemoteDevice(CLASSIC);
        shadowOf(classic).setName("K12A0B1C2");
        shadowOf(ba).setBondedDevices(new HashSet<>(Collections.singleton(classic)));
        // The alias, auto alias and account are all seeded, so the checks below show that removal
        // clears each of them.
        prefs.setDeviceManualAlias(CLASSIC, "Back door");
        prefs.setDeviceAutoAlias(CLASSIC, "K12A0B1C2 auto");
        ServerAccount sa = new ServerAccount();
        sa.Server = "host";
        sa.Account = "acct";
        prefs.setAccountForKey(CLASSIC, sa);
        prefs.putBondedBLEDevice(BLE, "K0012ABCD");
        host.launch();

        longPressKey("K12A0B1C2", "Remove");
        // Removing the classic key also drops its bond, clears its account and alias, and leaves
        // the BLE key listed.
        assertTrue(ba.getBondedDevices().isEmpty());
        assertNull(prefs.getAccountForKey(CLASSIC));
        assertNull(prefs.getDeviceAlias(CLASSIC));
        assertFalse(host.screen(), host.screen().contains("K12A0B1C2"));
        assertTrue(host.screen(), host.screen().contains("K0012ABCD"));

        longPressKey("K0012ABCD", "Remove");
        // Removing a BLE key empties the stored BLE list instead.
        assertTrue(prefs.getBondedBLEDevices().isEmpty());
        assertFalse(host.screen(), host.screen().contains("K0012ABCD"));
    }

    @Test
    public void moveKeyWithKeyboardDone() {
        prefs.putBondedBLEDevice(BLE, "K0012ABCD");
        prefs.setRememberKeyAccount(true);
        host.launch();
        longPressKey("K0012ABCD", "Move");
        type(R.id.serverName, "audit.example.com");
        type(R.id.accountName, "north");
        ((EditText) host.top().findViewById(R.id.accountName)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.settle();
        assertEquals("audit.example.com", prefs.getAccountForKey(BLE).Server);
        // The moved key's row shows the server and account joined by " - " below the serial.
        assertTrue(host.screen(), host.screen().contains("K0012ABCD\n  audit.example.com - north"));
    }

    @Test
    public void settingsSavedOnBackOrDoneAndShownAgain() {
        host.launch();
        menu("Settings");
        // The scheme and path are stripped but the port is kept, so this is saved as "host:1234".
        type(R.id.txtServer, "https://host:1234/x/y");
        type(R.id.txtAccount, "north");
        host.click("Bluetooth: classic only");
        host.click("Remember the server and account of each key");
        // Turning auto disable on brings a dialog; confirming it opens the battery optimisation
        // settings as an external intent.
        host.click("Disable keys when they expire");
        confirmDialog();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, host.external.get(0).getAction());
        host.returnFromExternal(); // the edits survive the visit to the battery settings
        // Leaving with back saves all the edits made above.
        host.back();
        assertEquals("host:1234", prefs.getServer());
        assertEquals("north", prefs.getAccount());
        assertTrue(prefs.getForceBTClassic() && prefs.getRememberKeyAccount() && prefs.getAutoDisable());

        menu("Settings");
        assertEquals("host:1234", text(R.id.txtServer));
        assertEquals("north", text(R.id.txtAccount));
        assertTrue(((CompoundButton) host.top().findViewById(R.id.rdoBTModeClassic)).isChecked());
        assertTrue(((CompoundButton) host.top().findViewById(R.id.autoDisable)).isChecked());
        // An upper-case scheme and a path are stripped too, leaving only the host; Done saves and
        // returns to MainActivity.
        type(R.id.txtServer, "HTTP://other.example.com/cyberaudit");
        ((EditText) host.top().findViewById(R.id.txtServer)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.settle();
        assertTrue(host.top() instanceof MainActivity);
        assertEquals("other.example.com", prefs.getServer());
    }

    @Test
    public void autoAuditSetsAndCancelsItsAlarm() {
        // The server and its version are stored before launch so the settings screen starts with
        // them.
        prefs.setServer("host:1234");
        prefs.setServerVersion("host:1234", "9.5.0");
        host.launch();
        menu("Settings");
        ShadowAlarmManager alarms = shadowOf(host.app.getSystemService(AlarmManager.class));
        host.click("Audit keys in the background");
        // The alarm repeats every 300000 ms, which is five minutes.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals("program.audit.timer", shadowOf(alarm.operation).getSavedIntent().getAction());
        assertEquals(300000, alarm.interval);
        assertTrue(prefs.getAutoAudit());
        host.click("Audit keys in the background");
        // The second click cancels the alarm and clears the pref.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(prefs.getAutoAudit());
    }

    @Test
    public void reenableWarnings() {
        prefs.setReminder(false);
        host.launch();
        menu("Settings");
        host.click("Re-enable warnings");
        assertTrue(prefs.getReminder());
        assertTrue(host.top() instanceof SettingsActivity);
        // The button disappears once used, while the settings screen stays open.
        assertFalse(host.screen(), host.screen().contains("Re-enable warnings"));
    }

    @Test
    public void errorScreenMenuOpensSettings() {
        host.launch();
        menu("Settings");
        // Testing the connection with no server stored ends on the error screen, whose menu must
        // also offer Settings.
        host.click("Test connection");
        host.waitForScreen(ShowErrorActivity.class);
        menu("Settings");
        assertTrue(host.top() instanceof SettingsActivity);
    }

    private View accountRow(String text) {
        // Only rows laid out on screen are children, so a test must scroll a row into view before
        // asking for it.
        RecyclerView rows = host.top().findViewById(R.id.recycler_view_user_accounts);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((TextView) rows.getChildAt(i).findViewById(R.id.text)).getText().toString().equals(text))
                return rows.getChildAt(i);
        throw new AssertionError("no row " + text + " on\n" + host.screen());
    }

    private void openAccounts(String... accounts) {
        // Accounts are stored as "server - account" strings, the same text each row shows.
        prefs.putArray("ServerAccountList", new ArrayList<>(Arrays.asList(accounts)));
        host.launch();
        menu("Settings");
        host.click("Change account");
    }

    @Test
    public void storedAccountsPickAndDelete() {
        // The version is stored for the server that is deleted later, so the null check on it
        // shows deletion removes it too.
        prefs.setServerVersion("a.example.com", "9.5.0");
        openAccounts("a.example.com - east", "b.example.com - west");
        // A plain click picks the account and returns to settings with its server filled in.
        accountRow("b.example.com - west").performClick();
        host.settle();
        assertEquals("b.example.com", prefs.getServer());
        assertEquals("west", prefs.getAccount());
        assertEquals("b.example.com", text(R.id.txtServer));

        host.click("Change account");
        // A long press followed by confirming the dialog deletes that row's account.
        accountRow("a.example.com - east").performLongClick();
        confirmDialog();
        assertEquals(Collections.singletonList("b.example.com - west"), prefs.GetAccountList());
        assertNull(prefs.getServerVersion("a.example.com"));
        assertFalse(host.screen(), host.screen().contains("a.example.com"));
    }

    @Test
    public void deleteTakesTheLongPressedRowOfAScrolledList() {
        // Thirty accounts, s0 to s29, are more than fit on screen, so the last one needs a scroll.
        String[] accounts = new String[30];
        for (int i = 0; i < accounts.length; i++)
            accounts[i] = "s" + i + ".example.com - a" + i;
        openAccounts(accounts);
        ((RecyclerView) host.top().findViewById(R.id.recycler_view_user_accounts)).scrollToPosition(29);
        host.settle();
        accountRow("s29.example.com - a29").performLongClick();
        confirmDialog();
        // 30 accounts minus the one deleted leaves 29.
        assertEquals(29, prefs.GetAccountList().size());
        assertFalse(prefs.GetAccountList().contains("s29.example.com - a29"));
    }

    @Test
    public void aboutShowsVersionAndCommunicator() {
        host.launch();
        menu("About");
        assertEquals(BuildConfig.VERSION_NAME, text(R.id.lblVersion));
        // The communicator serial is 32 characters, and About shows it unchanged.
        assertEquals(32, prefs.getCommunicatorSerial().length());
        assertEquals(prefs.getCommunicatorSerial(), text(R.id.lblCommID));
    }

    @Test
    public void techSupportShowsCopiesAndMailsTheLog() {
        host.launch();
        SupportLog.log("a line in the support log");
        menu("Tech support");
        assertTrue(text(R.id.lblData), text(R.id.lblData).contains("a line in the support log"));
        View email = host.top().findViewById(R.id.btnEmail);
        // Email stays disabled until the log has been copied.
        assertFalse(email.isEnabled());
        host.click("Copy");
        ClipboardManager clipboard = host.app.getSystemService(ClipboardManager.class);
        assertEquals(text(R.id.lblData), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(email.isEnabled());
        host.click("Email");
        assertEquals(Intent.ACTION_SENDTO, host.external.get(0).getAction());
        assertEquals("mailto:", host.external.get(0).getDataString());
        host.click("Clear");
        assertEquals("Cleared", text(R.id.lblData));
    }

    @Test
    public void everyThirdClearTogglesDeveloperMode() {
        host.launch();
        menu("Tech support");
        for (int i = 1; i <= 6; i++) {
            host.click("Clear");
            // The 3rd click turns dev mode on and the 6th turns it off. Clicks 3, 4 and 5 read
            // true, clicks 3 and 6 show the "DEV-MODE set to" text, and the other clicks show
            // "Cleared".
            assertEquals(i >= 3 && i < 6, prefs.getDevMode());
            assertEquals(i % 3 == 0 ? "DEV-MODE set to " + prefs.getDevMode() : "Cleared", text(R.id.lblData));
        }
    }

    @Test
    public void issueLinkStoresServerAccountAndIssue() {
        // The query parameters s, a and in become the server, the account and the issue number.
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://link.example.com/x?s=audit.example.com&a=north&in=4321")));
        assertTrue(host.top() instanceof MainActivity);
        assertEquals("4321", MainActivity.issueNum);
        assertEquals("audit.example.com", prefs.getServer());
        assertEquals("north", prefs.getAccount());
    }
}
