package com.dormerex.cyberlink;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dormerex.cyberlink.logic.AppEventType;

/**
 * Asks for a lock at the programmer while the worker waits for one. Cancel posts CANCEL. Owns the
 * lock-admin logout timer, which starts here and restarts on each interaction with the lock view.
 */
public class ReadyForLockActivity extends CoordinatedActivity {
    public static LockHelper.LogoutUserTimer logoutTimer;

    public ReadyForLockActivity() {
        super(R.string.locks);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ready_for_device);

        if (logoutTimer != null)
            logoutTimer.timer.cancel();
        logoutTimer = new LockHelper.LogoutUserTimer(new KeyValuePrefs(this));
        logoutTimer.timer.start();
    }

    @Override
    public void wrkReadyForLock(String msg) {
        ((TextView) findViewById(R.id.lblReady)).setText(msg);
    }

    public void onBtnCancel(View v) {
        WorkerThread.instance.postAppEvent(AppEventType.CANCEL);
    }
}
