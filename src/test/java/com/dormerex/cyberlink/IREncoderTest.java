package com.dormerex.cyberlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.dormerex.stubs.AppHost;
import com.dormerex.stubs.server.CellnodeKeyRoutes;
import com.dormerex.stubs.server.StandInServer;
import com.dormerex.stubs.usb.IREncoderStandIn;
import com.dormerex.stubs.usb.LegacyKeyStandIn;
import com.dormerex.stubs.usb.StandInUsbDeviceConnection;
import com.dormerex.stubs.usb.StandInUsbManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInUsbManager.class, StandInUsbDeviceConnection.class})
public class IREncoderTest {
    private final AppHost host = new AppHost();
    private final StandInServer server = new StandInServer();
    private final IREncoderStandIn encoder = new IREncoderStandIn();

    @Before
    public void issuedCommunicator() {
        KeyValuePrefs prefs = new KeyValuePrefs(host.app);
        server.pointAppAt(prefs, "Main");
        server.trustIn(prefs);
        server.openIssueNumber("Main", "700001");
        MainActivity.issueNum = "700001";
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    private void enterDigits(String digits) {
        ((EditText) host.waitForScreen(DigitPromptActivity.class).findViewById(R.id.txtDigits)).setText(digits);
        host.click("OK");
    }

    @Test
    public void legacyKeyUploadsItsEventsAndTakesItsConfiguration() {
        LegacyKeyStandIn key = new LegacyKeyStandIn(0x6E, 0x0012ABCD, 1001, 1002, 1003);
        server.openIssueNumber("Main", "4242");
        encoder.hold(key);
        encoder.attach(host);
        enterDigits("4242");

        host.waitForScreen(KeyReadyActivity.class);
        CellnodeKeyRoutes.Key k = CellnodeKeyRoutes.of(server).keys.get("K0012ABCD");
        assertEquals(Arrays.asList(3, 4), k.eventUploads);
        assertArrayEquals(k.locklist(), key.locklist());
        assertArrayEquals(k.personality(), Arrays.copyOfRange(key.mem, 50, 63));
        assertEquals(0, key.mem[38] & 0x20);
        assertTrue(host.screen(), host.screen().contains("Uploaded 3 CyberKey events"));
    }
}
