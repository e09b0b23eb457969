/*
 * Screen for a connected key: its buttons post events to the shared WorkerThread, and the worker
 * calls back wrkShowConnectedMenu and wrkShowKeyStats to fill in the labels. The lblKeyInfo label
 * is shared. It holds the firmware, battery and account text, then the "please wait" placeholder,
 * then the expiration summary, and each write replaces the last.
 */
package com.dormerex.cyberlink;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dormerex.cyberlink.logic.AppEventType;
import com.dormerex.cyberlink.logic.I18N;
import com.dormerex.cyberlink.logic.KeyBasicInfo;
import com.dormerex.cyberlink.logic.KeyStats;

public class ConnectedActivity extends CoordinatedActivity {

    public ConnectedActivity(){
        super(R.string.connected_title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connected);

        System.out.println("Creating ConnectedActivity");

        // do we need to show the button for development mode?
        KeyValuePrefs prefs = new KeyValuePrefs(this);
        // When dev mode is off the echo-test button keeps whatever visibility the layout gives it;
        // this line only ever reveals it.
        if(prefs.getDevMode()){
            findViewById(R.id.btnCommTest).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void wrkShowConnectedMenu(KeyBasicInfo key, String devAddr){
        TextView lblConnected = findViewById(R.id.lblConnected);
        lblConnected.setText(I18N._T(R.string.connected_to_key, key.keyId.ToShortId('K')));

        // Battery millivolts are divided by 1000 and formatted with one decimal, so 3700 becomes
        // "3.7v".
        String txt = I18N._T(R.string.firmware_v_battery, key.keyId.firmwareMajor, key.keyId.firmwareMinor, String.format("%2.1fv", key.battMilliVolts / 1000f));

        KeyValuePrefs prefs = new KeyValuePrefs(this);

        // The server and account line is prefixed only when remembering is on and an account is
        // stored under this device address; otherwise only firmware and battery are shown.
        if(prefs.getRememberKeyAccount()) {
            ServerAccount sa = prefs.getAccountForKey(devAddr);
            if (sa != null) {
                txt = sa.Server + " - " + sa.Account + "\n " + txt;
            }
        }

        TextView lblKeyInfo = findViewById(R.id.lblKeyInfo);
        lblKeyInfo.setText(txt);
    }

    @Override
    public void wrkShowKeyStats(KeyStats stats){
        TextView lblKeyInfo = findViewById(R.id.lblKeyInfo);
        lblKeyInfo.setText(stats.summarizeExpiration(true));
    }

    public void onBeepClick(View v){
        WorkerThread.instance.postAppEvent(AppEventType.BEEP);
    }

    public void onConfigureClick(View v){
        WorkerThread.instance.postAppEvent(AppEventType.CONFIGURE_KEY);
    }

    public void onBtnActivate(View v){
        WorkerThread.instance.postAppEvent(AppEventType.ACTIVATE_KEY);
    }

    public void onBtnDeactivate(View v){
        WorkerThread.instance.postAppEvent(AppEventType.DEACTIVATE_KEY);
    }

    public void onBtnCommTest(View v){
        WorkerThread.instance.postAppEvent(AppEventType.ECHO_TEST);
    }

    public void onBtnShowExpiration(View v){
        TextView lblKeyInfo = findViewById(R.id.lblKeyInfo);
        // The placeholder stays until the worker answers GATHER_KEY_STATS through wrkShowKeyStats,
        // which overwrites this same label.
        lblKeyInfo.setText(R.string.please_wait);
        WorkerThread.instance.postAppEvent(AppEventType.GATHER_KEY_STATS);
    }

}
