/*
 * Clears everything stored for one key and then removes its Bluetooth bond. On start it reads the
 * "devAddr" extra, removes that address's account, bonded-device record and both aliases, and then
 * looks the address up among the adapter's bonded devices. If no bond is found, it drops
 * KeyListViewAdapter.removeKeyEntry from keyValuesFiltered and closes at once. Otherwise it asks
 * the system to remove the bond and stays open until a broadcast reports BOND_NONE for that
 * address. The receiver is registered in onCreate and unregistered in onDestroy, so it covers the
 * whole time the activity is open.
 */
package com.dormerex.cyberlink;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.dormerex.cyberlink.logic.SupportLog;

import java.lang.reflect.Method;
import java.util.Set;

public class UnpairActivity extends ActivityWithActionBar {

    public UnpairActivity() {
        super(R.string.unpair);
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unpair);
		// register for BondStateChange event coming from the receiver below
		IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		registerReceiver(mReceiver, intentFilter);
    }

	@Override
	protected void onStart() {
		super.onStart();
        // The stored data is cleared before the bond lookup, so it is removed even when the device
        // turns out not to be bonded.
        String devAddr = getIntent().getStringExtra("devAddr");
		(new KeyValuePrefs(this)).removeAccountForKey(devAddr);
		(new KeyValuePrefs(this)).putBondedBLEDevice(devAddr, null);
        KeyValuePrefs keyValuePrefs = new KeyValuePrefs(this);
        keyValuePrefs.setDeviceAutoAlias(devAddr, null);
        keyValuePrefs.setDeviceManualAlias(devAddr, null);

		// Stays null when there is no adapter, when the address is not among the bonded devices,
		// or when reading them throws SecurityException.
		BluetoothDevice bDev = null;
		try {
			BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
			if (bt != null) {
				Set<BluetoothDevice> pairedDevices = bt.getBondedDevices();
				for (BluetoothDevice bdev : pairedDevices) {
					String addr = bdev.getAddress();
					if (addr.equals(devAddr)) {
						bDev = bdev;
						break;
					}
				}
			}
		} catch (SecurityException e) {
			SupportLog.log("Cannot get classic keys: " + e.getMessage());
		}
		// With no bond there is no state-change broadcast to wait for, so the list entry is
		// removed and the activity closes here.
		if (bDev == null) {
			KeyListViewAdapter.keyValuesFiltered.remove(KeyListViewAdapter.removeKeyEntry);
			finish();
		}
		else
			unbondDevice(bDev);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	// removeBond is not public API, so it is invoked by reflection
	private void unbondDevice(BluetoothDevice device) {
		try {
			// A null parameter-type array selects the no-argument removeBond; if the call fails it
			// is only logged, and the activity stays open.
			Method m = device.getClass().getMethod("removeBond", (Class[]) null);
			m.invoke(device, (Object[]) null);
		} catch (Exception e) {
			SupportLog.log("unbondDevice failed: " + e.toString());
		}
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action!=null && action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
				// ERROR is the value when the extra is missing. Only BOND_NONE of the device being
				// unpaired closes the activity.
				final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				System.out.println("Bond state changed to " + state);
				// Broadcasts about other devices, or about other states of this one, leave the
				// activity open.
				if (state == BluetoothDevice.BOND_NONE && device.getAddress().equals(getIntent().getStringExtra("devAddr")))
					finish();		// waiting was the whole point of this exercise
			}
		}
		};
}
