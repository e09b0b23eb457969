package com.dormerex.cyberlink;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dormerex.cyberlink.logic.AppEventType;

/**
 * Asks how to use the lock programmer: standard sync, or lock administration after a log in.
 * After the first choice later displays go on in the chosen mode, until settings are saved, the
 * admin logs out or backs out of the log in.
 */
public class RequestModeActivity extends CoordinatedActivity {
    public static boolean firstDisplay = true;

    public RequestModeActivity() {
        super(R.string.locks);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_mode);
    }

    @Override
    public void wrkRequestMode() {
        if (!firstDisplay)
            WorkerThread.instance.postAppEvent(AppEventType.LOCK_SYNC);
    }

    public void onBtnStandard(View v) {
        firstDisplay = false;
        new KeyValuePrefs(this).setAdminMode(false);
        WorkerThread.instance.postAppEvent(AppEventType.LOCK_SYNC);
    }

    public void onBtnAdmin(View v) {
        firstDisplay = false;
        startActivity(new Intent(this, LockLoginActivity.class));
        finish();
    }
}
