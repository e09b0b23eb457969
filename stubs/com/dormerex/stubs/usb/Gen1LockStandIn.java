// Stand-in for a gen1 CyberLock held to the lock programmer: its id, password, configuration (128
// bytes, the config id big-endian first) and events (7-byte records); a download gives the events
// not downloaded before.
package com.dormerex.stubs.usb;

import com.dormerex.cyberlink.logic.Util;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Gen1LockStandIn {
    public final byte[] id;
    public final byte[] password;
    public volatile byte[] config = new byte[128];
    public final List<byte[]> events = new ArrayList<>();
    private int downloaded;

    /** A lock with an access event for each key id given. */
    public Gen1LockStandIn(int serial, byte[] password, int... keyIds) {
        id = LegacyKeyStandIn.makeId(0x4C, serial);
        this.password = password;
        for (int key : keyIds) {
            byte[] e = {1, 0, 0, 0, 0, 0, 0};
            Util.uint32_to_BE(key, e, 1);
            events.add(e);
        }
    }

    public int configId() {
        return Util.uint32_from_BE(config, 0);
    }

    /** 49 bytes: '1' at each 7th byte up to 35, the id in 1-6 and 8-9, the config id at 38. */
    byte[] status() {
        byte[] s = new byte[49];
        for (int i = 0; i < 42; i += 7)
            s[i] = '1';
        System.arraycopy(id, 0, s, 1, 6);
        System.arraycopy(id, 6, s, 8, 2);
        System.arraycopy(config, 0, s, 38, 4);
        return s;
    }

    /** The events not downloaded yet, then the last-lock-event record (50). */
    synchronized byte[] download() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] e : events.subList(downloaded, events.size()))
            out.write(e, 0, 7);
        downloaded = events.size();
        out.write(new byte[]{50, 0, 0, 0, 0, 0, 0}, 0, 7);
        return out.toByteArray();
    }
}
