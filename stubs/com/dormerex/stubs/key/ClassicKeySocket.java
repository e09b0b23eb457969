// Stand-in for a CyberKey's Bluetooth classic radio: it answers discovery with the key's name,
// completes (or refuses) the bond the app asks for, and serves the key's serial port (RFCOMM) behind
// Robolectric's socket shadow. The app's writes go to the key logic (StandInKey), whose replies go
// back a few ms late, as a radio's do. One thread of its own reads and writes the socket's pipes
// for as long as this key is the one in range; when the app closes the socket, the next one waits.
package com.dormerex.stubs.key;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.ParcelUuid;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class ClassicKeySocket {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    /** The key in range; a newer one (the next test's) retires this one's thread. */
    private static volatile ClassicKeySocket inRange;

    public final StandInKey key;
    public final BluetoothDevice device;
    /** Connections the app opened. */
    public volatile int connects;
    private BluetoothSocket socket;

    public ClassicKeySocket(StandInKey key, String address) {
        this.key = key;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(key.serial());
        shadowOf(device).setUuids(new ParcelUuid[]{new ParcelUuid(SERIAL_PORT)});
        shadowOf(device).setCreatedBond(true);
        inRange = this;
        nextSocket();
        Thread t = new Thread(this::serve, "classic key " + key.serial());
        t.setDaemon(true);
        t.start();
    }

    /** Answers the app's running discovery, as the key's radio does. */
    public void answerDiscovery() {
        if (BluetoothAdapter.getDefaultAdapter().isDiscovering())
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** Completes the bond the app asked for (createBond): the adapter lists it and announces it. */
    public void completeBond() {
        if (device.getBondState() != BluetoothDevice.BOND_BONDED)
            return;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
    }

    /** Refuses the bond the app asked for, as a user rejecting the pairing: not bonded, and announced so. */
    public void refuseBond() {
        if (device.getBondState() != BluetoothDevice.BOND_BONDED)
            return;
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
    }

    /** The socket the app's next createRfcommSocketToServiceRecord returns, with this device as its remote. */
    private void nextSocket() {
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        try {
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        ReflectionHelpers.setField(socket, "mDevice", device);
        ShadowBluetoothSocket s = shadowOf(socket);
        key.connected(bytes -> {
            try {
                Thread.sleep(5);
                s.getInputStreamFeeder().write(bytes);
                s.getInputStreamFeeder().flush();
            } catch (InterruptedException | IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    private void serve() {
        byte[] buf = new byte[4096];
        boolean open = false;
        try {
            while (inRange == this) {
                ShadowBluetoothSocket s = shadowOf(socket);
                if (!open && socket.isConnected()) {
                    open = true;
                    connects++;
                }
                if (s.getOutputStreamSink().available() > 0)
                    key.fromApp(Arrays.copyOf(buf, s.getOutputStreamSink().read(buf)));
                else if (open && !socket.isConnected()) {
                    s.getInputStreamFeeder().close(); // ends the app's receive thread
                    open = false;
                    nextSocket();
                } else
                    Thread.sleep(2);
            }
            shadowOf(socket).getInputStreamFeeder().close();
        } catch (InterruptedException | IOException e) {
            throw new RuntimeException(e);
        }
    }
}
