/*
 * Runs a ten-second Bluetooth classic discovery for devices whose names match the key pattern,
 * lists them through ScanClassicAdapter's static lists, and bonds with the one the user taps.
 * Scanning starts only after location permission is granted and the phone's location setting is
 * on. If either is missing, the screen shows a permission request or a dialog that can open system
 * settings, and each route leads back to beginScanning. One broadcast receiver handles both found
 * devices and bond changes; when the tapped device reports BOND_BONDED, the screen finishes with
 * RESULT_FIRST_USER. onStop cancels discovery and onDestroy unregisters the receiver.
 */
package com.dormerex.cyberlink;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dormerex.cyberlink.logic.SupportLog;
import com.dormerex.cyberlink.logic.Util;

import java.util.HashSet;
import java.util.regex.Pattern;

public class ScanClassicActivity extends ActivityWithActionBar
{
    /**
     * True from startDiscovery until endScanning, onStop or beginPairing; endScanning acts only
     * while it is set, so the delayed timeout does nothing once scanning has already stopped.
     */
    private boolean currentlyScanning;

    /**
     * Records that mReceiver was registered, so onDestroy unregisters it only then; unregistering
     * a receiver that was never registered throws IllegalArgumentException.
     */
    private boolean registeredReceiver;
    /**
     * Addresses already listed during the current scan; cleared at each scan start so a rescan can
     * list the same devices again.
     */
    private HashSet<String> distinctDevices;
    private ScanClassicAdapter arrayAdapter;
    /** The key tapped, whose bond ends this screen. */
    private BluetoothDevice pairingDevice;
    /**
     * A found device is listed only if its whole name matches this pattern; containing a match is
     * not enough.
     */
    private final Pattern keySerialPat;
    /**
     * Request code shared by every location permission request here; onRequestPermissionsResult
     * acts only on this code.
     */
    private static final int MY_PERMISSIONS_REQUEST_FOR_LOCATION = 1;
    /**
     * Request code for the location settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_TURN_ON_LOCATION = 2;


    public ScanClassicActivity()
    {
        super(R.string.scanning);
        keySerialPat = Util.keyDeviceNameMatcher();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_classic);

        distinctDevices = new HashSet<>();
        RecyclerView recyclerView = findViewById(R.id.lstClassicScanResults);
        recyclerView.setHasFixedSize(true);

        // Set LayoutManager
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        arrayAdapter = new ScanClassicAdapter(this);
        recyclerView.setAdapter(arrayAdapter);

        TextView lblDeviceCount = (TextView) findViewById(R.id.lblCount);

        lblDeviceCount.setText("");
        // Only coarse location is checked here; without it the screen shows the permission
        // message, hides the progress bar and waits for onRequestPermissionsResult to start the
        // scan.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            requestLocationPermission(this);
            TextView lblScanning = findViewById(R.id.lblScanning);
            lblScanning.setText(R.string.permission_required);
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
        // Inflate the menu; this adds items to the action bar if it is present.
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
                // Each keystroke refilters the adapter lists; submit returns false so the
                // SearchView keeps its default handling.
                arrayAdapter.getFilter().filter(newText);
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Back from the location settings: the setting is checked again, and scanning starts if it is on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_TURN_ON_LOCATION)
        {
            // resultCode is not examined; beginScanning reads the setting itself and shows the
            // dialog again if location is still off.
            beginScanning();
        }
    }

    /**
     * Each call either shows the location dialog, finishes the screen when there is no enabled
     * adapter, or resets the lists and starts a scan; a SecurityException from the Bluetooth calls
     * is logged and ends the screen.
     */
    private void beginScanning()
    {
        try
        {
            if (!locationCheckPhone(this))
            {
                //Location must be turned on
                new AlertDialog.Builder(this)
                        .setTitle(R.string.location_required)
                        .setMessage(R.string.turn_on_location)
                        .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        startActivityForResult(intent, REQUEST_TURN_ON_LOCATION);
                                    }
                                }
                        )
                        .setNegativeButton(R.string.cancel, (dialog, which) ->
                        {
                            // Cancel and dismissal both recheck the setting: scanning starts if
                            // location was turned on meanwhile, otherwise the screen closes.
                            if (locationCheckPhone(ScanClassicActivity.this))
                            {
                                beginScanning();
                            }
                            else
                            {
                                finish();
                            }
                        })
                        .setOnCancelListener(dialog -> {
                            if (locationCheckPhone(ScanClassicActivity.this))
                            {
                                beginScanning();
                            }
                            else
                            {
                                finish();
                            }
                        })
                        .create()
                        .show();
            }
            else
            {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
                {
                    // Both static lists and the duplicate set are emptied together, so entries
                    // from an earlier scan neither show nor stop a device from being listed again.
                    ScanClassicAdapter.scanClassicValuesFiltered.clear();
                    ScanClassicAdapter.scanClassicValuesAll.clear();
                    distinctDevices.clear();

                    // One receiver gets both found devices and bond changes, so bonding results
                    // still arrive after discovery has stopped.
                    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                    filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                    registerReceiver(mReceiver, filter);
                    registeredReceiver = true;

                    ProgressBar pbar = findViewById(R.id.progBar);

                    pbar.setVisibility(View.VISIBLE);
                    TextView lblScanning = findViewById(R.id.lblScanning);

                    lblScanning.setText(R.string.scanning);
                    TextView lblDeviceCount = (TextView) findViewById(R.id.lblCount);

                    lblDeviceCount.setText("");

                    // When a runtime permission is missing, this requests it and skips discovery;
                    // the screen keeps its scanning label until onRequestPermissionsResult calls
                    // beginScanning again.
                    if (isLocationEnabled())
                    {
                        bluetoothAdapter.startDiscovery();
                        currentlyScanning = true;
                        // Discovery is stopped after 10000 ms, that is ten seconds, on the main
                        // thread through the progress bar's handler.
                        pbar.postDelayed(
                                new Runnable()
                                {
                                    public void run()
                                    {
                                        ScanClassicActivity.this.endScanning();
                                    }
                                }, 10000);
                    }
                }
                else
                {
                    System.out.println("ScanClassicActivity: no enabled adapter!");
                    finish();
                }
            }
        }
        catch (SecurityException ex)
        {
            SupportLog.log("Could not classic scan, one or more permissions are not set for this device: " + ex.getMessage());
            finish();
        }
    }

    /**
     * Reads the system LOCATION_MODE setting: any mode other than LOCATION_MODE_OFF counts as on,
     * and a missing setting counts as off.
     */
    private boolean locationCheckPhone(final Context context)
    {
        int locationMode = 0;

        try
        {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            return (locationMode != Settings.Secure.LOCATION_MODE_OFF);
        }
        catch (Settings.SettingNotFoundException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Checks runtime permissions, not the location setting. On API 23 and later it requests the
     * first missing one of coarse then fine location and returns false, so each call makes at most
     * one request; below API 23 it returns true.
     */
    private boolean isLocationEnabled()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Marshmallow+
            if ((getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION))
                    != PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_FOR_LOCATION);
                return false;
            }
            if ((getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION))
                    != PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_FOR_LOCATION);
                return false;
            }
        }
        return true;
    }


    /**
     * Called by the ten-second timer; it stops discovery and shows the complete label only while
     * currentlyScanning is set, so it does nothing after onStop or beginPairing.
     */
    private void endScanning()
    {
        if (currentlyScanning)
        {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (bluetoothAdapter != null)
            {
                bluetoothAdapter.cancelDiscovery();
            }
            currentlyScanning = false;

            TextView lblScanning = findViewById(R.id.lblScanning);

            lblScanning.setText(R.string.scan_complete);
            findViewById(R.id.progBar).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Lists a found device once per scan: the name must be non-null and match keySerialPat, and
     * its address must not already be in distinctDevices.
     */
    private void onFoundDevice(BluetoothDevice dev)
    {
        String name = dev.getName();

        if (name != null && keySerialPat.matcher(name).matches())
        {
            String addr = dev.getAddress();

            if (!distinctDevices.contains(addr))
            {
                distinctDevices.add(addr);
                // Two separate entry objects for the same device go into the shown list and the
                // full list, so the row appears at once without waiting for a filter pass.
                ScanClassicAdapter.scanClassicValuesFiltered.add(new UnpairedKeyEntry(dev));
                ScanClassicAdapter.scanClassicValuesAll.add(new UnpairedKeyEntry(dev));
                arrayAdapter.notifyDataSetChanged();

                TextView lblDeviceCount = (TextView) findViewById(R.id.lblCount);

                lblDeviceCount.setText(R.string.tap_cyberkey_to_pair_with_it);
            }
            else
            {
                System.out.println("onFoundDevice: skipping duplicate " + addr);
            }
        }
        else
        {
            System.out.println("onFoundDevice: ignoring non-cyberkey named " + name);
        }
    }

    // Create a BroadcastReceiver for ACTION_FOUND and ACTION_BOND_STATE_CHANGED
    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        // Runs on the main thread, so it may touch the adapter lists and views directly.
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action))
            {
                // Discovery has found a device. Get the BluetoothDevice
                // object and its info from the Intent.
                final BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (dev != null)
                {
                    ScanClassicActivity.this.onFoundDevice(dev);
                }
            }
            else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
            {
                // ERROR is the fallback when the extra is absent. Only BOND_BONDED of the tapped
                // key leads to any action.
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);

                System.out.println("Bond state changed to " + bondState);
                if (bondState == BluetoothDevice.BOND_BONDED && intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE).equals(pairingDevice))
                {
                    // Setting RESULT_FIRST_USER before finish lets the screen that started this
                    // one tell a completed bond apart from exits that set no result.
                    ScanClassicActivity.this.setResult(RESULT_FIRST_USER);
                    finish();
                }
            }
        }
    };

    /**
     * The context must be a ScanClassicActivity, or the cast throws ClassCastException. Coarse and
     * fine location are requested in two calls with the same request code.
     */
    public static void requestLocationPermission(Context context)
    {
        ActivityCompat.requestPermissions((ScanClassicActivity) context,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                MY_PERMISSIONS_REQUEST_FOR_LOCATION);
        ActivityCompat.requestPermissions((ScanClassicActivity) context,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                MY_PERMISSIONS_REQUEST_FOR_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first entry of grantResults is checked. A grant reruns beginScanning, which
        // asks again if another location permission is still missing, while a denial or an empty,
        // cancelled result leaves the screen idle.
        boolean permissionsGranted = false;
        switch (requestCode)
        {
            case MY_PERMISSIONS_REQUEST_FOR_LOCATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    permissionsGranted = true;
                }
                break;
            }
        }
        if (permissionsGranted)
        {
            beginScanning();
        }
    }

    /**
     * Discovery is cancelled whenever the screen leaves view; clearing currentlyScanning makes the
     * pending ten-second timer do nothing, and the receiver stays registered until onDestroy.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null)
        {
            try
            {
                bluetoothAdapter.cancelDiscovery();
            } catch (SecurityException ex)
            {
                SupportLog.log("One or more permissions are not set for this device: " + ex.getMessage());
            }
        }
        currentlyScanning = false;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (registeredReceiver)
        {
            unregisterReceiver(mReceiver);
        }
    }

    /**
     * Called by ScanClassicAdapter when a listed key is tapped. Discovery stops first, both lists
     * are emptied and the labels switch to the pairing state.
     */
    public void beginPairing(UnpairedKeyEntry unpairedKeyEntry)
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        adapter.cancelDiscovery();
        currentlyScanning = false;

        ScanClassicAdapter.scanClassicValuesFiltered.clear();
        ScanClassicAdapter.scanClassicValuesAll.clear();

        TextView lblScanning = findViewById(R.id.lblScanning);

        lblScanning.setText(R.string.pairing);
        TextView lblDeviceCount = (TextView) findViewById(R.id.lblCount);

        lblDeviceCount.setText("");
        findViewById(R.id.progBar).setVisibility(View.VISIBLE);
        // Set before createBond so the bond-state broadcast can be matched to this device.
        pairingDevice = unpairedKeyEntry.bdev;
        // A device that is already bonded finishes at once, without the RESULT_FIRST_USER result
        // set by the broadcast path; otherwise createBond starts an asynchronous bond whose
        // outcome arrives through mReceiver.
        if (unpairedKeyEntry.bdev.getBondState() == BluetoothDevice.BOND_BONDED)
        {
            finish();
        }
        else
        {
            unpairedKeyEntry.bdev.createBond();
        }
    }
}
