/*
 * Shows the message given to wrkShowWarning and answers OK by posting CONFIRM to the worker
 * thread. It follows the same flow as the info screen but with a warning title.
 */
package com.dormerex.cyberlink;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dormerex.cyberlink.logic.AppEventType;

public class ShowWarningActivity extends CoordinatedActivity {
	public ShowWarningActivity() {
		super(R.string.warning);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_show_warning);
	}
	
	@Override
	public void wrkShowWarning(String warningMsg) {
		((TextView)findViewById(R.id.lblWarning)).setText(warningMsg);
	}
	
	public void onBtnOK(View v) {
		WorkerThread.instance.postAppEvent(AppEventType.CONFIRM);
	}

}
