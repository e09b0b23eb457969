/*
 * Handles a VIEW link. When the link parses as valid, it stores the server hostname and account in
 * preferences and takes the issue number. It then always forwards to the main screen and closes
 * itself.
 */
package com.dormerex.cyberlink.logic;

import android.content.Intent;
import android.os.Bundle;

import com.dormerex.cyberlib.activities.BaseActivity;
import com.dormerex.cyberlink.CyberAuditUrl;
import com.dormerex.cyberlink.KeyValuePrefs;
import com.dormerex.cyberlink.MainActivity;

import java.net.MalformedURLException;

public class IssuePortableLinkActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stays null unless a valid link supplies an issue number, so the main screen may receive
        // a null extra.
        String passedIssueNumber = null;

        Intent passedData = getIntent();
        if (Intent.ACTION_VIEW.equals(passedData.getAction())) {
            String passedString;

            try {
                passedString = passedData.getDataString();

                CyberAuditUrl url = new CyberAuditUrl(passedString);
                if (url.isValid()) {
                    String hostname = url.getHostname();
                    String account = url.getAccount();
                    passedIssueNumber = url.getIssueNum();

                    KeyValuePrefs prefs = new KeyValuePrefs(this);
                    prefs.setServer(hostname);
                    prefs.setAccount(account);
                } else {
                    // Thrown so that an invalid link takes the same logging path as a missing data
                    // string.
                    throw new MalformedURLException("URL was not valid.");
                }

            } catch (NullPointerException | MalformedURLException ex) {

                SupportLog.log("Unable to get passed data: \n" + ex.getMessage());

            }
        }

        Intent mainActivityIntent = new Intent(this, MainActivity.class);
        mainActivityIntent.putExtra("Issue", passedIssueNumber);
        startActivity(mainActivityIntent);
        // Finishing removes this routing screen once the main screen has been started.
        finish();

    }
}
