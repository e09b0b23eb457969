// Stand-in for a fob held to the IR encoder: its config (id, access id, op mode with the master
// password and blocked bits, config id), its status (event count, master password verified, clock,
// battery), its events (10 bytes each), its master password, the config files written to it and
// the firmware sent to it. While it reboots after new firmware it does not answer; then it runs the
// new firmware (product, major, minor first), whose version its id carries. When its master password
// is set it takes the time the encoder sent (binary) as its clock.
package com.dormerex.stubs.usb;

import com.dormerex.cyberlink.logic.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FobStandIn {
    static final int BOOT_FILE_SIZE = 0x20100;
    static final int REBOOT_MILLIS = 10000;

    public final byte[] id;
    public byte[] accessId = new byte[4];
    /** Null until a master password is set. */
    public byte[] masterPassword;
    public boolean verified, blocked, dstReversed;
    public int configId;
    /** Clock: BCD s, m, h, day, month, weekday, year since 1996; time zone index (64 = UTC) | DST bit. */
    public byte[] clock = {0, 0, 0, 1, 1, 1, 0x28, 0x40};
    public final List<byte[]> events = new ArrayList<>();
    public final List<byte[]> configFiles = new ArrayList<>();
    public final byte[] firmware = new byte[BOOT_FILE_SIZE];
    private byte[] unitKey = new byte[4];
    private long rebootUntil;

    /** A fob with firmware 3.26 (see runs), this serial and these events' lock ids. */
    public FobStandIn(int serial, int... eventLockIds) {
        id = LegacyKeyStandIn.makeId('F', serial);
        for (int lock : eventLockIds) {
            byte[] e = new byte[10];
            e[0] = 1;
            Util.uint32_to_BE(lock, e, 1);
            events.add(e);
        }
    }

    /** The fob runs firmware major.minor, which its id carries. */
    public FobStandIn runs(int major, int minor) {
        id[1] = (byte) major;
        id[2] = (byte) minor;
        id[7] = Util.Crc8(id, 0, 7);
        return this;
    }

    private static byte bcd(int v) {
        return (byte) (v / 10 << 4 | v % 10);
    }

    /** One flash command from the encoder; null when the fob does not answer. */
    synchronized byte[] command(IREncoderStandIn encoder, int cmd, int status, int addr, byte[] data, byte[] frame) {
        if (System.currentTimeMillis() < rebootUntil)
            return null;
        int offset = status << 16 | addr;
        switch (cmd << 8 | (cmd == 0x17 || cmd == 0x18 || cmd == 0x16 ? 0 : status)) {
            case 0x1100: { // config
                byte[] c = new byte[85];
                System.arraycopy(id, 0, c, 0, 8);
                System.arraycopy(accessId, 0, c, 8, 4);
                Util.uint32_to_LE((masterPassword != null ? 1 << 4 : 0) | (blocked ? 1 << 16 : 0), c, 16);
                Util.uint32_to_LE(configId, c, 80);
                return c;
            }
            case 0x1106: { // status
                byte[] s = new byte[42];
                Util.uint16_to_LE(events.size(), s, 2);
                Util.uint32_to_LE(verified ? 1 << 4 : 0, s, 8);
                System.arraycopy(clock, 0, s, 12, 8);
                Util.uint16_to_LE(750, s, 30); // 750 * 1.024 / (320 - 64) = 3.0 V
                Util.uint16_to_LE(320, s, 36);
                return s;
            }
            case 0x1102: // unit id: the challenge and its header CRC key the next password
                unitKey = Arrays.copyOfRange(frame, 4, 8);
                return id.clone();
            case 0x1201: { // verify (or, forced on a fob without one, set) the master password
                byte[] pw = Arrays.copyOfRange(data, 24, 32);
                com.dormerex.cyberlib.common.Util.scrambleFobCode(8, pw, unitKey);
                byte[] access = Arrays.copyOfRange(data, 4, 8);
                // Bytes 12-13 hold the time of day in 2-second units; 14 the hour, 35 the minute, 34 the second.
                boolean clockOk = Util.uint16_from_LE(data, 12) == ((data[14] * 60 + data[35]) * 60 + data[34]) >> 1;
                boolean fromEncoder = Arrays.equals(Arrays.copyOfRange(data, 0, 4), Arrays.copyOfRange(encoder.id, 3, 7));
                if (clockOk && fromEncoder && masterPassword == null && Util.uint32_from_LE(data, 20) == 256) {
                    masterPassword = pw;
                    accessId = access;
                    // 34 second, 35 minute, 14 hour, 15 day, 16 month, 17 weekday, 18 year, 19 time zone index
                    clock = new byte[]{bcd(data[34]), bcd(data[35]), bcd(data[14]), bcd(data[15]), bcd(data[16]), data[17], bcd(data[18]), data[19]};
                }
                verified = clockOk && fromEncoder && Arrays.equals(pw, masterPassword) && Arrays.equals(access, accessId);
                return new byte[0];
            }
            case 0x1700: { // events from a byte offset
                byte[] all = new byte[10 * events.size()];
                for (int i = 0; i < events.size(); i++)
                    System.arraycopy(events.get(i), 0, all, 10 * i, 10);
                return Arrays.copyOfRange(all, offset, Math.min(all.length, offset + 500));
            }
            case 0x1009: // remove events, 409 a sector
                events.subList(0, Math.min(events.size(), addr * 409)).clear();
                return new byte[0];
            case 0x1040:
                clock = data.clone();
                return new byte[0];
            case 0x100F:
                dstReversed = addr == 1;
                return new byte[0];
            case 0x100C:
                configId = Util.uint32_from_LE(data, 0);
                return new byte[0];
            case 0x1032: // clear the master password
                masterPassword = null;
                accessId = new byte[4];
                verified = false;
                return new byte[0];
            case 0x1034:
                blocked = false;
                return new byte[0];
            case 0x1800: // a config file chunk; offset 0 starts the next file
                if (offset == 0)
                    configFiles.add(new byte[0]);
                byte[] file = Arrays.copyOf(configFiles.get(configFiles.size() - 1), offset + data.length);
                System.arraycopy(data, 0, file, offset, data.length);
                configFiles.set(configFiles.size() - 1, file);
                return new byte[0];
            case 0x1600: // a boot file chunk; the last one starts the reboot
                System.arraycopy(data, 0, firmware, offset, data.length);
                if (offset + data.length == BOOT_FILE_SIZE) {
                    rebootUntil = System.currentTimeMillis() + REBOOT_MILLIS;
                    if (firmware[0] == id[0])
                        runs(firmware[1], firmware[2]);
                }
                return new byte[0];
            default:
                return null;
        }
    }
}
