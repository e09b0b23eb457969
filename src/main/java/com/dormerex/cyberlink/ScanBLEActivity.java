/*
 * Runs a 10 s LE scan, started from onCreate or once the location permission is granted. onLeScan
 * passes each result to the UI thread, where onFoundDevice adds each new address once to
 * ScanBLEAdapter's shared static lists. A tap reaches stopScan, which ends the scan, keeps the
 * device in the static bondingDevice and posts BOND_BLE. The success callback later reads that
 * field, saves the name under the address and posts CONFIRM. The currentlyScanning flag makes
 * endScanning safe to call from the timer, onStop, a tap and the callback alike.
 */
package com.dormerex.cyberlink;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dormerex.cyberlink.logic.AppEvent;
import com.dormerex.cyberlink.logic.AppEventType;
import com.dormerex.cyberlink.logic.SupportLog;
import com.dormerex.cyberlink.logic.Util;

import java.util.HashSet;
import java.util.regex.Pattern;

/**
 * Scans for BLE keys, lists those whose names match keySerialPat, and bonds with the one tapped:
 * the worker connects and beeps it, then calls wkrBLEBondSuccess on a new instance of this screen,
 * which stores the key and releases the worker.
 */
public class ScanBLEActivity extends CoordinatedActivity implements BluetoothAdapter.LeScanCallback
{
    /**
     * The device being bonded, from the tap until wkrBLEBondSuccess, which reaches a new instance
     * of this screen.
     */
    private static BluetoothDevice bondingDevice;

    /**
     * True from a successful startLeScan until endScanning. onFoundDevice drops any result that
     * arrives outside this window, and endScanning does nothing while the flag is false.
     */
    private boolean currentlyScanning;
    /**
     * Addresses already listed in this scan, cleared in each beginScanning, so a device that
     * advertises many times gets only one row.
     */
    private HashSet<String> distinctDevices;
    private ScanBLEAdapter arrayAdapter;
    private final Pattern keySerialPat;
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_FOR_LOCATION = 1;

    public ScanBLEActivity()
    {
        super(R.string.scanning_ble_title);
        keySerialPat = Util.keyDeviceNameMatcher();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The classic scan layout is reused; its list and labels show the BLE results.
        setContentView(R.layout.activity_scan_classic);

        distinctDevices = new HashSet<>();
        RecyclerView recyclerView = findViewById(R.id.lstClassicScanResults);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        arrayAdapter = new ScanBLEAdapter(this);
        recyclerView.setAdapter(arrayAdapter);

        ((TextView) findViewById(R.id.lblCount)).setText("");
        // Only the coarse location grant is checked, though both coarse and fine are requested.
        // Without it the screen shows the permission message and waits for
        // onRequestPermissionsResult to start the scan.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            requestLocationPermission(this);
            ((TextView) findViewById(R.id.lblScanning)).setText(R.string.permission_required);
            findViewById(R.id.progBar).setVisibility(View.INVISIBLE);
        }
        else
        {
            beginScanning();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Only the search item of the inflated menu is wired here: each change of its text filters
        // the list through ScanBLEAdapter's filter.
        getMenuInflater().inflate(R.menu.main_menu, menu);

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                arrayAdapter.getFilter().filter(newText);
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    private void beginScanning()
    {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
        {
            // Both static lists and the seen-address set are emptied before scanning, so results
            // from an earlier scan or another instance do not remain.
            ScanBLEAdapter.scanValuesFiltered.clear();
            ScanBLEAdapter.scanValuesAll.clear();
            distinctDevices.clear();
            arrayAdapter.notifyDataSetChanged();

            ProgressBar pbar = findViewById(R.id.progBar);
            pbar.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.lblScanning)).setText(R.string.scanning);

            try
            {
                bluetoothAdapter.startLeScan(this);
                // Set only after startLeScan returns, so a SecurityException leaves the flag false
                // and the screen closes with no scan to stop.
                currentlyScanning = true;
            }
            catch (SecurityException ex)
            {
                SupportLog.log("Could not BLE scan, one or more permissions are not set for this device: " + ex.getMessage());
                finish();
                return;
            }
            // The scan is stopped after 10 s, like the classic discovery.
            pbar.postDelayed(new Runnable()
            {
                public void run()
                {
                    ScanBLEActivity.this.endScanning();
                }
            }, 10000);
        }
        else
        {
            SupportLog.log("ScanBLEActivity: no enabled adapter!");
            finish();
        }
    }

    /**
     * Stops the LE scan and shows the scan as complete. Once the flag is false, later calls from
     * the timer, a tap, onStop or the bond callback do nothing.
     */
    private void endScanning()
    {
        if (currentlyScanning)
        {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null)
                bluetoothAdapter.stopLeScan(this);
            currentlyScanning = false;

            ((TextView) findViewById(R.id.lblScanning)).setText(R.string.scan_complete);
            findViewById(R.id.progBar).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onLeScan(final BluetoothDevice dev, int rssi, byte[] scanRecord)
    {
        // LE results may arrive on a binder thread; the list belongs to the UI thread.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                onFoundDevice(dev);
            }
        });
    }

    private void onFoundDevice(BluetoothDevice dev)
    {
        String name = dev.getName();
        // A result may still be queued on the UI thread after stopLeScan, so results are dropped
        // once the scan has ended. Unnamed devices and names that do not match the key pattern are
        // skipped.
        if (!currentlyScanning || name == null || !keySerialPat.matcher(name).matches())
            return;

        if (distinctDevices.add(dev.getAddress()))
        {
            // Each of the two lists gets its own BleScanEntry for the same device.
            ScanBLEAdapter.scanValuesFiltered.add(new BleScanEntry(dev));
            ScanBLEAdapter.scanValuesAll.add(new BleScanEntry(dev));
            arrayAdapter.notifyDataSetChanged();
            ((TextView) findViewById(R.id.lblCount)).setText(R.string.tap_cyberkey_to_pair_with_it);
        }
    }

    /**
     * Called by ScanBLEAdapter when a key is tapped: stops scanning and asks the worker to bond.
     */
    public void stopScan(BleScanEntry entry)
    {
        endScanning();
        // Kept in a static field because the bond success callback arrives on a new instance of
        // this screen, which has no other way to learn the device's name.
        bondingDevice = entry.bdev;

        AppEvent evt = new AppEvent(AppEventType.BOND_BLE);
        evt.bleDevice = entry.bdev;
        evt.packageContext = this;
        evt.auto = false;
        WorkerThread.instance.postAppEvent(evt);
    }

    /**
     * The key answered: stop the scan this new instance began, remember the key, then release the
     * worker, which waits for one event after a bond.
     */
    @Override
    public void wkrBLEBondSuccess(String deviceAddr)
    {
        SupportLog.log("wkrBLEBondSuccess:" + deviceAddr);
        endScanning();
        // The name comes from the tapped device and is stored under the address the worker
        // reports. bondingDevice is then cleared so that a later bond cannot reuse it.
        new KeyValuePrefs(this).putBondedBLEDevice(deviceAddr, bondingDevice.getName());
        bondingDevice = null;
        WorkerThread.instance.postAppEvent(AppEventType.CONFIRM);
    }

    /**
     * context must be a ScanBLEActivity or the cast throws.
     */
    public static void requestLocationPermission(Context context)
    {
        ActivityCompat.requestPermissions((ScanBLEActivity) context,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                MY_PERMISSIONS_REQUEST_FOR_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, the coarse location grant, is checked before scanning; a denial
        // leaves the permission message on screen.
        if (requestCode == MY_PERMISSIONS_REQUEST_FOR_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            beginScanning();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Leaving the screen stops the scan, so LE callbacks stop coming for a hidden list; when
        // the 10 s timer fires, it finds the flag already false.
        endScanning();
    }
}
