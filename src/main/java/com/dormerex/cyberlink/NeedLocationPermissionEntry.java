/*
 * A placeholder list entry with no key address whose display text asks for location permission for
 * BLE.
 */
package com.dormerex.cyberlink;

import com.dormerex.cyberlink.logic.I18N;

class NeedLocationPermissionEntry extends UnpairedKeyEntry
{
	@Override
	public String toString()
	{
		return I18N._T(R.string.location_permission_is_required_for_ble);
	}
	
	public NeedLocationPermissionEntry() { super(null); }
}
