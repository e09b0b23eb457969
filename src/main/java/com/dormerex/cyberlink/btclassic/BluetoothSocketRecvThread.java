/*
 * Runs a reader thread that passes socket input to a single consumer, one chunk at a time, through
 * a 1024-byte buffer guarded by this object's monitor. The reader copies a new chunk in only after
 * the consumer has released the previous one. recv1 returns bytes one at a time and takes the lock
 * only when its current chunk runs out. A read failure is stored in failReason, and from then on
 * every locked recv1 call rethrows it.
 */
package com.dormerex.cyberlink.btclassic;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;

class BluetoothSocketRecvThread extends Thread {

    private BluetoothSocket socket;
    private byte[] buffer;
    private int nBytesInBuffer;
    private int nBytesConsumed;
    /**
     * Consumer-side length of the chunk being read; the lock-free path in recv1 reads only up to
     * this, so zeroing it skips the rest of the chunk.
     */
    private int nBytesInBufferCopy;
    private IOException failReason;


    public BluetoothSocketRecvThread(BluetoothSocket socket)
    {
        this.socket = socket;
        this.buffer = new byte[1024];
    }


    public void run()
    {
        try {
            final InputStream in = this.socket.getInputStream();
            final byte[] tempBuf = new byte[this.buffer.length];
            for (;;) {
                int n = in.read(tempBuf);
                if (n <= 0)
                {
                    synchronized (this) {
                        this.failReason = new IOException("Unexpected end of stream");
                        this.notify();
                    }
                    return;
                }
                synchronized (this) {
                    // Waits for the consumer to release the previous chunk, and checks once a
                    // second whether the socket is still connected.
                    while (this.nBytesInBuffer > 0) {
                        if (!socket.isConnected()) {
                            this.failReason = new IOException("Socket disconnected");
                            this.notify();
                            return;
                        }
                        try {
                            this.wait(1000);
                        }
                        catch (InterruptedException ex) {
                        }
                    }
                    System.arraycopy(tempBuf, 0, this.buffer, 0, n);
                    this.nBytesInBuffer = n;
                    this.notify();
                }
            }
        }
        catch (IOException ex) {
            synchronized (this) {
                this.failReason = ex;
                this.notify();
            }
            System.out.println("BluetoothSocketRecvThread: goodbye");
        }
    }


    /**
     * Zeroing the copy forces recv1 onto its locked path. That releases a partly read chunk, or
     * takes one byte of a pending unread chunk, waiting at most 1 ms. The second zeroing then
     * drops the rest of that chunk.
     */
    public void purge()
        throws IOException
    {
        this.nBytesInBufferCopy = 0;
        recv1(1);
        this.nBytesInBufferCopy = 0;
    }


    public int recv1(int maxWaitMillis)
        throws IOException
    {
        if (this.nBytesConsumed < this.nBytesInBufferCopy) {
            return ((int)this.buffer[this.nBytesConsumed++] & 255);
        }
        else {
            synchronized (this) {
                // Setting nBytesInBuffer to 0 tells the reader the last chunk is used up. A chunk
                // none of which was taken yet (handed over before the first call, or after one
                // that timed out) is kept and read at once.
                if (this.nBytesConsumed > 0) {
                    this.nBytesInBuffer = 0;
                    this.notify();
                }
                this.nBytesInBufferCopy = 0;
                this.nBytesConsumed = 0;
                try {
                    // Waits only when no chunk is pending; a notify from the reader, a timeout or
                    // an interrupt all lead on to the checks below.
                    if (this.nBytesInBuffer <= 0)
                        this.wait(maxWaitMillis);
                }
                catch (InterruptedException ex) {
                }
                this.nBytesInBufferCopy = this.nBytesInBuffer;
                if (this.failReason != null) {
                    throw this.failReason;
                }
                else if (this.nBytesInBufferCopy <= 0) {
                    return -1;
                }
                else {
                    return (int)this.buffer[this.nBytesConsumed++] & 255;
                }
            }
        }
    }
}
