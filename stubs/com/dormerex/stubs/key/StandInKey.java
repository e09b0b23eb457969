// Stand-in for a CyberKey's own logic, without its radio: it reads the byte stream the app sends
// (wake word, "beep", 0xDA frames of script packets), answers with escaped 0xDA frames, keeps the
// key's state and runs the key's HTTP pass-through script (upload events, take the configuration,
// read the server time). It takes firmware packets (Cmd 80) and runs the new firmware once the link
// has closed, and takes bytecode files and runs the committed script. A transport (Bluetooth LE,
// Bluetooth classic) attaches it with connected() and feeds it with fromApp().
package com.dormerex.stubs.key;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StandInKey {
    /** The pass of the script the key runs, the one the app accepts. */
    public static final int SCRIPT_PASS = 371316488;
    /** Expiry value meaning "never" (seconds since 1996). */
    public static final long NEVER = 0xFFFFFFFFL;
    private static final long EPOCH_1996 = 820454400L;
    private static final String[] WORDS = {"W$ak", "wAkE", "beep"};

    /** Product, firmware major and minor, 4-byte serial, CRC8. */
    public final byte[] id = new byte[8];
    public int milliVolts = 3700;
    public int scriptFileNum = 1;
    public int scriptVer = 12;
    public byte[] scriptCrc = {0x5A, (byte) 0xC3};
    public int scriptPass = SCRIPT_PASS;
    public int accountNumber = 7;
    /** The comm-password shadow of the account the key is configured with; null for a new key. */
    public byte[] shadow;
    /** Configured activation flags: 2 locks configured, 4 mobile-activatable, 8 needs lock activation. */
    public int activationFlags;
    public boolean activated;
    /** Next expiry in seconds since 1996-01-01 UTC, or NEVER. */
    public long expiry = NEVER;
    /** 7-byte events not yet uploaded. */
    public final List<byte[]> events = new ArrayList<>();
    /** The time zone JSON, the configuration and the time the server sent. */
    public String timeZone;
    public byte[] config;
    /** Set by a configuration that disables the key. */
    public boolean disabled;
    public long serverTime;
    /** The communicator serial of the last authentication that passed. */
    public String communicator;
    public int beeps;
    public int echoes;

    private Consumer<byte[]> toApp;
    private byte[] in = new byte[0];
    private byte[] challenge;
    private boolean authenticated;
    private int lastSeq = -1;
    private byte[] lastReply;
    private int request = -1;
    private byte[] requestBody;
    private String responseHead;
    private final ByteArrayOutputStream responseBody = new ByteArrayOutputStream();
    /** The firmware image being received (product id, major, minor first) and how much of it came. */
    private byte[] firmware;
    private int firmwareHave;
    /** Bytecode files 1 and 2 with the pass each was created under, and the file being written. */
    private final byte[][] files = new byte[3][];
    private final int[] filePasses = new int[3];
    private int writing;
    private final ByteArrayOutputStream bytecode = new ByteArrayOutputStream();

    public StandInKey(int productId, int fwMajor, int fwMinor, long serial) {
        id[0] = (byte) productId;
        id[1] = (byte) fwMajor;
        id[2] = (byte) fwMinor;
        for (int i = 0; i < 4; i++)
            id[3 + i] = (byte) (serial >> (24 - 8 * i));
        id[7] = (byte) crc8(id, 7);
    }

    /** The key's serial as it advertises it, "K" + 8 hex. */
    public String serial() {
        return String.format("K%02X%02X%02X%02X", id[3], id[4], id[5], id[6]);
    }

    public static long now1996() {
        return System.currentTimeMillis() / 1000 - EPOCH_1996;
    }

    /**
     * A new link: what the key sends goes to toApp from now on; the session starts afresh. A
     * firmware image received whole on the link before, now closed, runs from now on.
     */
    public synchronized void connected(Consumer<byte[]> toApp) {
        if (firmware != null && firmwareHave == firmware.length && firmware[0] == id[0]) {
            id[1] = (byte) ((id[1] & 0x80) | firmware[1]);
            id[2] = firmware[2];
            id[7] = (byte) crc8(id, 7);
        }
        firmware = null;
        this.toApp = toApp;
        in = new byte[0];
        authenticated = false;
        request = -1;
    }

    /** Bytes the app sent, in any chunking. */
    public synchronized void fromApp(byte[] bytes) {
        byte[] all = Arrays.copyOf(in, in.length + bytes.length);
        System.arraycopy(bytes, 0, all, in.length, bytes.length);
        int p = 0;
        for (int n; p < all.length && (n = take(all, p)) > 0; )
            p += n;
        in = Arrays.copyOfRange(all, p, all.length);
    }

    /** Handles what starts at p and returns the bytes used, or 0 when more must arrive first. */
    private int take(byte[] b, int p) {
        int left = b.length - p;
        if (b[p] == (byte) 0xDA) {
            if (left < 25)
                return 0;
            if (crc16(b, p + 1, 22) != le(b, p + 23, 2))
                return 1;
            int dBytes = le(b, p + 5, 4);
            int total = 25 + (dBytes > 0 ? dBytes + 2 : 0);
            if (left < total)
                return 0;
            if (dBytes == 0 || crc16(b, p + 25, dBytes) == le(b, p + 25 + dBytes, 2))
                frame(b, p + 1, Arrays.copyOfRange(b, p + 25, p + 25 + dBytes));
            return total;
        }
        for (String word : WORDS) {
            int n = Math.min(4, left);
            if (new String(b, p, n, StandardCharsets.ISO_8859_1).equals(word.substring(0, n))) {
                if (n < 4)
                    return 0;
                if (word.equals("beep"))
                    beeps++;
                else
                    toApp.accept("rEdY".getBytes(StandardCharsets.ISO_8859_1));
                return 4;
            }
        }
        return 1; // padding zeros and noise
    }

    /** A frame: script packets (Cmd 85), with the reply cached for a resend, and firmware packets (Cmd 80). */
    private void frame(byte[] b, int h, byte[] data) {
        if (le(b, h, 2) == 80) { // the image's bytes from Pointer1, of Pointer2 bytes in all
            int at = le(b, h + 8, 4), size = le(b, h + 12, 4);
            if (at == 0) {
                firmware = new byte[size];
                firmwareHave = 0;
            }
            System.arraycopy(data, 0, firmware, at, data.length);
            firmwareHave = Math.max(firmwareHave, at + data.length);
            send(80, at, size, le(b, h + 16, 2), le(b, h + 18, 2), null);
            return;
        }
        if (le(b, h, 2) != 85)
            return;
        int seq = le(b, h + 18, 2);
        byte[] reply;
        if (le(b, h + 16, 2) == 0xFF39) {
            reply = seq == lastSeq ? lastReply : null;
            send(seq, reply == null ? 0xFF3A : le(reply, 0, 2), reply);
            return;
        }
        reply = script(le(data, 0, 2), Arrays.copyOfRange(data, 2, data.length));
        lastSeq = seq;
        lastReply = reply;
        send(seq, le(reply, 0, 2), reply);
    }

    private void send(int seq, int code, byte[] data) {
        send(85, 0, 0, code, seq, data);
    }

    private void send(int lastCmd, int pointer1, int pointer2, int param1, int param2, byte[] data) {
        int n = data == null ? 0 : data.length;
        ByteBuffer f = ByteBuffer.allocate(24 + (n > 0 ? n + 2 : 0)).order(ByteOrder.LITTLE_ENDIAN);
        f.putShort((short) 32).putShort((short) 0).putInt(n).putInt(pointer1).putInt(pointer2)
                .putShort((short) param1).putShort((short) param2).putShort((short) lastCmd);
        f.putShort((short) crc16(f.array(), 0, 22));
        if (n > 0)
            f.put(data).putShort((short) crc16(data, 0, n));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xDA);
        for (byte x : f.array()) {
            if (x == (byte) 0xAD)
                out.write(0xAD);
            out.write(x);
        }
        toApp.accept(out.toByteArray());
    }

    private byte[] script(int op, byte[] a) {
        if (!authenticated && (op == 0x19 || op == 0x1A || op == 0x21 || op == 0xFF30))
            return reply(0xFF04, "not authenticated\0".getBytes(StandardCharsets.UTF_8));
        switch (op) {
            case 0xFF20: // basic info: id, mV, struct version, flags
                return reply(0xFF02, id, le16(milliVolts), new byte[]{1, 0});
            case 0xFF21:
                challenge = new byte[32];
                new SecureRandom().nextBytes(challenge);
                return reply(0xFF02, challenge);
            case 0xFF22: // HMAC-SHA256 of the challenge with the shadow, then the communicator's name; a new key takes any
                authenticated = shadow == null || challenge != null && Arrays.equals(Arrays.copyOf(a, 32), hmac(shadow, challenge));
                if (!authenticated)
                    return reply(0xFF03, new byte[4], "Denied\0".getBytes(StandardCharsets.UTF_8));
                communicator = new String(a, 32, a.length - 32, StandardCharsets.UTF_8).replaceAll("\0.*", "");
                return reply(0xFF02);
            case 0xFF17:
                return reply(0xFF02, le16(scriptFileNum), scriptCrc, le32(scriptVer), new byte[]{1});
            case 0xFF19:
                return reply(0xFF02, new byte[]{(byte) (le(a, 0, 4) == scriptPass ? 1 : 0)});
            case 0xFF18:
                return reply(0xFF02);
            case 0xFF0F: // create bytecode file a[0] (a[1]: commit) for a script under the pass at a[2]
                writing = a[0];
                filePasses[writing] = le(a, 2, 4);
                bytecode.reset();
                return reply(0xFF02);
            case 0xFF10:
                bytecode.write(a, 0, a.length);
                return reply(0xFF02);
            case 0xFF11:
                files[writing] = bytecode.toByteArray();
                return reply(0xFF02);
            case 0xFF12: { // run file a[0] under the pass at a[1]; the bytecode starts with its version
                byte[] code = files[a[0]];
                if (code == null || code.length < 4 || le(a, 1, 4) != filePasses[a[0]])
                    return reply(0xFF04, "no such script\0".getBytes(StandardCharsets.UTF_8));
                scriptFileNum = a[0];
                scriptVer = le(code, 0, 4);
                scriptCrc = le16(crc16(code, 0, code.length));
                scriptPass = filePasses[a[0]];
                return reply(0xFF02);
            }
            case 0xFF08:
                echoes++;
                return reply(0xFF02, a);
            case 0x07:
                return reply(0x07, le16(accountNumber));
            case 0x22:
                timeZone = new String(a, StandardCharsets.UTF_8);
                return reply(0x22);
            case 0x19: {
                boolean expired = expiry <= now1996();
                int flags = (activated ? 1 : 0) | activationFlags | (expired ? 16 : 0);
                activated |= !expired;
                return reply(0x19, new byte[]{(byte) flags});
            }
            case 0x1A: {
                int flags = activated ? 1 : 4;
                activated = false;
                return reply(0x1A, new byte[]{(byte) flags});
            }
            case 0x21: // next expiry, local-time flag, seconds left
                return reply(0x21, le32((int) expiry), new byte[]{0}, le32((int) Math.max(0, Math.min(expiry - now1996(), Integer.MAX_VALUE))));
            case 0xFF30:
                request = 0;
                return reply(0xFF02, head());
            case 0xFF31: {
                int off = le(a, 0, 4);
                return reply(0xFF02, Arrays.copyOfRange(requestBody, off, Math.min(requestBody.length, off + 2048)));
            }
            case 0xFF32:
                responseHead = new String(a, StandardCharsets.UTF_8);
                responseBody.reset();
                return reply(0xFF02);
            case 0xFF33:
                if (a.length > 4) {
                    responseBody.write(a, 4, a.length - 4);
                    return reply(0xFF02);
                }
                took(responseHead.startsWith("HTTP/1.1 200 "), responseBody.toByteArray());
                request++;
                return reply(0xFF02, head());
            case 0xFF34:
                request = -1;
                return reply(0xFF02);
            default:
                return reply(0xFF01);
        }
    }

    /** The head of the script's current request (its body goes to requestBody), or none. */
    private byte[] head() {
        String head;
        if (request == 0) {
            head = "POST /endpoint/services/wifi/events HTTP/1.1\r\ncontent-type: application/octet-stream\r\n\r\n";
            requestBody = eventUpload();
        } else if (request == 1) {
            head = "GET /endpoint/services/wifi/dormerex_time HTTP/1.1\r\n\r\n";
            requestBody = new byte[0];
        } else
            return new byte[0];
        return head.getBytes(StandardCharsets.UTF_8);
    }

    /** Id and 13 reserved bytes, mission state JSON + NUL, "FSET", 0, no extra records, event count, events. */
    private byte[] eventUpload() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(id, 0, 8);
        b.write(new byte[13], 0, 13);
        byte[] mission = "{\"mission\":\"none\"}\0FSET\0\0".getBytes(StandardCharsets.UTF_8);
        b.write(mission, 0, mission.length);
        b.write(le16(events.size()), 0, 2);
        for (byte[] e : events)
            b.write(e, 0, 7);
        return b.toByteArray();
    }

    /**
     * The server's answer to the current request: the events are uploaded, and a configuration
     * (expiry, account number, shadow and disabling from its lines) replaces the key's; or the time.
     */
    private void took(boolean ok, byte[] body) {
        if (!ok)
            return;
        if (request == 0) {
            events.clear();
            if (body.length == 0)
                return; // events uploaded, configuration unchanged
            config = body;
            disabled = false;
            for (String line : new String(body, StandardCharsets.UTF_8).split("\n"))
                if (line.startsWith("expiry="))
                    expiry = Long.parseLong(line.substring(7));
                else if (line.startsWith("account="))
                    accountNumber = Integer.parseInt(line.substring(8));
                else if (line.startsWith("shadow="))
                    shadow = Base64.getDecoder().decode(line.substring(7));
                else if (line.equals("disabled=1"))
                    disabled = true;
        } else
            serverTime = Long.parseLong(new String(body, StandardCharsets.UTF_8).trim());
    }

    private static byte[] reply(int code, byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(le16(code), 0, 2);
        for (byte[] p : parts)
            b.write(p, 0, p.length);
        return b.toByteArray();
    }

    private static byte[] hmac(byte[] key, byte[] msg) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(msg);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static int le(byte[] b, int off, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--)
            v = (v << 8) | (b[off + i] & 0xFF);
        return v;
    }

    private static byte[] le16(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8)};
    }

    private static byte[] le32(int v) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
    }

    /** CRC-16/ARC. */
    static int crc16(byte[] b, int off, int n) {
        int crc = 0;
        for (int i = off; i < off + n; i++) {
            crc ^= b[i] & 0xFF;
            for (int k = 0; k < 8; k++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        return crc;
    }

    /** CRC-8/MAXIM. */
    static int crc8(byte[] b, int n) {
        int crc = 0;
        for (int i = 0; i < n; i++) {
            crc ^= b[i] & 0xFF;
            for (int k = 0; k < 8; k++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
        }
        return crc;
    }
}
