// Stand-in for a CyberKey's Bluetooth LE radio: it advertises the key's name and event count to LE
// scans and, when the app connects, serves the key's transparent-UART GATT service through
// Robolectric's GATT interception. Writes to the TX characteristic go to the key logic
// (StandInKey); the key's replies come back as RX notifications of at most MTU-3 bytes. A key out
// of range fails the connection as Android does (status 133, disconnected).
package com.dormerex.stubs.key;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class BleKeyRadio implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    private static final UUID SERVICE = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    private static final UUID RX = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    private static final UUID TX = UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final StandInKey key;
    public final BluetoothDevice device;
    public boolean inRange = true;
    /** Writes from the app still to fail (GATT_FAILURE), e.g. on interference; the key gets none of them. */
    public int failWrites;
    /** Connection attempts the app made. */
    public int connects;
    /** The app's latest GATT client. */
    public BluetoothGatt gatt;
    private int mtu = 23;

    public BleKeyRadio(StandInKey key, String address) {
        this.key = key;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(key.serial());
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    /**
     * The key advertises flags, its complete local name and its event count (manufacturer data,
     * big-endian): heard by the app's running LE scans and by the LE scans it starts later.
     */
    public void advertise() {
        byte[] name = key.serial().getBytes(StandardCharsets.US_ASCII);
        int count = key.events.size();
        byte[] record = Arrays.copyOf(new byte[]{2, 1, 6, (byte) (name.length + 1), 9}, 11 + name.length);
        System.arraycopy(name, 0, record, 5, name.length);
        System.arraycopy(new byte[]{5, (byte) 0xFF, 0, 0, (byte) (count >> 8), (byte) count}, 0, record, 5 + name.length, 6);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks())
            cb.onLeScan(device, -60, record);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record), -60, 0L));
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        this.gatt = gatt;
        connects++;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCallback app = shadow.getGattCallback();
        if (!inRange) {
            app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            return;
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        rx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(rx);
        // The shadow answers the app's GATT calls through this callback, which lets the key see each write.
        BluetoothGattCallback radio = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
                mtu = newMtu;
                app.onMtuChanged(g, newMtu, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                if (failWrites > 0) {
                    failWrites--;
                    app.onCharacteristicWrite(g, c, BluetoothGatt.GATT_FAILURE);
                    return;
                }
                key.fromApp(c.getValue().clone());
                app.onCharacteristicWrite(g, c, status);
            }
        };
        shadow.setGattCallback(radio);
        mtu = 23;
        key.connected(bytes -> {
            for (int off = 0; off < bytes.length; off += mtu - 3) {
                rx.setValue(Arrays.copyOfRange(bytes, off, Math.min(bytes.length, off + mtu - 3)));
                app.onCharacteristicChanged(gatt, rx);
            }
        });
        radio.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }
}
