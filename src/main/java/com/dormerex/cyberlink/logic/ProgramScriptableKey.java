/*
 * Drives one key over an IKeyConnection by talking to the server and to the key in turn. Each flow
 * (processKey interactively, backgroundProcessKey and backgroundAuditEvents without UI) loads
 * server info, settles the account and communicator credentials, reads the key's identity,
 * authenticates to it, checks its script, reports status, fetches a plan and may update firmware
 * or script. The flow then relays the key's own HTTP requests to the server and the replies back
 * to the key. The static helpers run only the server half through a FakeKeyConnection. State is
 * shared through fields: serverInfo must be loaded before the account and auth steps, keyId and
 * keySerial before the firmware and pass-through helpers, and summaryLines and the upload counters
 * are reset by each pass-through and read by the result screens.
 */
package com.dormerex.cyberlink.logic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dormerex.cyberlink.KeyValuePrefs;
import com.dormerex.cyberlink.MainActivity;
import com.dormerex.cyberlink.MissionExpireClass;
import com.dormerex.cyberlink.R;
import com.dormerex.cyberlink.WorkerThread;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public flow assigns keyInfo, keyId and keySerial from the key before it calls the private
 * helpers that read them (checkFirmware, setKeyInfoFooter, removeSerialFromKeyName,
 * returnToThirdPartyApp), so those helpers only hold after that point in a flow.
 */
public class ProgramScriptableKey implements IKeyProgram
{
	/**
	 * Carries every key command through ck3; checkFirmware closes it after an upload, and its
	 * device address goes to the UI name suggestion and the expiry alarm intent.
	 */
	private final IKeyConnection btcon;
	private final KeyValuePrefs appSettings;
	/**
	 * Not final because promptAcceptSSLCertificate swaps in a new instance after a certificate is
	 * accepted; the static helpers read its authToken once ensureIssuedStrong has set it.
	 */
	private Gen2WebService webservice;
	/**
	 * Cleared at the start of each pass-through and refilled with upload counts, then with
	 * expiration and firmware lines; showKeyReady joins it into bullets and returnToThirdPartyApp
	 * sends it as "summary".
	 */
	private final ArrayList<String> summaryLines;
	private KeyBasicInfo keyInfo;
	/**
	 * Set only by loadServerInfo and read for strongAuth, the default account, the firmware table
	 * and the fallback script version and CRC, so every flow calls loadServerInfo first.
	 */
	private ServerInfo serverInfo;
	private DormerexLongId keyId;
	private String keySerial;
	/**
	 * Passed to checkScriptPass, bytecodeFileCreate and bytecodeFileExec; each flow first adjusts
	 * it by the odd check below, so its value on the key depends on that adjustment having run.
	 */
	private int dormerex_SCRIPT_PASS;
	/**
	 * Zero until the server answers the first /events upload; getPassThroughMessage uses it only
	 * to tell the first batch from later ones.
	 */
	private int numEventBatchesUploaded;
	private int totalEventsUploaded;
	/**
	 * Within this class only checkFirmware assigns it, and only to true after the connection has
	 * been closed; the flows return as soon as they see it set.
	 */
	public boolean reconectAfterFirmwareLoad;
	/**
	 * Counted once per /lockdownload request, before the server answers, and reported in the
	 * summary when above zero.
	 */
	private int numLocksUploaded;
	private final CyberKey3Commands ck3;
	/**
	 * Null when built by the two-argument constructor; getCommunicatorInfo and
	 * preparePassThroughRequest test for null, while echoTest, checkFirmware, loadKeyScript, the
	 * prompts and loadServerInfo with daemon false call it directly.
	 */
	private WorkerContext workerCtx = null;
	/**
	 * Read once from settings; it goes into key authentication, communicator issuing and the
	 * x-comm-serial header of every pass-through request.
	 */
	private final String deviceSerial;
	/**
	 * When set, it supplies issue numbers and the stopAfterDisable choice, and it makes
	 * showKeyReady hand the result back through returnToThirdPartyApp.
	 */
	public ThirdPartyCommand tpc;
	/**
	 * When true, processKey ends through returnToThirdPartyApp instead of showKeyReady.
	 */
	public boolean automatic = false;

	/**
	 * Builds the commands object without a cancel checker, for use where no worker context exists,
	 * as in the one-argument connectToWebServices.
	 */
	public ProgramScriptableKey(IKeyConnection btcon, KeyValuePrefs appSettings) {
		this.btcon = btcon;
		this.appSettings = appSettings;
		this.summaryLines = new ArrayList<String>();
		this.webservice = new Gen2WebService(this.appSettings);
		this.dormerex_SCRIPT_PASS = 46414561;
		this.ck3 = new CyberKey3Commands(btcon);
		this.deviceSerial = this.appSettings.getCommunicatorSerial();
	}//ctor

	public ProgramScriptableKey(IKeyConnection btcon, WorkerContext workerCtx, KeyValuePrefs appSettings) {
		this.btcon = btcon;
		this.workerCtx = workerCtx;
		this.appSettings = appSettings;
		this.summaryLines = new ArrayList<String>();
		this.webservice = new Gen2WebService(this.appSettings);
		this.dormerex_SCRIPT_PASS = 46414561;
		// The same object serves as both the worker context and the cancel checker, so a non-null
		// workerCtx must also implement CancelChecker or this cast throws ClassCastException.
		this.ck3 = new CyberKey3Commands(btcon, (CancelChecker) workerCtx);
		this.deviceSerial = this.appSettings.getCommunicatorSerial();
	}//ctor

	/**
	 * Runs a challenge-response with the key using the stored password shadow and the device
	 * serial. It needs an account name and a stored shadow in settings; otherwise it raises a
	 * message telling the user to contact the server or account first.
	 */
	private void authenticateCommPswd() {
		byte[] challenge;
		try {
			challenge = this.ck3.authGetChallenge();
		} catch(ScriptPacketEx ex) {
			// Only a ScriptPacketEx whose message is exactly "BAD_PACKET" is taken to mean the key
			// does not support the challenge, and authentication is skipped; any other packet
			// error, including one with a null message, propagates.
			if(ex.getMessage() == null || !ex.getMessage().equals("BAD_PACKET")) {
				throw ex;
			} else {
				SupportLog.log("Skipping Comm Password due to old key firmware");
				return;
			}
		}
		
		String account = this.appSettings.getAccount();
		if(account == null || account.length() == 0) {
			throw new ShowErrorEx(I18N._T(R.string.must_communicate_with_server_first));
		} else {
			byte[] commPswdShadow = this.appSettings.getCommPswdShadow();
			if(commPswdShadow == null) {
				SupportLog.log("No comm password for server=" + this.appSettings.getServer() + " account=" + this.appSettings.getAccount() + " guid=" + this.appSettings.getAccountGUID());
				throw new ShowErrorEx(I18N._T(R.string.must_communicate_with_account_first, account));
			} else {
				try {
					this.ck3.authRequest(this.deviceSerial, challenge, commPswdShadow);
				} catch(ScriptPacketEx ex) {
					// The key answers "Denied" when its password does not match this account, so
					// that case becomes a message naming the account; other key errors propagate
					// unchanged.
					if(ex.keyErrorCode != null && ex.keyErrorCode.equals("Denied")) {
						throw new ShowErrorEx(I18N._T(R.string.key_configured_with_different_account, account));
					} else {
						throw ex;
					}
				}
			}
		}
	}//authenticateCommPswd

	/**
	 * Sends custom command 0x19 after authenticating and reads five flags from the first response
	 * byte; an empty response throws ArrayIndexOutOfBoundsException on that read. The outcome is
	 * either a ready notice or a ShowErrorEx.
	 */
	@Override
	public void activateKey() {
		WorkerThread.instance.getCoordinator().wrkProgress(I18N._T(R.string.activating_key));
		this.authenticateCommPswd();
		byte[] response = this.ck3.sendCustom(0x19);
		SupportLog.log("Activation Cmd 25 responded: 0x" + Util.bytes2hex(response));
		int flags = response[0] & 0xFF;

		// Bit 1 is activated before, bit 2 locks configured, bit 4 mobile activatable, bit 8
		// requires lock activation and bit 16 expired; for example 0x07 sets the first three and
		// 0x0F sets all four but expired.
		boolean activated_before = (flags & 1) != 0;
		boolean locks_configured = (flags & 2) != 0;
		boolean mobile_activatable = (flags & 4) != 0;
		boolean requires_lock_activation = (flags & 8) != 0;
		boolean has_expired = (flags & 16) != 0;
		
		// Expiry is tested first, so 0x13 reports expired even though other bits are set. For 0x0F
		// the mobile and lock-activation branch reports activation complete; 0x07 reports mobile
		// activation complete with the true flag; 0x03 fails.
		if(has_expired) {
			throw new ShowErrorEx(I18N._T(R.string.key_has_expired));
		}else if(activated_before && locks_configured) {
			if(mobile_activatable && requires_lock_activation) {
				WorkerThread.instance.getCoordinator().wrkKeyReady(I18N._T(R.string.activation_complete), false, "");
			}else if(mobile_activatable) {
				WorkerThread.instance.getCoordinator().wrkKeyReady(I18N._T(R.string.mobile_activation_complete), true, "");
			}else {
				throw new ShowErrorEx(I18N._T(R.string.mobile_activation_failed));
			}
		}else if(activated_before) {
			if(mobile_activatable){
				WorkerThread.instance.getCoordinator().wrkKeyReady(I18N._T(R.string.activation_complete), false, "");
			}else {
				throw new ShowErrorEx(I18N._T(R.string.mobile_activation_failed));
			}
		}else if(locks_configured) {
			if(!requires_lock_activation) {
				throw new ShowErrorEx(I18N._T(R.string.requires_lock_activation));
			}
			WorkerThread.instance.getCoordinator().wrkKeyReady(I18N._T(R.string.activation_complete), false, "");

		}else {
			throw new ShowErrorEx(I18N._T(R.string.key_not_configured_for_delayed_activation));
		}
		return;
	}//activateKey
	
	/**
	 * Sends custom command 0x1a after authenticating; success needs bit 1 set and bit 4 clear, so
	 * 0x01 reports deactivated while 0x05 or 0x00 raise the failure message.
	 */
	@Override
	public void deactivateKey() {
		WorkerThread.instance.getCoordinator().wrkProgress(I18N._T(R.string.deactivating_key));
		this.authenticateCommPswd();
		byte[] response = this.ck3.sendCustom(0x1a);
		SupportLog.log("Activation Cmd 26 responded: 0x" + Util.bytes2hex(response));
		int flags = response[0] & 0xFF;

		boolean was_activated = (flags & 1) != 0;
		boolean activation_required = (flags & 4) != 0;
		
		if(was_activated && !activation_required) {
			WorkerThread.instance.getCoordinator().wrkKeyReady(I18N._T(R.string.key_is_deactivated), true, "");
		}else {
			throw new ShowErrorEx(I18N._T(R.string.failed_to_deactivate_key));
		}
	}//deactivateKey
	
	
	/**
	 * Splits the seconds into 365-day years, days, hours, minutes and seconds by repeated division
	 * and subtraction, then keeps only the largest one or two units. Singular text is used only
	 * for a count of exactly 1; zero uses the plural form. For example, 90061 gives 0 years, 1
	 * day, 1 hour, 1 minute and 1 second; days is under 7, so the result is "day and hours" built
	 * from 1 day and 1 hour.
	 */
	private String getRoughTimeRemainingString(int sec) {
		int years = sec / (365 * 86400);   sec = sec - years * (365 * 86400);
		int days = sec / 86400;            sec = sec - days * 86400;
		int hours = sec / 3600;            sec = sec - hours * 3600;
		int minutes = sec / 60;            sec = sec - minutes * 60;
		int seconds = sec;
		String syears = ((years == 0 || years > 1) ? I18N._T(R.string.years, years) : I18N._T(R.string.year));
		String sdays = ((days == 0 || days > 1) ? I18N._T(R.string.days, days) : I18N._T(R.string.day));
		String shours = ((hours == 0 || hours > 1) ? I18N._T(R.string.hours, hours) : I18N._T(R.string.hour));
		String sminutes = ((minutes == 0 || minutes > 1) ? I18N._T(R.string.minutes, minutes) : I18N._T(R.string.minute));
		String sseconds = ((seconds == 0 || seconds > 1) ? I18N._T(R.string.seconds, seconds) : I18N._T(R.string.second));
		// Thresholds for dropping the second unit: more than 1 year, 7 or more days, more than 12
		// hours, 5 or more minutes; for example 400 seconds is 6 minutes and prints minutes only.
		if(years > 0) {
			if(years > 1) {
				return syears;
			} else {
				return I18N._T(R.string.blank_and_blank, syears, sdays);
			}
		} else if(days > 0) {
			if(days >= 7) {
				return sdays;
			} else {
				return I18N._T(R.string.blank_and_blank, sdays, shours);
			}
		} else if(hours > 0) {
			if(hours > 12) {
				return shours;
			} else {
				return I18N._T(R.string.blank_and_blank, shours, sminutes);
			}
		} else if(minutes > 0) {
			if(minutes >= 5) {
				return sminutes;
			} else {
				return I18N._T(R.string.blank_and_blank, sminutes, sseconds);
			}
		} else {
			return sseconds;
		}
	}//getRoughTimeRemainingString

	/**
	 * Sends custom command 0x21 and reads bytes 0-3 as a little-endian expiration time, byte 4 as
	 * a local-time flag and bytes 5-8 as seconds until expiry. A response shorter than 4 bytes
	 * returns an empty KeyStats; one of 4 to 8 bytes yields only the date, formatted in UTC.
	 */
	private KeyStats getKeyStats() {
		KeyStats stats = new KeyStats();
		byte[] response = this.ck3.sendCustom(0x21);
		SupportLog.log("Command 33 response: " + Util.bytes2hex(response, true, 0));

		if(response.length >= 4) {
			// key time counts seconds from 1996-01-01 UTC
			long seconds_since_1996 = Util.uint32_from_LE(response, 0) & 0xFFFFFFFFl;
			long seconds_since_1970 = seconds_since_1996 + 820454400;
			Date nextExpiration = new Date(seconds_since_1970 * 1000);
			TimeZone tz = TimeZone.getTimeZone("UTC");
			DateFormat df = DateFormat.getDateTimeInstance();

			boolean is_time_in_local_time_zone = false;
			if(response.length >= 9) {
				is_time_in_local_time_zone = response[4] != 0;
				int seconds_until_expire = (int)Util.uint32_from_LE(response, 5);
				// A remaining time of 1 second or less marks the key expired and leaves expiresIn
				// and expiresInSec untouched.
				if(seconds_until_expire > 1) {
					stats.expiresIn = getRoughTimeRemainingString(seconds_until_expire);
					stats.expiresInSec = seconds_until_expire;
				} else {
					stats.expired = true;
				}
			}

			// Without the local-time flag the key's clock is UTC, so the formatter is pinned to
			// UTC; with the flag set, the device's default zone formats it.
			if(!is_time_in_local_time_zone) {
				df.setTimeZone(tz);
			}

			stats.nextExpirationDateTime = df.format(nextExpiration);
			// The comparison uses the raw key-epoch seconds, not the shifted Unix value.
			if(seconds_since_1996 >= 2145916800l) {
				stats.neverExpires = true;
			}
		}

		return stats;
	}//getKeyStats
	
	/**
	 * Authenticates first, so a rejected password still throws; only a ScriptPacketEx while
	 * reading stats is swallowed, and an empty KeyStats is returned. The stats are sent to the UI
	 * only when nofifyWorkerThread is false.
	 */
	@Override
	public KeyStats gatherKeyStats(boolean nofifyWorkerThread) {
		this.authenticateCommPswd();
		KeyStats stats = new KeyStats();
		try {
			stats = getKeyStats();
		} catch(ScriptPacketEx ex) {
			SupportLog.log("Unable to determine key expiration due to " + ex.toString());
		}
		if(!nofifyWorkerThread)
		{
			WorkerThread.instance.getCoordinator().wrkShowKeyStats(stats);
		}
		return stats;
	}//gatherKeyStats

	/**
	 * Echoes 2048-byte blocks in a loop that has no exit except an exception, such as one raised
	 * by workerCtx.CheckCancel, so it needs the three-argument constructor.
	 */
	@Override
	public void echoTest() {
		Stopwatch stopwatch = new Stopwatch();
		byte[] testData = new byte[2048];
		WorkerThread.instance.getCoordinator().wrkProgress("Comm Test", "...");
		String sSend = "", sRecv = "";
		int i = 0;

		while(true) {
			i++;
			this.workerCtx.CheckCancel();
			// Every iteration is the same echo round trip; even iterations update the send figure
			// and odd ones the receive figure, so both stay on screen.
			boolean send = (i & 1) == 0;
			stopwatch.restart();
			for(int j = 0; j < testData.length; j++) {
				// The pattern shifts with each iteration, so the first byte equals i & 0xFF;
				// iteration 3 starts with 0x03.
				testData[j] = (byte)((i+j) & 0xFF);
			}
			SupportLog.log("first byte " + Integer.toHexString(testData[0] & 0xFF));
			this.ck3.echo(testData);
			// The block is 2 KB, so a 500 ms round trip shows 2 / 0.5 = 4.0 KB/s.
			float kbss = 2.0f / (stopwatch.elapsedMillis() / 1000f);
			if(send) {sSend = String.format(I18N._T(R.string.send_kb_s), kbss);} else {sRecv = String.format(I18N._T(R.string.recv_kb_s), kbss);}
			WorkerThread.instance.getCoordinator().wrkProgress("Iteration " + i, sSend + "   " + sRecv);
		}
	}//echoTest

	/**
	 * Checks settings without a key by pairing a FakeKeyConnection with the server steps of
	 * processKey. A strong-auth server goes through ensureIssuedStrong; otherwise the communicator
	 * info is fetched, and a missing password shadow afterwards raises an error asking for the
	 * communicator to be re-issued.
	 */
	public static void testServerConnection(WorkerContext workerCtx, KeyValuePrefs appSettings) {
		String server = appSettings.getServer();
		if(server == null || server.length() == 0) {
			throw new ShowErrorEx(I18N._T(R.string.please_use_the_settings_button_to_specify_your_server));
		}
		ProgramScriptableKey psk = new ProgramScriptableKey(new FakeKeyConnection(), workerCtx, appSettings);
		psk.loadServerInfo(false);
		if(workerCtx != null) {
			WorkerThread.instance.getCoordinator().wrkProgress(I18N._T(R.string.checking_communicator));
		}
		psk.fillInDefaultAccount();
		if(psk.serverInfo.strongAuth) {
			psk.ensureIssuedStrong(false);
		} else {
			psk.getCommunicatorInfo();
			appSettings.recordUserAccountInfo();
			if(appSettings.getCommPswdShadow() == null) {
				throw new ShowErrorEx(I18N._T(R.string.this_app_appears_to_have_forgotten_some_of_it_s_settings_please_delete_the_communicator_in_cyberaudit_web_and_re_issue_it));
			}
		}
		if(workerCtx != null) {
			WorkerThread.instance.getCoordinator().wrkShowInfo(I18N._T(R.string.server_and_account_are_valid_and_communicator_is_issued));
		}
	}//testServerConnection

	/**
	 * Runs the same server and account steps as testServerConnection and returns the Gen2 service
	 * together with a CellnodeWebService. The cellnode service receives the auth token on
	 * strong-auth servers and the password shadow string otherwise, so it can only be used after
	 * this has run.
	 */
	public static BothWebServices connectToWebServices(WorkerContext workerCtx, KeyValuePrefs appSettings) {
			String server = appSettings.getServer();
			if(server == null || server.length() == 0) {
				throw new ShowErrorEx(I18N._T(R.string.please_use_the_settings_button_to_specify_your_server));
			}
			
			ProgramScriptableKey sk = new ProgramScriptableKey(new FakeKeyConnection(), workerCtx, appSettings);
			sk.loadServerInfo(false);
			WorkerThread.instance.getCoordinator().wrkProgress(I18N._T(R.string.checking_communicator));
			sk.fillInDefaultAccount();
			CellnodeWebService cnws = new CellnodeWebService(appSettings, sk.deviceSerial);
			if(sk.serverInfo.strongAuth) {
				sk.ensureIssuedStrong(false);
				cnws.authToken = sk.webservice.authToken;
			} else {
				sk.getCommunicatorInfo();
				cnws.commPswd = appSettings.getCommPswdShadowString();
			}

			BothWebServices ret = new BothWebServices();
			ret.cnws = cnws;
			ret.g2ws = sk.webservice;
			
			return ret;
	}//connectToWebServices

	/**
	 * Same as the overload above but built with the two-argument constructor, so no progress
	 * messages are posted and no worker context is attached.
	 */
	public static BothWebServices connectToWebServices(KeyValuePrefs appSettings)
	{
		String server = appSettings.getServer();
		if(server == null || server.length() == 0) {
			throw new ShowErrorEx(I18N._T(R.string.please_use_the_settings_button_to_specify_your_server));
		}

		ProgramScriptableKey sk = new ProgramScriptableKey(new FakeKeyConnection(), appSettings);
		sk.loadServerInfo(false);
		sk.fillInDefaultAccount();
		CellnodeWebService cnws = new CellnodeWebService(appSettings, sk.deviceSerial);
		if(sk.serverInfo.strongAuth) {
			sk.ensureIssuedStrong(false);
			cnws.authToken = sk.webservice.authToken;
		} else {
			sk.getCommunicatorInfo();
			cnws.commPswd = appSettings.getCommPswdShadowString();
		}

		BothWebServices ret = new BothWebServices();
		ret.cnws = cnws;
		ret.g2ws = sk.webservice;

		return ret;
	}//connectToWebServices

	/**
	 * Interactive flow; the steps run in order because each needs the one before. The server and
	 * account come first, then issuing, the time zone, the key identity and authentication, the
	 * script check, status and plan, then firmware and script updates, the plan steps, stats and
	 * the alarm, and finally the result.
	 */
	@Override
	public void processKey(Context mainPackageContext) {
		// The constructors store an odd value; the first flow multiplies it by 8, and the product
		// is even, so a later flow on the same instance leaves it as it is.
		if((this.dormerex_SCRIPT_PASS & 1) != 0) {
			this.dormerex_SCRIPT_PASS *= 8;
		}
		
		this.loadServerInfo(false);
		WorkerThread.instance.getCoordinator().wrkProgress(I18N._T(R.string.checking_communicator));
		this.fillInDefaultAccount();
		if(this.serverInfo.strongAuth) {
			this.ensureIssuedStrong(false);
		}
		CommunicatorInfo communicatorInfo = this.getCommunicatorInfo();
		String timezoneJSON = this.webservice.getTimeZoneJSON(communicatorInfo.timezone);
		SupportLog.log("Time Zone " + timezoneJSON);
		WorkerThread.instance.getCoordinator().wrkProgress(I18N._T(R.string.inspecting_key));
		this.keyInfo = this.ck3.getKeyBasicInfo();
		this.keyId = this.keyInfo.keyId;
		this.keySerial = this.keyId.ToShortId('K');
		this.authenticateCommPswd();
		ScriptVerInfo scriptVer = this.ck3.getScriptVersion();

		// A bytecode file number of 0 means no script, so the script checks are skipped and 0 goes
		// to getKeyPlan as the account.
		boolean hasScript = scriptVer.bytecodeFileNum > 0;
		int keyAccountId = 0;
		if(hasScript) {
			// The && short-circuits, so checkScriptPass is only sent to a key that reports having
			// a script pass.
			boolean dormerexScript = scriptVer.haveSCRIPT_PASS && this.ck3.checkScriptPass(this.dormerex_SCRIPT_PASS) == 1;
			SupportLog.log("Script Ver " + scriptVer.scriptVer + "; bytecode fnum " + scriptVer.bytecodeFileNum + "; bytecode CRC " + Util.bytes2hex(scriptVer.bytecodeCRC) + "; have SCRIPT_PASS " + scriptVer.haveSCRIPT_PASS + "; is Dormerex SCRIPT_PASS " + dormerexScript);

			// Only a failure is logged; a key whose script is down is still processed.
			try {
				this.ck3.getScriptError();
			} catch(ScriptPacketEx ex) {
				SupportLog.log("Key script was down! Reason: " + ex.getMessage());
			}

			if(!dormerexScript) {
				throw new ShowErrorEx(I18N._T(R.string.this_key_has_an_unsupported_rd_party_script));
			}

			// Failing to read the account number is tolerated, and the plan is then requested with
			// account 0.
			try {
				keyAccountId = this.ck3.custom_getAccountNumber();
				SupportLog.log("Key account number is " + keyAccountId);
			} catch(ScriptPacketEx ex) {
				SupportLog.log("Unable to determine key account due to: " + ex.getMessage());
			}
		} else {
			SupportLog.log("Key has no script!");
		}

		this.webservice.reportStatus(this.deviceSerial, this.keyId, this.keyInfo.battMilliVolts);
		WorkerThread.instance.getCoordinator().wrkProgress(I18N._T(R.string.planning));
		KeyPlan plan = this.webservice.getKeyPlan(this.keySerial, keyAccountId);
		// A denied plan throws here, before firmware, script or configuration changes reach the
		// key.
		plan.throwDenyMessage();
		SupportLog.log("Plan " + Util.joinStrings(',', plan.steps));
		// A firmware upload closes the connection, so the flow stops here and the key must be
		// reconnected to continue.
		this.checkFirmware();
		if(this.reconectAfterFirmwareLoad) {
			return;
		}

		WorkerThread.instance.getCoordinator().wrkProgress(I18N._T(R.string.checking_key_script));
		NewKeyScript newKeyScript = this.webservice.checkKeyScript(this.keyId, scriptVer.scriptVer, scriptVer.bytecodeCRC);
		// The server cannot pick a script. Products 118 and up are refused; older ones get the
		// server's default script whenever the key has none or its version or CRC differ from
		// serverInfo.
		if(newKeyScript.serverTooOld) {
			if(this.keyId.productId >= 118) {
				throw new ShowErrorEx(I18N._T(R.string.your_server_needs_to_be_upgraded_before_it_can_support_this_type_of_cyberkey));
			} else if(!hasScript || scriptVer.scriptVer != this.serverInfo.keyScriptVer || !Arrays.equals(scriptVer.bytecodeCRC, this.serverInfo.keyScriptCRC)) {
				WorkerThread.instance.getCoordinator().wrkProgress(I18N._T(R.string.downloading_key_script), "v" + this.serverInfo.keyScriptVer);
				byte[] bytecode = this.webservice.getKeyScript();
				this.loadKeyScript(scriptVer.bytecodeFileNum, this.serverInfo.keyScriptVer, bytecode);
			}
		} else if(newKeyScript.needUpgrade) {
			this.loadKeyScript(scriptVer.bytecodeFileNum, newKeyScript.scriptVer, newKeyScript.ejbc);
		}

		ConfigSummary summary = new ConfigSummary();
		summary.plan = plan.steps;
		boolean keyIsDisabled = false;
		String what;

		// Each step turns into the value sent as "configurewith": an issued key id from issueKey,
		// the key serial to configure, or "DISABLE-" plus the serial. PLEASE_RETURN_TO_VAULT warns
		// and returns without stats, alarm or result screen.
		for(int i = 0; i < plan.steps.length; i++) {
			String step = plan.steps[i];
			SupportLog.log("Plan Step " + step);
			switch(step) {
			case "ISSUE":
				what = this.issueKey();
				break;
			case "CONFIGURE":
				WorkerThread.instance.getCoordinator().wrkProgress(I18N._T(R.string.configuring_key));
				what = this.keySerial;
				break;
			case "DISABLE":
				WorkerThread.instance.getCoordinator().wrkProgress(I18N._T(R.string.disabling_key));
				what = "DISABLE-" + this.keySerial;
				break;
			case "DISABLE_LOST_KEY":
				WorkerThread.instance.getCoordinator().wrkProgress(I18N._T(R.string.disabling_lost_key));
				what = "DISABLE-" + this.keySerial;
				break;
			case "DISABLE_MISSION":
				WorkerThread.instance.getCoordinator().wrkProgress(I18N._T(R.string.ending_mission));
				what = "DISABLE-" + this.keySerial;
				break;
			case "PLEASE_RETURN_TO_VAULT":
				String message = I18N._T(R.string.please_return_this_key_to_the_vault_named, plan.assignedVaultName);
				WorkerThread.instance.getCoordinator().wrkShowWarning(message);
				return;
			default:
				throw new RuntimeException("Unsupported plan step " + step);
			}

			// Configuring steps load the target key's record to update the footer, suggest a
			// display name and run PIN creation or verification before any data reaches the key.
			if(!what.startsWith("DISABLE")) {
				KeyInfo currentKey = this.webservice.getKeyInfo(what);
				summary.keyInfo = currentKey;
				this.setKeyInfoFooter(currentKey.keyName);
				String name = this.removeSerialFromKeyName(currentKey.keyName);
				WorkerThread.instance.getCoordinator().wrkSuggestKeyName(name, this.btcon.getDeviceAddr());
				if(currentKey.mustCreateNewPIN) {
					this.createPIN(currentKey);
				} else if(currentKey.mustVerifyPIN) {
					this.verifyPIN(currentKey);
				}
			} else {
				this.setKeyInfoFooter(null);
			}

			// The time zone is written to the key only once, ahead of the first pass-through.
			if(i == 0) {
				this.ck3.custom_setTimeZoneInfo(timezoneJSON);
			}

			// Each pass-through clears summaryLines, so the final summary reflects only the last
			// step's uploads.
			this.doHttpPassThrough(what, plan.accountId, false);
			keyIsDisabled = what.startsWith("DISABLE");
			// A disable step that is not the last shows its result and waits up to 4000 for an app
			// event; any event except CANCEL is handled, and the loop then moves on to the next
			// step.
			if(keyIsDisabled && i < plan.steps.length - 1) {
				if(this.tpc == null || this.tpc.stopAfterDisable) {
					this.showKeyReady(keyIsDisabled, summary);
					AppEvent event = this.workerCtx.CheckAppEvent(4000);
					if(event != null && event.type != AppEventType.CANCEL) {
						this.workerCtx.HandleAppEvent(event);
					}
				}
			}
		}//for

		// Expiration and firmware/battery lines are added only when the last step did not disable
		// the key.
		if(!keyIsDisabled) {
			KeyStats stats = this.getKeyStats();
			this.summaryLines.add(stats.summarizeExpiration(false));
			this.summaryLines.add(I18N._T(R.string.firmware_battery, this.keyInfo.keyId.firmwareMajor, this.keyInfo.keyId.firmwareMinor, String.format(Locale.US, "%2.1fv", this.keyInfo.battMilliVolts / 1000f)));
		}

		// The serial is read again from the key rather than taken from keySerial.
		setKeyTimer(this.ck3.getKeyBasicInfo().keyId.ToShortId('K'), summary.keyInfo, mainPackageContext);

		// returnToThirdPartyApp ends by throwing CancelException, so nothing after it runs in this
		// flow.
		if(this.automatic) {
			this.returnToThirdPartyApp(keyIsDisabled, summary);
		} else {
			this.showKeyReady(keyIsDisabled, summary);
		}
	}//processKey

	/**
	 * Does nothing unless auto-disable is enabled. Otherwise it schedules a MissionExpireClass
	 * broadcast at now plus the key's seconds until expiry, or logs only if the key never expires.
	 */
	private void setKeyTimer(String keySerial, KeyInfo keyInfo, Context mainPackageContext)
	{
		if(this.appSettings.getAutoDisable())
		{
			KeyStats stats = getKeyStats();
			AlarmManager alarmManager = (AlarmManager) mainPackageContext.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(mainPackageContext, MissionExpireClass.class);
			intent.putExtra("interval", keySerial);
			intent.putExtra("name", keyInfo != null ? keyInfo.keyName : keySerial);
			intent.putExtra("addr", this.btcon.getDeviceAddr());
			intent.setAction("program.set.timer");
			PendingIntent pendingIntent;
			// The request code is built from the serial after its first character, replacing each
			// character with its decimal code; for example "K1A" becomes "1A", then "4965", then
			// request code 4965. The same serial always yields the same code, so
			// FLAG_UPDATE_CURRENT replaces that key's earlier alarm.
			String snum = keySerial.substring(1);
			StringBuilder code = new StringBuilder();
			for (int j = 0; j < snum.length(); j++) {
				int jj = snum.charAt(j);
				code.append(jj);
			}

			// From Android M, FLAG_IMMUTABLE is added to the flags.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				pendingIntent = PendingIntent.getBroadcast(mainPackageContext, (int)Long.parseLong(code.toString()), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			} else {
				pendingIntent = PendingIntent.getBroadcast(mainPackageContext, (int)Long.parseLong(code.toString()), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			}

			// Seconds from getKeyStats are scaled to milliseconds in a long, so large remaining
			// times do not overflow int arithmetic.
			long keyTime = stats.expiresInSec * 1000L;

			if(!stats.neverExpires) {
				SupportLog.log("Setting time for " + intent.getStringExtra("name") + " for " + (System.currentTimeMillis() + keyTime));
				// setAndAllowWhileIdle lets the alarm fire while the device is idle from M on;
				// older versions use setExact.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + keyTime, pendingIntent);
				} else {
					alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + keyTime, pendingIntent);
				}
			} else {
				SupportLog.log("Key never expires");
			}
		} else {
			SupportLog.log("Auto disable is not set.");
		}
	}//setKeyTimer

	/**
	 * Non-interactive audit. It follows processKey's first half but returns a status string for an
	 * unsupported script, a server too old for the product or a firmware reload, instead of
	 * throwing. It then uploads events with no configuration change. Every translated string has
	 * an English fallback in case the lookup throws.
	 */
	public String backgroundAuditEvents()
	{
		if((this.dormerex_SCRIPT_PASS & 1) != 0) {
			this.dormerex_SCRIPT_PASS *= 8;
		}
		String what;
		this.loadServerInfo(true);
		this.fillInDefaultAccount();
		if(this.serverInfo.strongAuth) {
			this.ensureIssuedStrong(true);
		}
		CommunicatorInfo communicatorInfo = this.getCommunicatorInfo();
		String timezoneJSON = this.webservice.getTimeZoneJSON(communicatorInfo.timezone);
		SupportLog.log("Time Zone " + timezoneJSON);
		this.keyInfo = this.ck3.getKeyBasicInfo();
		this.keyId = this.keyInfo.keyId;
		this.keySerial = this.keyId.ToShortId('K');
		this.authenticateCommPswd();

		ScriptVerInfo scriptVer = this.ck3.getScriptVersion();
		boolean hasScript = scriptVer.bytecodeFileNum > 0;

		int keyAccountId = 0;
		if(hasScript) {
			boolean dormerexScript = scriptVer.haveSCRIPT_PASS && this.ck3.checkScriptPass(this.dormerex_SCRIPT_PASS) == 1;
			SupportLog.log("Script Ver " + scriptVer.scriptVer + "; bytecode fnum " + scriptVer.bytecodeFileNum + "; bytecode CRC " + Util.bytes2hex(scriptVer.bytecodeCRC) + "; have SCRIPT_PASS " + scriptVer.haveSCRIPT_PASS + "; is Dormerex SCRIPT_PASS " + dormerexScript);

			try {
				this.ck3.getScriptError();
			} catch(ScriptPacketEx ex) {
				SupportLog.log("Key script was down! Reason: " + ex.getMessage());
			}

			if(!dormerexScript) {
				try
				{
					what = I18N._T(R.string.this_key_has_an_unsupported_rd_party_script);
				}
				catch(RuntimeException ex)
				{
					SupportLog.log("Could not translate string: " + ex.getMessage());
					what = "This key has an unsupported third party script";
				}
				SupportLog.log(what);
				return what;
			}

			try {
				keyAccountId = this.ck3.custom_getAccountNumber();
				SupportLog.log("Key account number is " + keyAccountId);
			} catch(ScriptPacketEx ex) {
				SupportLog.log("Unable to determine key account due to: " + ex.getMessage());
			}
		} else {
			SupportLog.log("Key has no script!");
		}

		this.webservice.reportStatus(this.deviceSerial, this.keyId, this.keyInfo.battMilliVolts);
		KeyPlan plan = this.webservice.getKeyPlan(this.keySerial, keyAccountId);
		plan.throwDenyMessage();
		SupportLog.log("Plan " + Util.joinStrings(',', plan.steps));
		// After a firmware load, success is reported even though the connection was closed and no
		// events were uploaded.
		this.checkFirmware();
		if(this.reconectAfterFirmwareLoad) {
			try
			{
				what = I18N._T(R.string.key_ready_title);
			}
			catch(RuntimeException ex)
			{
				SupportLog.log("Could not translate string: " + ex.getMessage());
				what = "Success";
			}
			return what;
		}

		// Same script-update rules as processKey, with no progress messages.
		NewKeyScript newKeyScript = this.webservice.checkKeyScript(this.keyId, scriptVer.scriptVer, scriptVer.bytecodeCRC);
		if(newKeyScript.serverTooOld) {
			if(this.keyId.productId >= 118) {
				try
				{
					what = I18N._T(R.string.your_server_needs_to_be_upgraded_before_it_can_support_this_type_of_cyberkey);
				}
				catch(RuntimeException ex)
				{
					SupportLog.log("Could not translate string: " + ex.getMessage());
					what = "Server needs to be upgraded before it can support this type of cyberkey";
				}
				SupportLog.log(what);
				return what;
			}
			if(!hasScript || scriptVer.scriptVer != this.serverInfo.keyScriptVer || !Arrays.equals(scriptVer.bytecodeCRC, this.serverInfo.keyScriptCRC)) {
				byte[] bytecode = this.webservice.getKeyScript();
				this.loadKeyScript(scriptVer.bytecodeFileNum, this.serverInfo.keyScriptVer, bytecode);
			}
		} else if(newKeyScript.needUpgrade) {
			this.loadKeyScript(scriptVer.bytecodeFileNum, newKeyScript.scriptVer, newKeyScript.ejbc);
		}

		return this.doAutoAuditHttpPassThrough(this.keySerial, plan.accountId);
	}//backgroundAuditEvents

	/**
	 * Daemon version of processKey with no prompts or UI. An ISSUE step sends nothing because it
	 * would need a typed number, PLEASE_RETURN_TO_VAULT returns silently, and the loop stops after
	 * the first disable step. No stats, summary or alarm are produced.
	 */
	@Override
	public void backgroundProcessKey() {
		if((this.dormerex_SCRIPT_PASS & 1) != 0) {
			this.dormerex_SCRIPT_PASS *= 8;
		}

		this.loadServerInfo(true);
		this.fillInDefaultAccount();
		if(this.serverInfo.strongAuth) {
			this.ensureIssuedStrong(true);
		}
		CommunicatorInfo communicatorInfo = this.getCommunicatorInfo();
		String timezoneJSON = this.webservice.getTimeZoneJSON(communicatorInfo.timezone);
		SupportLog.log("Time Zone " + timezoneJSON);
		this.keyInfo = this.ck3.getKeyBasicInfo();
		this.keyId = this.keyInfo.keyId;
		this.keySerial = this.keyId.ToShortId('K');
		this.authenticateCommPswd();
		ScriptVerInfo scriptVer = this.ck3.getScriptVersion();

		boolean hasScript = scriptVer.bytecodeFileNum > 0;
		int keyAccountId = 0;
		if(hasScript) {
			boolean dormerexScript = scriptVer.haveSCRIPT_PASS && this.ck3.checkScriptPass(this.dormerex_SCRIPT_PASS) == 1;
			SupportLog.log("Script Ver " + scriptVer.scriptVer + "; bytecode fnum " + scriptVer.bytecodeFileNum + "; bytecode CRC " + Util.bytes2hex(scriptVer.bytecodeCRC) + "; have SCRIPT_PASS " + scriptVer.haveSCRIPT_PASS + "; is Dormerex SCRIPT_PASS " + dormerexScript);

			try {
				this.ck3.getScriptError();
			} catch(ScriptPacketEx ex) {
				SupportLog.log("Key script was down! Reason: " + ex.getMessage());
			}

			if(!dormerexScript) {
				throw new ShowErrorEx(I18N._T(R.string.this_key_has_an_unsupported_rd_party_script));
			}

			try {
				keyAccountId = this.ck3.custom_getAccountNumber();
				SupportLog.log("Key account number is " + keyAccountId);
			} catch(ScriptPacketEx ex) {
				SupportLog.log("Unable to determine key account due to: " + ex.getMessage());
			}
		} else {
			SupportLog.log("Key has no script!");
		}

		this.webservice.reportStatus(this.deviceSerial, this.keyId, this.keyInfo.battMilliVolts);
		KeyPlan plan = this.webservice.getKeyPlan(this.keySerial, keyAccountId);
		plan.throwDenyMessage();
		SupportLog.log("Plan " + Util.joinStrings(',', plan.steps));
		this.checkFirmware();
		if(this.reconectAfterFirmwareLoad) {
			return;
		}

		NewKeyScript newKeyScript = this.webservice.checkKeyScript(this.keyId, scriptVer.scriptVer, scriptVer.bytecodeCRC);
		if(newKeyScript.serverTooOld) {
			if(this.keyId.productId >= 118) {
				throw new ShowErrorEx(I18N._T(R.string.your_server_needs_to_be_upgraded_before_it_can_support_this_type_of_cyberkey));
			} else if(!hasScript || scriptVer.scriptVer != this.serverInfo.keyScriptVer || !Arrays.equals(scriptVer.bytecodeCRC, this.serverInfo.keyScriptCRC)) {
				byte[] bytecode = this.webservice.getKeyScript();
				this.loadKeyScript(scriptVer.bytecodeFileNum, this.serverInfo.keyScriptVer, bytecode);
			}
		} else if(newKeyScript.needUpgrade) {
			this.loadKeyScript(scriptVer.bytecodeFileNum, newKeyScript.scriptVer, newKeyScript.ejbc);
		}

		ConfigSummary summary = new ConfigSummary();
		summary.plan = plan.steps;
		String what;
		for(int i = 0; i < plan.steps.length; i++) {
			String step = plan.steps[i];
			SupportLog.log("Plan Step " + step);
			switch(step) {
				case "ISSUE":
					what = "";
					break;
				case "CONFIGURE":
					what = this.keySerial;
					break;
				case "DISABLE":
				case "DISABLE_LOST_KEY":
				case "DISABLE_MISSION":
					what = "DISABLE-" + this.keySerial;
					break;
				case "PLEASE_RETURN_TO_VAULT":
					return;
				default:
					throw new RuntimeException("Unsupported plan step " + step);
			}

			if(i == 0) {
				this.ck3.custom_setTimeZoneInfo(timezoneJSON);
			}

			// An empty value comes only from the ISSUE step and skips the pass-through.
			if(!what.equals("")) {
				this.doHttpPassThrough(what, plan.accountId, true);
			}

			// Unlike processKey, no later step runs once the key has been disabled.
			if(what.startsWith("DISABLE")) {
				break;
			}
		}//for

	}//backgroundProcessKey

	/**
	 * Packs the outcome, account, server, communicator and key identity, plan and configured key
	 * into JSON and hands it to the coordinator with tpc. It then throws CancelException, so the
	 * calling flow ends there, and in showKeyReady the wrkKeyReady call is never reached.
	 */
	private void returnToThirdPartyApp(boolean keyWasDisabled, ConfigSummary summary) {
		WorkerUpdateUI boss = WorkerThread.instance.getCoordinator();
		JSONObject jo = new JSONObject();
		try {
			jo.put("keyWasDisabled", keyWasDisabled);
			jo.put("summary", this.summaryLines);
			jo.put("accountName", this.webservice.account);
			jo.put("server", this.webservice.getServerURL());
			jo.put("communicatorID", this.deviceSerial);
			jo.put("keySerial", this.keyInfo.keyId.ToShortId('K'));
			jo.put("keyProductID", this.keyInfo.keyId.productId);
			jo.put("keyFirmwareMajor", this.keyInfo.keyId.firmwareMajor);
			jo.put("keyFirmwareMinor", this.keyInfo.keyId.firmwareMinor);
			JSONArray jop = new JSONArray();
			for(String step: summary.plan) {
				jop.put(step);
			}
			jo.put("configPlan", jop);
			if(summary.keyInfo != null) {
				jo.put("configuredWithID", summary.keyInfo.keyID);
				jo.put("ownerName", summary.keyInfo.personName);
			}
		} catch(JSONException ex) {
			throw new RuntimeException(ex);
		}
		boss.wrkReturnToThirdPartyApp(this.tpc, jo);
		throw new CancelException();
	}//returnToThirdPartyApp

	/**
	 * Removes a " (U" followed by eight digits and ")" suffix when present, for example "Front
	 * Door (U12345678)" becomes "Front Door". Otherwise it removes " (" plus keySerial and ")".
	 * String.replace removes every occurrence of that text.
	 */
	private String removeSerialFromKeyName(String keyName) {
		Pattern p = Pattern.compile(" \\(U[0-9]{8}\\)");
		Matcher m = p.matcher(keyName);
		if(m.find()) {
			return keyName.replace(m.group(), "");
		}
		return keyName.replace(" (" + this.keySerial + ")", "");
	}

	/**
	 * Gets a strong-auth token for the account's GUID. If settings hold no token but do hold a
	 * legacy password shadow, it tries an automatic transition. A token passing checkAuth ends
	 * here; COMMUNICATOR_DOES_NOT_EXIST or WRONG_AUTH_TOKEN falls through to issuing, and any
	 * other error propagates.
	 */
	private void ensureIssuedStrong(boolean isDaemon)
	{
		this.webservice.commSerial = this.deviceSerial;
		AccountInfo ai = this.webservice.getAccountInfo(this.webservice.account);
		this.appSettings.setAccountGUID(ai.accountGUID);
		this.webservice.authToken = this.appSettings.getAuthToken(ai.accountGUID);
		String shadow = this.appSettings.getCommPswdShadowString();
		if(this.webservice.authToken == null && shadow != null) {
			SupportLog.log("Trying auto-transition");
			this.webservice.authToken = this.webservice.autoTransition(this.deviceSerial, shadow);
			if(this.webservice.authToken != null) {
				this.appSettings.setAuthToken(this.webservice.authToken, ai.accountGUID);
			}
		}

		if(this.webservice.authToken != null) {
			try {
				this.webservice.checkAuth();
				this.appSettings.recordUserAccountInfo();
				// Clears any pending issue number, since a valid token means it is no longer
				// needed.
				MainActivity.issueNum = null;
				return;
			} catch(Gen2WebServiceEx ex) {
				if(ex.errorCode.equals("COMMUNICATOR_DOES_NOT_EXIST") || ex.errorCode.equals("WRONG_AUTH_TOKEN")) {
					SupportLog.log("checkAuth failed: " + ex.errorCode);
				} else {
					throw ex;
				}
			}
		}

		// In daemon mode nobody can type an issue number, so the run is cancelled.
		if(isDaemon) {
			SupportLog.log("Device is not issued");
			throw new CancelException();
		} else {
			String issueNumber = null;
			WorkerThread.instance.getCoordinator().wrkProgress(I18N._T(R.string.issuing_communicator));
			IssueStrongResult r = null;
			boolean oldIssueNum;
			// Number source, in order: the third-party number, then MainActivity.issueNum (used
			// once and cleared), then a prompt prefilled with the last number tried.
			while(r == null) {
				this.workerCtx.CheckCancel(0);
				if(this.tpc != null && this.tpc.deviceIssueNumber != null && this.tpc.deviceIssueNumber.length() > 0) {
					oldIssueNum = false;
					issueNumber = this.tpc.deviceIssueNumber;
				} else if(MainActivity.issueNum != null) {
					oldIssueNum = true;
					issueNumber = MainActivity.issueNum;
					MainActivity.issueNum = null;
				} else {
					oldIssueNum = false;
					issueNumber = this.promptCommIssueNumber(issueNumber);
				}

				r = this.webservice.issueCommunicatorStrong(issueNumber);
				// && binds tighter than ||, so a failure with a third-party or stored number gets
				// one immediate retry with a prompted number; a failed prompted number just loops
				// back to prompting.
				if(this.tpc != null && this.tpc.deviceIssueNumber != null && this.tpc.deviceIssueNumber.length() > 0 && r == null || oldIssueNum && r == null) {
					issueNumber = this.promptCommIssueNumber(issueNumber);
					r = this.webservice.issueCommunicatorStrong(issueNumber);
				}
			}

			// The token and shadow are stored under the GUID returned by issuing, then checkAuth
			// confirms the new token.
			this.appSettings.setAccountGUID(r.accountGUID);
			this.appSettings.setAuthToken(r.authToken, r.accountGUID);
			this.appSettings.setCommPswdShadow(r.commPswdShadow, r.accountGUID);
			this.webservice.authToken = r.authToken;
			this.appSettings.recordUserAccountInfo();
			this.webservice.checkAuth();
		}
	}//ensureIssuedStrong

	/**
	 * Loops until the server returns communicator info, recording its account GUID.
	 * COMMUNICATOR_DOES_NOT_EXIST leads to issuing with numbers drawn as in ensureIssuedStrong,
	 * and ISSUE_NUMBER_NOT_FOUND asks again. ISSUE_NOT_FINISHED fetches the shadow and finishes
	 * issuing once, but a second occurrence is rethrown. Any other error propagates.
	 */
	private CommunicatorInfo getCommunicatorInfo() {
		boolean sawApplyingIssueOnce = false;
		while(true) {
			if(this.workerCtx != null) {
				this.workerCtx.CheckCancel(0);
			}

			try {
				CommunicatorInfo ci = this.webservice.getCommunicatorInfo();
				this.appSettings.setAccountGUID(ci.accountGUID);
				return ci;
			} catch(Gen2WebServiceEx ex) {
				if(ex.errorCode.equals("COMMUNICATOR_DOES_NOT_EXIST")) {
					SupportLog.log(ex.errorCode);
					String issueNumber = null;
					while(true) {
						if(this.workerCtx != null) {
							this.workerCtx.CheckCancel(0);
						}
						if(this.tpc != null && this.tpc.deviceIssueNumber != null && this.tpc.deviceIssueNumber.length() > 0) {
							issueNumber = this.tpc.deviceIssueNumber;
						} else if(MainActivity.issueNum != null) {
							issueNumber = MainActivity.issueNum;
							MainActivity.issueNum = null;
						} else {
							issueNumber = this.promptCommIssueNumber(issueNumber);
						}
						if(this.workerCtx != null) {
							WorkerThread.instance.getCoordinator().wrkProgress(I18N._T(R.string.issuing_communicator));
						}
						try {
							this.webservice.issueCommunicator(this.deviceSerial, issueNumber);
							break;
						} catch(Gen2WebServiceEx innerEx) {
							if(!innerEx.errorCode.equals("ISSUE_NUMBER_NOT_FOUND")) {
								throw innerEx;
							}
						}
					}
				} else if(ex.errorCode.equals("ISSUE_NOT_FINISHED")) {
					if(sawApplyingIssueOnce) {
						throw ex;
					}
					SupportLog.log(ex.errorCode);
					sawApplyingIssueOnce = true;
					IssueCommunicatorResult result = this.webservice.getCommPswdShadow(this.deviceSerial);
					this.appSettings.setAccountGUID(result.accountGUID);
					this.appSettings.setCommPswdShadow(result.commPswdShadow, result.accountGUID);
					this.webservice.finishIssueCommunicator(this.deviceSerial);
				} else {
					throw ex;
				}
			}
		}
	}//getCommunicatorInfo

	/**
	 * Asks for 4 to 8 digits, prefilled with oldPIN, and blocks until a DIGITS event arrives while
	 * pinging the key.
	 */
	private String promptForPIN(String message, String oldPIN) {
		WorkerThread.instance.getCoordinator().wrkPromptForDigits(message, oldPIN, 4, 8, null, true);
		return waitForEventAndKeepKeyAwake(this.workerCtx, this.ck3, AppEventType.DIGITS, true).digitsFromPrompt;
	}//promptForPIN

	/**
	 * Repeats both prompts until they match. After a mismatch the first prompt is prefilled with
	 * the last confirmation, so entering 1234 then 1243 reopens with 1243 filled in.
	 */
	private void createPIN(KeyInfo keyInfo) {
		String PIN1 = "";
		String PIN2 = null;
		while(!PIN1.equals(PIN2) || PIN2 == null) {
			PIN1 = this.promptForPIN(I18N._T(R.string.please_create_a_new_digit_pin), PIN2);
			PIN2 = this.promptForPIN(I18N._T(R.string.confirm_your_new_pin), null);
		}
		this.webservice.createPIN(keyInfo.keyID, PIN1, this.deviceSerial);
	}//createPIN

	/**
	 * Allows three attempts, each prefilled with the previous entry, and raises a wrong-PIN error
	 * after the third rejection.
	 */
	private void verifyPIN(KeyInfo keyInfo) {
		WorkerThread.instance.getCoordinator().wrkProgress(I18N._T(R.string.verifying_pin), keyInfo.personName);
		String PIN = null;
		for(int tries = 0; tries < 3; tries++) {
			PIN = this.promptForPIN(I18N._T(R.string.please_enter_your_pin), PIN);
			boolean valid = this.webservice.verifyPIN(keyInfo.keyID, PIN);
			if(valid) {
				WorkerThread.instance.getCoordinator().wrkProgress(I18N._T(R.string.pin_verified));
				return;
			}
		}
		throw new ShowErrorEx(I18N._T(R.string.wrong_pin));
	}//verifyPIN

	/**
	 * Looks up the required [major, minor] firmware for the key's product; with no entry the key
	 * is left as is. For example {3, 12} is shown as "3.12". An older key gets the server's image
	 * uploaded, the connection closed, a 20-step wait and the reconnect flag set.
	 */
	private void checkFirmware() {
		int productId = this.keyId.productId;
		if(!this.serverInfo.keyFirmwareByProductID.containsKey(productId)) {
			SupportLog.log("WARNING: server has no firmware for key product #" + productId);
			return;
		}

		int[] requiredFWVer = this.serverInfo.keyFirmwareByProductID.get(productId);
		String requiredFWS = requiredFWVer[0] + "." + requiredFWVer[1];
		int cmp = this.keyId.compareFWVer(requiredFWVer[0], requiredFWVer[1]);
		if(cmp < 0) {
				WorkerUpdateUI boss = WorkerThread.instance.getCoordinator();
				boss.wrkProgress(I18N._T(R.string.downloading_key_firmware_from_server));
				byte[] fw = this.webservice.getKeyFirmware(productId);
				String versions = I18N._T(R.string.to, this.keyId.getFWString(), requiredFWS);

				// The image must be at least 130 bytes and must carry the product id at byte 32
				// and the required version at bytes 128-129; casting to byte compares only the low
				// 8 bits of each.
				if(fw != null && fw.length > 129 && fw[32] == (byte)productId && fw[128] == (byte)requiredFWVer[0] && fw[129] == (byte)requiredFWVer[1]) {
					boss.wrkProgress(I18N._T(R.string.upgrading_key_firmware), versions);
					boss.wrkProgressIncrement(0, fw.length);

					int partial = 0;
					while(partial < fw.length) {
						this.workerCtx.CheckCancel();
						// sendFirmwarePacket returns the next offset, which drives both the loop
						// and the progress bar.
						partial = this.ck3.sendFirmwarePacket(fw, partial);
						boss.wrkProgressIncrement(partial, fw.length);
					}

					this.btcon.close();
					boss.wrkProgress(I18N._T(R.string.applying_firmware));
					boss.wrkProgressIncrement(0, 20);

					// Twenty one-second waits, each checking for cancellation, while the key
					// applies the image.
					for(partial = 0; partial < 20; partial++) {
						this.workerCtx.CheckCancel(1000);
						boss.wrkProgressIncrement(partial + 1, 20);
					}

					this.reconectAfterFirmwareLoad = true;
				} else {
					throw new RuntimeException("Server gave wrong firmware file");
				}
		} else {
			SupportLog.log("Key already has firmware >= " + requiredFWS);
		}
	}//checkFirmware

	/**
	 * Writes the script into the file slot the key is not running: old slot 2 gives new slot 1,
	 * and any other value, including 0 for no script, gives slot 2. The file is then created,
	 * appended using the offset each call returns, committed and executed. After a one-second wait
	 * getScriptError is called, and here its errors are not caught.
	 */
	private void loadKeyScript(int bytecodeOldFNum, int newKeyScriptVer, byte[] EJBCFile) {
		WorkerUpdateUI boss = WorkerThread.instance.getCoordinator();
		int bytecodeNewFNum = bytecodeOldFNum == 2 ? 1 : 2;
		String v = "v" + newKeyScriptVer;
		boss.wrkProgress(I18N._T(R.string.sending_key_script), v);
		boss.wrkProgressIncrement(0, EJBCFile.length);
		this.ck3.bytecodeFileCreate(bytecodeNewFNum, true, this.dormerex_SCRIPT_PASS);
		int sent = 0;

		while(sent < EJBCFile.length) {
			this.workerCtx.CheckCancel();
			sent = this.ck3.bytecodeFileAppend(EJBCFile, sent);
			boss.wrkProgressIncrement(sent, EJBCFile.length);
		}

		boss.wrkProgress(I18N._T(R.string.starting_key_script));
		this.ck3.bytecodeFileCommit();
		this.ck3.bytecodeFileExec(bytecodeNewFNum, this.dormerex_SCRIPT_PASS);
		this.workerCtx.CheckCancel(1000);
		this.ck3.getScriptError();
	}//loadKeyScript

	/**
	 * Blocks until an event of eventType arrives, in 10-unit waits; every other event goes to
	 * HandleAppEvent. With keepAlivePings it echoes one byte on each wait for the first 120
	 * seconds, 12 pings at 0 to 110, then stops. A failed ping is only logged.
	 */
	public static AppEvent waitForEventAndKeepKeyAwake(WorkerContext workerCtx, CyberKey3Commands ck3, AppEventType eventType, boolean keepAlivePings) {
		int secondsSinceLastPing = 0;
		while(true) {
			if(keepAlivePings && secondsSinceLastPing < 120 && ck3 != null) {
				try {
					ck3.echo(new byte[1]);
				} catch(Exception ex) {
					SupportLog.log("Unable to keep key awake due to " + ex.toString());
				}
			}
			
			AppEvent appEvent = workerCtx.CheckAppEvent(10000);
			if(appEvent != null) {
				if(appEvent.type == eventType) {
					return appEvent;
				} else {
					workerCtx.HandleAppEvent(appEvent);
				}
			}//if it was an event

			secondsSinceLastPing += 10;
		}
	}//waitForEventAndKeepKeyAwake

	/**
	 * Shows the certificate and waits for ACCEPT_CERT, then rebuilds the web service from settings
	 * so the new instance picks up the acceptance; loadServerInfo retries after that. The rebuild
	 * drops any account or token set on the old instance, which is why it happens before
	 * fillInDefaultAccount.
	 */
	private boolean promptAcceptSSLCertificate(UntrustedCertificateEx uex) {
		WorkerThread.instance.getCoordinator().wrkPromptCertificate(uex);
		AppEvent appEvent = waitForEventAndKeepKeyAwake(this.workerCtx, this.ck3, AppEventType.ACCEPT_CERT, true);
		if(appEvent != null) {
			this.webservice = new Gen2WebService(this.appSettings);
			return true;
		} else {
			return false;
		}
	}//promptAcceptSSLCertificate

	/**
	 * Key issue or mission numbers take 4 to 10 digits.
	 */
	private String promptKeyIssueNumber(String issueNumber) {
		String message = I18N._T(R.string.please_enter_issue_or_mission_number);
		WorkerThread.instance.getCoordinator().wrkPromptForDigits(message, issueNumber, 4, 10);
		return waitForEventAndKeepKeyAwake(this.workerCtx, this.ck3, AppEventType.DIGITS, true).digitsFromPrompt;
	}//promptKeyIssueNumber

	/**
	 * Communicator issue numbers are exactly 8 digits.
	 */
	private String promptCommIssueNumber(String issueNumber) {
		String message = I18N._T(R.string.this_device_must_be_issued_enter_an_issue_number);
		WorkerThread.instance.getCoordinator().wrkPromptForDigits(message, issueNumber, 8, 8);
		return waitForEventAndKeepKeyAwake(this.workerCtx, this.ck3, AppEventType.DIGITS, true).digitsFromPrompt;
	}//promptCommIssueNumber

	/**
	 * Appends " (serial)" when the name lacks the key serial, so a null name shows just the
	 * serial. Battery millivolts print with two decimals, for example 3012 as "3.01", or "?"
	 * before keyInfo is known.
	 */
	private void setKeyInfoFooter(String keyName) {
		if(keyName == null) {
			keyName = "";
		}

		if(!keyName.contains(this.keySerial)) {
			keyName = keyName + " (" + this.keySerial + ")";
		}
		String s = "?";
		String lowText = "";
		
		if(this.keyInfo != null) {
			float V = this.keyInfo.battMilliVolts / 1000.0F;
			s = String.format(Locale.US, "%.2f", V);
			if(this.keyInfo.isBattLow) {
				lowText = " " + I18N._T(R.string.low);
			}
		}

		String f = I18N._T(R.string.firmware_product_battery_v, keyName, this.keyId.getFWString(), this.keyId.productId, s, lowText);
		WorkerThread.instance.getCoordinator().wrkUpdateFooter(f);
	}//setKeyInfoFooter

	/**
	 * When the key was not disabled, the latest-settings headline is put first. Lines are joined
	 * with newlines, each prefixed by a bullet.
	 */
	private void showKeyReady(boolean keyWasDisabled, ConfigSummary summary) {
		String title;
		if(keyWasDisabled) {
			title = I18N._T(R.string.key_disabled);
		} else {
			title = I18N._T(R.string.success);
			this.summaryLines.add(0, I18N._T(R.string.key_has_latest_settings_from_server));
		}

		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for(String str : this.summaryLines) {
			if(first) {
				first = false;
			} else {
				sb.append("\n");
			}

			sb.append("\u2022");
			sb.append(str);
		}

		// Hands off to the third-party app except after a disable that should not stop it; that
		// call throws, so wrkKeyReady below runs only when no hand-off happens.
		if(this.tpc != null && (!keyWasDisabled || this.tpc.stopAfterDisable)) {
			returnToThirdPartyApp(keyWasDisabled, summary);
		}

		WorkerThread.instance.getCoordinator().wrkKeyReady(title, keyWasDisabled, sb.toString());
	}

	/**
	 * Parses the key's request head: the method and URI come from the first line, and the URI gets
	 * a leading slash if missing, so "GET endpoint/banner HTTP/1.1" gives GET and
	 * "/endpoint/banner". The body is then pulled from the key in chunks until an empty one.
	 */
	private PassThroughRequest preparePassThroughRequest(byte[] requestBytes) {
		PassThroughRequest req = new PassThroughRequest();
		String headers = Util.stringFromUTF8(requestBytes);
		String[] headerLines = headers.split("\n");
		String firstLine = headerLines[0];
		Pattern p = Pattern.compile("^([a-zA-Z]+) +([^ ]+) HTTP/1");
		Matcher m = p.matcher(firstLine);
		if(!m.find()) {
			SupportLog.log(headers);
			throw new RuntimeException("Unable to parse request method and URI");
		}

		req.method = m.group(1);
		req.uri = m.group(2);
		if(req.uri != null && !req.uri.startsWith("/")) {
			req.uri = "/" + req.uri;
		}

		// Header names are lowercased and values trimmed, which also strips the \r left by
		// splitting on \n. Lines with no colon, or one at position 0, are skipped.
		for(int i = 1; i < headerLines.length; i++) {
			String line = headerLines[i];
			int colonIdx = line.indexOf(':');
			if(colonIdx > 0) {
				String name = line.substring(0, colonIdx).toLowerCase();
				String value = line.substring(colonIdx + 1).trim();
				// Length, host and connection are left for the HTTP client to set for the relayed
				// request.
				if(!name.equals("content-length") && !name.equals("host") && !name.equals("connection")) {
					req.headers.put(name, value);
				}
			}
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream(9216);
		int offset = 0;

		while(true) {
			if(this.workerCtx != null) {
				this.workerCtx.CheckCancel();
			}

			byte[] chunk = this.ck3.httpGetRequestBody(offset);
			if(chunk.length == 0) {
				req.content = baos.toByteArray();
				return req;
			}

			baos.write(chunk, 0, chunk.length);
			offset += chunk.length;
		}
	}

	/**
	 * Sends the key a response head with content-length taken from the actual content, skipping
	 * the server's own length and connection headers. The body follows in blocks of up to 2048
	 * bytes at rising offsets, and the method returns the key's next request, or an empty array
	 * when the key has no more.
	 */
	private byte[] sendPassThroughResponse(PassThroughResponse response, boolean isDaemon) {
		StringBuilder sb = new StringBuilder(1024);
		sb.append("HTTP/1.1 ");
		sb.append(response.status);
		sb.append(" ");
		sb.append(response.statusMessage);
		sb.append("\r\n");
		sb.append("content-length: ");
		sb.append(response.content.length);
		sb.append("\r\n");

		for(Map.Entry<String, String> pair : response.headers.entrySet()) {
			String name = pair.getKey().toLowerCase();
			if(!name.equals("content-length") && !name.equals("connection")) {
				sb.append(name);
				sb.append(": ");
				sb.append(pair.getValue());
				sb.append("\r\n");
			}
		}

		sb.append("\r\n");
		this.ck3.httpGotResponse(sb.toString());

		byte[] block = null;
		WorkerUpdateUI boss = null;
		if(!isDaemon) {
			boss = WorkerThread.instance.getCoordinator();
		}
		// The bar's total adds 5%, so the closing empty send fills it: 10000 bytes gives 10500,
		// the bar stands near 95% after the body and reaches 100% after that send.
		int totalSent = response.content.length + response.content.length / 20;
		if(!isDaemon) {
			boss.wrkProgressIncrement(0, totalSent);
		}

		int sent = 0;
		while(sent < response.content.length) {
			if(!isDaemon) {
				this.workerCtx.CheckCancel();
			}

			int blockLength = response.content.length - sent;
			if(blockLength > 2048) {
				blockLength = 2048;
			}
			// A new buffer is allocated only when the block size changes, which happens at most
			// for the final short block.
			if(block == null || block.length != blockLength) {
				block = new byte[blockLength];
			}

			System.arraycopy(response.content, sent, block, 0, blockLength);
			byte[] nextRequest = this.ck3.httpGotResponseBody(block, sent);
			// the key may already send its next request before the whole body is delivered
			if(nextRequest.length > 0) {
				return nextRequest;
			}

			sent += blockLength;
			if(!isDaemon) {
				boss.wrkProgressIncrement(sent, totalSent);
			}
		}

		// An empty block at the final offset marks the end of the body, and the key answers it
		// with its next request.
		byte[] nextRequest = this.ck3.httpGotResponseBody(new byte[0], sent);

		if(!isDaemon) {
			boss.wrkProgressIncrement(totalSent, totalSent);
		}

		return nextRequest;
	}//sendPassThroughResponse

	/**
	 * Called twice per request, with response null before relaying and non-null after, and returns
	 * the main and secondary progress text. For /events the first upload counts its events before
	 * relaying and bumps numEventBatchesUploaded afterwards, so 50 events then 30 more show a
	 * total of 80.
	 */
	private String[] getPassThroughMessage(PassThroughRequest request, PassThroughResponse response) {
		String uri = request.uri;
		String topMsg = "";
		String msg;
		if(uri.endsWith("/firmware")) {
			msg = I18N._T(R.string.comparing_firmware);
		} else if(uri.endsWith("/banner")) {
			msg = I18N._T(R.string.updating_banner);
		} else if(uri.endsWith("/events")) {
			if(this.numEventBatchesUploaded == 0) {
				if(response == null) {
					msg = I18N._T(R.string.processing_events_and_preparing_key_configuration);
					this.totalEventsUploaded = this.getEventCount(request.content);
					topMsg = I18N._T(R.string.audit_events, this.totalEventsUploaded);
				} else {
					msg = I18N._T(R.string.configuring_key);
					this.numEventBatchesUploaded++;
				}
			} else {
				msg = I18N._T(R.string.uploading_more_events);
				if(response == null) {
					this.totalEventsUploaded += this.getEventCount(request.content);
				}
				topMsg = I18N._T(R.string.audit_events_total, this.totalEventsUploaded);
			}
		} else if(uri.endsWith("/dormerex_time")) {
			msg = I18N._T(R.string.checking_key_clock);
		} else if(uri.endsWith("/lockdownload")) {
			msg = I18N._T(R.string.processing_lock_download);
			topMsg = this.getDownloadedLockSerial(request.content);
			if(response == null) {
				this.numLocksUploaded++;
			}
		} else {
			msg = I18N._T(R.string.making_request);
		}

		return new String[]{msg, topMsg};
	}//getPassThroughMessage

	/**
	 * Builds "L" plus the hex of bytes 4, 5, 6 and 8; any body of 14 bytes or fewer gives "?".
	 */
	private String getDownloadedLockSerial(byte[] json) {
		if(json.length > 14) {
			byte[] serial = new byte[4];
			serial[0] = json[4];
			serial[1] = json[5];
			serial[2] = json[6];
			serial[3] = json[8];
			return "L" + Util.bytes2hex(serial);
		} else {
			return "?";
		}
	}//getDownloadedLockSerial

	/**
	 * Any failure parsing the upload header is logged and counted as 0 events.
	 */
	private int getEventCount(byte[] json) {
		try {
			EventUploadHeader euh = new EventUploadHeader(json);
			return euh.eventCount;
		} catch(Exception ex) {
			SupportLog.log("Unable to parse event upload header!");
			SupportLog.log(ex);
			return 0;
		}
	}//getEventCount

	/**
	 * Relays requests until the key stops sending. Counters and summary are reset first. Banner
	 * errors and non-200 replies are remembered, and the replies are still passed to the key so
	 * the exchange completes; only in interactive mode is the first such error thrown at the end.
	 * A 500 reply with a JSON error is thrown at once.
	 */
	private void doHttpPassThrough(String configureWith, int accountId, boolean isDaemon) {
		if(!isDaemon) {
			WorkerThread.instance.getCoordinator().wrkProgress(I18N._T(R.string.beginning_http_pass_through));
		}

		byte[] requestBytes = this.ck3.httpReady();
		this.numEventBatchesUploaded = 0;
		this.totalEventsUploaded = 0;
		this.numLocksUploaded = 0;
		this.summaryLines.clear();
		String deferredError = null;

		PassThroughRequest req;
		PassThroughResponse response;
		while(requestBytes.length > 0) {
			req = this.preparePassThroughRequest(requestBytes);
			String[] msg = new String[]{"", ""};
			if(!isDaemon) {
				msg = this.getPassThroughMessage(req, null);
			}

			if(!isDaemon) {
				WorkerThread.instance.getCoordinator().wrkProgress(msg[0], msg[1]);
			}

			if(req.headers.containsKey("banner") && req.headers.get("banner") != null && Objects.requireNonNull(req.headers.get("banner")).startsWith("ERROR")) {
				String banner = req.headers.get("banner");
				SupportLog.log("banner: " + banner);
				if(deferredError == null) {
					deferredError = I18N._T(R.string.failed_to_configure_key_key_reported, banner);
				}
			}

			// Dropping the first 14 characters removes "/CyberAuditWeb", so
			// "/CyberAuditWeb/endpoint/events" becomes "/endpoint/events".
			if(req.uri.startsWith("/CyberAuditWeb/endpoint/")) {
				SupportLog.log("Removing invalid /CyberAuditWeb/ prefix");
				req.uri = req.uri.substring(14);
			}

			// These headers tell the server what to configure the key as, for which account and
			// from which communicator.
			req.headers.put("configurewith", configureWith);
			req.headers.put("account", ""+accountId);
			req.headers.put("x-comm-serial", this.deviceSerial);
			SupportLog.log("Pass-Through: " + req.method + " " + this.webservice.getServerURL() + req.getSafeURI().substring(1) + "  Content-Length " + req.content.length + " bytes");
			response = null;

			try {
				response = this.webservice.passThroughRequest(req);
				if(!isDaemon) {
					this.workerCtx.CheckCancel();
				}
			} finally {
				// If the request threw, response is still null and the key is told the
				// pass-through failed before the exception propagates; a failure of that notice is
				// only logged.
				if(response == null) {
					try {
						this.ck3.httpFail("cyberlink pass-through problem.");
					} catch(Exception ex) {
						SupportLog.log("Unable to sendHttpFail: " + ex.getMessage());
					}
				}
			}

			if(response != null) {
				SupportLog.log("Response " + response.status + " " + response.statusMessage + " Content-Length " + response.content.length + " bytes");
				if(response.status != 200 && deferredError == null) {
					if (response.status == 500) {
						String rawJsonData = response.getJSONError();
						if (rawJsonData != null) {
							throw new ShowErrorEx(rawJsonData);
						}
					}
					String error = "Server responded HTTP " + response.status + " " + response.statusMessage;
					String dormerexErrCode = response.headers.get("dormerex_err_code");
					if(dormerexErrCode != null) {
						error = error + "; dormerex_err_code " + dormerexErrCode;
					}

					String dormerexErrMessage = response.headers.get("dormerex_err_message");
					if(dormerexErrMessage != null) {
						error = error + "; dormerex_err_message " + dormerexErrMessage;
					}

					if(response.contentText != null && response.contentText.trim().length() > 0) {
						error = error + "; Text " + response.contentText.trim();
					}

					SupportLog.log(error);
					// Only the status code reaches the user; the detailed error text goes to the
					// log.
					deferredError = I18N._T(R.string.failed_to_configure_key_web_service_responded_http_contact_your_system_administrator_or_technical_support, response.status);
				}

				if(!isDaemon) {
					msg = this.getPassThroughMessage(req, response);
					WorkerThread.instance.getCoordinator().wrkProgress(msg[0], msg[1]);
				}

				requestBytes = this.sendPassThroughResponse(response, isDaemon);
			}
		}

		if(!isDaemon) {
			if(deferredError != null) {
				throw new ShowErrorEx(deferredError);
			}

			// Reached only without a deferred error, so a failed configuration adds no summary
			// lines.
			this.summaryLines.add(I18N._T(R.string.uploaded_cyberkey_events, this.totalEventsUploaded));
			if(this.numLocksUploaded > 0) {
				this.summaryLines.add(I18N._T(R.string.uploaded_cyberlock_event_downloads, this.numLocksUploaded));
			}
		}
	}//doHttpPassThrough

	/**
	 * Audit-only variant of doHttpPassThrough that asks the server for no configuration change and
	 * returns a status string instead of throwing. A 500 reply with a JSON error returns that text
	 * at once. Other non-200 replies are only logged, so the only deferred result returned comes
	 * from a banner error.
	 */
	private String doAutoAuditHttpPassThrough(String configureWith, int accountId)
	{
		String what;
		byte[] requestBytes = this.ck3.httpReady();
		this.numEventBatchesUploaded = 0;
		this.totalEventsUploaded = 0;
		this.numLocksUploaded = 0;
		this.summaryLines.clear();
		String deferredError = null;

		PassThroughRequest req;
		PassThroughResponse response;
		while(requestBytes.length > 0)
		{
			req = this.preparePassThroughRequest(requestBytes);
			if(req.headers.containsKey("banner") && req.headers.get("banner") != null && Objects.requireNonNull(req.headers.get("banner")).startsWith("ERROR")) {
				String banner = req.headers.get("banner");
				SupportLog.log("banner: " + banner);
				if(deferredError == null) {
					deferredError = I18N._T(R.string.failed_to_configure_key_key_reported, banner);
				}
			}//if banner.startsWith("ERROR")

			if(req.uri.startsWith("/CyberAuditWeb/endpoint/")) {
				SupportLog.log("Removing invalid /CyberAuditWeb/ prefix");
				req.uri = req.uri.substring(14);
			}//if the uri has the invalid prefix

			req.headers.put("configurewith", configureWith);
			req.headers.put("account", ""+accountId);
			req.headers.put("x-comm-serial", this.deviceSerial);
			req.headers.put("no-config-change", "true");
			SupportLog.log("Pass-Through: " + req.method + " " + this.webservice.getServerURL() + req.getSafeURI().substring(1) + "  Content-Length " + req.content.length + " bytes");
			response = null;

			try {
				response = this.webservice.passThroughRequest(req);
			} finally {
				if(response == null) {
					try {
						this.ck3.httpFail("cyberlink pass-through problem.");
					} catch(Exception ex) {
						SupportLog.log("Unable to sendHttpFail: " + ex.getMessage());
					}
				}
			}//finally

			if(response != null) {
				SupportLog.log("Response " + response.status + " " + response.statusMessage + " Content-Length " + response.content.length + " bytes");
				if(response.status != 200 && deferredError == null) {
					if(response.status == 500)
					{
						String rawJsonData = response.getJSONError();
						if (rawJsonData != null)
						{
							String jsonError = "Error during auto-audit http passthrough: " + rawJsonData;
							try
							{
								jsonError = I18N._T(R.string.error_message, rawJsonData);
							}
							catch(RuntimeException ex) {
								SupportLog.log("Could not translate string: " + ex.getMessage());
							}
							SupportLog.log(jsonError);
							return jsonError;
						}
					}//json error

					String error = "Server responded HTTP " + response.status + " " + response.statusMessage;
					String dormerexErrCode = response.headers.get("dormerex_err_code");
					if(dormerexErrCode != null) {
						error = error + "; dormerex_err_code " + dormerexErrCode;
					}//if error code

					String dormerexErrMessage = response.headers.get("dormerex_err_message");
					if(dormerexErrMessage != null) {
						error = error + "; dormerex_err_message " + dormerexErrMessage;
					}//if err message

					if(response.contentText != null && response.contentText.trim().length() > 0) {
						error = error + "; Text " + response.contentText.trim();
					}//if content text
					SupportLog.log(error);
				}

				requestBytes = this.sendPassThroughResponse(response, true);
			}//if response
		}//while more bytes

		if(deferredError != null)
			return deferredError;
		try
		{
			what = I18N._T(R.string.events_retrieved);
		}
		catch(RuntimeException ex)
		{
			SupportLog.log("Could not translate string: " + ex.getMessage());
			what = "Events retrieved";
		}

		return what;
	}//doAutoAuditHttpPassThrough

	/**
	 * Fetches server info, retrying after a certificate is accepted and cancelling if it is
	 * refused. A 404 means the server lacks this endpoint and is reported as such. On success the
	 * server version from the cellnode service properties is also recorded. With daemon false each
	 * try checks for cancellation and shows the server's address.
	 */
	private void loadServerInfo(boolean daemon) {
		SupportLog.log("**** Load Server Info start ****");
		while(true) {
			if(!daemon) {
				this.workerCtx.CheckCancel();
				WorkerThread.instance.getCoordinator().wrkProgress(I18N._T(R.string.contacting_server), Util.getURLWithoutPath(this.webservice.getServerURL()));
			}//if daemon

			try {
				this.serverInfo = this.webservice.getServerInfo();
				if(this.serverInfo.strongAuth) {
					SupportLog.log("Server supports strong authentication");
				}

				CellnodeWebService cnws = new CellnodeWebService(this.appSettings, this.deviceSerial);
				this.appSettings.setServerVersion(this.appSettings.getServer(), cnws.getServerProperties().caw_version);
				return;
			} catch (UntrustedCertificateEx ex) {
				boolean accepted = this.promptAcceptSSLCertificate(ex);
				if (!accepted) {
					throw new CancelException();
				}
				//has accepted the certificate!
			} catch (ServerHttpEx ex) {
				if (ex.status == 404) {
					throw new ShowErrorEx(I18N._T(R.string.http_this_server_appears_to_be_missing_the_second_generation_cyberlink_endpoint_web_service_this_service_is_required_for_second_generation_cyberkeys));
				} else {
					throw ex;
				}
			} finally {
				SupportLog.log("**** Load Server Info end **** \n");
			}
		}
	}

	/**
	 * Needs serverInfo loaded first. With no account set, the server's default account is saved to
	 * settings and the web service, and a server with no default raises an error.
	 */
	private void fillInDefaultAccount() {
		if(this.webservice.account == null || this.webservice.account.length() == 0) {
			if(this.serverInfo.defaultAccountName == null) {
				throw new ShowErrorEx(I18N._T(R.string.server_has_no_enabled_accounts));
			}

			SupportLog.log("Using default account \"" + this.serverInfo.defaultAccountName + "\"");
			this.appSettings.setAccount(this.serverInfo.defaultAccountName);
			this.webservice.account = this.serverInfo.defaultAccountName;
		}
	}

	/**
	 * A third-party issue number is checked once without a prompt; if it finds no key, the loop
	 * prompts, prefilled with the last number, until the server finds one or the run is cancelled.
	 */
	private String issueKey() {
		String issueNumber = null;
		String keyToConfigure = null;
		if(this.tpc != null && this.tpc.issueNumber != null) {
			issueNumber = this.tpc.issueNumber;
			WorkerThread.instance.getCoordinator().wrkProgress(I18N._T(R.string.verifying_number));
			keyToConfigure = this.webservice.findKeyNumber(issueNumber);
		}

		while(keyToConfigure == null) {
			this.workerCtx.CheckCancel();
			issueNumber = this.promptKeyIssueNumber(issueNumber);
			WorkerThread.instance.getCoordinator().wrkProgress(I18N._T(R.string.verifying_number));
			keyToConfigure = this.webservice.findKeyNumber(issueNumber);
		}

		return keyToConfigure;
	}//issueKey
}
