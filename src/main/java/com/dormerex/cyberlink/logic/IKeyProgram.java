package com.dormerex.cyberlink.logic;

import android.content.Context;

public interface IKeyProgram {
	void echoTest();
	
	void processKey(Context c);
	/**
	 * Counterpart of processKey that takes no Context.
	 */
	void backgroundProcessKey();
	void activateKey();
	void deactivateKey();
	/**
	 * @param showErrorAlerts Set to true if this is being used in the UI and it helps to have error reports, false if being used only as a log feature.
	 */
	KeyStats gatherKeyStats(boolean showErrorAlerts);

}
