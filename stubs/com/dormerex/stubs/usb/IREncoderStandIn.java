// Stand-in for the IR Encoder 10 (USB HID, product 0x0144): its own id, and the slot where a key
// (LegacyKeyStandIn, or a scriptable StandInKey) or a fob (FobStandIn) is held. It answers the
// app's flash frames (8-byte header with CRC16, then data and its CRC16) and legacy key frames
// (6-byte header, then write data; the key's status in byte 4 of the answer), and passes key and fob commands on to what is held: a
// scriptable key gets its smart packets (0x10/0xD5, address = sequence number) in the key's own
// 0xDA frames, and the data of the key's reply frame goes back.
package com.dormerex.stubs.usb;

import com.dormerex.cyberlink.logic.IREncoder10;
import com.dormerex.cyberlink.logic.Util;
import com.dormerex.cyberlink.logic.WebHeadType;
import com.dormerex.stubs.key.StandInKey;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class IREncoderStandIn extends HidStandIn {
    public final byte[] id = LegacyKeyStandIn.makeId(0x0A, 0x00E1C0DE);
    /** What is held to the encoder: a LegacyKeyStandIn, a StandInKey, a FobStandIn, or null. */
    public volatile Object held;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    /** What the scriptable key held sent back over its link. */
    private final ByteArrayOutputStream fromKey = new ByteArrayOutputStream();
    private int frameLength;
    private boolean flash;

    public IREncoderStandIn() {
        super("ir-encoder", IREncoder10.HID_PRODUCT_ID);
    }

    /** Holds a key or a fob to the encoder, or takes it away (null). */
    public void hold(Object keyOrFob) {
        if (keyOrFob instanceof StandInKey)
            ((StandInKey) keyOrFob).connected(b -> fromKey.write(b, 0, b.length));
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
        } else if (cmd == 0x10 && status == 0xD5 && at instanceof StandInKey) {
            reply(cmd, status, addr, 0, smartPacket((StandInKey) at, addr, data));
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

    /**
     * A smart packet (opcode + payload) to the key as a script packet frame (Cmd 85, Param1 the
     * opcode, Param2 the sequence number); the key's reply data (code + payload), or its reply
     * code alone when it sends no data (send again).
     */
    private byte[] smartPacket(StandInKey key, int seq, byte[] packet) {
        WebHeadType send = new WebHeadType(85);
        send.Param1 = Util.uint16_from_LE(packet, 0);
        send.Param2 = seq;
        send.data = packet;
        byte[] serialized = send.ToBytes();
        byte[] marked = new byte[serialized.length + 1];
        marked[0] = (byte) 0xDA;
        System.arraycopy(serialized, 0, marked, 1, serialized.length);
        fromKey.reset();
        key.fromApp(marked);
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        byte[] b = fromKey.toByteArray();
        for (int i = 1; i < b.length; i++) // after the mark, 0xAD escapes the next byte
            r.write(b[i] == (byte) 0xAD ? b[++i] : b[i]);
        b = r.toByteArray();
        WebHeadType head = WebHeadType.FromBytes(b, 0);
        if (head.DBytes == 0)
            return Arrays.copyOfRange(b, 16, 18);
        return Arrays.copyOfRange(b, 24, 24 + head.DBytes);
    }

    private void legacyFrame(byte[] f) {
        int cmd = f[0] & 0xFF, len = f[3] & 0xFF;
        boolean read = isLegacyRead(cmd);
        byte[] r = new byte[6 + (read ? len : 0)];
        System.arraycopy(f, 0, r, 0, 4);
        Object at = held;
        if (at instanceof StandInKey) {
            // A scriptable key answers the read of its id; all else it takes as smart packets.
            if (cmd == 1 && Util.uint16_from_LE(f, 1) + len <= 8)
                System.arraycopy(((StandInKey) at).id, Util.uint16_from_LE(f, 1), r, 6, len);
            else
                r[4] = 3;
        } else if (!(at instanceof LegacyKeyStandIn)) {
            r[4] = 31; // key gone
        } else {
            byte[] p = ((LegacyKeyStandIn) at).exec(cmd, Util.uint16_from_LE(f, 1), read ? len : 0,
                    read ? null : Arrays.copyOfRange(f, 6, 6 + len));
            if (p == null)
                r[4] = 3;
            else if (read)
                System.arraycopy(p, 0, r, 6, len);
        }
        send(r);
    }
}
