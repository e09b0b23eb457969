/*
 * Background job that, when Bluetooth is on, scans over BLE for the stored bonded device names and
 * audits any key whose advertised event count differs from the one saved in preferences.
 * onHandleWork gathers the names and calls beginScanning, which builds one name filter per key and
 * starts a low-latency scan that a result or a 3000 ms timer stops. The scan callbacks read a
 * count at offset 18 of the scan record. A new or unknown count starts a thread that connects,
 * runs sendEvents and stores the count on success; an unchanged count drops the name from
 * partialCollection and calls beginScanning for the rest. The static running flag and the shared
 * handler tie scan starts and stops together.
 */
package com.dormerex.cyberlink;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.JobIntentService;
import androidx.core.os.HandlerCompat;

import com.dormerex.cyberlink.ble.BLEKeyConnection;
import com.dormerex.cyberlink.ble.BleDisconnectedEx;
import com.dormerex.cyberlink.ble.BleIOException;
import com.dormerex.cyberlink.ble.MicrochipBLETransparentUartIO;
import com.dormerex.cyberlink.logic.CancelChecker;
import com.dormerex.cyberlink.logic.CancelException;
import com.dormerex.cyberlink.logic.DeviceCmdFailedEx;
import com.dormerex.cyberlink.logic.I18N;
import com.dormerex.cyberlink.logic.IKeyConnection;
import com.dormerex.cyberlink.logic.ProgramScriptableKey;
import com.dormerex.cyberlink.logic.ScriptPacketEx;
import com.dormerex.cyberlink.logic.ServerHttpEx;
import com.dormerex.cyberlink.logic.ShowErrorEx;
import com.dormerex.cyberlink.logic.SupportLog;
import com.dormerex.cyberlink.logic.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class AuditConnectionService extends JobIntentService implements CancelChecker
{
	/**
	 * Set by beginScanning and used later by the timer and the callbacks to stop the same scan.
	 */
	private BluetoothLeScanner scanner;
	private final Handler handler = new Handler();
	/**
	 * Static, so it is shared by every instance; true from startScan until some stop path clears
	 * it, and beginScanning stops rather than starts while it is true.
	 */
	public static boolean running = false;
	public BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();// BLUETOOTH ADAPTER
	private KeyValuePrefs prefs;
	/**
	 * Names still waiting to be checked. beginScanning stores the caller's list itself, so the
	 * removes in the callbacks change that same list.
	 */
	private ArrayList<String> partialCollection = new ArrayList<>();
	/**
	 * Set in onHandleWork and handed to sendEvents from the audit threads.
	 */
	Context ctx;
	
	void enqueueWork(Context context)
	{
		// Job id 1001 keeps this work apart from BlueToothConnectionService, which uses 1000.
		enqueueWork(context, AuditConnectionService.class, 1001, new Intent(context, AuditConnectionService.class));
	}
	
	@Override
	protected void onHandleWork(Intent intent)
	{
		try
		{
			// The default adapter is null on a device without Bluetooth.
			if (adapter != null && adapter.isEnabled())
			{
				I18N.init(getResources());
				prefs = new KeyValuePrefs(this);
				ArrayList<String> keysToScan = new ArrayList<>();
				// Only the map's values are used, as the advertised device names that the scan
				// filters match.
				Map<String, String> pairs = prefs.getBondedBLEDevices();
				for (Map.Entry<String, String> pair : pairs.entrySet())
				{
					keysToScan.add(pair.getValue());
				}
				ctx = this;
				
				// Returns once the scan is started; results arrive later on callback.
				beginScanning(adapter, keysToScan);
			}
			else
			{
				SupportLog.log("Bluetooth is not enabled");
			}
		}
		catch (DeviceCmdFailedEx | ServerHttpEx | ShowErrorEx | IllegalStateException e)
		{
			SupportLog.log("Error connecting key: \n" + e.getMessage() + "\n" + Arrays.toString(e.getStackTrace()));
		}
	}
	
	public void beginScanning(final BluetoothAdapter adapter, final ArrayList<String> keysToScan)
	{
		try
		{
			// setMatchMode and setNumOfMatches need API 23, so older devices only log.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				scanner = adapter.getBluetoothLeScanner();
				
				boolean isBatchSupported = adapter.isOffloadedScanBatchingSupported();
				SupportLog.log("Scan Batching supported: " + isBatchSupported);
				
				// A report delay of 0 sends each match to onScanResult. A nonzero delay sends
				// lists to onBatchScanResults, and is refused without batching support.
				long reportDelay;
				if (!isBatchSupported)
				{
					reportDelay = 0; // report scan results immediately
				}
				else
				{
					reportDelay = 1; // minimal report delay
				}
				
				ScanSettings settings = new ScanSettings.Builder()
						.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
						.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
						.setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
						.setReportDelay(reportDelay)
						.build();
				
				List<ScanFilter> filters = new ArrayList<>();
				// With an empty name list the filter list is empty, and Android's startScan then
				// applies no filtering at all.
				for (String deviceName : keysToScan)
				{
					SupportLog.log("Adding " + deviceName + " to filter");
					ScanFilter scanFilter = new ScanFilter.Builder()
							.setDeviceName(deviceName)
							.build();
					filters.add(scanFilter);
				}
				
				partialCollection = keysToScan;
				
				// Each call toggles: a call made while a scan runs stops it instead of starting
				// another.
				if (!running)
				{
					// Ends the scan after 3000 ms if no result ended it earlier. The stop of an
					// earlier scan that a result ended is dropped, so it cannot end this one.
					handler.removeCallbacksAndMessages(null);
					handler.postDelayed(() -> {
						running = false;
						SupportLog.log("Stopping scan");
						scanner.stopScan(callback);
					}, 3000);
					
					running = true;
					SupportLog.log("Starting scan");
					scanner.startScan(filters, settings, callback);
				}
				else
				{
					running = false;
					SupportLog.log("Stopping scan");
					scanner.stopScan(callback);
				}
			}
			else
			{
				SupportLog.log("Phone needs to be SDK 23 >");
			}
		}
		catch (ScriptPacketEx | BleDisconnectedEx e)
		{
			SupportLog.log("Error handling auto audit: \n" + e.getMessage() + "\n" + Arrays.toString(e.getStackTrace()));
		}
		catch (SecurityException e)
		{
			SupportLog.log("Could not handle auto audit, one or more permissions are not set for this device: " + e.getMessage());
		}
	}
	
	private final ScanCallback callback = new ScanCallback()
	{
		
		@Override
		public void onScanResult(int callbackType, final ScanResult result)
		{
			SupportLog.log("Running single scan result");
			super.onScanResult(callbackType, result);
			SupportLog.log("Found: " + result.getDevice().getName());
			
			// Cleared before stopping so a later beginScanning call starts a new scan instead of
			// taking the stop branch.
			running = false;
			SupportLog.log("Stopping scan (onScanResult)");
			scanner.stopScan(callback);
			
			String name = result.getDevice().getName();
			// requireNonNull throws if the result has no scan record, and nothing here catches it.
			byte[] bytes = Objects.requireNonNull(result.getScanRecord()).getBytes();
			
			// At least 20 bytes are required so that the two bytes from offset 18 are in range.
			if (name != null && bytes != null && bytes.length >= 20)
			{
				try
				{
					int eventCount = Util.uint16_from_BE(bytes, 18);
					int eventCountFromPrefs = prefs.getBLEDeviceEventCount(name);
					
					// -1 means no count is stored or it was cleared. Example: stored -1, or stored
					// 5 with 6 advertised, starts an audit; stored 6 with 6 advertised skips the
					// key.
					if (eventCountFromPrefs == -1 || eventCountFromPrefs != eventCount)
					{
						// sendEvents blocks while it connects and audits, so it runs on its own
						// thread.
						new Thread(() ->
						{
							try
							{
								BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
								// The event count is stored only once audited, so a later scan
								// tries a key whose audit failed again.
								if (sendEvents(adapter, result.getDevice().getAddress(), ctx))
									prefs.putBLEDeviceEventCount(name, eventCount);
							}
							catch (Exception e)
							{
								// Failures, including the CancelException from sendEvents, are
								// only printed, and the stored count stays as it was.
								e.printStackTrace();
							}
						}).start();
					}
					else
					{
						partialCollection.remove(name);
						if (partialCollection.size() > 0)
						{
							// move to next key if multiple keys are being scanned
							SupportLog.log("Skipping: " + name + " and moving to next key");
							beginScanning(adapter, partialCollection);
						}
						else
						{
							SupportLog.log("No more keys");
						}
					}
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					SupportLog.log("Key data length incorrect " + e.getMessage());
				}
				catch (ConcurrentModificationException e)
				{
					SupportLog.log("Could not continue auto audit: " + e.getMessage());
				}
			}
			else
			{
				// A missing name or a short record resets the count to -1, so the next matching
				// scan audits the key.
				SupportLog.log("Clearing device count for " + name);
				prefs.putBLEDeviceEventCount(name, -1);
			}
		}
		
		@Override
		public void onBatchScanResults(List<ScanResult> results)
		{
			SupportLog.log("Running batch scan result");
			super.onBatchScanResults(results);
			// Only the first result of the batch is looked at; the others are dropped.
			ScanResult result = results.get(0);
			SupportLog.log("Found: " + result.getDevice().getName());
			
			String name = result.getDevice().getName();
			byte[] bytes = Objects.requireNonNull(result.getScanRecord()).getBytes();
			
			if (name != null && bytes != null && bytes.length >= 20)
			{
				try
				{
					int eventCount = Util.uint16_from_BE(bytes, 18);
					int eventCountFromPrefs = prefs.getBLEDeviceEventCount(name);
					
					// Unlike onScanResult, this path neither clears running nor stops the scan, so
					// the beginScanning call below sees the flag as the timer or earlier callbacks
					// left it.
					if (eventCountFromPrefs == -1 || eventCountFromPrefs != eventCount) // start audit
					{
						new Thread(() ->
						{
							try
							{
								BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
								// save event count in PREFS once audited
								if (sendEvents(adapter, result.getDevice().getAddress(), ctx))
									prefs.putBLEDeviceEventCount(name, eventCount);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}).start();
					}
					else
					{
						partialCollection.remove(name);
						if (partialCollection.size() > 0)
						{
							// move to next key if multiple keys are being scanned
							SupportLog.log("Skipping: " + name + " and moving to next key");
							beginScanning(adapter, partialCollection);
						}
						else
						{
							SupportLog.log("No more keys");
						}
					}
				}
				
				catch (ArrayIndexOutOfBoundsException e)
				{
					SupportLog.log("Key data length incorrect " + e.getMessage());
				}
				catch (ConcurrentModificationException e)
				{
					SupportLog.log("Could not continue auto audit: " + e.getMessage());
				}
			}
			else
			{
				SupportLog.log("Clearing device count for " + name);
				prefs.putBLEDeviceEventCount(name, -1);
			}
		}
		
		@Override
		public void onScanFailed(int errorCode)
		{
			SupportLog.log("Running scan failed");
			super.onScanFailed(errorCode);
			// Nothing is retried here; running stays as it was until the 3000 ms timer clears it.
			SupportLog.log("SCAN FAILED error code: " + errorCode);
		}
	};
	
	// -----------------SENDING EVENTS-------------------//
	private boolean sendEvents(final BluetoothAdapter adapter, final String addr, final Context context)
	{
		// Connects, picks the server, runs the background audit and shows its message. The key
		// connection is closed whatever the outcome. Returns whether the audit ran.
		boolean audited = false;
		if (adapter != null && adapter.isEnabled())
		{
			try
			{
				// A fresh instance on the calling thread; it shadows the prefs field.
				KeyValuePrefs prefs = new KeyValuePrefs(context);               // PREFERENCES
				IKeyConnection keyIO = connectBLE(adapter, addr, context);      // CONNECT TO KEY VIA BLUETOOTH
				
				if (keyIO != null)
				{
					try
					{
						String server;
						// With remembered accounts, the key's own server and account are written
						// back as the current ones before use; otherwise the current server
						// setting is used.
						if (prefs.getRememberKeyAccount())
						{
							String keyAddr = keyIO.getDeviceAddr();             // KEY ADDRESS
							ServerAccount account = prefs.getAccountForKey(keyAddr);
							if (account != null)
							{
								server = account.Server;
								prefs.setServer(account.Server);
								prefs.setAccount(account.Account);
							}
							else
								server = prefs.getServer();
						}
						else
						{
							server = prefs.getServer();
						}
						
						// With no server the audit is skipped and false is returned, so the caller
						// keeps the old count.
						if (server == null || server.length() == 0)
						{
							SupportLog.log("Server not specified");
						}
						else
						{
							final ProgramScriptableKey psk = new ProgramScriptableKey(keyIO, prefs);    // PROGRAM KEY
							String msg = psk.backgroundAuditEvents();
							audited = true;
							
							// Toasts must be shown from the main looper, not from this audit
							// thread.
							Handler handler = HandlerCompat.createAsync(Looper.getMainLooper());
							handler.post(() ->
							{
								Toast.makeText(AuditConnectionService.this, msg, Toast.LENGTH_LONG).show();
							});
						}
						
					}
					finally
					{
						// Runs on success and on failure, so the link is released before any
						// exception leaves.
						keyIO.close();
					}
				}
				else
				{
					SupportLog.log("Could not connect to key");
				}
			}
			catch (ScriptPacketEx | BleDisconnectedEx e)
			{
				SupportLog.log("Error handling auto audit: \n" + e.getMessage() + "\n" + Arrays.toString(e.getStackTrace()));
				// Converted to CancelException, which reaches the catch in the calling thread.
				throw new CancelException();
			}
			catch (SecurityException e)
			{
				SupportLog.log("Could not handle auto-audit events, one or more permissions are not set for this device: " + e.getMessage());
				throw new CancelException();
			}
		}
		else
		{
			SupportLog.log("Bluetooth not enabled");
		}
		return audited;
	}
	
	// -----------------------BLUETOOTH CONNECTION ----------------------//
	private BLEKeyConnection connectBLE(BluetoothAdapter adapter, String addr, Context context)
	{
		// getRemoteDevice throws IllegalArgumentException for a malformed address.
		BluetoothDevice bdev = adapter.getRemoteDevice(addr);                                               // BLUETOOTH DEVICE
		MicrochipBLETransparentUartIO mbio = new MicrochipBLETransparentUartIO(bdev, context, this);        // CONNECT
		
		try
		{
			try
			{
				mbio.waitForConnect();                                                                          // WAIT FOR CONNECT
				return new BLEKeyConnection(mbio, this);
			}
			catch (BleIOException e)
			{
				// A connect failure returns null after the close below instead of throwing.
				SupportLog.log("BLE failed to connect: " + e.getMessage());
			}
		}
		catch (Throwable e)
		{
			// Any other failure closes the link and passes the error up.
			mbio.close();
			throw e;
		}
		mbio.close();
		return null;
	}
	
	/**
	 * Never cancels; this service passes itself to the BLE objects as their CancelChecker.
	 */
	@Override
	public void CheckCancel()
	{
	}
	
	@Override
	public void CheckCancel(int timeoutMillis)
	{
	}
}
