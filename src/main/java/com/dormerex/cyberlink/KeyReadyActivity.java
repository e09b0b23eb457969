/*
 * Confirmation screen for a ready key. The worker calls wrkKeyReady to set the ready text and the
 * expiration summary, and can switch the image to its disabled form. OK posts CANCEL, leaving the
 * next screen to the worker.
 */
package com.dormerex.cyberlink;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormerex.cyberlink.logic.AppEventType;

public class KeyReadyActivity extends CoordinatedActivity {

    public KeyReadyActivity(){
        super(R.string.key_ready_title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key_ready);
    }

    @Override
    public void wrkKeyReady(String keyReady, boolean showDisabled, String expiration) {
        TextView lblReady = (TextView)findViewById(R.id.lblReady);
        lblReady.setText(keyReady);

        TextView lblSummary = (TextView)findViewById(R.id.lblSummary);
        lblSummary.setText(expiration);

        // The disabled image is only ever set here and nothing restores it, so it persists for
        // this activity instance.
        if(showDisabled){
            ImageView imgReady = (ImageView)findViewById(R.id.imgReady);
            imgReady.setImageResource(R.drawable.key_ready_disabled);
        }
    }

    public void onBtnOK(View v){
        WorkerThread.instance.postAppEvent(AppEventType.CANCEL);
    }

}
