// The start command's entry (README): boots the app from its launcher under Robolectric through
// AppHost, with the management server stand-in and a stand-in BLE key paired before, and prints
// what the first screen shows. Run with mvn test -Dtest=StartApp.
package com.dormerex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.dormerex.cyberlink.KeyValuePrefs;
import com.dormerex.stubs.key.BleKeyRadio;
import com.dormerex.stubs.key.StandInKey;
import com.dormerex.stubs.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        try (StandInServer server = new StandInServer()) {
            StandInKey key = new StandInKey(114, 3, 5, 0x1034ABCDL);
            BleKeyRadio radio = new BleKeyRadio(key, "66:55:44:33:22:11");
            KeyValuePrefs prefs = new KeyValuePrefs(host.app);
            server.pointAppAt(prefs, "Main");
            prefs.putBondedBLEDevice(radio.device.getAddress(), key.serial());
            host.launch();
            System.out.println(host.screen());
        }
    }
}
