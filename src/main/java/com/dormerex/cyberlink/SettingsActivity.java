/*
 * Edits the app settings stored through KeyValuePrefs. onCreate uses stored state to decide
 * whether the change account link and the re-enable warnings button show. onStart copies stored
 * values into the fields. save() normalizes the server entry and writes the server, account,
 * Bluetooth mode, key/account choice and auto-disable. Auto-audit is the exception: onBtnAutoAudit
 * stores it at once and sets or cancels its repeating alarm, and save() never writes it.
 */
package com.dormerex.cyberlink;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dormerex.cyberlink.logic.AppEventType;
import com.dormerex.cyberlink.logic.SupportLog;
import com.dormerex.cyberlink.logic.Util;

/**
 * Settings screen. Values are loaded into the views in onStart and written back by save() on back,
 * on the keyboard's Done key, before a connection test, or before the battery optimization settings
 * open (onStart loads the values again on return).
 */
public class SettingsActivity extends ActivityWithActionBar implements TextView.OnEditorActionListener {
	/**
	 * Created once in onCreate. onStart, save() and several button handlers rely on onCreate
	 * having set it.
	 */
	private KeyValuePrefs prefs;

	public SettingsActivity() {
		super(R.string.settings);
	}

	/**
	 * The link and the warning button get their visibility only here, not in onStart, which is why
	 * onBtnRestoreWarnings relaunches the screen to refresh them.
	 */
	@Override
	/**
	 * Load up existing settings 
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		prefs = new KeyValuePrefs(this);
		
		// if any accounts are stored, enable "Change Account" hyperlink
		if(prefs.GetAccountList().size() > 0) {
			TextView txt = (TextView) findViewById(R.id.textView7);
			// Underline the text
			String locstring = getString(R.string.change_account);
			SpannableString content = new SpannableString(locstring);
			content.setSpan(new UnderlineSpan(), 0, locstring.length(), 0);
			txt.setText(content);
			txt.setVisibility(View.VISIBLE);
		}
		
		// re-enable warning
		Button btnReEnableWarnings = (Button) findViewById(R.id.btnReEnableWarnings);
		if(!prefs.getReminder()) {
			btnReEnableWarnings.setVisibility(View.VISIBLE);
		} else {
			btnReEnableWarnings.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Load up existing settings
	 */
	@Override
	protected void onStart() {
		super.onStart();
		EditText txtServer = (EditText)findViewById(R.id.txtServer);
		txtServer.setOnEditorActionListener(this);
		// A null value leaves the field as the layout defines it, and the account field below
		// works the same way.
		String server = prefs.getString("SERVER");
		if (server != null)
			txtServer.setText(server);

		EditText txtAccount = (EditText)findViewById(R.id.txtAccount);
		txtAccount.setOnEditorActionListener(this);
		String account = prefs.getString("ACCOUNT");
		if (account != null)
			txtAccount.setText(account);
		
		RadioButton rdoAutomatic = (RadioButton)findViewById(R.id.rdoBTModeAuto);
		RadioButton rdoClassic = (RadioButton)findViewById(R.id.rdoBTModeClassic);
		// Without BLE support, Classic is forced and Automatic is disabled. This matches save(),
		// where forceClassic is true in that case whatever the radios show.
		if (KeyValuePrefs.androidVersionSupportsBLE()) {
			boolean forceClassic = prefs.getForceBTClassic();
			rdoClassic.setChecked(forceClassic);
			rdoAutomatic.setChecked(!forceClassic);
		} else {
			rdoAutomatic.setChecked(false);
			rdoAutomatic.setEnabled(false);
			rdoClassic.setChecked(true);
		}
		
		// Key/Account pair
		CheckBox rememberKeyAccountCheckBox = (CheckBox) findViewById(R.id.rememberKeyAccountCheckBox);
		rememberKeyAccountCheckBox.setChecked(prefs.getRememberKeyAccount());

		CheckBox autoDisable = (CheckBox) findViewById(R.id.autoDisable);
		autoDisable.setChecked(prefs.getAutoDisable());
		
		CheckBox autoAudit = (CheckBox) findViewById(R.id.autoAudit);
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			autoAudit.setVisibility(View.VISIBLE);
			autoAudit.setChecked(prefs.getAutoAudit());
		} else {
			autoAudit.setVisibility(View.INVISIBLE);
		}
		// disable autoaudit if server does not suport it...
		if (server != null) {
			// disable audit if server info says so...
			String servVer = prefs.getServerVersion(server);
			// Every fallback path only hides the box: no server, no stored version for it, or a
			// version below 9.5.0. So it stays visible only on Android M and later.
			if (servVer != null) {
				// A negative comparison, as for a stored version ordered before 9.5.0, hides the
				// box. An equal 9.5.0 gives zero and leaves it shown.
				if (Util.compareVersionStrings(servVer, "9.5.0") < 0) {
					autoAudit.setVisibility(View.INVISIBLE);
				}
			} else {
				// no server version ==> don't display
				autoAudit.setVisibility(View.INVISIBLE);						
			}
		} else {
			// no server set ==> no feature
			autoAudit.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Runs before the default back handling closes the screen, so edits in the fields are kept
		// when leaving with back.
		save();
		super.onBackPressed();
	}
	
	/** 
	 * Write out settings 
	 */
	private void save() {
		EditText txtServer = (EditText) findViewById(R.id.txtServer);
		EditText txtAccount = (EditText) findViewById(R.id.txtAccount);
		
		String server = txtServer.getText().toString().trim();
		
		// strip any http:// or https:// prefix
		if(server.toLowerCase().startsWith("http://"))
			server = server.substring("http://".length());
		else if(server.toLowerCase().startsWith("https://"))
			server = server.substring("https://".length());

		// user still might put in a directory on the server...
		String addy = (server.indexOf('/') > 0) ? server.substring(0, server.indexOf('/')) : server;
		String acct = txtAccount.getText().toString().trim();
		
		prefs.setServer(addy);
		prefs.setAccount(acct);
		// Every save clears admin mode and sets RequestModeActivity.firstDisplay, even when no
		// field changed.
		prefs.setAdminMode(false);
		RequestModeActivity.firstDisplay = true;
		
		RadioButton rdoClassic = (RadioButton)findViewById(R.id.rdoBTModeClassic);
		boolean forceClassic = !KeyValuePrefs.androidVersionSupportsBLE() || rdoClassic.isChecked();
		prefs.setForceBTClassic(forceClassic);
		
		// Key/Account pair
		CheckBox rememberKeyAccountCheckBox = (CheckBox) findViewById(R.id.rememberKeyAccountCheckBox);
		prefs.setRememberKeyAccount(rememberKeyAccountCheckBox.isChecked());

		CheckBox autoDisable = (CheckBox) findViewById(R.id.autoDisable);
		prefs.setAutoDisable(autoDisable.isChecked());
	}

	/** 
	 * Test server button 
	 */
	public void onBtnTestConn(View v) {
		// Saving comes first, so the stored server and account match the fields when the test
		// event is posted.
		save();
		this.finish();
		
		if (WorkerThread.instance != null) {
			WorkerThread.instance.postAppEvent(AppEventType.TEST_SERVER_CONNECTION);
		}
		else {
			SupportLog.log("Worker thread stopped or was not initialized");
		}
	}

	/** 
	 * Capture "Done" event from the on-screen keyboard and save the data
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only Done is handled. Returning false for other actions leaves them to the default
		// editor handling.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			save();
			finish();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Show list of stored accounts
	 */
	public void onBtnListAccounts(View v)
	{
		// show the list of accounts
		Intent intent = new Intent(this, DisplayAccountListActivity.class);
		// Nothing is saved here. When this screen returns, onStart reloads the fields from the
		// stored values.
		startActivity(intent);
	}
	
	public void onBtnRestoreWarnings(View v) {
		// The screen is relaunched rather than updated in place, so the new onCreate hides the
		// button. finish() removes the old copy.
		prefs.setReminder(true);
		startActivity(new Intent(this, SettingsActivity.class));
		finish();
	}
	
	public void onBtnAutoDisable(View v) {
		CheckBox autoDisable = (CheckBox) findViewById(R.id.autoDisable);

		// The user is asked to open the exemption settings only when the box has just been
		// checked, on Android M or later, and the app is not already exempt from battery
		// optimizations. Unchecking does nothing here.
		if ( autoDisable.isChecked() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (!pm.isIgnoringBatteryOptimizations(getPackageName())) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(R.string.disable_optimization_title);
				dialog.setMessage(R.string.disable_optimization_msg);
				dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
						save();
						startActivity(intent);
					}
				});
				// Cancel and dismissal do nothing, so the box stays checked and is stored as on at
				// the next save.
				dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				});
				dialog.create().show();
			}
		}
	}

	public void onBtnAutoAudit(View v) {
		AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this, AutoAuditClass.class);
		
		intent.setAction("program.audit.timer");
		long tmr = 56789;
		// The request code works out to 56789. Both paths build the PendingIntent from the same
		// code, action and receiver class, so cancel() in the unchecked path matches the alarm set
		// when the box was checked.
		int requestCode = (int) Long.parseLong("" + tmr);
		PendingIntent pendingIntent;

		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			// FLAG_IMMUTABLE exists only from Android M, so older versions pass
			// FLAG_UPDATE_CURRENT alone.
			pendingIntent = PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			pendingIntent = PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		CheckBox cb = (CheckBox) findViewById(R.id.autoAudit);
		boolean checked = cb.isChecked();
		if(checked) {
			SupportLog.log("Setting alarm to auto-audit keys.");
			// Repeats every 300000 ms, that is 5 minutes, and RTC_WAKEUP lets the alarm wake the
			// device.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 300000, 300000, pendingIntent);
		} else {
			SupportLog.log("Auto audit is not set.");
			alarmManager.cancel(pendingIntent);			
		}
		// Stored immediately, because save() never writes this setting.
		prefs.setAutoAudit(checked);
	}
}
