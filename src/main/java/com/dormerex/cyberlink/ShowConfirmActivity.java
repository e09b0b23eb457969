/*
 * A confirmation screen. wrkShowConfirm fills in the prompt and both button labels, and each
 * button answers by posting to WorkerThread.instance. Confirm sends a CONFIRM event flagged as
 * yes, and cancel sends a bare CANCEL.
 */
package com.dormerex.cyberlink;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dormerex.cyberlink.logic.AppEvent;
import com.dormerex.cyberlink.logic.AppEventType;

public class ShowConfirmActivity extends CoordinatedActivity {
	public ShowConfirmActivity() {
		super(R.string.confirm_title);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_show_confirm);

		Button btn = (Button) findViewById(R.id.btnConfirm);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The yes flag travels on an AppEvent object, so this path builds one instead of
				// posting only the event type as cancel does.
				AppEvent appEv = new AppEvent(AppEventType.CONFIRM);
				appEv.confirmedYes = true;
				WorkerThread.instance.postAppEvent(appEv);
			}
		});
		btn = (Button) findViewById(R.id.btnCancel);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				WorkerThread.instance.postAppEvent(AppEventType.CANCEL);
			}
		});
	}

	/**
	 * confirmLabel labels the confirm button and cancelLabel labels the cancel button.
	 */
	@Override
	public void wrkShowConfirm(String prompt, String confirmLabel, String cancelLabel) {
		((TextView)findViewById(R.id.lblMessage)).setText(prompt);
		((Button)findViewById(R.id.btnConfirm)).setText(confirmLabel);
		((Button)findViewById(R.id.btnCancel)).setText(cancelLabel);
	}
}
