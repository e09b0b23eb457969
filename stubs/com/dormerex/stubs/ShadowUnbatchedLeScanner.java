// Stand-in for the LE scanner of a phone without offloaded scan batching: a scan that asks for a
// report delay is refused with SCAN_FAILED_FEATURE_UNSUPPORTED, as Android refuses it (Robolectric's
// shadow runs it); other scans run as Robolectric's shadow runs them.
package com.dormerex.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.List;

@Implements(BluetoothLeScanner.class)
public class ShadowUnbatchedLeScanner extends ShadowBluetoothLeScanner {
    @Implementation
    @Override
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        if (settings.getReportDelayMillis() > 0 && !BluetoothAdapter.getDefaultAdapter().isOffloadedScanBatchingSupported()) {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED);
            return;
        }
        super.startScan(filters, settings, callback);
    }
}
