/*
 * Device-less list entry whose text asks for the location permission BLE needs.
 */
package com.dormerex.cyberlink;

import com.dormerex.cyberlink.logic.I18N;

class BleNeedLocationPermissionEntry extends BleScanEntry
{
	public BleNeedLocationPermissionEntry()
	{
		super(null);
	}
	
	@Override
	public String toString()
	{
		return I18N._T(R.string.location_permission_is_required_for_ble);
	}
}
