/*
 * Runs the settings "Test connection" flow against a local StandInServer and checks the
 * certificate trust prompt, the issue number prompt, communicator issue, the auth token and stored
 * server versions. Each test sets up the server, opens settings through testConnection, then
 * answers prompts and waits for the result screen. assertIssued checks both sides: the info text
 * on screen and the server's communicator record against the app's prefs. The server is closed
 * after every test.
 */
package com.dormerex.cyberlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.dormerex.cyberlink.logic.Util;
import com.dormerex.stubs.AppHost;
import com.dormerex.stubs.server.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.tls.HeldCertificate;

@RunWith(RobolectricTestRunner.class)
public class TestConnectionTest {
    private final StandInServer server = new StandInServer();
    private final AppHost host = new AppHost();
    private final KeyValuePrefs prefs = new KeyValuePrefs(host.app);

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /** From the key list: menu Settings, type server and account, Test connection. */
    private void testConnection(String server, String account) {
        // Launches MainActivity and runs the flow from there.
        testConnection(host.launch(), server, account);
    }

    /**
     * Takes an already started activity so a test can launch MainActivity with its own intent
     * first.
     */
    private void testConnection(Activity main, String server, String account) {
        shadowOf(main).getOptionsMenu().performIdentifierAction(3, 0);
        host.settle();
        ((EditText) host.top().findViewById(R.id.txtServer)).setText(server);
        ((EditText) host.top().findViewById(R.id.txtAccount)).setText(account);
        host.click("Test connection");
    }

    private void typeIssueNumber(String digits) {
        // Waits for the prompt first, so digits typed after a refusal land in the new prompt.
        host.waitForScreen(DigitPromptActivity.class);
        ((EditText) host.top().findViewById(R.id.txtDigits)).setText(digits);
        host.click("OK");
    }

    private void assertIssued() {
        host.waitForScreen(ShowInfoActivity.class);
        assertTrue(host.screen(), host.screen().contains("Server and account are valid and communicator is issued"));
        // Looks up the communicator by the app's own serial under "Acme"; it must be finished, and
        // the app's stored password shadow must match the server's base64 form.
        StandInServer.Communicator c = server.communicator(prefs.getCommunicatorSerial(), "Acme");
        assertEquals("Acme", c.account.name);
        assertTrue(c.finished);
        assertEquals(c.shadowBase64(), prefs.getCommPswdShadowString());
    }

    @Test
    public void firstTestTrustsTheCertificateAndIssuesTheCommunicatorNextTestGoesStraightThrough() {
        server.openIssueNumber("Acme", "12345678");
        testConnection(server.address(), "Acme");

        host.waitForScreen(UntrustedSSLPromptActivity.class);
        assertTrue(host.screen(), host.screen().contains("The server's certificate is not trusted."));
        host.click("Trust anyway");
        typeIssueNumber("12345678");

        assertIssued();
        assertEquals(server.certSignatureHex(), prefs.getTrustedCertSignature("https://" + server.address()));
        // The auth token is stored under the account's guid and must equal the one the server gave
        // this communicator.
        assertEquals(prefs.getAuthToken(server.account("Acme").guid), server.communicator(prefs.getCommunicatorSerial(), "Acme").authToken);

        host.click("OK");
        // The second test goes straight to the info screen: assertIssued waits for
        // ShowInfoActivity with no trust or digit prompt in between.
        testConnection(server.address(), "Acme");
        assertIssued();
    }

    @Test
    public void trustedServerGoesStraightThroughAndRefusesAWrongIssueNumber() {
        // Trusting the certificate beforehand skips the trust prompt, so the first screen is the
        // digit prompt.
        server.trustIn(prefs);
        server.openIssueNumber("Acme", "12345678");
        testConnection(server.address(), "Acme");

        typeIssueNumber("87654321");
        // A refused number shows this text, and the prompt is answered again with the right
        // number.
        host.waitFor("refusal", () -> host.screen().contains("Number was not accepted"));
        typeIssueNumber("12345678");

        assertIssued();
        // A checkAuth request must have sent the communicator's token in the x-auth-token header.
        assertTrue(host.screen(), server.requests.stream().anyMatch(r -> r.path.endsWith("checkAuth")
                && server.communicator(prefs.getCommunicatorSerial(), "Acme").authToken.equals(r.header("x-auth-token"))));
    }

    @Test
    public void legacyServerIssuesAndFinishesTheCommunicatorAndRefusesAWrongIssueNumber() {
        // With strongAuth off, the same issue flow and refusal must still end in a finished
        // communicator.
        server.strongAuth = false;
        server.trustIn(prefs);
        server.openIssueNumber("Acme", "12345678");
        testConnection(server.address(), "Acme");

        typeIssueNumber("87654321");
        host.waitFor("refusal", () -> host.screen().contains("Number was not accepted"));
        typeIssueNumber("12345678");

        assertIssued();
    }

    @Test
    public void issueNumberFromAnIssueLinkIsUsedWithoutAsking() {
        server.trustIn(prefs);
        server.openIssueNumber("Acme", "12345678");
        // The issue number arrives as the "Issue" extra, so no digit prompt is answered, and the
        // static field is null afterwards.
        testConnection(host.start(new Intent(host.app, MainActivity.class).putExtra("Issue", "12345678")), server.address(), "Acme");

        assertIssued();
        assertNull(MainActivity.issueNum);
    }

    @Test
    public void changedCertificateIsPromptedAgain() {
        // A newly built certificate's signature differs from the server's, so the app reports a
        // changed certificate, not an untrusted one.
        String old = Util.bytes2hex(new HeldCertificate.Builder().build().certificate().getSignature());
        prefs.setTrustedCertSignature("https://" + server.address(), old);
        server.openIssueNumber("Acme", "12345678");
        testConnection(server.address(), "Acme");

        host.waitForScreen(UntrustedSSLPromptActivity.class);
        assertTrue(host.screen(), host.screen().contains("The server's certificate has changed since you trusted it."));
        host.click("Trust anyway");
        typeIssueNumber("12345678");

        assertIssued();
    }

    @Test
    public void certificateDetailsThenAbortStoresNothing() {
        testConnection(server.address(), "Acme");
        host.waitForScreen(UntrustedSSLPromptActivity.class);
        host.click("Details");
        assertTrue(host.screen(), host.screen().contains("Certificate details") && host.screen().contains("127.0.0.1"));
        // Back from the details screen returns to the trust prompt, whose Abort goes home.
        host.back();
        host.waitForScreen(UntrustedSSLPromptActivity.class);
        host.click("Abort");

        host.waitForScreen(MainActivity.class);
        // Aborting stores no signature, and the server has no communicator.
        assertNull(prefs.getTrustedCertSignature("https://" + server.address()));
        assertTrue(server.communicators.isEmpty());
    }

    @Test
    public void eachServerKeepsItsVersionWhenOnesNameHoldsTheOthers() throws Exception {
        StandInServer a = null, b = null;
        // Port 5000 gives b port 50001, whose address text begins with a's. If either server
        // cannot bind, a is closed and the next port is tried until both exist.
        for (int port = 5000; b == null; port++) {
            try {
                a = new StandInServer(port);
                b = new StandInServer(port * 10 + 1); // b's name, 127.0.0.1:<port>1, holds a's
            } catch (RuntimeException portInUse) {
                if (a != null)
                    a.close();
                a = null;
            }
        }
        a.cawVersion = "9.5.0";
        b.cawVersion = "9.6.0";
        // Both servers close when the block ends, a first, since resources close in reverse order.
        try (StandInServer closeB = b; StandInServer closeA = a) {
            // b is tested before a, so a's run cannot overwrite b's stored version through the
            // shared address prefix.
            for (StandInServer s : new StandInServer[]{b, a}) {
                String account = s == a ? "Acme" : "Bolt";
                s.trustIn(prefs);
                s.openIssueNumber(account, "12345678");
                testConnection(s.address(), account);
                typeIssueNumber("12345678");
                host.waitForScreen(ShowInfoActivity.class);
                host.click("OK");
            }
        }
        // Each address keeps its own server's version.
        assertEquals("9.6.0", prefs.getServerVersion(b.address()));
        assertEquals("9.5.0", prefs.getServerVersion(a.address()));
    }

    @Test
    public void emptyServerAsksForTheSettings() {
        // An empty server field fails before any request and sends the user to the settings.
        testConnection("", "Acme");

        host.waitForScreen(ShowErrorActivity.class);
        assertTrue(host.screen(), host.screen().contains("Please use the settings button to specify your server"));
    }
}
