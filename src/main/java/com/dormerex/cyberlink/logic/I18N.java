/*
 * Fetches Android string resources and fills numbered {0}, {1} placeholders; init must be called
 * before any _T call.
 */
package com.dormerex.cyberlink.logic;

import android.content.res.Resources;

public class I18N {
	private static Resources resources;
	
	public static void init(Resources res) {
		if (resources == null)
			resources = res;
	}
	
	public static String _T(int resid, Object... args) {
		if (resources == null)
			throw new RuntimeException("Forgot to initialize i18n");
		
		// Extremely cheap way to parameterize strings.
		String str = resources.getString(resid);
		// Each {i} becomes args[i].toString(), so a null argument throws; placeholders with no
		// matching argument stay as written.
		for (int i = 0; i < args.length; i++)
			str = str.replace("{" + i + "}", args[i].toString());
		return str;
	}
}
