// Stand-in for the IR Encoder 10 (USB HID, product 0x0144): its own id, and the slot where a key
// (LegacyKeyStandIn) or a fob (FobStandIn) is held. It answers the app's flash frames (8-byte header
// with CRC16, then data and its CRC16) and legacy key frames (6-byte header, then write data), and
// passes key and fob commands on to what is held.
package com.dormerex.stubs.usb;

import com.dormerex.cyberlink.logic.IREncoder10;
import com.dormerex.cyberlink.logic.Util;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class IREncoderStandIn extends HidStandIn {
    public final byte[] id = LegacyKeyStandIn.makeId(0x0A, 0x00E1C0DE);
    /** What is held to the encoder: a LegacyKeyStandIn, a FobStandIn, or null. */
    public volatile Object held;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private int frameLength;
    private boolean flash;

    public IREncoderStandIn() {
        super("ir-encoder", IREncoder10.HID_PRODUCT_ID);
    }

    /** Holds a key or a fob to the encoder, or takes it away (null). */
    public void hold(Object keyOrFob) {
        held = keyOrFob;
    }

    @Override
    protected synchronized void onOutReport(byte[] r) {
        if (frame.size() == 0) {
            flash = Util.Crc16(r, 0, 6) == Util.uint16_from_LE(r, 6);
            // Flash reads (0x11) carry no data whatever their size field says; legacy reads carry none.
            int dlen = Util.uint16_from_LE(r, 2);
            frameLength = flash ? 8 + (dlen > 0 && r[0] != 0x11 ? dlen + 2 : 0) : 6 + (isLegacyRead(r[0]) ? 0 : r[3] & 0xFF);
        }
        frame.write(r, 0, r.length);
        if (frame.size() < frameLength)
            return;
        byte[] f = frame.toByteArray();
        frame.reset();
        if (flash)
            flashFrame(f[0] & 0xFF, f[1] & 0xFF, Util.uint16_from_LE(f, 2), Util.uint16_from_LE(f, 4), f);
        else
            legacyFrame(f);
    }

    private static boolean isLegacyRead(int cmd) {
        return cmd == 1 || cmd == 2 || cmd == 7 || cmd == 0x11;
    }

    private void flashFrame(int cmd, int status, int dlen, int addr, byte[] f) {
        byte[] data = cmd == 0x11 ? null : Arrays.copyOfRange(f, 8, 8 + dlen);
        if (data != null && dlen > 0 && Util.Crc16(data, 0, dlen) != Util.uint16_from_LE(f, 8 + dlen)) {
            reply(cmd, status, addr, 3, null);
            return;
        }
        Object at = held;
        if (cmd == 0x01) {
            byte[] p = new byte[12];
            System.arraycopy(id, 0, p, 4, 8);
            reply(cmd, status, addr, 0, p);
        } else if (at instanceof FobStandIn) {
            byte[] p = ((FobStandIn) at).command(this, cmd, status, addr, data, f);
            reply(cmd, status, addr, p == null ? 8 : 0, p);
        } else if ((cmd == 0x10 || cmd == 0x11) && (status & 0x80) != 0) {
            // A legacy key command carried in a flash frame (IR32 keys): the key's error is the confirm status.
            if (!(at instanceof LegacyKeyStandIn)) {
                reply(cmd, status, addr, 31, null);
                return;
            }
            byte[] p = ((LegacyKeyStandIn) at).exec(status & 0x7F, addr, cmd == 0x11 ? dlen : 0, data);
            reply(cmd, status, addr, p == null ? 3 : 0, p);
        } else {
            reply(cmd, status, addr, 8, null);
        }
    }

    private void legacyFrame(byte[] f) {
        int cmd = f[0] & 0xFF, len = f[3] & 0xFF;
        boolean read = isLegacyRead(cmd);
        byte[] r = new byte[6 + (read ? len : 0)];
        System.arraycopy(f, 0, r, 0, 4);
        Object at = held;
        if (!(at instanceof LegacyKeyStandIn)) {
            r[5] = 31; // key gone
        } else {
            byte[] p = ((LegacyKeyStandIn) at).exec(cmd, Util.uint16_from_LE(f, 1), read ? len : 0,
                    read ? null : Arrays.copyOfRange(f, 6, 6 + len));
            if (p == null)
                r[5] = 3;
            else if (read)
                System.arraycopy(p, 0, r, 6, len);
        }
        send(r);
    }
}
