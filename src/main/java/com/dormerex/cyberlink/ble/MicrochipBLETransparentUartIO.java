/*
 * Turns a BLE Transparent UART GATT service into a blocking byte stream for callers on other
 * threads, acting itself as the GATT callback. Connecting runs as a chain of callbacks:
 * connection, service discovery, enabling notifications on the receive characteristic, then an MTU
 * request whose reply sets connectStatus to "OK" and releases waitForConnect. sendData splits data
 * into MTU-sized chunks, and each chunk's write callback starts the next while the caller waits.
 * Notifications are queued for recvData, with a null entry marking a disconnect. The this monitor
 * guards connection and send state; recvMutex guards the receive queue.
 */
package com.dormerex.cyberlink.ble;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import com.dormerex.cyberlink.logic.CancelChecker;
import com.dormerex.cyberlink.logic.SupportLog;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class MicrochipBLETransparentUartIO extends BluetoothGattCallback {
    // Transparent UART GATT service.
    private static final String TRANSPARENT_UART_SERVICE_UUID = "49535343-fe7d-4ae5-8fa9-9fafd205e455";
    // Characteristic the key sends its data on (notifications)
    private static final String RECV_FROM_KEY_CHARACTERISTIC_UUID = "49535343-1e4d-4bd9-ba61-23c647249616";
    /**
     * The standard Client Characteristic Configuration Descriptor, written to turn notifications
     * on.
     */
    private static final String RECV_NOTIFICATION_DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";
    // Characteristic written to send data to the key
    private static final String SEND_TO_KEY_CHARACTERISTIC_UUID = "49535343-8841-43f4-a8d4-ecbe34729bb3";
    private CancelChecker cancelChecker;
    private String deviceAddr;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mSendCharc;
    /**
     * Null while connecting, "OK" once the MTU is set, otherwise a failure reason that
     * waitForConnect throws.
     */
    private String connectStatus;
    private final Object recvMutex = new Object();
    /**
     * The buffer being sent; a send is finished when sendOffset reaches its length.
     */
    private byte[] dataToSend;
    /**
     * The chunk in flight, compared with the confirmed value in onCharacteristicWrite.
     */
    private byte[] lastChunk;
    /**
     * Non-zero GATT status of a failed chunk write, set by the callback and cleared by
     * waitSendComplete.
     */
    private int sendErr;
    private int sendChunkSize;
    private int sendOffset;
    private int recvHeadOffset;
    /**
     * Descriptor writes waiting for the previous one to finish, drained by onDescriptorWrite.
     */
    private LinkedList<BluetoothGattDescriptor> descriptorWriteQueue;
    /**
     * Notification payloads in arrival order; a null entry marks a lost connection.
     */
    private LinkedList<byte[]> receivedChunks;

    @SuppressLint("InlinedApi")
    public MicrochipBLETransparentUartIO(BluetoothDevice device, Context appContext, CancelChecker cancelChecker) {
        deviceAddr = device.getAddress();
        dataToSend = new byte[0];
        lastChunk = new byte[0];
        descriptorWriteQueue = new LinkedList<>();
        receivedChunks = new LinkedList<>();
        sendChunkSize = 20; // BLE default
        this.cancelChecker = cancelChecker;
        if (Build.VERSION.SDK_INT < 23)
            throw new RuntimeException("Android 6.0 or newer is required");
        // Connecting only starts here; callers must wait in waitForConnect before sending.
        mGatt = device.connectGatt(appContext, false, MicrochipBLETransparentUartIO.this,
                BluetoothDevice.TRANSPORT_LE); // TRANSPORT_LE API 23
    }

    public String getDeviceAddr() {
        return deviceAddr;
    }

    // Call with this held
    private void waitSendComplete() throws BleIOException {
        // wait releases this so onCharacteristicWrite can advance sendOffset and notify; the 500
        // ms cap keeps cancellation checked without callbacks.
        while (sendOffset < dataToSend.length) {
            if (mSendCharc == null || mGatt == null)
                throw new BleDisconnectedEx();
            if (sendErr != 0) {
                int sendErr_ = sendErr;
                // The error is cleared and the buffer marked as done before throwing, so that the
                // next sendData is not refused.
                sendErr = 0;
                sendOffset = dataToSend.length;
                throw new BleIOException("send failed (GATT 0x"+Integer.toHexString(sendErr_)+")");
            }
            cancelChecker.CheckCancel();
            try {
                wait(500);
            } catch (InterruptedException e) {}
        }
    }

    // Long sends get trailing zero bytes appended (2% of their length).
    private byte[] sendPaddingHack(byte[] data) {
        final int THRESH = 155;
        if (data.length <= THRESH)
            return data;

        // E.g. 200 bytes become 204, the last 4 zero; up to 155 bytes go unchanged.
        byte[] padded = new byte[data.length + (int)(data.length*0.02f)];
        System.arraycopy(data, 0, padded, 0, data.length);
        return padded;
    }

    public void sendData(byte[] data) throws BleIOException {
        Objects.requireNonNull(data);
        byte[] dtosend = sendPaddingHack(data);
        // Only one send may be in flight: a leftover error or unfinished buffer is refused, and
        // the call returns only once every chunk is confirmed or a failure is reported.
        synchronized (this) {
            if (mSendCharc == null)
                throw new BleDisconnectedEx();
            if (sendErr != 0)
                throw new IllegalStateException("sendData: illega/l state, GATT 0x"+Integer.toHexString(sendErr));
            if (sendOffset < dataToSend.length)
                throw new IllegalStateException("sendData: wrong offset");
            sendOffset = 0;
            dataToSend = dtosend;
            sendErr = 0;
            if (!sendNextChunk()) {
                sendOffset = dataToSend.length;
                throw new BleIOException("Initial writeCharacteristic failed");
            }
            waitSendComplete();
        }
    }

    /**
     * Writes up to sendChunkSize bytes from sendOffset without advancing it; the write callback
     * advances it. Returns true with nothing written when no bytes remain. E.g. 204 bytes with
     * chunk size 157 go as 157 then 47.
     */
    private boolean sendNextChunk() {
        int need = dataToSend.length - sendOffset;
        int chunkSize = Math.min(need, sendChunkSize);
        if (chunkSize <= 0)
            return true;
        if (lastChunk.length != chunkSize)
            lastChunk = new byte[chunkSize];
        System.arraycopy(dataToSend, sendOffset, lastChunk, 0, chunkSize);
        mSendCharc.setValue(lastChunk);
        return mGatt.writeCharacteristic(mSendCharc);
    }

    // Call with recvMutex held
    private int takeHeadData(byte[] buf, int writeOffset, int maxbytes) {
        // Copies at most maxbytes from the first queued chunk and drops the chunk once used up, so
        // one call never crosses a chunk; 0 means nothing is queued. The null marker stays in
        // place, so every later read throws until purgeRecv.
        if (receivedChunks.isEmpty())
            return 0;
        byte[] head = receivedChunks.getFirst();
        if (head == null) // disconnected
            throw new BleDisconnectedEx();
        int avail = head.length - recvHeadOffset;
        if (avail > 0) {
            int chunk = Math.min(avail, maxbytes);
            System.arraycopy(head, recvHeadOffset, buf, writeOffset, chunk);
            recvHeadOffset += chunk;
            if (recvHeadOffset >= head.length) {
                receivedChunks.removeFirst();
                recvHeadOffset = 0;
            }
            return chunk;
        } else
            return 0;
    }

    public void purgeRecv() {
        synchronized (recvMutex) {
            receivedChunks.clear();
            recvHeadOffset = 0;
        }
    }

    /**
     * Returns exactly bytesToRead bytes, or null on timeout; bytes taken before the timeout are
     * not put back. Under 5 ms left counts as timed out, and each wait is capped at 500 ms so
     * cancellation is checked.
     */
    public byte[] recvData(int bytesToRead, int timeoutMS) throws BleIOException {
        byte[] buf = new byte[bytesToRead];
        long starttime = System.currentTimeMillis();
        synchronized (recvMutex) {
            int offset = 0;
            while (offset < bytesToRead) {
                int gotbytes = takeHeadData(buf, offset, bytesToRead - offset);
                if (gotbytes > 0) {
                    offset += gotbytes;
                } else {
                    long wait = timeoutMS - (System.currentTimeMillis() - starttime);
                    if (wait < 5)
                        return null;
                    cancelChecker.CheckCancel();
                    if (wait > 500)
                        wait = 500;
                    // wait for more data
                    try {
                        // wait releases recvMutex so onCharacteristicChanged can queue data and
                        // notify.
                        recvMutex.wait(wait);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        return buf;
    }

    public int getRecvAvailable() {
        synchronized (recvMutex) {
            int result = 0;
            for (byte[] chunk : receivedChunks) {
                if (chunk == null)
                    break; // disconnected
                // Only the first chunk can be partly consumed, so only it loses recvHeadOffset;
                // e.g. chunks of 20 and 20 with offset 5 give 35.
                result += (result == 0 ? chunk.length - recvHeadOffset : chunk.length);
            }
            return result;
        }
    }

    @SuppressLint("MissingPermission")
    public void close() {
        synchronized (this) {
            // With mSendCharc cleared, later sendData calls and write callbacks treat the link as
            // down.
            mSendCharc = null;
            if (mGatt != null) {
                // Set so a thread in waitForConnect throws instead of waiting on.
                connectStatus = "manual disconnect";
                mGatt.disconnect();
                mGatt.close();
                mGatt = null;
            }
            // release waitForConnect
            notify();
        }
    }

    public void waitForConnect() {
        synchronized (this) {
            // Woken by notify from the connect callbacks or close; the 250 ms timeout keeps
            // cancellation checked.
            while (connectStatus == null) {
                cancelChecker.CheckCancel(0);
                try {
                    wait(250);
                } catch (InterruptedException e) {}
            }
            if (!connectStatus.equals("OK"))
                throw new BleIOException("Connect failed: "+connectStatus);
        }
    }

    private void tellConnectFailed(String reason) {
        synchronized (this) {
            connectStatus = reason;
            notify();
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, final int status, int newState) {
        System.out.println("onConnectionStateChange " + newState+" status"+status);
        // A connection only starts discovery; the link counts as ready after the MTU change.
        if(newState == BluetoothProfile.STATE_CONNECTED) {
            SupportLog.log("BLE connected - starting service discovery");
            gatt.discoverServices();
        } else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Clearing send state and waking waiters makes waitSendComplete throw
            // BleDisconnectedEx.
            synchronized (this) {
                connectStatus = "connection lost (status "+status+")";
                mSendCharc = null;
                mGatt = null;
                gatt.close();
                notify();
            }
            synchronized (recvMutex) {
                receivedChunks.clear();
                recvHeadOffset = 0;
                // Queued after clearing, so readers meet the disconnect at once instead of old
                // data.
                receivedChunks.add(null); // signal target disconnect
            }
        }
    }

    /**
     * Writes at once when nothing is queued; otherwise the descriptor waits for onDescriptorWrite.
     */
    private void enqueueDescriptorWrite(BluetoothGattDescriptor desc, BluetoothGatt gatt) {
        if (descriptorWriteQueue.isEmpty()) {
            if (!gatt.writeDescriptor(desc))
                tellConnectFailed("writeDescriptor failed");
        } else {
            descriptorWriteQueue.addLast(desc);
        }
    }

    /**
     * Returns false when charc has no configuration descriptor, which fails the connect.
     */
    private boolean enableWriteNotification(BluetoothGatt gatt, BluetoothGattCharacteristic charc) {
        UUID RECV_NOTIFICATION_DESCRIPTOR_UUID_ = UUID.fromString(RECV_NOTIFICATION_DESCRIPTOR_UUID);
        for (BluetoothGattDescriptor desc : charc.getDescriptors()) {
            if (desc.getUuid().equals(RECV_NOTIFICATION_DESCRIPTOR_UUID_)) {
                gatt.setCharacteristicNotification(charc, true); // Enable local callback mapping
                desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                enqueueDescriptorWrite(desc, gatt);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, final int status) {
        if(status == BluetoothGatt.GATT_SUCCESS) {
            SupportLog.log("Services discovered OK");
            BluetoothGattService transpUartServ = gatt.getService(UUID.fromString(TRANSPARENT_UART_SERVICE_UUID));
            if (transpUartServ != null) {
                List<BluetoothGattCharacteristic> characteristics = transpUartServ.getCharacteristics();
                boolean sawRecvCharc = false;
                BluetoothGattCharacteristic sendCharc = null;
                UUID recvId = UUID.fromString(RECV_FROM_KEY_CHARACTERISTIC_UUID);
                UUID sendId = UUID.fromString(SEND_TO_KEY_CHARACTERISTIC_UUID);
                for (BluetoothGattCharacteristic charc : characteristics) {
                    UUID charcId = charc.getUuid();
                    if (charcId.equals(recvId)) {
                        if (!enableWriteNotification(gatt, charc)) {
                            tellConnectFailed("Failed to enable write notification");
                            return;
                        }
                        sawRecvCharc = true;
                    } else if (charcId.equals(sendId)) {
                        sendCharc = charc;
                    }
                }
                if (sendCharc == null || !sawRecvCharc) {
                    tellConnectFailed("Missing send or recv characteristics.");
                    return;
                }
                // Writes without response; each write callback still drives the next chunk.
                sendCharc.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                synchronized (this) {
                    mSendCharc = sendCharc;
                }
            } else {
                tellConnectFailed("Device does not support Transparent UART service");
            }
        }else {
            tellConnectFailed("Service discovery failed status="+status);
        }
    }

    @TargetApi(21)
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Each successful write starts the next queued one; the MTU is requested only after the
        // last.
        if (status != BluetoothGatt.GATT_SUCCESS)
            tellConnectFailed("Failed to write descriptor status="+status);
        else if (!descriptorWriteQueue.isEmpty()) {
            BluetoothGattDescriptor desc = descriptorWriteQueue.removeFirst();
            if (!gatt.writeDescriptor(desc))
                tellConnectFailed("writeDescriptor failed");
        } else if (Build.VERSION.SDK_INT >= 21) {
            // Request larger BLE packets; connecting completes in onMtuChanged
            if (!gatt.requestMtu(160))
                tellConnectFailed("Failed to request BLE MTU");
        }
    }

    @TargetApi(21)
    @Override
    public void onMtuChanged (BluetoothGatt gatt, int mtu, int status)
    {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            tellConnectFailed("Failed to change MTU, status="+status);
            return;
        }
        SupportLog.log("MTU changed to "+mtu);
        // E.g. an MTU of 160 gives chunks of 157 bytes; before this, chunks stay at 20.
        sendChunkSize = mtu - 3; // ATT_MTU -3 is max payload
        synchronized (this) {
            connectStatus = "OK";
            notify();
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic charc, int status) {
        // A failed write ends the chain; waitSendComplete reports the status.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            synchronized (this) {
                sendErr = status;
                notify();
            }
            return;
        }
        byte[] value = charc.getValue();
        boolean mismatch = false;
        synchronized (this) {
            // After close or disconnect a late callback is ignored.
            if (mSendCharc == null)
                return; // sendData notices that it's disconnected in that case
            // paranoia: check that the data we get back is the same as we sent
            if (! Arrays.equals(value, lastChunk))
                mismatch = true;
            // Advancing and starting the next chunk inside the lock keeps sendOffset and lastChunk
            // consistent for sendData.
            sendOffset += lastChunk.length;
            final boolean sendOK = sendNextChunk();
            if (!sendOK)
                sendErr = BluetoothGatt.GATT_FAILURE;
            notify();
        }
        // A mismatch is only logged and does not stop the send.
        if (mismatch)
            SupportLog.log("Warning: onCharacteristicWrite data mismatch");
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic charc) {
        byte[] data = charc.getValue();
        synchronized (recvMutex) {
            // notify wakes a thread waiting in recvData.
            receivedChunks.addLast(data);
            recvMutex.notify();
        }
    }
}
