package com.dormerex.cyberlink;

import android.bluetooth.BluetoothDevice;

import com.dormerex.cyberlink.logic.I18N;

/**
 * <h2><code>UnpairedKeyEntry</code></h2>
 *
 * Item in the UI that represents a key that is not paired.
 *
 * Implements: {@link Comparable} to allow for sorting by device name.
 *
 * Overrides: {@link #compareTo(UnpairedKeyEntry)} to allow sorting by device name.
 * Overrides: {@link #toString()} to supply the text shown for this item in a list.
 */
class UnpairedKeyEntry implements Comparable<UnpairedKeyEntry>
{
	public BluetoothDevice bdev;
	public String name;

	/**
	 * Constructor
	 * @param d The BluetoothDevice
	 */
	public UnpairedKeyEntry(BluetoothDevice d) {
		bdev = d;
		// "?" covers both a null device and a device without a name, so compareTo never sees a
		// null name.
		if (d != null) name = bdev.getName();
        if (name == null) name = "?";
	}

	/**
	 * Override of super's toString() method
	 * @return The localized entry text with the device name and address,
	 * marked when the device is already paired.
	 */
	@Override
	public String toString() {
		// Needs a non-null bdev. The bond state is read on every call, so the text follows the
		// current pairing.
		if (bdev.getBondState() == BluetoothDevice.BOND_BONDED)
			return I18N._T(R.string.ble_device_enty_name_already_paired, name, bdev.getAddress());
		return I18N._T(R.string.ble_device_enty_name, name, bdev.getAddress());
	}

	/**
	 * Sorting by device name.
	 */
	public int compareTo(UnpairedKeyEntry other) {
		return this.name.compareTo(other.name);
	}
}
