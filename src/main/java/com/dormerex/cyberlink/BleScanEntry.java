/*
 * Wraps a scanned Bluetooth device for a list, labelling it with name and address and sorting
 * entries by name.
 */
package com.dormerex.cyberlink;

import android.bluetooth.BluetoothDevice;

import com.dormerex.cyberlink.logic.I18N;

class BleScanEntry implements Comparable<BleScanEntry>
{
	public BluetoothDevice bdev;
	public String keySerial;
	
	public BleScanEntry(BluetoothDevice bluetoothDevice)
	{
		bdev = bluetoothDevice;
		if (bdev != null)
			keySerial = bdev.getName();
		// A missing device or name becomes "?".
		if (keySerial == null)
			keySerial = "?";
	}
	
	@Override
	public String toString()
	{
		// Needs a non-null bdev; entries built without a device override this.
		return I18N._T(R.string.ble_device_enty_name, keySerial, bdev.getAddress());
	}
	
	@Override
	public int compareTo(BleScanEntry bleScanEntry)
	{
		return keySerial.compareTo(bleScanEntry.keySerial);
	}
}
