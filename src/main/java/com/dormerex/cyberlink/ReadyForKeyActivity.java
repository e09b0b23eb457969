package com.dormerex.cyberlink;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dormerex.cyberlink.logic.AppEventType;

/**
 * Asks for a key or fob at the IR encoder while the worker waits for one. Cancel posts CANCEL.
 */
public class ReadyForKeyActivity extends CoordinatedActivity {

    public ReadyForKeyActivity() {
        super(R.string.cyberkey);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ready_for_device);
    }

    @Override
    public void wrkReadyForKey(String msg) {
        ((TextView) findViewById(R.id.lblReady)).setText(msg);
    }

    public void onBtnCancel(View v) {
        WorkerThread.instance.postAppEvent(AppEventType.CANCEL);
    }
}
