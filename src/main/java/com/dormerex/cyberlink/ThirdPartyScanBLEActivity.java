package com.dormerex.cyberlink;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dormerex.cyberlink.logic.AppEvent;
import com.dormerex.cyberlink.logic.AppEventType;
import com.dormerex.cyberlink.logic.ExitAppEx;
import com.dormerex.cyberlink.logic.I18N;
import com.dormerex.cyberlink.logic.KeySerialType;
import com.dormerex.cyberlink.logic.SupportLog;
import com.dormerex.cyberlink.logic.Util;

import java.util.HashSet;
import java.util.regex.Pattern;

/**
 * <h2><code>ThirdPartyScanBLEActivity</code></h2>
 *
 * <p>
 * Scans for the specified device by name and connects to that device.
 * <br>
 * <br>
 * Activity to handle the third party initiated request for a device scan.
 * </p>
 */

public class ThirdPartyScanBLEActivity extends CoordinatedActivity implements BluetoothAdapter.LeScanCallback {

    /**
     * onLeScan drops results while it is false. scanFailed, endScanning and onStop stop the LE
     * scan only while it is true.
     */
    public boolean currentlyScanning = false;
    /**
     * Set by onFoundDevice. scanFailed reports failure only while it is still null, and
     * FinishThirdPartyConnection and endScanning read its address and name.
     */
    private BluetoothDevice foundBDev = null;
    private final Pattern keySerialPat = Util.keyDeviceNameMatcher();

    private HashSet<String> distinctDevices;

    private static final int MY_PERMISSIONS_REQUEST_FOR_LOCATION = 1;
    private static final int REQUEST_TURN_ON_LOCATION = 2;

    public ThirdPartyScanBLEActivity() {
        super(R.string.scanning_ble_title);
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress);
        // Without a command or key serial, no scan starts and the failure result is returned.
        if (MainActivity.thirdPartyCmd == null || MainActivity.thirdPartyCmd.keySerial == null) {
            SupportLog.log("Could not complete third party command, no command or key serial found.");
            scanFailed();
            return;
        }

        /* Setup the basic label and screen data for this activity. */
		I18N.init(getResources());
        // This English text is kept if the translation throws.
        String s = "Scanning for: " + MainActivity.thirdPartyCmd.keySerial;
        try {
            s = I18N._T(R.string.key_scan_search, MainActivity.thirdPartyCmd.keySerial);
        }
        catch (RuntimeException e) {
            SupportLog.log("Could not translate string: " + e.getMessage());
        }
        ((TextView) findViewById(R.id.lblHeader1)).setText(s);
        findViewById(R.id.lblFooter). setVisibility(View.GONE);
        findViewById(R.id.lblStatus). setVisibility(View.GONE);

        ProgressBar pb = (ProgressBar) findViewById(R.id.progBar);
        // The timer ticks once a second for 15 s and sets seconds elapsed times 10, so 15 * 10 =
        // 150 fills the bar.
        pb.setMax(150);         // configure the max value of the progress bar

        // Must exist before beginScanning or onFoundDevice runs, since both use it.
        distinctDevices = new HashSet<>();

        // Both location permissions must be granted to scan now. Otherwise scanning starts from
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED)
        {
            beginScanning();
        }
        else
            requestLocationPermission(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (userTimer != null)
            userTimer.timer.cancel();
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Retries whatever the resultCode. beginScanning checks the permissions again itself.
        if (requestCode == REQUEST_TURN_ON_LOCATION) {
            beginScanning();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void beginScanning() {
        if (isLocationEnabled()) {
            BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
            if (bt != null && bt.isEnabled()) {
                // A device recorded in an earlier scan can be accepted again.
                distinctDevices.clear();
                foundBDev = null;
                bt.startLeScan(this);
                userTimer = new ScanUserTimer();
                userTimer.timer.start();                // start the count down timer
                // Set after startLeScan. Results that arrive before this line are dropped by
                // onLeScan.
                currentlyScanning = true;
                // scanFailed runs 15000 ms later in every case, matching ScanUserTimer. It
                // finishes with a failure result only if foundBDev is still null.
                getWindow().getDecorView().getRootView().postDelayed(new Runnable() {
                    public void run() {
                        scanFailed();
                    }
                }, 15000);
            } else {
                SupportLog.log("ScanBLEActivity: no enabled adapter!");
                finish();
            }
        } else {
            SupportLog.log("Location permission is not enabled!");
            requestLocationPermission(this);
        }
    }

    /**
     * ScanFailed
     *
     * Called when the scanner for the correct device fails to find
     * the specified device, either BLE or Classic.
     * If required, stops the Bluetooth scanner.
     * Fails the third party request and returns control to the caller.
     */

    private void scanFailed()
    {
        // The scan may already have been stopped by endScanning or onStop.
        if (currentlyScanning) {
            BluetoothAdapter  bt  =  BluetoothAdapter.getDefaultAdapter();
            if (bt != null)
                bt.stopLeScan(this);
            currentlyScanning  =  false;
        }

        /* Return fail return code for the request */
        if (foundBDev == null)
        {
            /*  We failed to find the requested device,
                fail the request and return control to the caller. */
            String deviceID = "unknown";
            if (	MainActivity.thirdPartyCmd != null &&
                    MainActivity.thirdPartyCmd.keySerial != null )
                deviceID 	=		MainActivity.thirdPartyCmd.keySerial;

            // Anything that reads MainActivity.thirdPartyCmd after this sees null.
            MainActivity.thirdPartyCmd  =  null;
            Intent resultDataIntent = new Intent();
            resultDataIntent.putExtra("key_name",	deviceID);
            // The not-found path returns RESULT_OK, with key_name holding the requested serial or
            // "unknown".
            setResult(Activity.RESULT_OK, resultDataIntent);
            finish();
        }
    }

    private void endScanning() {
        if (currentlyScanning) {
            BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
            if (bt != null)
                bt.stopLeScan(this);
            currentlyScanning = false;
        }
        // send to main activity, connect to our extra-special third party entity
        AppEvent appEvent = new AppEvent(AppEventType.CONNECT_AND_SYNC);

        // Requires MainActivity.thirdPartyCmd and foundBDev to be non-null.
        appEvent.tpc = MainActivity.thirdPartyCmd;

        appEvent.connectToAddr = foundBDev.getAddress();
        appEvent.connectToName = foundBDev.getName();
        appEvent.forceBTClassic = KeySerialType.shouldUseBluetoothClassic(MainActivity.thirdPartyCmd.keySerial);
        appEvent.packageContext = this;
        WorkerThread.instance.postAppEvent(appEvent);

        // return to caller:
        Intent resultDataIntent = new Intent();
        resultDataIntent.putExtra("originalRequest", appEvent.tpc.originalRequest);

        // The found path returns RESULT_CANCELED with originalRequest, the reverse of scanFailed's
        // code and extra.
        setResult(Activity.RESULT_CANCELED, resultDataIntent);

        finish();
    }

    /**
     * Checks the runtime location permissions only, and requests the first missing one as a side
     * effect. Below API 23 it always returns true.
     */
    private boolean isLocationEnabled() {
        if (Build.VERSION.SDK_INT >= 23) {
            // Devices running Android Marshmallow or higher will need to request permission
            if (this.getApplicationContext().checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // We are not allowed to access coarse location without requesting permission from the user first
                this.requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_FOR_LOCATION);
                return false;
            }

            if (this.getApplicationContext().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // We are not allowed to access fine location without requesting permission from the user first
                this.requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_FOR_LOCATION);
                return false;
            }
        }

        return true;
    }

    @Override
    public void onLeScan (BluetoothDevice bDevice, int rssi, byte[] scanRecord) {
        // The LE callback can still fire after the scan has been stopped.
        if (!currentlyScanning)
            return;

        onFoundDevice(bDevice);
    }
    public void onFoundDevice (BluetoothDevice bDevice) {

        String devName = bDevice.getName();
        // Devices without a name, or whose name does not match the key-serial pattern, are
        // skipped.
        if (devName == null || !keySerialPat.matcher(devName).matches()) {
            System.out.println("onFoundDevice: ignoring non-cyberkey named " + devName);
            return;
        }

        /* For third party scan request, only connect to the single named device. */
        if (	!devName.equals( MainActivity.thirdPartyCmd.keySerial)	)
        {
            System.out.println("onFoundDevice: ignoring non-cyberkey named " + devName);
            return;
        }

        String devAddr = bDevice.getAddress();
        // One scan reports the same address many times. Only the first report is handled.
        if (distinctDevices.contains(devAddr)) {
            System.out.println("onFoundDevice: skipping duplicate " + devAddr);
            return;
        }
        distinctDevices.add(devAddr);

        // Set before bonding, so the pending scanFailed will not report failure.
        foundBDev  =  bDevice;

        try {
            AppEvent appEvent = new AppEvent(AppEventType.BOND_BLE);
            appEvent.packageContext = this;
            appEvent.bleDevice = bDevice;
            appEvent.auto = true;
            // Runs synchronously. Here ExitAppEx from the bond handling leads to
            // FinishThirdPartyConnection.
            WorkerThread.instance.HandleAppEvent(appEvent);
        } catch (ExitAppEx ex) {
            FinishThirdPartyConnection(this);
        }
    }

    public void FinishThirdPartyConnection (Context context) {
        // Requires foundBDev and MainActivity.thirdPartyCmd to be non-null.
        SupportLog.log("wkrBLEBondSuccess:" + foundBDev.getAddress() + " " + MainActivity.thirdPartyCmd.keySerial);
        // persist this newly bonded device.
        (new KeyValuePrefs(context)).putBondedBLEDevice(foundBDev.getAddress(), foundBDev.getName());

        endScanning();

    }

    // ------------------------------------------------------------------------
	// Handle Bluetooth permission requests.
    // ------------------------------------------------------------------------

    public static void requestLocationPermission(Context context) {
        // context must be this activity. Any other Context throws ClassCastException.
        ThirdPartyScanBLEActivity casted = (ThirdPartyScanBLEActivity) context;
        ActivityCompat.requestPermissions(casted, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_FOR_LOCATION);
        // Both requests use the same code. onRequestPermissionsResult looks only at
        // grantResults[0].
        ActivityCompat.requestPermissions(casted, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_FOR_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String [] permissions, int [] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, which a cancelled request can produce, counts as not granted.
        boolean granted = requestCode == MY_PERMISSIONS_REQUEST_FOR_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted)
            beginScanning();
    }

    @Override
    protected void onStop () {
        super.onStop();
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        // The delayed scanFailed is still pending after this.
        if (currentlyScanning && bt != null)
            bt.stopLeScan(this);
        currentlyScanning = false;
    }

	// timer.  Only for display to the user.
    private class ScanUserTimer {
        public CountDownTimer timer;
        int MAX_TIME = 15000;
        ScanUserTimer() {
            timer = new CountDownTimer(MAX_TIME, 1000) {
                public void onTick(long millisUntilFinished) {
                    // millisUntilFinished is the time it will take to count down to 0.
                    // update progress bar
                    ProgressBar pb = (ProgressBar) findViewById(R.id.progBar);
                    // Example: millisUntilFinished 12000 gives 15 - 12 = 3 s, so progress is 30.
                    int secondsTaken = MAX_TIME / 1000 - (int) (millisUntilFinished / 1000);
                    int progress = secondsTaken * 10;
                    pb.setProgress(progress);
                }
                public void onFinish() {
                }
            };
        }
    };
    public ScanUserTimer userTimer;
}
