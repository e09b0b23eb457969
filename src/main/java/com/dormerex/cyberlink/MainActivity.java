package com.dormerex.cyberlink;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.dormerex.cyberlib.common.Constants;
import com.dormerex.cyberlink.hid.HIDComm;
import com.dormerex.cyberlink.hid.HIDConnector;
import com.dormerex.cyberlink.hid.IUSBReceiverHandler;
import com.dormerex.cyberlink.hid.UsbInterfaceException;
import com.dormerex.cyberlink.hid.UsbPermissionsException;
import com.dormerex.cyberlink.logic.AppEvent;
import com.dormerex.cyberlink.logic.AppEventType;
import com.dormerex.cyberlink.logic.CyberLockProgrammer2;
import com.dormerex.cyberlink.logic.IREncoder10;
import com.dormerex.cyberlink.logic.KeySerialType;
import com.dormerex.cyberlink.logic.SupportLog;
import com.dormerex.cyberlink.logic.ThirdPartyCommand;
import com.dormerex.cyberlink.logic.Util;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The launcher and root screen: the list of paired keys, and the menu to every other screen.
 */
public class MainActivity extends CoordinatedActivity implements IUSBReceiverHandler {
    /** A pending request from another app, or null. */
    public static ThirdPartyCommand thirdPartyCmd;
    /** An issue number handed over by an issue link, used once to issue the communicator. */
    public static String issueNum;

    private KeyListViewAdapter adapter;

    /** Takes the one USB permission answer asked for in onCreate. */
    private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            unregisterReceiver(this);
            handle(intent);
        }
    };

    public MainActivity() {
        super(R.string.app_name);
    }

    @Override
    protected boolean isRootActivity() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        KeyValuePrefs prefs = new KeyValuePrefs(this);
        // The communicator's identity towards the server and the keys, made once per install.
        if (prefs.getCommunicatorSerial() == null)
            prefs.setCommunicatorSerial(Util.bytes2hex(Util.secureRandom(16)));
        KeyValuePrefs.AppVersion = BuildConfig.VERSION_NAME;

        String issue = getIntent().getStringExtra("Issue");
        if (issue != null)
            issueNum = issue;

        adapter = new KeyListViewAdapter(this);
        ((RecyclerView) findViewById(R.id.lstKeys)).setAdapter(adapter);

        // An IR encoder or lock programmer just plugged in (USB_DEVICE_ATTACHED starts this screen)
        // or already attached at start: ask for permission to use it. No vendor id is known.
        UsbManager usb = (UsbManager) getSystemService(USB_SERVICE);
        for (UsbDevice dev : usb.getDeviceList().values()) {
            int pid = dev.getProductId();
            if (pid == IREncoder10.HID_PRODUCT_ID || pid == CyberLockProgrammer2.HID_PRODUCT_ID) {
                registerReceiver(usbPermissionReceiver, new IntentFilter(Constants.ACTION_USB_PERMISSION));
                usb.requestPermission(dev, PendingIntent.getBroadcast(this, 0,
                        new Intent(Constants.ACTION_USB_PERMISSION), PendingIntent.FLAG_MUTABLE));
            }
        }
    }

    /**
     * The USB permission answer: opens the granted device and hands it to the worker thread.
     */
    @Override
    public void handle(Intent intent) {
        UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
            return;
        try {
            HIDComm hidComm = new HIDConnector((UsbManager) getSystemService(USB_SERVICE)).connectDevice(dev);
            AppEvent evt;
            if (dev.getProductId() == IREncoder10.HID_PRODUCT_ID) {
                evt = new AppEvent(AppEventType.USE_IR_ENCODER);
                evt.irEncoder = new IREncoder10(hidComm, WorkerThread.instance);
                evt.packageContext = this;
            } else {
                evt = new AppEvent(AppEventType.USE_LOCK_PROGRAMMER);
                evt.lockProgrammer = new CyberLockProgrammer2(hidComm, WorkerThread.instance);
            }
            WorkerThread.instance.postAppEvent(evt);
        } catch (UsbPermissionsException | UsbInterfaceException e) {
            SupportLog.log(e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        fillKeyList();
        ThirdPartyResult result = WorkerThread.instance.getCoordinator().takeThirdPartyResult();
        if (result != null)
            returnToCaller(result.result.toString());
    }

    /**
     * Once the worker runs: another app's request syncs its key, a listed key as a tap on its row,
     * else the key found by a scan. A screen recreated (rotated) does not repeat the request.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState != null)
            return;
        thirdPartyCmd = ThirdPartyCommand.fromIntent(getIntent());
        if (thirdPartyCmd == null)
            return;
        for (int i = 0; i < KeyListViewAdapter.keyValuesFiltered.size(); i++)
            if (KeyListViewAdapter.keyValuesFiltered.get(i).keySerial.equals(thirdPartyCmd.keySerial)) {
                KeyListViewAdapter.ViewHolder row = adapter.createViewHolder(findViewById(R.id.lstKeys), 0);
                adapter.bindViewHolder(row, i);
                row.itemView.performClick();
                return;
            }
        startActivityForResult(new Intent(this, KeySerialType.shouldUseBluetoothClassic(thirdPartyCmd.keySerial)
                ? ThirdPartyScanActivity.class : ThirdPartyScanBLEActivity.class), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // OK: the scan did not find the key. Else the sync goes on, and its result comes in onStart.
        if (requestCode == 1 && resultCode == RESULT_OK)
            returnToCaller("{\"result\": " + JSONObject.quote(data.getStringExtra("key_name") + " not found") + "}");
    }

    /** Hands the JSON result to the app that sent the request. */
    private void returnToCaller(String json) {
        thirdPartyCmd = null;
        setResult(RESULT_OK, new Intent().putExtra("json", json));
        finish();
    }

    /**
     * Lists the bonded Bluetooth classic keys and the BLE keys this app bonded with, afresh.
     */
    private void fillKeyList() {
        KeyValuePrefs prefs = new KeyValuePrefs(this);
        KeyListViewAdapter.keyValuesAll.clear();

        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        if (ba != null && ba.isEnabled()) {
            Pattern keySerialPat = Util.keyDeviceNameMatcher();
            for (BluetoothDevice dev : ba.getBondedDevices()) {
                String name = dev.getName();
                if (name != null && keySerialPat.matcher(name).matches())
                    KeyListViewAdapter.keyValuesAll.add(new PairedKeyEntry(dev.getAddress(), name, prefs));
            }
        }
        for (Map.Entry<String, String> ble : prefs.getBondedBLEDevices().entrySet())
            KeyListViewAdapter.keyValuesAll.add(new PairedKeyEntry(ble.getKey(), ble.getValue(), prefs));

        Collections.sort(KeyListViewAdapter.keyValuesAll);
        KeyListViewAdapter.keyValuesFiltered.clear();
        KeyListViewAdapter.keyValuesFiltered.addAll(KeyListViewAdapter.keyValuesAll);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.getFilter().filter(newText);
                return true;
            }
        });

        menu.add(0, 1, 0, R.string.scan_for_cyberkeys).setIntent(new Intent(this, ScanClassicActivity.class));
        menu.add(0, 2, 0, R.string.scan_for_ble_cyberkeys).setIntent(new Intent(this, ScanBLEActivity.class));
        menu.add(0, 3, 0, R.string.settings).setIntent(new Intent(this, SettingsActivity.class));
        menu.add(0, 4, 0, R.string.about_title).setIntent(new Intent(this, AboutActivity.class));
        menu.add(0, 5, 0, R.string.tech_support).setIntent(new Intent(this, TechSupportActivity.class));
        return super.onCreateOptionsMenu(menu);
    }
}
