/*
 * Job that, given a key's interval string, name and address, waits one second and then, if
 * auto-disable is on, connects over Bluetooth classic or BLE as the interval selects, picks the
 * server and runs backgroundProcessKey. The connect helpers either return a link or throw
 * CancelException, and handle_connect_and_disable turns its own errors into CancelException too.
 * onHandleWork catches these and calls setKeyTimer, which reschedules the same three values
 * through an alarm to MissionExpireClass five minutes later. A null interval ends the job with no
 * work and no retry.
 */
package com.dormerex.cyberlink;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.ParcelUuid;

import androidx.core.app.JobIntentService;

import com.dormerex.cyberlink.ble.BLEKeyConnection;
import com.dormerex.cyberlink.ble.BleDisconnectedEx;
import com.dormerex.cyberlink.ble.BleIOException;
import com.dormerex.cyberlink.ble.MicrochipBLETransparentUartIO;
import com.dormerex.cyberlink.btclassic.BluetoothClassicKeyConnection;
import com.dormerex.cyberlink.logic.AppEvent;
import com.dormerex.cyberlink.logic.AppEventType;
import com.dormerex.cyberlink.logic.CancelChecker;
import com.dormerex.cyberlink.logic.CancelException;
import com.dormerex.cyberlink.logic.DeviceCmdFailedEx;
import com.dormerex.cyberlink.logic.I18N;
import com.dormerex.cyberlink.logic.IKeyConnection;
import com.dormerex.cyberlink.logic.KeySerialType;
import com.dormerex.cyberlink.logic.ProgramScriptableKey;
import com.dormerex.cyberlink.logic.ScriptPacketEx;
import com.dormerex.cyberlink.logic.ServerHttpEx;
import com.dormerex.cyberlink.logic.ShowErrorEx;
import com.dormerex.cyberlink.logic.SupportLog;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

public class BlueToothConnectionService extends JobIntentService implements CancelChecker
{
	static int JOB_ID = 1000;
	
	/**
	 * The extra keys "interval", "name" and "addr" match those setKeyTimer puts on the alarm
	 * intent.
	 */
	void enqueueWork(Context context, String interval, String keySerial, String keyAddr)
	{
		Intent work = new Intent(context, BlueToothConnectionService.class);
		work.putExtra("interval", interval);
		work.putExtra("name", keySerial);
		work.putExtra("addr", keyAddr);
		
		enqueueWork(context, BlueToothConnectionService.class, JOB_ID, work);
	}
	
	@Override
	protected void onHandleWork(Intent intent)
	{
		String interval = intent.getStringExtra("interval");
		String keySerial = intent.getStringExtra("name");
		String addr = intent.getStringExtra("addr");
		
		boolean isClassic = false;
		if (interval != null)
		{
			try
			{
				isClassic = KeySerialType.shouldUseBluetoothClassic(interval);
				Thread.sleep(1000);
				AppEvent evt = new AppEvent(AppEventType.CONNECT_AND_DISABLE);
				evt.connectToAddr = addr;
				evt.connectToName = keySerial;
				evt.forceBTClassic = isClassic;
				handle_connect_and_disable(evt);
			}
			catch (DeviceCmdFailedEx | ServerHttpEx | ShowErrorEx | InterruptedException | CancelException e)
			{
				SupportLog.log("Error connecting key: \n" + e.getMessage() + "\n" + Arrays.toString(e.getStackTrace()));
				SupportLog.log("Resetting timer for: " + interval);
				// keySerial and addr go into the alarm's "name" and "addr" extras in that order,
				// so the retry carries the same values.
				setKeyTimer(interval, keySerial, addr, this);
			}
		}
	}
	
	private void handle_connect_and_disable(AppEvent event)
	{
		try
		{
			KeyValuePrefs prefs = new KeyValuePrefs(this);                  // PREFERENCES
			I18N.init(getResources());                                      // TRANSLATE CYBERLINK

			boolean autoDisable = prefs.getAutoDisable();                   // AUTO DISABLE USER TO CONFIGURE
			// Nothing connects unless auto-disable is on.
			if (autoDisable)
			{
				IKeyConnection keyIO = null;
				if(event.forceBTClassic)
					keyIO= connectClassic(event.connectToAddr);
				else
					keyIO = connectBLE(event.connectToAddr, event.packageContext);
				// Both connect helpers return a link or throw, so keyIO is never null in this
				// block.
				try
				{
					String server;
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
						{
							server = prefs.getServer();
						}
					}
					else
					{
						server = prefs.getServer();
					}
					
					if (server == null || server.length() == 0)
					{
						SupportLog.log("Settings account and server are not set.");
					}
					else
					{
						ProgramScriptableKey psk = new ProgramScriptableKey(keyIO, prefs);
						psk.tpc = event.tpc;
						// automatic is true only when the event carries a tpc.
						psk.automatic = (event.tpc != null);

						psk.backgroundProcessKey();                                                 // HANDLE PROCESSING OF CYBER KEY
					}
				}
				finally
				{
					keyIO.close();
				}
			}
		}
		catch (IOException | ScriptPacketEx | BleDisconnectedEx | IllegalStateException e)
		{
			SupportLog.log("Error handling connect and disable: \n" + e.getMessage() + "\n" + Arrays.toString(e.getStackTrace()));
			throw new CancelException();
		}
		catch (SecurityException se)
		{
			SupportLog.log("Could not handle connect and disable, one or more permissions are not set for this device: " + se.getMessage());
			throw new CancelException();
		}
	}
	
	//////////////////// SET KEY TIMER PRIVATE METHOD ///////////////////
	@SuppressLint("UnspecifiedImmutableFlag")
	private void setKeyTimer(String interval, String msg, String name, Context context)
	{
		KeyValuePrefs prefs = new KeyValuePrefs(context);
		boolean autoDisable = prefs.getAutoDisable();
		if (autoDisable)
		{
		
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent intentAlarm = new Intent(context, MissionExpireClass.class);
			intentAlarm.putExtra("interval", interval);
			intentAlarm.putExtra("name", msg);
			intentAlarm.putExtra("addr", name);
			intentAlarm.setAction("program.set.timer");
			// Example: "A12" gives "12"; the char codes 49 and 50 give "4950", so the alarm id is
			// 4950. A one-character interval leaves an empty string, which parseLong rejects.
			String keySerial = interval.substring(1);               // removes the letter index
			StringBuilder keyDigits = new StringBuilder();
			for (int i = 0; i < keySerial.length(); i++)
			{
				char digit = keySerial.charAt(i);
				keyDigits.append((int) digit);
			}
			// Values beyond int range are cut by the cast; a digit string too long for a long
			// throws NumberFormatException.
			int alarmId = (int) Long.parseLong(keyDigits.toString());
			PendingIntent alarmBroadcast;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				alarmBroadcast = PendingIntent.getBroadcast(context, alarmId, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			else
				alarmBroadcast = PendingIntent.getBroadcast(context, alarmId, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
			
			// setAndAllowWhileIdle lets the alarm fire during Doze on API 23 and later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300000/*5*60*1000*/, alarmBroadcast);
			else
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300000/*5*60*1000*/, alarmBroadcast);
		}
	}
	
	////////////////// BLUETOOTH CLASSIC ////////////////
	private BluetoothClassicKeyConnection connectClassic(String addr) throws IOException
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null && adapter.isEnabled())
		{
			Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
			BluetoothDevice bluetoothDevice = null;
			// Only bonded devices are searched; a key no longer paired cancels the job.
			for (BluetoothDevice bd : pairedDevices)
			{
				if (bd.getAddress().equals(addr))
				{
					bluetoothDevice = bd;
					break;
				}
			}
			
			if (bluetoothDevice == null)
			{
				SupportLog.log("Bluetooth device is no longer paired.");
				throw new CancelException();
			}
			
			ParcelUuid[] uuids = bluetoothDevice.getUuids();
			if (uuids == null || uuids.length == 0)
			{
				SupportLog.log("Bluetooth type mismatch");
				throw new CancelException();
			}
			
			BluetoothSocket sock = null;
			try
			{
				{
					// The device's first UUID is used for the RFCOMM service record.
					sock = bluetoothDevice.createRfcommSocketToServiceRecord(uuids[0].getUuid());
					// Discovery is cancelled first because a running discovery slows the socket
					// connect.
					adapter.cancelDiscovery();
					sock.connect();
					return new BluetoothClassicKeyConnection(sock, this);
				}
			}
			catch (Throwable t)
			{
				// Any failure closes the socket before the error is rethrown.
				if (sock != null)
				{
					try
					{
						sock.close();
					}
					catch (IOException e)
					{
						SupportLog.log("Error connecting BlueTooth classic: \n" + e.getMessage());
					}
				}
				throw t;
			}
		}
		SupportLog.log("Bluetooth is not enabled");
		throw new CancelException();
	}
	
	// CONNECT VIA BLUETOOTH	...............
	private BLEKeyConnection connectBLE(String addr, Context context)
	{
		BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
		if (bta != null && bta.isEnabled())
		{
			BluetoothDevice bdev = bta.getRemoteDevice(addr);
			MicrochipBLETransparentUartIO mbio = new MicrochipBLETransparentUartIO(bdev, context, this);
			try
			{
				try
				{
					mbio.waitForConnect();                                      // WAIT FOR CONNECT
					return new BLEKeyConnection(mbio, this);
				}
				catch (BleIOException e)
				{
					// Unlike AuditConnectionService.connectBLE, a connect failure throws
					// CancelException instead of returning null.
					SupportLog.log("BLE failed to connect: " + e.getMessage());
					throw new CancelException();
				}
			}
			catch (Throwable t)
			{
				mbio.close();
				throw t;
			}
		}
		SupportLog.log("Bluetooth is not enabled");
		throw new CancelException();
	}
	
	/**
	 * Never cancels; this service passes itself to the key links as their CancelChecker.
	 */
	@Override
	public void CheckCancel()
	{
	}
	
	@Override
	public void CheckCancel(int timeoutSeconds)
	{
	}
}
