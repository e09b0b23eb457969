/*
 * Builds a support report on creation: a help text, the app's version name and the lines held by
 * SupportLog, all in one label. Copy puts the label text on the clipboard and enables the email
 * button, which opens a mail app with a placeholder body for pasting. Clear empties the log, and
 * every third clear within one instance flips developer mode.
 */
package com.dormerex.cyberlink;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dormerex.cyberlink.logic.I18N;
import com.dormerex.cyberlink.logic.SupportLog;

public class TechSupportActivity extends ActivityWithActionBar  {
	
	/**
	 * Counts clears since creation. A recreated activity starts again at zero.
	 */
	private int nTimesCleared;
	
	public TechSupportActivity() {
		super(R.string.tech_support);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tech_support);
		
		// The 128 K character capacity is only a starting size, and the builder grows if the log
		// is longer.
		StringBuilder sb = new StringBuilder(128*1024);
		sb.append(I18N._T(R.string.if_you_are_having_trouble_contact_tech_support));
		
		String verName = "?";
		try {
			// If the lookup fails, the version shows as ? and the error goes to the log.
			PackageInfo pi = getPackageManager().getPackageInfo("com.dormerex.cyberlink", 0);
			verName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			SupportLog.log(e.toString());
		}
		sb.append(I18N._T(R.string.tech_support_app_name_and_version, verName));
		
		SupportLog.getLines(sb);
		
		((TextView)findViewById(R.id.lblData)).setText(sb.toString());
		((Button)findViewById(R.id.btnEmail)).setEnabled(false);
	}
	
	public void onBtnClear(View v) {
		TextView tv = (TextView)findViewById(R.id.lblData);
		SupportLog.clear();
		
		tv.setText(R.string.cleared);
		
		// every third clear toggles developer mode
		nTimesCleared++;
		// Example: the first two presses show the cleared text. The third resets the count to 0
		// and shows the new developer mode value instead.
		if( (nTimesCleared % 3) == 0) {
			nTimesCleared = 0;
			KeyValuePrefs prefs = new KeyValuePrefs(this);
			boolean devMode = !prefs.getDevMode();
			prefs.setDevMode(devMode);
			tv.setText("DEV-MODE set to " + devMode);
		}
	}
	
	public void onBtnCopy(View v) {
		TextView tv = (TextView)findViewById(R.id.lblData);
		
		ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("CyberAudit Link Support", tv.getText());
		clipboard.setPrimaryClip(clip);
		
		((Button)findViewById(R.id.btnEmail)).setEnabled(true);
	}
	
	public void onBtnEmail(View v) {
		try {
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, "CyberAudit Link Technical Support Log");
			intent.putExtra(Intent.EXTRA_TEXT, "(Paste here)");
			intent.setData(Uri.parse("mailto:")); // only email apps should handle this
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);         
			startActivity(intent);
		} catch(ActivityNotFoundException ex) {
				// With no app for mailto links, the failure is only logged.
				SupportLog.log("Could not send email: " + ex);
		}
	}
}
