/*
 * Collects a one-time code for two-factor lock login and posts it to WorkerThread in an
 * AUTHENTICATE_TWO_FACTOR event. wrkMoveToTwoFactor sets the lock ID sent with the code, so until
 * it runs that ID is null. Back returns to LockLoginActivity.
 */
package com.dormerex.cyberlink;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.dormerex.cyberlink.logic.AppEvent;
import com.dormerex.cyberlink.logic.AppEventType;

public class LockTwoFactorActivity extends CoordinatedActivity implements TextView.OnEditorActionListener {
    public LockTwoFactorActivity() {
        super(R.string.two_factor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lock_twofa);
        ((TextView) findViewById(R.id.otp)).setOnEditorActionListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        // Starts the login screen and finishes this one, so it does not stay on the back stack.
        startActivity(new Intent(this, LockLoginActivity.class));
        finish();
    }

    /**
     * It is set only by wrkMoveToTwoFactor, which ignores authReply.
     */
    private String lockID;

    public void onBtnSubmit(View view) {
        TextView yourOTP = findViewById(R.id.otp);

        AppEvent evt = new AppEvent(AppEventType.AUTHENTICATE_TWO_FACTOR);
        // The code is trimmed but not checked here; an empty code is sent as is.
        evt.otp = yourOTP.getText().toString().trim();
        evt.lastLockID = lockID;

        WorkerThread.instance.postAppEvent(evt);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done on the code keyboard finishes the activity without submitting the code.
        if(actionId == EditorInfo.IME_ACTION_DONE){
            finish();
            return true;
        }

        return false;
    }

    @Override
    public void wrkMoveToTwoFactor(String authReply, String lastLockID) {
        lockID = lastLockID;
    }
}
