/*
 * Finds and bonds the key whose serial the pending third party command names, then hands the
 * connection to the worker thread. beginScanning registers mReceiver and starts discovery, the
 * progress timer and a 15 s timeout. onFoundDevice bonds a matching key in one of two ways.
 * Classic keys use createBond and finish through the bond state broadcast. BLE keys use a BOND_BLE
 * event whose ExitAppEx leads to FinishThirdPartyConnection. endScanning and scanFailed share
 * currentlyScanning and foundBDev, and both finish the activity.
 */
package com.dormerex.cyberlink;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dormerex.cyberlink.logic.AppEvent;
import com.dormerex.cyberlink.logic.AppEventType;
import com.dormerex.cyberlink.logic.ExitAppEx;
import com.dormerex.cyberlink.logic.I18N;
import com.dormerex.cyberlink.logic.KeySerialType;
import com.dormerex.cyberlink.logic.SupportLog;
import com.dormerex.cyberlink.logic.Util;

import java.util.HashSet;
import java.util.regex.Pattern;

/**
 * Looks for the key named in MainActivity.thirdPartyCmd.keySerial. After bonding it posts
 * CONNECT_AND_SYNC and returns RESULT_CANCELED with originalRequest. On timeout without a match, or
 * when the key's pairing fails, it returns RESULT_OK with key_name.
 */
public class ThirdPartyScanActivity extends Activity {

	/**
	 * Drives only the progress bar. Its onFinish does nothing, and the timeout that ends the scan
	 * is the separate delayed task in beginScanning.
	 */
	private class ScanUserTimer {
		/**
		 * 15000 ms, so the bar's maximum is 150 and each second adds 10.
		 */
		int MAX_TIME = 15 * 1000;
		public CountDownTimer timer = new CountDownTimer(MAX_TIME, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// millisUntilFinished is the time left in ms. With 10000 ms left, time = 15 - 10 = 5 and progress
				// is 50 of the max of 150.
				int time = (int) (MAX_TIME / 1000 - millisUntilFinished / 1000);
				ProgressBar pbar = (ProgressBar) findViewById(R.id.progBar);
				pbar.setMax(MAX_TIME/100);
				pbar.setProgress(time*10);
			}

			@Override
			public void onFinish() {
			}
		};
	}

	public ScanUserTimer userTimer;
	/**
	 * Holds addresses already acted on in this scan, so a key reported more than once by discovery
	 * starts bonding only once. beginScanning clears it.
	 */
	private HashSet<String> distinctDevices;
	/**
	 * ACTION_FOUND feeds onFoundDevice. The found key reaching BOND_BONDED ends the scan, and its
	 * falling back to BOND_NONE (pairing refused or failed) fails it.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice bdev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				onFoundDevice(bdev);
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				int newState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
				BluetoothDevice bdev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				System.out.println("Bond state changed to " + newState);
				// foundBDev stays null until a match, and equals(null) is false. So bond changes
				// of other devices, or any that arrive before a match, do nothing.
				if (BluetoothDevice.BOND_BONDED == newState && bdev.equals(foundBDev)) {
					endScanning();
				} else if (BluetoothDevice.BOND_NONE == newState && bdev.equals(foundBDev)) {
					// Clearing foundBDev first lets scanFailed pass its null check and return
					// key_name at once.
					foundBDev = null;
					scanFailed();
				}
			}
		}
	};
	/**
	 * Set only after registerReceiver, so onDestroy unregisters only a receiver that was
	 * registered. Unregistering one that was not throws IllegalArgumentException.
	 */
	private boolean registeredReceiver;
	/**
	 * Each scan starts with foundBDev null.
	 */
	private boolean currentlyScanning;
	/**
	 * The matched key. endScanning and FinishThirdPartyConnection read its address and name, so
	 * they may run only after a match sets it.
	 */
	private BluetoothDevice foundBDev;
	private final Pattern keySerialPat = Util.keyDeviceNameMatcher();
	private static final int MY_PERMISSIONS_REQUEST_FOR_LOCATION = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_progress);

		((TextView) findViewById(R.id.lblHeader1)).setText(I18N._T(R.string.key_scan_search, MainActivity.thirdPartyCmd.keySerial));
		findViewById(R.id.lblFooter).setVisibility(View.GONE);
		findViewById(R.id.lblStatus).setVisibility(View.GONE);
		distinctDevices = new HashSet<String>();

		// Location permission is required for device discovery
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&&
				ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
		) {
			beginScanning();
		} else {
			requestLocationPermission(this);
		}
    }

	private void beginScanning()
	{
		if (isLocationEnabled()) {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// With no adapter, or with Bluetooth off, the activity finishes without setResult, so
			// the caller gets RESULT_CANCELED and no extras.
			if (adapter != null && adapter.isEnabled()) {
				distinctDevices.clear();
				foundBDev = null;
				IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
				filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
				registerReceiver(mReceiver, filter);
				registeredReceiver = true;

				adapter.startDiscovery();
				userTimer = new ScanUserTimer();
				userTimer.timer.start();
				currentlyScanning = true;

				// The timeout matches the 15 s progress timer. scanFailed runs even after a match
				// but only returns a result when foundBDev is null and none was returned yet.
				getWindow().getDecorView().getRootView().postDelayed(new Runnable() {
					@Override
					public void run() {
						ThirdPartyScanActivity.this.scanFailed();
					}
				}, 15 * 1000);
			} else {
				System.out.println("ThirdPartyScanActivity: no enabled adapter!");
				finish();
			}
		}
		else {
			SupportLog.log("Location permission is not enabled!");
			requestLocationPermission(this);
		}
	}

	private void scanFailed()
	{
		// Discovery is cancelled only while a scan is running, so a later call after endScanning,
		// onStop or an earlier failure skips the adapter.
		if (currentlyScanning) {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter != null) {
				adapter.cancelDiscovery();
			}
			currentlyScanning = false;
		}

		// Example: a classic key found at 4 s and still bonding at the 15 s timeout keeps
		// foundBDev set. Discovery stays stopped and the screen waits for the bond broadcast.
		if (foundBDev == null && !isFinishing()) {
			// bail out, give control back to the caller...
			String key;
			if (MainActivity.thirdPartyCmd != null && MainActivity.thirdPartyCmd.keySerial != null) {
				key = MainActivity.thirdPartyCmd.keySerial;
			} else {
				key = "Unknown";
			}

			MainActivity.thirdPartyCmd = null;	// Don't allow the pending command to execute after the connection comes in
			Intent returnIntent = new Intent();
			returnIntent.putExtra("key_name", key);
			setResult(RESULT_OK, returnIntent);
			finish();
		}
	}

	/**
	 * Checks the location permissions, requesting any that is missing.
	 */
	private boolean isLocationEnabled(){
		// Before Android M, permissions are granted at install, so this returns true with no
		// check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_FOR_LOCATION);
				return false;
			}
			else if (getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_FOR_LOCATION);
				return false;
			}
		}

		return true;
	}

	private void onFoundDevice(BluetoothDevice bdev) {
		final String name = bdev.getName();

		// A name must be present, match the key name pattern in full and equal the command's
		// serial exactly. Unnamed devices report a null name and are skipped.
		if (name != null && keySerialPat.matcher(name).matches() && name.equals(MainActivity.thirdPartyCmd.keySerial)) {
			String addr = bdev.getAddress();

			if (!distinctDevices.contains(addr)) {
				distinctDevices.add(addr);
				// TODO: should keep track of whether it's in bond list already??

				foundBDev = bdev;

				// For classic keys, discovery stops and createBond runs 500 ms later on the UI
				// thread. The outcome arrives as ACTION_BOND_STATE_CHANGED in mReceiver.
				if (KeySerialType.shouldUseBluetoothClassic(MainActivity.thirdPartyCmd.keySerial)) {
					BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
					adapter.cancelDiscovery();
					currentlyScanning = false;

					getWindow().getDecorView().getRootView().postDelayed(new Runnable() {
						@Override
						public void run() {
							bdev.createBond();
						}
					}, 500);
				} else {
					// For BLE keys, the event is handled directly rather than posted, so an
					// ExitAppEx it throws reaches the catch below. Discovery is not cancelled on
					// this path.
					try {
						// create BLE bond
						AppEvent appEv = new AppEvent(AppEventType.BOND_BLE);
						appEv.packageContext = this;
						appEv.bleDevice = bdev;
						appEv.auto = true;
						WorkerThread.instance.HandleAppEvent(appEv);
					} catch (ExitAppEx e) {
						FinishThirdPartyConnection(this);
					}
				}
			}
		} else {
			System.out.println("onFoundDevice: ignoring non-cyberkey named " + name);
		}

	}

	private void endScanning()
	{
		if (currentlyScanning) {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter != null) {
				adapter.cancelDiscovery();
			}
			currentlyScanning = false;
		}

		// The event carries the command, the key's address and name, the transport chosen from its
		// serial, and this activity as context.
		AppEvent appEv = new AppEvent(AppEventType.CONNECT_AND_SYNC);
		appEv.tpc = MainActivity.thirdPartyCmd;
		appEv.connectToAddr = foundBDev.getAddress();
		appEv.connectToName = foundBDev.getName();
		appEv.forceBTClassic = KeySerialType.shouldUseBluetoothClassic(MainActivity.thirdPartyCmd.keySerial);
		appEv.packageContext = this;
		WorkerThread.instance.postAppEvent(appEv);

		Intent returnIntent = new Intent();
		returnIntent.putExtra("originalRequest", appEv.tpc.originalRequest);
		setResult(RESULT_CANCELED, returnIntent);
		finish();
	}

	public void FinishThirdPartyConnection(Context context) {
		// Needs foundBDev set and thirdPartyCmd non-null. The address and name are stored as a
		// bonded BLE device before endScanning posts the connection.
		SupportLog.log("wkrBLEBondSuccess:" + foundBDev.getAddress() + " " + MainActivity.thirdPartyCmd.keySerial);
		KeyValuePrefs prefs = new KeyValuePrefs(context);
		prefs.putBondedBLEDevice(foundBDev.getAddress(), foundBDev.getName());
		endScanning();
	}

	/**
	 * context must be a ThirdPartyScanActivity because it is cast. The two permissions go out as
	 * separate requests with the same code.
	 */
	public static void requestLocationPermission(Context context)
	{
		// Request both location permissions through the given activity
		ActivityCompat.requestPermissions((ThirdPartyScanActivity)context, new String[] {
				Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_FOR_LOCATION);

		ActivityCompat.requestPermissions((ThirdPartyScanActivity)context, new String[] {
				Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_FOR_LOCATION);
	}

	/**
	 * Callback received when user responds to the permission request, starts scanning when granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Only the first result of each callback is checked. A grant reruns beginScanning, which
		// asks for any permission still missing. A denial starts nothing.
		boolean granted = (requestCode == MY_PERMISSIONS_REQUEST_FOR_LOCATION
				&& grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);

		if(granted) {
			beginScanning();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Discovery stops when the screen leaves the foreground, but the receiver stays registered
		// until onDestroy and the delayed timeout stays pending. A later scanFailed then skips the
		// adapter because currentlyScanning is false.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			adapter.cancelDiscovery();
		}
		currentlyScanning = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (registeredReceiver) {
			unregisterReceiver(mReceiver);
		}
		// Cancelled so the timer's ticks no longer reach the progress bar after destruction.
		if (userTimer != null) {
			userTimer.timer.cancel();
		}
	}

}
