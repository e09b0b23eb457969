/*
 * Shows the message given to wrkShowInfo and posts CONFIRM to the worker thread when OK is
 * pressed.
 */
package com.dormerex.cyberlink;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dormerex.cyberlink.logic.AppEventType;

public class ShowInfoActivity extends CoordinatedActivity  
{
	public ShowInfoActivity() {
		super(R.string.info_title);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_show_info);
	}

	@Override
	/* State change events */
	public void wrkShowInfo(String infoMsg) {
		((TextView)findViewById(R.id.lblInfo)).setText(infoMsg);
	}
	
	/**
	 * The event carries no data beyond the CONFIRM type.
	 */
	public void onBtnOK(View v) {
		WorkerThread.instance.postAppEvent(AppEventType.CONFIRM);
	}
	
}
