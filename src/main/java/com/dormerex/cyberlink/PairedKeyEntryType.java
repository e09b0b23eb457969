/*
 * Kinds of paired-key row, each carrying an icon drawable and a layout height; Cyberkey is the
 * only kind and uses wrap-content height.
 */
package com.dormerex.cyberlink;

import android.view.ViewGroup.LayoutParams;

enum PairedKeyEntryType
{
	Cyberkey(R.drawable.key_icon, LayoutParams.WRAP_CONTENT);
	
	public final int iconResource, heightLayoutParam;
	PairedKeyEntryType(final int iconResource, final int heightLayoutParam) 
	{ 
		this.iconResource = iconResource; 
		this.heightLayoutParam = heightLayoutParam;
	}
}
