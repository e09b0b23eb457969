/*
 * Runs one background thread that takes AppEvents from a bounded queue and dispatches them through
 * HandleAppEvent to handlers that connect to keys over BLE or Bluetooth Classic, drive an IR
 * encoder or lock programmer, or exchange lock data with the server. Other threads queue work with
 * postAppEvent. Handlers that wait on hardware or the user pull later events from the same queue
 * through CheckAppEvent and CheckCancel, so a CANCEL or STOP posted mid-operation is thrown from
 * inside the running handler. The run loop turns each exception type into a UI outcome and ends
 * only on StopException. The static clp2 links two events: LOCK_SYNC uses the programmer stored by
 * an earlier USE_LOCK_PROGRAMMER event.
 */
package com.dormerex.cyberlink;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Pair;

import com.dormerex.cyberlink.ble.BLEKeyConnection;
import com.dormerex.cyberlink.ble.BleDisconnectedEx;
import com.dormerex.cyberlink.ble.BleIOException;
import com.dormerex.cyberlink.ble.MicrochipBLETransparentUartIO;
import com.dormerex.cyberlink.btclassic.BluetoothClassicKeyConnection;
import com.dormerex.cyberlink.logic.AppEvent;
import com.dormerex.cyberlink.logic.AppEventType;
import com.dormerex.cyberlink.logic.CancelChecker;
import com.dormerex.cyberlink.logic.CancelException;
import com.dormerex.cyberlink.logic.CyberKey3Commands;
import com.dormerex.cyberlink.logic.CyberLockProgrammer2;
import com.dormerex.cyberlink.logic.DeviceCmdFailedEx;
import com.dormerex.cyberlink.logic.ExitAppEx;
import com.dormerex.cyberlink.logic.I18N;
import com.dormerex.cyberlink.logic.IKeyConnection;
import com.dormerex.cyberlink.logic.IKeyProgram;
import com.dormerex.cyberlink.logic.IREncoder10;
import com.dormerex.cyberlink.logic.KeyCommandError;
import com.dormerex.cyberlink.logic.LockCmdEx;
import com.dormerex.cyberlink.logic.LockCmdResponse;
import com.dormerex.cyberlink.logic.ProgramLegacyKey;
import com.dormerex.cyberlink.logic.ProgramScriptableKey;
import com.dormerex.cyberlink.logic.ReturnToThirdPartyAppEx;
import com.dormerex.cyberlink.logic.ScriptPacketEx;
import com.dormerex.cyberlink.logic.ServerHttpEx;
import com.dormerex.cyberlink.logic.ShowErrorEx;
import com.dormerex.cyberlink.logic.StopException;
import com.dormerex.cyberlink.logic.SupportLog;
import com.dormerex.cyberlink.logic.UseCyberLockProgrammer;
import com.dormerex.cyberlink.logic.Util;
import com.dormerex.cyberlink.logic.DormerexLongId;
import com.dormerex.cyberlink.logic.WorkerContext;
import com.dormerex.cyberlink.logic.WorkerUpdateUI;
import com.dormerex.cyberlink.logic.fob.FobInfo;
import com.dormerex.cyberlink.logic.fob.ProgramFob;
import com.dormerex.cyberlink.logic.gen1lock.gen1lock;
import com.dormerex.cyberlink.logic.gen2lock.ConfigPlan;
import com.dormerex.cyberlink.logic.lock_data_update.LockAdminComm;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

////////////////////////////////////////
public class WorkerThread extends Thread implements WorkerContext, CancelChecker
{
	// use this to prevent issues with server compatibility
	public static final String currentServerLimit = "9.4.0";

	/**
	 * Handlers reach the coordinator through this static field rather than through this, so it
	 * must point at the running worker before events are handled.
	 */
	public static WorkerThread instance;

	/**
	 * Handlers both read and overwrite the server and account here, so a remembered key or a
	 * third-party command can switch the active account for all later events.
	 */
	private final KeyValuePrefs appSettings;
	private final ArrayBlockingQueue<AppEvent> msgQ;
	private final WorkerUpdateUI workerUpdateUI;
	private final ActivityCoordinator coordinator;

	//lock programmer
	private static CyberLockProgrammer2 clp2;

	public static String loginNumber;
	/**
	 * Marker searched for in the authentication reply to decide whether a second factor is
	 * required.
	 */
	public static final String twoFactor = "Two-Factor";
	
	///////////////////
	public WorkerThread(WorkerUpdateUI workerUpdateUI, KeyValuePrefs appSettings,
	                    ActivityCoordinator coordinator)
	{
		this.workerUpdateUI = workerUpdateUI;
		// Capacity 8: once eight events are pending, postAppEvent blocks the posting thread until
		// the worker takes one.
		msgQ = new ArrayBlockingQueue<AppEvent>(8);
		this.appSettings = appSettings;
		this.coordinator = coordinator;
	}

	////////////////////////////
	public void postAppEvent(AppEventType type)
	{
		postAppEvent(new AppEvent(type));
	}

	///////////////////////
	public void postAppEvent(AppEvent evt)
	{
		// Fails fast instead of queueing an event that no thread will ever take.
		if (!isAlive())
			throw new RuntimeException("postAppEvent: WorkerThread is dead!");

		// An interrupt is swallowed and the put retried, so the event is never dropped; the
		// caller's interrupt status is not kept.
		for (; ; )
		{
			try
			{
				msgQ.put(evt);
				break;
			}
			catch (InterruptedException e)
			{
				continue;
			}
		}
	}

	/**
	 * Makes at most two attempts, each with a fresh transport object. With i starting at 2, the
	 * first failure leaves i at 1 and logs a retry; the second leaves i at 0 and throws
	 * ShowErrorEx.
	 */
	private BLEKeyConnection connectBLE(String deviceAddr, Context packageContext)
	{
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on a device without Bluetooth, so both no hardware and a
        // switched-off radio get the same prompt.
        if (ba == null || !ba.isEnabled())
			throw new ShowErrorEx(I18N._T(R.string.please_enable_bt));
		BluetoothDevice dev = ba.getRemoteDevice(deviceAddr);
		for (int i = 2; i > 0; )
		{
			--i;
			MicrochipBLETransparentUartIO io = new MicrochipBLETransparentUartIO(dev, packageContext, this);
			boolean OK = false;
			try
			{
				io.waitForConnect();
				BLEKeyConnection kc = new BLEKeyConnection(io, this);
				OK = true;
				return kc;
			}
			catch (BleIOException e)
			{
				SupportLog.log("BLE failed to connect: " + e.getMessage());
				if (i == 0)
					throw new ShowErrorEx(I18N._T(R.string.failed_to_connect_to_cyberkey_ble));
				SupportLog.log("Retrying connection");
			}
			finally
			{
				// OK is set only after the BLEKeyConnection is built, so the transport is closed
				// on failure and otherwise belongs to the returned connection.
				if (!OK)
					io.close();
			}
		}
		return null;
	}

	/**
	 * Only devices already bonded with the phone are accepted, and the RFCOMM socket uses the
	 * first service UUID the device reports.
	 */
	private BluetoothClassicKeyConnection connectClassic(String deviceAddr) throws IOException
	{
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        if (ba == null || !ba.isEnabled())
			throw new ShowErrorEx(I18N._T(R.string.please_enable_bt));

		BluetoothSocket socket = null;
		// Discovery is cancelled first because an active scan slows or disrupts an RFCOMM connect.
		ba.cancelDiscovery();
		BluetoothDevice target = null;
		Set<BluetoothDevice> pairedDevices = ba.getBondedDevices();
		for (BluetoothDevice dev : pairedDevices)
		{
			if (dev.getAddress().equals(deviceAddr))
			{
				target = dev;
				break;
			}
		}

		if (target == null)
			throw new ShowErrorEx(I18N._T(R.string.bt_device_no_longer_paired));

		// getUuids can return null when the service list has not been fetched, which is reported
		// here as a device type mismatch.
		ParcelUuid[] uuids = target.getUuids();
		if (uuids == null || uuids.length == 0)
			throw new ShowErrorEx(I18N._T(R.string.bt_type_mismatch));

		try
		{
			socket = target.createRfcommSocketToServiceRecord(uuids[0].getUuid());
			socket.connect();
			return new BluetoothClassicKeyConnection(socket, this);
		}
		catch (Throwable e)
		{
			// only release the socket when connecting failed
			if (socket != null)
			{
				try
				{
					socket.close();
				}
				catch (IOException ignored)
				{
				}
			}
			// Rethrowing the caught Throwable is allowed with only IOException declared, because
			// the try block can throw nothing else that is checked.
			throw e;
		}
	}

	//////////////////////
	// THREAD ENTRY POINT
	/////////////////////
	public void run()
	{
		// EVENT LOOP
		for (; ; )
		{
			AppEvent msg = null;
			// The static ConfigPlan.DK is reset on every pass of this wait, so a value set while
			// handling the previous event never carries over to the next one.
			while (msg == null)
			{
				// this is the default DK setting.
				ConfigPlan.DK = "internal initialization error. please contact support";
				try
				{
					msg = msgQ.take();
				}
				catch (InterruptedException e)
				{
					continue;
				}
			}

			// OK got a message
			SupportLog.log("**** WorkerThread **** ");
			SupportLog.log("**** " + msg.type.name() + " ****");
			try
			{
				HandleAppEvent(msg);

				// do not progress to home if new page has been set
				if(msg.type != AppEventType.SEND_LOCK_PICTURE && msg.type != AppEventType.SEND_LOCK_CHANGES) {
					// Events that complete normally send the UI home, except the two lock-edit
					// events whose handlers leave the current page in place.
					instance.getCoordinator().wrkReturnHome();
				}
				else
					SupportLog.log("Lock update, will not return home");

				//thread will never die on success, must terminate using a STOP event.
			}
			catch (StopException e)
			{
				// This is the only path out of the loop; every other exception is reported and the
				// loop waits for the next event.
				SupportLog.log("StopException");
				System.out.println("WorkerThread is terminating!");
				break; //thread terminates here
			}
			catch (CancelException e)
			{
				SupportLog.log("Canceled");
				instance.getCoordinator().wrkReturnHome();
			}
			catch (ReturnToThirdPartyAppEx e)
			{
				SupportLog.log("Returning to 3rd party app");
				instance.getCoordinator().wrkReturnHome();
				instance.getCoordinator().wrkReturnToThirdPartyApp(e.cmd, e.result);
			}
			catch (ServerHttpEx | ShowErrorEx | LockCmdEx e)
			{
				// A null third-party command means the app was opened directly, so the error is
				// shown; otherwise the message is returned to the caller app as JSON of the form
				// {"result": message}.
				if (MainActivity.thirdPartyCmd == null)
				{
					instance.getCoordinator().wrkOnFatalError(e.getMessage());
				}
				else
				{
					SupportLog.log(e);
					SupportLog.log("Returning to 3rd party app");
					instance.getCoordinator().wrkReturnHome();
					JSONObject result = new JSONObject();
					try
					{
						result.put("result", e.getMessage());
					}
					catch (JSONException e1)
					{
						e1.printStackTrace();
					}
					instance.getCoordinator().wrkReturnToThirdPartyApp(null, result);
				}
			}
			catch (ScriptPacketEx e)
			{
				SupportLog.log(e);
				instance.getCoordinator().wrkOnFatalError(I18N._T(R.string.key_responded_with_error, e.getMessage()));
			}
			catch (KeyCommandError
					| DeviceCmdFailedEx
					| BleIOException
					| BleDisconnectedEx e)
			{
				SupportLog.log(e);
				// Transport and key-command failures all show one retry message; the details go
				// only to the support log.
				instance.getCoordinator().wrkOnFatalError(I18N._T(R.string.problem_communicating_with_key_try_again));
			}
			catch (Exception e)
			{
				// Any other exception is logged with the event type and shown as its toString
				// text.
				SupportLog.log("While handling " + msg.type.name(), e);
				instance.getCoordinator().wrkOnFatalError(e.toString());
			}

		} //for (;;)
	} //run()

	/**
	 * Picks the transport from forceBTClassic and retries once on IOException, which only
	 * connectClassic declares. With two tries, i drops 2 to 1 and then to 0, after which the loop
	 * breaks and the range error is thrown. ShowErrorEx from either connect method passes straight
	 * through without a retry.
	 */
	private IKeyConnection doConnect(AppEvent msg)
	{
		instance.getCoordinator().wrkProgress(I18N._T(R.string.connecting_to, msg.connectToName), msg.connectToAddr);
		// retry once when the connection fails with an IO error
		int MAX_CONNECT_TRIES = 2;
		for (int i = MAX_CONNECT_TRIES; i > 0; )
		{
			--i;
			try
			{
				if (msg.forceBTClassic)
				{
					return connectClassic(msg.connectToAddr);
				}
				else
				{
					return connectBLE(msg.connectToAddr, msg.packageContext);
				}
			}
			catch (IOException e)
			{
				SupportLog.log(e);
				if (i == 0)
				{
					break;
				}
			} //catch
		} //for

		throw new ShowErrorEx(I18N._T(R.string.unable_to_connect_is_key_within_range));
	}

	//////////////////////////////////////////////////////////
	private void handleConnect(AppEvent msg)
	{
		// Connects, shows the connected menu with the key's basic info, then waits for menu
		// commands. BEEP and GATHER_KEY_STATS keep the menu open, and the other cases end it. The
		// connection is closed in finally on every exit, including cancel.
		IKeyConnection key = doConnect(msg);
		try
		{
			instance.getCoordinator().wrkProgress(I18N._T(R.string.inspecting_key));
			CyberKey3Commands cyberKey = new CyberKey3Commands(key, this);
			instance.getCoordinator().wrkShowConnectedMenu(cyberKey.getKeyBasicInfo(), key.getDeviceAddr());
			for (boolean moreCmds = true; moreCmds; )
			{
				// wait for more stuff to do.
				AppEvent event = CheckAppEvent(15000);
				// Fifteen seconds (15000 ms) with no event is treated as the user walking away and
				// cancels back home.
				if (event == null)
					throw new CancelException(); //User didn't respond

				switch (event.type)
				{
					case BEEP:
						key.sendBeep();
						break;

					case ECHO_TEST: {
						checkIfKeyIsSaved(key);
						ProgramScriptableKey pk = new ProgramScriptableKey(key, this, appSettings);
						handleEchoTest(pk);
						moreCmds = false;
						break;
					}
					case CONFIGURE_KEY: {
						// May swap the active server and account for the ones remembered for this
						// key address before the key is programmed.
						String storedServer = checkIfKeyIsSaved(key);
						if (storedServer == null || storedServer.length() == 0)
							throw new ShowErrorEx(I18N._T(R.string.please_use_the_settings_button_to_specify_your_server));
						ProgramScriptableKey pk = new ProgramScriptableKey(key, this, appSettings);
						pk.processKey(msg.packageContext);

						// save account for key after successful use
						if(appSettings.getRememberKeyAccount()) {
							// then save the server + account to the settings with the key address
							final String DeviceAddr =  key.getDeviceAddr();
							// Runs only after processKey has returned, pairing the key address
							// with the now-active server and account so checkIfKeyIsSaved restores
							// them next time.
							ServerAccount srvAcc = new ServerAccount();
							srvAcc.Server = appSettings.getServer();
							srvAcc.Account = appSettings.getAccount();
							appSettings.setAccountForKey(DeviceAddr, srvAcc);
						}

						if (pk.reconectAfterFirmwareLoad)
						{
							// key is reassigned below, so the finally block closes the new
							// connection rather than this one.
							key.close(); //drop the connection
							//wait for new communication channel
							CheckCancel();
							key = doConnect(msg);
							CheckCancel();
							// Re-queues the same command so the next pass of the loop runs it on
							// the fresh connection. Any event already queued is handled first.
							postAppEvent(event);
						}
						else
							moreCmds = false;
						break;
					}
					case DEACTIVATE_KEY: {
						checkIfKeyIsSaved(key);
						ProgramScriptableKey pk = new ProgramScriptableKey(key, this, appSettings);
						handleDeactivateKey(pk);
						moreCmds = false;
						break;
					}
					case ACTIVATE_KEY: {
						checkIfKeyIsSaved(key);
						ProgramScriptableKey pk = new ProgramScriptableKey(key, this, appSettings);
						handleActivateKey(pk);
						moreCmds = false;
						break;
					}
					case GATHER_KEY_STATS: {
						checkIfKeyIsSaved(key);
						ProgramScriptableKey pk = new ProgramScriptableKey(key, this, appSettings);
						handleGatherKeyStats(pk);
						break;
					}
					// Other events go through HandleAppEvent, so CANCEL or STOP throws out of the
					// menu and an unrelated event runs nested while this connection is still open.
					default:
						HandleAppEvent(event);
						moreCmds = false;
						break;

				}
			} //for
		}
		finally
		{
			key.close();
		}
	}

	/**
	 * Returns the server to use, which may be null or empty; callers check it. When remembering is
	 * on and an entry exists for this address, its server and account are written into the
	 * settings as a side effect that lasts past this operation.
	 */
	private String checkIfKeyIsSaved(final IKeyConnection key) {
		String server;
		final boolean remember = appSettings.getRememberKeyAccount();
		// if Remember Key is on,
		// search through the local saved list for the address
		if (remember)
		{
			final String deviceAddr = key.getDeviceAddr();
			final ServerAccount updatedSrvAcc = appSettings.getAccountForKey(deviceAddr);
			if(updatedSrvAcc != null)
			{
				server = updatedSrvAcc.Server;
				appSettings.setServer(updatedSrvAcc.Server);
				appSettings.setAccount(updatedSrvAcc.Account);
			}
			else
				server = appSettings.getServer();
		}
		else
			server = appSettings.getServer();
		return server;
	}

	////////////////////////////////////
	private void handleConnectAndSync(AppEvent msg)
	{
		// Applies any server and account sent by the third-party command, processes the key, and
		// reconnects and repeats when a firmware load needs a new channel. A server without an
		// account clears the stored account, and an account without a server replaces only the
		// account.
		IKeyConnection key = doConnect(msg);
		try
		{
			for (boolean moreCmds = true; moreCmds; )
			{
				CheckCancel();
				// check if TPC sent an alternative account to pull settings from
				String server;
				if (msg.tpc.cawServer != null)
				{
					server = msg.tpc.cawServer;
					appSettings.setServer(msg.tpc.cawServer);
					if(msg.tpc.cawAccount != null) {
						appSettings.setAccount(msg.tpc.cawAccount);
					}
					else {
						// no account given for this server, clear the stored one
						appSettings.setAccount("");
					}
				}
				else
				{
					server = appSettings.getServer();
				}

				if(msg.tpc.cawAccount != null) {
					appSettings.setAccount(msg.tpc.cawAccount);
				}

				if (server != null && server.length() > 0)
				{
					ProgramScriptableKey pk = new ProgramScriptableKey(key, this, appSettings);
					pk.tpc = msg.tpc;
					pk.automatic = (msg.tpc != null);
					pk.processKey(msg.packageContext);

					if (pk.reconectAfterFirmwareLoad)
					{
						key.close(); //drop the connection
						//wait for new communication channel
						CheckCancel();
						key = doConnect(msg);
						// Restarts the loop on the new connection, so the settings are applied
						// again before processKey runs.
						continue;
					}
				}
				else
				{
					throw new ExitAppEx(I18N._T(R.string.please_use_the_settings_button_to_specify_your_server));
				}
				break;

			} //for
			// Never returns normally: it polls once a second and passes each event to
			// HandleAppEvent, so it ends only through an exception such as CancelException,
			// StopException or one from a nested handler.
			for (; ; )
				CheckCancel(1000);
		}
		finally
		{
			key.close();
		}
	}

	////////////////////////////////////////////
	private void handle_irEncoder(AppEvent msg)
	{
		// Polls the encoder every 500 ms with a cancel check between polls and handles exactly one
		// item, either a key or a fob, before breaking. The encoder is closed in finally on every
		// exit.
		IREncoder10 irEncoder = msg.irEncoder;

		try
		{
			//wait for one key
			instance.getCoordinator().wrkReadyForKey(I18N._T(R.string.ready_for_key));
			for (; ; )
			{
				CheckCancel();
				Pair<DormerexLongId, FobInfo> result = irEncoder.waitForKeyIn(500);
				if (result == null)
					continue;
				// GOT A KEY
				DormerexLongId key = null;
				FobInfo fobInfo = null;
				// An id in first takes priority; the fob info in second is used only when first is
				// null.
				if (result.first != null)
					key = result.first;
				else
					fobInfo = result.second;
				if (key != null)
				{
					// Scriptable keys are programmed by script over the encoder, and legacy keys
					// use the id that was read.
					IKeyProgram pk = key.isScriptable() ? new ProgramScriptableKey(irEncoder, this, appSettings)
							: new ProgramLegacyKey(irEncoder, key, this, appSettings);
					pk.processKey(msg.packageContext);
				}
				else if (fobInfo != null)
				{
					ProgramFob pf = new ProgramFob(this, appSettings);
					pf.processFob(irEncoder);
				}
				else
				{
					SupportLog.log("Could not identify item");
				}
				break;
			}
		}
		finally
		{
			irEncoder.close();
		}
	}

	//////////////////////////////////////////
	private void handle_CyberLockProgrammer(AppEvent msg)
	{
		// store CyberLockProgrammer2 for later use and perform a check to verify firmware up-to-date
		clp2 = msg.lockProgrammer;

		// Server, lock and display errors are shown here and not rethrown, so run then sends the
		// UI home as if the event had succeeded. Cancel and stop are rethrown to keep their loop
		// handling.
		try
		{
			final UseCyberLockProgrammer usPr = new UseCyberLockProgrammer(this, clp2, appSettings);
			usPr.checkProgrammerFirmware();

			// The mode prompt appears only after the firmware check has passed.
			instance.getCoordinator().wrkRequestMode();
		}
		catch (ServerHttpEx | LockCmdEx | ShowErrorEx e)
		{
			SupportLog.log(e);
			instance.getCoordinator().wrkOnFatalError(e.getMessage());
		}
		catch (CancelException | StopException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			// Reported by the event loop, as a failure of any other event is.
			throw e;
		}
	}

	////////////////////////////////////
	private void handle_lock_sync()
	{
		// for reading lock data and uploading
		final UseCyberLockProgrammer usPr = new UseCyberLockProgrammer(this, clp2, appSettings);

		// Depends on clp2 stored by an earlier USE_LOCK_PROGRAMMER event. Polls the programmer
		// every 500 ms, checking for cancel between polls, until a response arrives whose result
		// is not 16. The shared programmer is closed in finally in every outcome.
		try
		{
			instance.getCoordinator().wrkReadyForLock(I18N._T(R.string.ready_for_lock));
			LockCmdResponse cmd = null;

			// keep waiting while there is no response or the result is 16
			while (cmd == null || cmd.result == 16)
			{
				CheckCancel();
				cmd = clp2.waitForLockIn(500);
			}

			LockCmdResponse.validateLock(cmd);

			final int lockType = usPr.processLock(cmd);
			// The lock type returned by processLock is shown with the lock's id.
			instance.getCoordinator().wrkLockReady(cmd.lockID, lockType);

			// if admin, go straight to lock editor
			if(appSettings.getAdminMode() && Util.compareVersionStrings(appSettings.getServerVersion(appSettings.getServer()), currentServerLimit) >= 0)
			{
				// set lock id
				AppEvent evt = new AppEvent(AppEventType.VIEW_LOCK);
				// The VIEW_LOCK event goes into the shared queue, so run handles it after this
				// event returns. It is posted only in admin mode with a server version at or above
				// currentServerLimit, for example 9.4.0 or 9.5.0 but not 9.3.9.
				evt.lockID = cmd.lockID.ToShortId('L');

				// add event to start viewing lock
				instance.postAppEvent(evt);
			}
		}
		catch(gen1lock.MalformedLockStatus e)
		{
			// A malformed status is shown and swallowed, so run still sends the UI home
			// afterwards.
			SupportLog.log(e);
			instance.getCoordinator().wrkOnFatalError(e.getMessage());
		}
		finally
		{
			clp2.close();
		}
	}

	/**
	 * Requires a stored server and account, then sorts the reply three ways. A reply naming the
	 * second factor without ERROR opens the two-factor page, any ERROR reply is shown, and
	 * anything else turns on admin mode and goes straight to lock sync.
	 */
	private void handle_authenticate_user(AppEvent evt)
	{
		instance.getCoordinator().wrkProgress(I18N._T(R.string.contacting_server));

		// check if server details exist
		final String serverStr = appSettings.getServer();
		if(serverStr == null || serverStr.length() == 0)
			throw new ShowErrorEx(I18N._T(R.string.please_use_the_settings_button_to_specify_your_server));

		final String emailStr = appSettings.getAccount();
		if(emailStr == null || emailStr.length() == 0)
			throw new ShowErrorEx(I18N._T(R.string.account_not_found));

		String result = LockAdminComm.doAuthRequest(appSettings);

		// check for response
		if(!result.contains("ERROR") && result.contains(twoFactor))
		{
			// get mobile number
			SupportLog.log("Moving to 2FA");
			// Takes the text between the first and second colon; for a reply "Two-Factor:X" this
			// is X.
			String mobileNum = result.split(":")[1];
			SupportLog.log("Sending message to: " + mobileNum);
			instance.getCoordinator().wrkMoveToTwoFactor(result, evt.lastLockID);
		}
		else if(result.contains("ERROR"))
		{
			instance.getCoordinator().wrkLockActivityError(result);
		}
		else
		{
			appSettings.setAdminMode(true);
			handle_lock_sync();
		}
	}

	/**
	 * Same checks as handle_authenticate_user, but a reply without ERROR always turns on admin
	 * mode and starts lock sync.
	 */
	private void handle_authenticate_two_factor(AppEvent evt)
	{
		instance.getCoordinator().wrkProgress(I18N._T(R.string.contacting_server));

		// check if server details exist
		final String serverStr = appSettings.getServer();
		if(serverStr == null || serverStr.length() == 0)
			throw new ShowErrorEx(I18N._T(R.string.please_use_the_settings_button_to_specify_your_server));

		final String emailStr = appSettings.getAccount();
		if(emailStr == null || emailStr.length() == 0)
			throw new ShowErrorEx(I18N._T(R.string.account_not_found));

		String result = LockAdminComm.doTwoFactorRequest(appSettings, evt);

		if(result.contains("ERROR"))
		{
			instance.getCoordinator().wrkLockActivityError(result);
		}
		else
		{
			appSettings.setAdminMode(true);
			handle_lock_sync();
		}
	}

	private void handle_view_lock(AppEvent evt)
	{
		instance.getCoordinator().wrkProgress(I18N._T(R.string.get_lock_data));
		// A null reply is only logged. An ERROR reply is shown, and any other reply opens the lock
		// page, passing the event's lockErrorMsg when one is set.
		String result = LockAdminComm.doReq(this, appSettings, evt);
		// check for response
		if(result == null)
			SupportLog.log("Lock request was null");
		else if(result.contains("ERROR"))
			instance.getCoordinator().wrkLockActivityError(result);
		else
		{
			if(evt.lockErrorMsg != null)
				instance.getCoordinator().wrkMoveToLockPage(result, evt.lockErrorMsg);
			else
				instance.getCoordinator().wrkMoveToLockPage(result, null);
		}
	}

	private void handle_lock_changes(AppEvent evt)
	{
		instance.getCoordinator().wrkProgress(I18N._T(R.string.update_lock_data));
		// run skips wrkReturnHome after this event and after SEND_LOCK_PICTURE, leaving the UI on
		// its current page.
		LockAdminComm.doLockEdit(this, appSettings, evt);
	}

	private void handle_lock_picture(AppEvent evt)
	{
		instance.getCoordinator().wrkProgress(I18N._T(R.string.edit_photo));
		LockAdminComm.doSendPicture(this, appSettings, evt);
	}

	private void handle_log_out()
	{
		LockAdminComm.doLogOut(appSettings);
	}


	//////////////////////////////////////
	private void handleActivateKey(IKeyProgram pk)
	{
		pk.activateKey();
	}

	/////////////////////////////////////////
	private void handleDeactivateKey(IKeyProgram pk)
	{
		pk.deactivateKey();
	}


	//////////////////////////////////////////
	private void handleGatherKeyStats(IKeyProgram pk) {
		pk.gatherKeyStats(false);
	}


	/////////////////////////////////////
	private void handleEchoTest(IKeyProgram pk) {
		pk.echoTest();
	}


	@Override
	public ActivityCoordinator getCoordinator()
	{
		return coordinator;
	}

	@Override
	public WorkerUpdateUI getWUI()
	{
		return workerUpdateUI;
	}

	//
	// WE SHARE A COMMON APP EVENT QUEUE BETWEEN THREADS
	// a negative timeout waits until an event arrives
	//
	/////////////////////////////////////////////////////////////////////
	@Override
	public AppEvent CheckAppEvent(int timeoutMillis)
	{
		AppEvent msg = null;
		for (; ; ) //Manually handle Interrupts
		{
			try
			{
				if (timeoutMillis < 0)
					msg = msgQ.take();
				else
					msg = msgQ.poll(timeoutMillis, TimeUnit.MILLISECONDS);
				break;
			}
			catch (InterruptedException e)
			{
				continue;
			}
		}
		return msg;
	}

	///////////////////////////////////////////////////
	@Override
	public void HandleAppEvent(AppEvent evt)
	{
		// Called both from run and from inside running handlers, so it is re-entrant. STOP, CANCEL
		// and DIGITS_CANCEL always throw. Any unlisted type, including the connected-menu commands
		// when they arrive outside handleConnect, also cancels.
		switch (evt.type)
		{
			case STOP:
				throw new StopException();//does not return!

			case CANCEL:
				throw new CancelException();//does not return!

			case DIGITS_CANCEL:
				SupportLog.log("Digit prompt canceled");
				throw new CancelException();//does not return!

			case CONNECT:
				handleConnect(evt);
				break;

			case BOND_BLE:
				handle_bond_ble(evt);
				break;

			case CONNECT_AND_SYNC:
				handleConnectAndSync(evt);
				break;

			case TEST_SERVER_CONNECTION:
				handle_testServerConnection();
				break;

			case USE_LOCK_PROGRAMMER:
				handle_CyberLockProgrammer(evt);
				break;

			case USE_IR_ENCODER:
				handle_irEncoder(evt);
				break;

			case LOCK_SYNC:
				handle_lock_sync();
				break;

			case AUTHENTICATE_USER:
				handle_authenticate_user(evt);
				break;

			case AUTHENTICATE_TWO_FACTOR:
				handle_authenticate_two_factor(evt);
				break;

			case VIEW_LOCK:
				handle_view_lock(evt);
				break;

			case SEND_LOCK_CHANGES:
				handle_lock_changes(evt);
				break;

			case SEND_LOCK_PICTURE:
				handle_lock_picture(evt);
				break;

			case LOG_OUT:
				handle_log_out();
				break;

			default:
				SupportLog.log("HandleAppEvent canceling due to unhandled " + evt.type.name());
				throw new CancelException();//does not return!

		}
	}

	/**
	 * Connects, beeps the key, and in auto mode exits the app; otherwise it reports the bonded
	 * address. The connection is closed either way.
	 */
	private void handle_bond_ble(AppEvent evt)
	{
		instance.getCoordinator().wrkProgress(I18N._T(R.string.scanning));
		BLEKeyConnection bleKeyConn = connectBLE(evt.bleDevice.getAddress(), evt.packageContext);
		try
		{
			bleKeyConn.sendBeep();
			if (evt.auto)
				throw new ExitAppEx("Exiting connection");	// just quit the app
			else
				instance.getCoordinator().wkrBLEBondSuccess(bleKeyConn.getDeviceAddr());
		}
		finally
		{
			bleKeyConn.close();
		}
		// wait for the next event before continuing
		CheckAppEvent(-1);
	}

	// Tests if the device can reach the server
	private void handle_testServerConnection()
	{
		ProgramScriptableKey.testServerConnection(this, appSettings);
	}

	@Override
	public void CheckCancel(int timeoutMillis)
	{
		// Dispatches whatever event is waiting, not only cancels. A non-cancel event runs nested
		// inside the current operation.
		AppEvent evt = CheckAppEvent(timeoutMillis);
		if (evt != null)
			HandleAppEvent(evt);
	}

	@Override
	public void CheckCancel()
	{
		// A zero timeout makes this a non-blocking check between hardware steps.
		CheckCancel(0);
	}
} //class WorkerThread
