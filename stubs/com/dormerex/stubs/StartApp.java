// The start command's entry (README): boots the app from its launcher under Robolectric through
// AppHost and prints what the first screen shows. Run with mvn test -Dtest=StartApp.
package com.dormerex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        AppHost host = new AppHost();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        host.launch();
        System.out.println(host.screen());
    }
}
