/*
 * One row in the paired-key list: toString shows the name over the serial, and sorting is by name.
 * Real keys take the device alias from KeyValuePrefs when set, otherwise the localized Cyberkey
 * label. The type-only constructor makes a "PLACEHOLDER" entry with an empty serial and no name.
 */
package com.dormerex.cyberlink;

import com.dormerex.cyberlink.logic.I18N;

class PairedKeyEntry  implements Comparable<PairedKeyEntry>
{
	public PairedKeyEntryType type;
	public String name;
	public String keySerial, addr;
	
	PairedKeyEntry(PairedKeyEntryType type)
	{
		this.addr = "PLACEHOLDER";
		this.type = type;		
		this.keySerial = "";
	}

	PairedKeyEntry(final String addr, final String keySerial, KeyValuePrefs prefs)
	{
		type = PairedKeyEntryType.Cyberkey;
		this.addr = addr;
		final String deviceAlias = prefs.getDeviceAlias(addr);
		//if device alias is set use that otherwise use the Cyberkey #
		if (deviceAlias != null)
			this.name = deviceAlias;
		else
			this.name = I18N._T(R.string.cyberkey);

		this.keySerial = keySerial;
	}

	// build display
	@Override
	public String toString()
	{
		return name +"\n"+ keySerial;
	}
	
	// put in alphabetical order
	@Override
	public int compareTo(PairedKeyEntry k)
    {
        // Uses String.compareTo, so the ordering is case-sensitive.
        return this.name.compareTo(k.name);
    }	
}
