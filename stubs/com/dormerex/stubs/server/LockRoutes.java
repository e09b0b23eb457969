// Stand-in for the management server's cellnode lock paths: the lock programmer's firmware (for the
// version its properties name), and for the locks it knows, gen1 configurations, saved status and
// events, and gen2 config plans (AES-CTR with the key the app decrypts them with), events and the
// finished config. A lock it does not know is added with a login number of the account; without
// one a gen2 plan asks for it. Each answer is computed from the lock the request names.
package com.dormerex.stubs.server;

import com.dormerex.cyberlink.logic.CyberLockProgrammer2;
import com.dormerex.cyberlink.logic.DormerexLongId;
import com.dormerex.cyberlink.logic.Util;
import com.dormerex.cyberlink.logic.gen2lock.ConfigPlan;
import com.dormerex.cyberlink.logic.generated.FCLockConType;
import com.dormerex.cyberlink.logic.generated.FCLockStatusType;
import com.dormerex.cyberlink.logic.generated.FCOPModeType;
import com.dormerex.cyberlink.logic.generated.FlashFileType;
import com.dormerex.cyberlink.logic.generated.PWFileHeadType;
import com.dormerex.stubs.server.StandInServer.Account;
import com.dormerex.stubs.server.StandInServer.Communicator;
import com.dormerex.stubs.server.StandInServer.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockResponse;

public class LockRoutes implements StandInServer.Routes {
    private static final String CELLNODE = "/CyberAuditWeb/services/cellnode/";
    private static final List<String> PATHS = Arrays.asList("getLockProgrammerFirmware.do", "getLockConfig.do", "saveLockStatus.do",
            "saveKeyEvents.do", "getGen2LockConfigPlan.do", "saveGen2LockEvents.do", "finishGen2LockConfig.do");

    /** A lock the server knows, by its serial (L + 8 hex). */
    public static class Lock {
        public final String serial;
        public final Account account;
        /** The gen1 lock's password, or the gen2 lock's master password. */
        public byte[] password;
        /** Gen2: the new master password the last plan sent, the lock's once it finished. */
        byte[] newPassword;
        /** Gen2: the lost key ids, 4 bytes each, and the encryption mode. */
        public byte[] lostKeys = new byte[0];
        public int encryptionMode;
        /** Gen2, as set by the admin: clear to defaults once; classic configuration (reset first). */
        public boolean clear, classic, reset;
        public final int configId;
        public final long[] groupIds = new long[8];
        /** Gen2: the password list, 8 bytes each. */
        public final byte[] passwords = new byte[16];
        /** Gen1: the last status saved. */
        public byte[] status;
        /** The event records uploaded. */
        public final List<byte[]> events = new ArrayList<>();
        public boolean finished;

        Lock(String serial, Account account, byte[] password, int configId) {
            this.serial = serial;
            this.account = account;
            this.password = password;
            this.configId = configId;
            for (int i = 0; i < 8; i++)
                groupIds[i] = account.id * 10 + i;
            new Random(configId).nextBytes(passwords);
        }
    }

    public final Map<String, Lock> locks = new LinkedHashMap<>();
    /** Login numbers that may add locks, with their account. */
    public final Map<String, Account> loginNumbers = new HashMap<>();
    /** The gen2 lock firmware version the server loads into locks with another one. */
    public String lockFirmwareVersion = "3.26";

    public static LockRoutes of(StandInServer s) {
        for (StandInServer.Routes r : s.routes)
            if (r instanceof LockRoutes)
                return (LockRoutes) r;
        return null;
    }

    /** Adds a lock to the account, as the server's admin does. */
    public Lock register(StandInServer s, String account, String serial, byte[] password) {
        Lock l = new Lock(serial, s.account(account), password, 500 + locks.size());
        locks.put(serial, l);
        return l;
    }

    @Override
    public MockResponse serve(StandInServer s, Request req) throws Exception {
        String op = req.path.startsWith(CELLNODE) ? req.path.substring(CELLNODE.length()) : "";
        // Key events are the key routes' unless the serial is a lock's.
        if (!PATHS.contains(op) || op.equals("saveKeyEvents.do") && !locks.containsKey(req.param("keySerial")))
            return null;
        Communicator c = s.authenticated(req);
        if (c == null)
            return StandInServer.error555(46, "CELLNODE_AUTHENTICATION_FAIL");
        if (op.equals("getLockProgrammerFirmware.do"))
            return StandInServer.binary(programmerFirmware(s.properties.get("usbLockProgrammerFwVer")));
        byte[] info = req.parts.get("lockPublicInfo"), status = req.parts.get("lockStatus");
        String serial = info != null ? new DormerexLongId(FCLockConType.FromBytes(info, 0).SerID, 0).ToShortId('L')
                : status != null ? new DormerexLongId(new byte[]{status[1], status[2], status[3], status[4], status[5], status[6], status[8], status[9]}, 0).ToShortId('L')
                : req.param(op.equals("saveKeyEvents.do") ? "keySerial" : "lockSerial");
        Lock l = locks.get(serial);
        String login = req.param("loginNumber");
        if (l == null && loginNumbers.get(login) == c.account)
            l = register(s, c.account.name, serial, new byte[8]); // a new lock's factory password
        if (l == null && op.equals("getGen2LockConfigPlan.do"))
            return StandInServer.binary(encrypt(new JSONObject().put("steps", new JSONArray().put(step("PromptLoginNumber")
                    .put("promptError", login == null ? null : "Login number " + login + " may not add locks"))).toString().getBytes(StandardCharsets.UTF_8), ConfigPlan.DK));
        if (l == null || l.account != c.account)
            return StandInServer.error555(23, "NEW_LOCK_ADD_DENIED");
        switch (op) {
            case "getLockConfig.do": {
                // Current password, new password (the same), and the configuration: config id (0 when
                // reset), lock id.
                byte[] answer = new byte[16 + 128];
                System.arraycopy(l.password, 0, answer, 0, 8);
                System.arraycopy(l.password, 0, answer, 8, 8);
                Util.uint32_to_BE(req.param("wantResetConfig") != null ? 0 : l.configId, answer, 16);
                System.arraycopy(Util.parseHex(req.param("hwSerial")), 3, answer, 20, 4);
                return StandInServer.binary(answer);
            }
            case "saveLockStatus.do":
                l.status = status;
                return StandInServer.text(200, "");
            case "saveKeyEvents.do":
                saveEvents(l, req.parts.get("eventData"), 7);
                return StandInServer.text(200, "");
            case "getGen2LockConfigPlan.do":
                return StandInServer.binary(encrypt(plan(l, info).toString().getBytes(StandardCharsets.UTF_8), ConfigPlan.DK));
            case "saveGen2LockEvents.do":
                saveEvents(l, req.parts.get("eventData"), 10);
                return StandInServer.text(200, "");
            default: // finishGen2LockConfig.do
                l.finished = true;
                if (l.newPassword != null)
                    l.password = l.newPassword;
                return StandInServer.text(200, "");
        }
    }

    /** Records of the given size, up to a gen1 last-lock-event record (50). */
    private static void saveEvents(Lock l, byte[] data, int size) {
        for (int i = 0; i + size <= data.length && !(size == 7 && data[i] == 50); i += size)
            l.events.add(Arrays.copyOfRange(data, i, i + size));
    }

    /** The programmer image for version major.minor: boot-file header, the version in bytes 2-3. */
    public static byte[] programmerFirmware(String version) {
        byte[] image = new byte[CyberLockProgrammer2.cDriveBootFileSize];
        new Random(version.hashCode()).nextBytes(image);
        String[] v = version.split("\\.");
        image[0] = 63;
        image[1] = 1;
        image[2] = (byte) Integer.parseInt(v[0]);
        image[3] = (byte) Integer.parseInt(v[1]);
        return image;
    }

    /** The gen2 lock's boot file for version major.minor: file header (the version in SVersion and BVersion), IrDA CRC. */
    public static byte[] lockFirmware(String version) {
        String[] v = version.split("\\.");
        byte[] body = new byte[6000];
        new Random(version.hashCode()).nextBytes(body);
        byte[] image = file(1, 0, body);
        image[0] = 0x3F;
        image[2] = 0x63;
        image[3] = (byte) Integer.parseInt(v[0]);
        image[4] = (byte) Integer.parseInt(v[1]);
        Util.writeIrDaCRC16(image);
        return image;
    }

    /**
     * Unlock; the firmware load when the lock has another version; the events download and erase
     * when the lock has events; then as the lock is set to: clear to defaults and start over, or
     * the classic configuration (reset first), or the enhanced one, with the lost keys, encryption
     * mode and, for a lock on the factory master password, a new one.
     */
    private JSONObject plan(Lock l, byte[] info) throws Exception {
        FCLockConType con = FCLockConType.FromBytes(info, 0);
        JSONArray steps = new JSONArray().put(step("MasterUnlock").put("password", b64(l.password)));
        if (!(con.SerID[1] + "." + con.SerID[2]).equals(lockFirmwareVersion))
            // Encrypted with the key the app decrypts lock firmware with (PlanStep.getLockFirmwareKCG).
            steps.put(step("LoadFirmware").put("firmware", b64(encrypt(lockFirmware(lockFirmwareVersion), "file has incorrect header" + "invalid file crc"))));
        if (FCLockStatusType.FromBytes(info, FCLockConType.TotalSize).EventAddr > 0)
            steps.put(step(l.classic ? "DownloadEventsClassic" : "DownloadEventsEnhanced")).put(step("EraseEvents"));
        if (l.clear) {
            l.clear = false;
            return new JSONObject().put("steps", steps.put(step("ClearToDefaults")).put(step("StartOver")));
        }
        if (l.classic)
            return new JSONObject().put("steps", (l.reset ? steps.put(step("ClassicReset")) : steps).put(step("ClassicConfig")));
        // The password file: password header (sizes, group ids), then the passwords.
        PWFileHeadType head = new PWFileHeadType();
        head.NumPWords = l.passwords.length / 8;
        head.PWordSize = head.PWMoveSize = 8;
        head.GroupID = l.groupIds.clone();
        ByteArrayOutputStream pw = new ByteArrayOutputStream();
        pw.write(head.ToBytes());
        pw.write(l.passwords);
        l.newPassword = Arrays.equals(l.password, new byte[8]) ? Arrays.copyOf(Util.sha256(l.serial.getBytes(StandardCharsets.UTF_8)), 8) : null;
        return new JSONObject().put("steps", steps.put(step("EnhancedConfig").put("enhancedConfig", new JSONObject()
                .put("configID", l.configId).put("encryptionMode", l.encryptionMode).put("keyMode", 2).put("MKDS", true).put("openDelay", 5)
                .put("opModeSet", FCOPModeType.FLashLockCmd).put("opModeClear", 0).put("passwordFileID", l.configId)
                .put("numPasswords", head.NumPWords).put("passwordSize", 8).put("passwordMoveSize", 8).put("passwordFile", b64(file(6, l.configId, pw.toByteArray())))
                .put("newMasterPassword", l.newPassword == null ? null : b64(l.newPassword))
                .put("lostKeysCRC", Util.Crc16(l.lostKeys, 0, l.lostKeys.length)).put("lostKeyCount", l.lostKeys.length / 4)
                .put("lostKeysFile", b64(file(8, l.configId, l.lostKeys))).put("groupIDs", new JSONArray(l.groupIds)))));
    }

    private static JSONObject step(String type) throws Exception {
        return new JSONObject().put("type", type);
    }

    /** A lock file: the file header (type, id, size), then the data. */
    private static byte[] file(int type, long id, byte[] data) {
        FlashFileType f = new FlashFileType();
        f.ConType = type;
        f.FileID = id;
        f.FileSize = FlashFileType.TotalSize + data.length;
        byte[] file = Arrays.copyOf(f.ToBytes(), (int) f.FileSize);
        System.arraycopy(data, 0, file, FlashFileType.TotalSize, data.length);
        return file;
    }

    private static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** AES-CTR with the key the app decrypts with (ConfigPlan.DK for plans): a random IV, then the cipher text. */
    public static byte[] encrypt(byte[] data, String key) throws Exception {
        byte[] iv = new byte[16];
        new Random().nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/CTR/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.substring(0, 32).getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
        byte[] text = aes.doFinal(data);
        byte[] answer = Arrays.copyOf(iv, 16 + text.length);
        System.arraycopy(text, 0, answer, 16, text.length);
        return answer;
    }
}
