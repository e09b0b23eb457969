// Stand-in for the USB lock programmer (USB HID, product 0x0143): its id and firmware version, the
// firmware it is sent, and the slot where a gen1 lock (Gen1LockStandIn) or a gen2 lock
// (Gen2LockStandIn) is held. It takes the app's frames (8-byte header with CRC16, then data and
// its CRC16), reports a lock held to it, and passes lock commands on to the lock (a classic
// configuration to either).
package com.dormerex.stubs.usb;

import com.dormerex.cyberlink.logic.CyberLockProgrammer2;
import com.dormerex.cyberlink.logic.Util;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class LockProgrammerStandIn extends HidStandIn {
    public final byte[] id;
    /** The firmware image last sent to it. */
    public byte[] firmware;
    /** The lock held to it: a Gen1LockStandIn, a Gen2LockStandIn, or null. */
    public volatile Object lock;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private int frameLength;

    public LockProgrammerStandIn(int fwMajor, int fwMinor) {
        super("lock-programmer", CyberLockProgrammer2.HID_PRODUCT_ID);
        id = LegacyKeyStandIn.makeId(0x50, 0x00C0FFEE);
        setVersion(fwMajor, fwMinor);
    }

    private void setVersion(int major, int minor) {
        id[1] = (byte) major;
        id[2] = (byte) minor;
        id[7] = Util.Crc8(id, 0, 7);
    }

    /** Holds a lock to the programmer, which reports it to the app, or takes it away (null). */
    public void hold(Object gen1OrGen2Lock) {
        lock = gen1OrGen2Lock;
        byte[] lockId = gen1OrGen2Lock instanceof Gen1LockStandIn ? ((Gen1LockStandIn) gen1OrGen2Lock).id
                : gen1OrGen2Lock instanceof Gen2LockStandIn ? ((Gen2LockStandIn) gen1OrGen2Lock).id : null;
        if (lockId != null)
            reply(2, 16, 0, 0, lockResponse(0x11, lockId)); // lock in, its id sent
    }

    /** Result, lock response, delay, mode (2: programmed), then the lock id. */
    static byte[] lockResponse(int result, byte[] lockId) {
        byte[] p = {(byte) result, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0};
        System.arraycopy(lockId, 0, p, 4, 8);
        return p;
    }

    @Override
    protected synchronized void onOutReport(byte[] r) {
        if (frame.size() == 0) {
            // Event file reads (0x37) carry a read count in the size field, and no data.
            int dlen = Util.uint16_from_LE(r, 2);
            frameLength = 8 + (dlen > 0 && r[0] != 0x37 ? dlen + 2 : 0);
        }
        frame.write(r, 0, r.length);
        if (frame.size() < frameLength)
            return;
        byte[] f = frame.toByteArray();
        frame.reset();
        int cmd = f[0] & 0xFF, status = f[1] & 0xFF, dlen = Util.uint16_from_LE(f, 2), addr = Util.uint16_from_LE(f, 4);
        byte[] data = Arrays.copyOfRange(f, 8, frameLength > 8 ? 8 + dlen : 8);
        if (data.length > 0 && Util.Crc16(data, 0, dlen) != Util.uint16_from_LE(f, 8 + dlen)) {
            reply(cmd, status, addr, 3, null);
            return;
        }
        Object at = lock;
        if (cmd == 1) {
            // Drive status: 64 bytes, the programmer id at 4.
            byte[] p = new byte[64];
            System.arraycopy(id, 0, p, 4, 8);
            reply(cmd, status, addr, 0, p);
        } else if (cmd == 6) {
            // Firmware in chunks at offset (status << 16) + addr; the version is in bytes 2-3.
            int offset = (status << 16) + addr;
            firmware = Arrays.copyOf(offset == 0 ? new byte[0] : firmware, offset + dlen);
            System.arraycopy(data, 0, firmware, offset, dlen);
            if (firmware.length == CyberLockProgrammer2.cDriveBootFileSize)
                setVersion(firmware[2], firmware[3]);
            reply(cmd, status, addr, 0, null);
        } else if (cmd == 2 && at instanceof Gen1LockStandIn) {
            gen1(cmd, status, addr, data, (Gen1LockStandIn) at);
        } else if (cmd == 2 && status == 0x14 && at instanceof Gen2LockStandIn) {
            // A classic configuration for a gen2 lock, as for a gen1 lock: configured, or access failed.
            if (((Gen2LockStandIn) at).classicConfig(Arrays.copyOfRange(data, 24, 32), Arrays.copyOfRange(data, 76, 76 + 128)))
                reply(cmd, status, addr, 0, lockResponse(0x14, ((Gen2LockStandIn) at).id));
            else
                reply(cmd, status, addr, 0x17, null);
        } else if (cmd == 2) {
            reply(cmd, status, addr, 0, lockResponse(0x10, new byte[8])); // no lock
        } else {
            // Gen2 lock commands; the lock's status 32 (no response) when no gen2 lock is held.
            byte[] p = at instanceof Gen2LockStandIn ? ((Gen2LockStandIn) at).command(cmd, status, addr, dlen, data) : new byte[]{32};
            reply(cmd, status, addr, 0, p);
        }
    }

    private void gen1(int cmd, int status, int addr, byte[] data, Gen1LockStandIn l) {
        if (status == 0x12) {
            reply(cmd, status, addr, 0, lockResponse(0x11, l.id));
        } else if (!Arrays.equals(Arrays.copyOfRange(data, 24, 32), l.password)) {
            reply(cmd, status, addr, 0x17, null); // lock access failed
        } else if (status == 0x14) {
            l.config = Arrays.copyOfRange(data, 76, 76 + 128);
            reply(cmd, status, addr, 0, lockResponse(0x14, l.id)); // configured
        } else {
            // Status (0x17) or events (0x16): the header, then one 7-byte record a report.
            byte[] records = status == 0x17 ? l.status() : l.download();
            byte[] head = {(byte) cmd, (byte) status, 0, 0, (byte) addr, (byte) (addr >> 8), 0, 0};
            Util.uint16_to_LE(records.length, head, 2);
            send(head);
            for (int i = 0; i < records.length; i += 7)
                send(Arrays.copyOfRange(records, i, i + 7));
        }
    }
}
