package com.dormerex.cyberlink;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dormerex.cyberlink.logic.I18N;
import com.dormerex.cyberlink.logic.SupportLog;

/**
 * Show the "about" page
 */
public class AboutActivity extends ActivityWithActionBar {
    public AboutActivity() {
        // Passes the screen title resource to the action-bar base class.
        super(R.string.about_title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        boolean hasUsb = getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
        findViewById(R.id.lblUsbHostMode).setVisibility(hasUsb ? View.GONE : View.VISIBLE);

        // "?" stays on screen if the package lookup fails. The lookup error is written to the
        // support log instead.
        String versionName = "?";
        try {
            PackageInfo pi = getPackageManager().getPackageInfo("com.dormerex.cyberlink", 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            SupportLog.log(e.toString());
        }
        ((TextView) findViewById(R.id.lblVersion)).setText(versionName);

        // The communicator serial is read from preferences each time the screen is created.
        KeyValuePrefs prefs = new KeyValuePrefs(this);
        ((TextView) findViewById(R.id.lblCommID)).setText(prefs.getCommunicatorSerial());

        ((TextView) findViewById(R.id.lblCopyright)).setText(I18N._T(R.string.dormerex_copyright, "2017-2021"));
    }
}
