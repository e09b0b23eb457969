/*
 * Seeds two bonded classic devices and one stored BLE key with an alias, launches MainActivity,
 * and checks which keys the list shows and how the search view filters them.
 */
package com.dormerex.cyberlink;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.Menu;

import androidx.appcompat.widget.SearchView;

import com.dormerex.stubs.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsBondedClassicAndStoredBleKeysAndSearchFiltersThem() {
        AppHost host = new AppHost();
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        shadowOf(ba).setEnabled(true);
        BluetoothDevice classic = ba.getRemoteDevice("00:11:22:33:44:55");
        ShadowBluetoothDevice sd = shadowOf(classic);
        // The bonded device named like a key is listed under "CyberKey", while "Phone" is left out
        // of the list.
        sd.setName("K12A0B1C2");
        BluetoothDevice phone = ba.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(phone).setName("Phone");
        shadowOf(ba).setBondedDevices(new java.util.HashSet<>(java.util.Arrays.asList(classic, phone)));
        KeyValuePrefs prefs = new KeyValuePrefs(host.app);
        prefs.putBondedBLEDevice("66:55:44:33:22:11", "K0012ABCD");
        // The manual alias is shown above the serial on the BLE key's row.
        prefs.setDeviceManualAlias("66:55:44:33:22:11", "Front door");

        MainActivity main = (MainActivity) host.launch();

        String screen = host.screen();
        assertTrue(screen, screen.contains("Front door\n  K0012ABCD"));
        assertTrue(screen, screen.contains("CyberKey\n  K12A0B1C2"));
        assertFalse(screen, screen.contains("Phone"));

        Menu menu = shadowOf(main).getOptionsMenu();
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Lower-case "front" still matches the alias "Front door", and the classic key drops out.
        search.setQuery("front", false);
        // Lets the filter apply before the screen is read again.
        host.settle();
        screen = host.screen();
        assertTrue(screen, screen.contains("K0012ABCD"));
        assertFalse(screen, screen.contains("K12A0B1C2"));
    }
}
