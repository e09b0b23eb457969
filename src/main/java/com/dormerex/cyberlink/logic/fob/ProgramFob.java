/*
 * Programs a fob by connecting to both web services, logging the server properties and the
 * communicator's time zone, and then passing the encoder to FobWebService.configFob. A
 * KeyCommandError is reported to the coordinator as a fatal error. Cancellation, device command
 * failures, IO errors and JSON errors are rethrown as ShowErrorEx carrying the original message.
 */
package com.dormerex.cyberlink.logic.fob;

import com.dormerex.cyberlib.common.ICancellable;
import com.dormerex.cyberlink.KeyValuePrefs;
import com.dormerex.cyberlink.R;
import com.dormerex.cyberlink.WorkerThread;
import com.dormerex.cyberlink.logic.BothWebServices;
import com.dormerex.cyberlink.logic.CellnodeWebService;
import com.dormerex.cyberlink.logic.Gen2WebService;
import com.dormerex.cyberlink.logic.I18N;
import com.dormerex.cyberlink.logic.IREncoder10;
import com.dormerex.cyberlink.logic.KeyCommandError;
import com.dormerex.cyberlink.logic.ProgramScriptableKey;
import com.dormerex.cyberlink.logic.ShowErrorEx;
import com.dormerex.cyberlink.logic.SupportLog;
import com.dormerex.cyberlink.logic.WorkerContext;

import java.io.IOException;

import org.json.JSONException;

public class ProgramFob {

	private final WorkerContext workerCtx;
	private final KeyValuePrefs appSettings;
	/**
	 * Assigned in processFob before loadServerProperties reads it, so calling loadServerProperties
	 * earlier would use a null reference.
	 */
	private CellnodeWebService webservice;

	public ProgramFob(WorkerContext workerCtx, KeyValuePrefs appSettings)
	{
		this.workerCtx = workerCtx;
		this.appSettings = appSettings;
	}

	public void processFob(IREncoder10 ctl)
	{
		BothWebServices both = ProgramScriptableKey.connectToWebServices(workerCtx, appSettings);
		Gen2WebService g2ws = both.g2ws;
		webservice = both.cnws;

		try
		{
			// Get our cellnode properties
			loadServerProperties();

			WorkerThread.instance.getCoordinator().wrkProgress(I18N._T(R.string.checking_communicator));
			// The communicator's time zone field is passed to getTimeZoneJSON, so this logging
			// makes two web calls before the fob is touched.
			SupportLog.log("Time Zone "+g2ws.getTimeZoneJSON(g2ws.getCommunicatorInfo().timezone));

			configureFob(ctl);
		}
		catch (KeyCommandError e)
		{
			// The fatal message tells a removed key apart from any other key communication
			// failure.
			if (e.isKeyGone())
				WorkerThread.instance.getCoordinator().wrkOnFatalError(I18N._T(R.string.key_was_removed));
			else
				WorkerThread.instance.getCoordinator().wrkOnFatalError(I18N._T(R.string.problem_communicating_with_key_try_again));
		}
		catch (ICancellable.CancelException | DeviceCmdFailedException | IOException | JSONException ex)
		{
			// Each of these exceptions loses its type here, and only its message reaches
			// ShowErrorEx.
			throw new ShowErrorEx(ex.getMessage());
		}
	}

	private void configureFob(IREncoder10 ctl) throws ICancellable.CancelException, DeviceCmdFailedException, IOException, JSONException
	{
		WorkerThread.instance.getCoordinator().wrkProgress("Getting fob info");
		// A new FobWebService is built on every call, using the same worker context and settings.
		FobWebService fws = new FobWebService(workerCtx, appSettings);
		fws.configFob(ctl);
	}

	private void loadServerProperties()
	{
		// Checks for cancellation before making the server request.
		workerCtx.CheckCancel();
		SupportLog.log("Server is "+webservice.getServerProperties().infoStr());
	}
}
