// Stand-in for a legacy CyberKey or an IR32 key (product 0x6F) held to the IR encoder: its memory
// (id, config26 at 24-49 with lock count at 35, event pointer at 37 and settings at 38, personality
// at 50, lock list from 2972, the event table after it, on an enhanced key (bit 2 at 41) going on
// at 32768 past 30972), its clock, its events, and for the IR32 key the lock-list and event files,
// the op mode and the file page.
package com.dormerex.stubs.usb;

import com.dormerex.cyberlink.logic.Util;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LegacyKeyStandIn {
    /** Where the event pointer (address 37) points: event count and next event address, big-endian. */
    static final int EVENT_PTR = 64;
    private static final int LOCKS = 2972;

    public final byte[] mem = new byte[65536];
    public final boolean ir32;
    /** The key's events: 7 bytes each, or 10 on an IR32 key. */
    public final List<byte[]> events = new ArrayList<>();
    /** IR32 files by type: 2 lock list, 3 events (made from the events). */
    public final Map<Integer, byte[]> files = new HashMap<>();
    /** Where the key's first event lies, or -1 for the start of the event table. */
    public int eventStart = -1;
    private long clockOffsetMillis;
    private int opMode, page, fileType;

    /** A key of this product (0x6C-0x6E legacy, 0x6F IR32) and 32-bit serial, with no locks and these events' lock ids. */
    public LegacyKeyStandIn(int productId, int serial, int... eventLockIds) {
        System.arraycopy(makeId(productId, serial), 0, mem, 0, 8);
        ir32 = productId == 0x6F;
        mem[24] = (byte) productId;
        mem[34] = (byte) 0xA0; // battery
        mem[37] = EVENT_PTR;
        for (int lock : eventLockIds) {
            byte[] four = new byte[4];
            Util.uint32_to_BE(lock, four, 0);
            event(1, four);
        }
    }

    /** An 8-byte device id: product, firmware 3.26, serial (big-endian) and CRC8. */
    static byte[] makeId(int productId, int serial) {
        byte[] id = {(byte) productId, 3, 26, 0, 0, 0, 0, 0};
        Util.uint32_to_BE(serial, id, 3);
        id[7] = Util.Crc8(id, 0, 7);
        return id;
    }

    public int lockCount() {
        return Util.uint16_from_BE(mem, 35);
    }

    /** The lock list the key holds: 7 bytes a lock. */
    public synchronized byte[] locklist() {
        return ir32 ? files.get(2) : Arrays.copyOfRange(mem, LOCKS, LOCKS + 7 * lockCount());
    }

    public DateTime clock() {
        return new DateTime(DateTimeZone.UTC).plus(clockOffsetMillis);
    }

    /** Sets the key's clock (UTC). */
    public void setClock(DateTime t) {
        clockOffsetMillis = t.getMillis() - System.currentTimeMillis();
    }

    /** The key logs an event with its clock's time of day. */
    private void event(int type, byte[] four) {
        byte[] e = new byte[ir32 ? 10 : 7];
        e[0] = (byte) type;
        System.arraycopy(four, 0, e, 1, 4);
        Util.uint16_to_BE(clock().getSecondOfDay() / 2, e, 5);
        events.add(e);
    }

    /** Writes the event count, next event address and event table into memory, after the lock list. */
    private void render() {
        int at = eventStart < 0 ? LOCKS + 7 * lockCount() : eventStart;
        for (int i = 0; i < events.size(); i++) {
            if (!ir32)
                System.arraycopy(events.get(i), 0, mem, at, 7);
            at += 7;
            if (at == 30972 && (mem[41] & 2) != 0)
                at = 32768;
        }
        Util.uint16_to_BE(events.size(), mem, EVENT_PTR);
        Util.uint16_to_BE(at, mem, EVENT_PTR + 2);
        byte[] file = new byte[10 * events.size()];
        for (int i = 0; ir32 && i < events.size(); i++)
            System.arraycopy(events.get(i), 0, file, 10 * i, 10);
        files.put(3, file);
    }

    /**
     * One key command: reads return len bytes, writes an empty array, an unknown command null.
     */
    synchronized byte[] exec(int cmd, int addr, int len, byte[] data) {
        render();
        switch (cmd) {
            case 1: // read memory
                return Arrays.copyOfRange(mem, addr, addr + len);
            case 2: { // read clock: BCD s, m, h, day, month, weekday (0 = Sunday), year since 1996
                DateTime t = clock();
                int[] v = {t.getSecondOfMinute(), t.getMinuteOfHour(), t.getHourOfDay(), t.getDayOfMonth(),
                        t.getMonthOfYear(), t.getDayOfWeek() % 7, t.getYear() - 1996};
                byte[] r = new byte[7];
                for (int i = 0; i < 7; i++)
                    r[i] = Util.toBCD(v[i]);
                return r;
            }
            case 3: // set clock
                clockOffsetMillis = new DateTime(1996 + Util.fromBCD(data[6]), Util.fromBCD(data[4]), Util.fromBCD(data[3]),
                        Util.fromBCD(data[2]), Util.fromBCD(data[1]), Util.fromBCD(data[0]), DateTimeZone.UTC).getMillis()
                        - System.currentTimeMillis();
                return new byte[0];
            case 4: // write memory; a write of the event count keeps that many events
                System.arraycopy(data, 0, mem, addr, data.length);
                if (addr <= EVENT_PTR + 1 && addr + data.length > EVENT_PTR)
                    events.subList(Math.min(Util.uint16_from_BE(mem, EVENT_PTR), events.size()), events.size()).clear();
                return new byte[0];
            case 5: // key port: wake, beep, schedule check
                return new byte[0];
            case 0:
                return special(addr, data);
            case 7: // IR32 reads: config with the op mode at 28, or a file's size and type
                byte[] r = new byte[len];
                if (addr == 0x8001)
                    Util.uint32_to_LE(opMode, r, 28);
                else {
                    int type = addr == 0x8004 ? 2 : 3;
                    Util.uint32_to_LE(files.getOrDefault(type, new byte[0]).length, r, 0);
                    r[6] = (byte) type;
                }
                return r;
            case 0x11: { // IR32 file read from the page set before
                byte[] file = files.getOrDefault(fileType, new byte[0]);
                return Arrays.copyOfRange(file, (page << 16) + addr, (page << 16) + addr + len);
            }
            case 20: { // IR32 file write into the page set before; a write at 0 starts the file anew
                int at = (page << 16) + addr;
                byte[] file = Arrays.copyOf(at == 0 ? new byte[0] : files.get(fileType), at + data.length);
                System.arraycopy(data, 0, file, at, data.length);
                files.put(fileType, file);
                return new byte[0];
            }
            default:
                return null;
        }
    }

    private byte[] special(int addr, byte[] data) {
        switch (addr) {
            case 24027: // clear high security
                mem[38] &= ~0x40;
                break;
            case 24028: // log an event: type, 4 bytes
                event(data[0], Arrays.copyOfRange(data, 1, 5));
                break;
            case 24029: // check schedule
                break;
            case 0x8008: // IR32 file page, type
                page = Util.uint16_from_LE(data, 0);
                fileType = data[2];
                break;
            case 0x8004: // IR32 op mode
                opMode = Util.uint32_from_LE(data, 0);
                break;
            case 0x8006: // IR32 event file delete
                if (Util.uint32_from_LE(data, 0) != 0x4F26A9AC)
                    return null;
                events.clear();
                break;
            default:
                return null;
        }
        render();
        return new byte[0];
    }
}
