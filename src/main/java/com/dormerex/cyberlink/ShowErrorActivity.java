/*
 * Shows the fatal error text passed to wrkOnFatalError and offers a Settings menu item. Its OK
 * button posts CANCEL to the worker thread, not CONFIRM as the info and warning screens do.
 */
package com.dormerex.cyberlink;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.dormerex.cyberlink.logic.AppEventType;

public class ShowErrorActivity extends CoordinatedActivity 
{
	public ShowErrorActivity() {
		super(R.string.error);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_error);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Intent intent;
		intent = new Intent(this, SettingsActivity.class);
		// Group, id and order are all 0. The attached intent opens SettingsActivity when the item
		// is chosen.
		menu.add(0, 0, 0, R.string.settings).setIntent(intent);
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void wrkOnFatalError(String errorMsg) {
		((TextView)findViewById(R.id.lblError)).setText(errorMsg);
	}
	
	public void onBtnOK(View v) {
		WorkerThread.instance.postAppEvent(AppEventType.CANCEL);
	}
}
