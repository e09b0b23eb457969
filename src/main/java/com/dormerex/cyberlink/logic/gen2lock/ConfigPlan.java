/*
 * Turns a plan sent by the server into an ordered list of steps for configuring a lock.
 * fromEncryptedJson strips a 16-byte IV, decrypts the rest with the first 32 characters of DK and
 * passes the text to fromJson. fromJson reads each entry of the "steps" array through
 * PlanStep.fromJson, and through EnhancedConfig.fromJson for enhanced steps. Any error while
 * reading the JSON becomes a ShowErrorEx, so a plan that parses is complete. EnhancedConfig also
 * compares itself with the lock's current configuration to decide which updates are still needed,
 * and PlanStep can decrypt and check its own firmware image.
 */
package com.dormerex.cyberlink.logic.gen2lock;

import com.dormerex.cyberlink.R;
import com.dormerex.cyberlink.logic.I18N;
import com.dormerex.cyberlink.logic.ShowErrorEx;
import com.dormerex.cyberlink.logic.SupportLog;
import com.dormerex.cyberlink.logic.Util;
import com.dormerex.cyberlink.logic.generated.FCLockConType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigPlan {

    /**
     * Holds the steps in the order of the JSON "steps" array; fromJson fills it.
     */
    public ArrayList<PlanStep> steps = new ArrayList<>();

    // instanciate using .fromJson() or fromEncryptedJson()
    private ConfigPlan() {
    }

    /**
     * log list of steps
     */
    public void logSteps() {
        StringBuilder s = new StringBuilder();
        s.append("**** Plan steps ****\n");
        // The first flag keeps a separator off the front, so two steps log as "LoadFirmware,
        // EnhancedConfig" on the line after the heading.
        boolean first = true;
        for (PlanStep planStep : steps) {
            if (first) {
                first = false;
            } else {
                s.append(", ");
            }
            s.append(planStep.getTypeString());
        }
        SupportLog.log(s.toString());
    }

    /**
     * Parsing never produces Unknown, because stepTypeFromString has no name that maps to it.
     */
    public static enum StepType {
        Unknown,
        LoadFirmware,
        DownloadEventsClassic,
        DownloadEventsEnhanced,
        MasterUnlock,
        EraseEvents,
        ClearToDefaults,
        ClassicConfig,
        ClassicReset,
        EnhancedConfig,
        StartOver,
        ShowError,
        PromptLoginNumber,
    }

    /**
     * Must be set before fromEncryptedJson runs and must hold at least 32 characters, since that
     * method takes its first 32 as the key; null or shorter text throws there, outside fromJson's
     * error handling.
     */
    public static String DK;

    /**
     * One plan action. After parsing, type is always set, while the other fields are set only when
     * the JSON carries them and are otherwise null or 0.
     */
    public static class PlanStep {
        public StepType type;
        public String message;      // optional
        public String promptError;  // optional
        public byte[] firmware;     // optional
        public byte[] password;     // optional
        /**
         * An absent version reads as 0, which cannot be told apart from an explicit 0.
         */
        public int firmwareVerMajor, firmwareVerMinor; // optional
        public EnhancedConfig enhancedConfig;

        // only allow instantiation from fromJson()
        private PlanStep() {
        }

        /**
         * Matches the JSON name exactly and case-sensitively; any other text, including "Unknown",
         * throws, and fromJson wraps that in an IllegalArgumentException.
         */
        private static StepType stepTypeFromString(String type) throws Exception {
            switch (type) {
                case "LoadFirmware":
                    return StepType.LoadFirmware;
                case "DownloadEventsClassic":
                    return StepType.DownloadEventsClassic;
                case "DownloadEventsEnhanced":
                    return StepType.DownloadEventsEnhanced;
                case "MasterUnlock":
                    return StepType.MasterUnlock;
                case "EraseEvents":
                    return StepType.EraseEvents;
                case "ClearToDefaults":
                    return StepType.ClearToDefaults;
                case "ClassicConfig":
                    return StepType.ClassicConfig;
                case "ClassicReset":
                    return StepType.ClassicReset;
                case "EnhancedConfig":
                    return StepType.EnhancedConfig;
                case "StartOver":
                    return StepType.StartOver;
                case "ShowError":
                    return StepType.ShowError;
                case "PromptLoginNumber":
                    return StepType.PromptLoginNumber;
                default:
                    throw new Exception("unknown StepType '" + type + "'");
            }
        }

        /**
         * Reverses stepTypeFromString for logging. Unknown has no case here and yields "Unknown
         * type Unknown", and a null type throws NullPointerException at the switch.
         */
        public String getTypeString() {
            switch (type) {
                case LoadFirmware:
                    return "LoadFirmware";
                case DownloadEventsClassic:
                    return "DownloadEventsClassic";
                case DownloadEventsEnhanced:
                    return "DownloadEventsEnhanced";
                case MasterUnlock:
                    return "MasterUnlock";
                case ClassicReset:
                    return "ClassicReset";
                case EraseEvents:
                    return "EraseEvents";
                case ClearToDefaults:
                    return "ClearToDefaults";
                case ClassicConfig:
                    return "ClassicConfig";
                case EnhancedConfig:
                    return "EnhancedConfig";
                case StartOver:
                    return "StartOver";
                case ShowError:
                    return "ShowError";
                case PromptLoginNumber:
                    return "PromptLoginNumber";
            }
            return "Unknown type " + type.toString();
        }

        // decrypt and validate the firmware image applicable to lock
        public byte[] getLockFirmwareKCG() {
            // The stored image is a 16-byte IV followed by the encrypted body, so firmware must be
            // non-null and at least 16 bytes or the copy throws; a 100-byte image gives an 84-byte
            // body.
            byte[] iv = new byte[16];
            System.arraycopy(firmware, 0, iv, 0, 16);
            byte[] toDecrypt = new byte[firmware.length - 16];
            System.arraycopy(firmware, 16, toDecrypt, 0, toDecrypt.length);
            byte[] decrypted = AESUtil.aesCTR(iv,
                    ("file has incorrect header" + "invalid file crc").substring(0, 32).getBytes(), toDecrypt);
            // The CRC is checked over the whole decrypted image before its first three bytes are
            // compared with the expected header; each failure throws IllegalArgumentException with
            // a message naming it.
            if (!Util.checkIrDaCRC16(decrypted)) {
                throw new IllegalArgumentException("invalid file crc");
            }
            if (decrypted[0] != 0x3f || decrypted[1] != 0x01 || decrypted[2] != 0x63) {
                throw new IllegalArgumentException("file has incorrect header");
            }
            return decrypted;
        }

        /**
         * Reads one entry of the steps array. Only "type" is required, and missing or empty
         * optional fields stay null or 0.
         */
        public static PlanStep fromJson(JSONObject json) {
            PlanStep step = new PlanStep();
            try {
                step.type = stepTypeFromString(json.getString("type"));
                step.message = JsonHelpers.optionalString(json, "message");
                step.promptError = JsonHelpers.optionalString(json, "promptError");
                step.firmware = JsonHelpers.getBase64Field(json, "firmware");
                step.password = JsonHelpers.getBase64Field(json, "password");
                step.firmwareVerMajor = JsonHelpers.optionalInt(json, "firmwareVerMajor");
                step.firmwareVerMinor = JsonHelpers.optionalInt(json, "firmwareVerMinor");

                // enhancedConfig is read only when present, but once it is present every scalar
                // field inside it is required.
                if (json.has("enhancedConfig")) {
                    step.enhancedConfig = EnhancedConfig.fromJson(json.getJSONObject("enhancedConfig"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // a step that cannot be read fails the whole plan, as the caller reports
                throw new IllegalArgumentException(e);
            }
            return step;
        }
    }

    /**
     * Target enhanced configuration carried by a step, compared field by field with the lock's
     * current state by the needs...Update methods.
     */
    public static class EnhancedConfig {
        public long configID;
        public int encryptionMode;
        public int keyMode;
        public boolean MKDS;
        public int openDelay;
        public long opModeSet, opModeClear;
        public long passwordFileID;
        public int numPasswords, passwordSize, passwordMoveSize;
        public byte[] passwordFile, newMasterPassword;
        public int lostKeysCRC, lostKeyCount;
        public byte[] lostKeysFile;
        /**
         * Fixed at 8 entries; fromJson fills the leading ones in order and leaves the rest at 0.
         */
        public long[] groupIDs = new long[8];

        public byte[] firmwareChecksum;
        private String firmwareChecksumStr;

        private EnhancedConfig() {
        }

        /**
         * Returns true when any password-file setting or any of the 8 group IDs differs from the
         * lock. lcon.GroupID must have at least 8 entries, since every index is read. With 3
         * configured group IDs, the lock's entries 3 to 7 must be 0 to count as matching.
         */
        public boolean needsPasswordUpdate(PublicInfo.CurrentLockConfig lockConfig) {
            FCLockConType lcon = lockConfig.lcon;
            if (lcon.PWFileID != passwordFileID ||
                    lcon.NumPWords != numPasswords ||
                    lcon.PWordSize != passwordSize ||
                    lcon.PWMoveSize != passwordMoveSize) {
                return true;
            }
            for (int i = 0; i < groupIDs.length; i++) {
                if (groupIDs[i] != lcon.GroupID[i]) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Any difference in key mode, in the lock's AccDelay versus openDelay, or in the MKDS flag
         * reported by usesMKDS means an update is needed.
         */
        public boolean needsModeDelayUpdate(PublicInfo.CurrentLockConfig lockConfig) {
            return (lockConfig.lcon.KeyMode != keyMode ||
                    lockConfig.lcon.AccDelay != openDelay ||
                    lockConfig.usesMKDS() != MKDS);
        }

        public boolean needsLostKeysUpdate(PublicInfo.CurrentLockConfig lockConfig) {
            FCLockConType lcon = lockConfig.lcon;
            if (lcon.NumLostKey == 0 && lostKeyCount == 0) {
                // both empty, no need to update
                return false;
            }
            // Otherwise both count and CRC must match. A lock with 2 lost keys and a CRC equal to
            // lostKeysCRC needs nothing, while a count of 2 against 3 needs an update whatever the
            // CRCs are.
            return lcon.LKeyCRC16 != lostKeysCRC || lcon.NumLostKey != lostKeyCount;
        }

        /**
         * Every scalar field is required, and getInt or getLong throws JSONException when one is
         * missing; only the Base64 fields may be absent or empty, which gives null.
         */
        public static EnhancedConfig fromJson(JSONObject json) throws Exception {
            EnhancedConfig config = new EnhancedConfig();
            config.configID = json.getLong("configID");
            config.encryptionMode = json.getInt("encryptionMode");
            config.keyMode = json.getInt("keyMode");
            config.MKDS = json.getBoolean("MKDS");
            config.openDelay = json.getInt("openDelay");
            config.opModeSet = json.getLong("opModeSet");
            config.opModeClear = json.getLong("opModeClear");
            config.passwordFileID = json.getLong("passwordFileID");
            config.numPasswords = json.getInt("numPasswords");
            config.passwordSize = json.getInt("passwordSize");
            config.passwordMoveSize = json.getInt("passwordMoveSize");
            config.passwordFile = JsonHelpers.getBase64Field(json, "passwordFile");
            config.newMasterPassword = JsonHelpers.getBase64Field(json, "newMasterPassword");
            config.firmwareChecksumStr = "firmwareChecksum";
            config.firmwareChecksum = JsonHelpers.getBase64Field(json, "firmwareChecksum");
            config.lostKeysCRC = json.getInt("lostKeysCRC");
            config.lostKeyCount = json.getInt("lostKeyCount");
            config.lostKeysFile = JsonHelpers.getBase64Field(json, "lostKeysFile");

            JSONArray groupIDs = json.getJSONArray("groupIDs");
            // A list of 9 IDs throws here rather than being truncated, and the exception reaches
            // PlanStep.fromJson and fails the plan.
            if (groupIDs.length() > config.groupIDs.length) {
                throw new Exception("too many groupIDs");
            }
            for (int i = 0; i < groupIDs.length(); i++) {
                long groupID = groupIDs.getLong(i);
                config.groupIDs[i] = groupID;
            }

            return config;
        }
    }

    public static ConfigPlan fromEncryptedJson(byte[] encrypted) {
        // The input is a 16-byte IV followed by ciphertext; 16 bytes or fewer leave nothing to
        // decrypt and are rejected.
        if (encrypted.length <= 16) {
            throw new ShowErrorEx("invalid data from server");
        }
        byte[] iv = new byte[16];
        System.arraycopy(encrypted, 0, iv, 0, 16);
        byte[] toDecrypt = new byte[encrypted.length - 16];
        System.arraycopy(encrypted, 16, toDecrypt, 0, toDecrypt.length);
        // The key is the first 32 characters of DK, encoded as UTF-8; exceptions from decryption
        // are not caught here.
        byte[] decrypted = AESUtil.aesCTR(iv, (DK.substring(0, 32)).getBytes(StandardCharsets.UTF_8), toDecrypt);

        // A decrypted plan must start with '{', so a wrong key or corrupt data usually fails this
        // check; anything that passes is still fully parsed by fromJson, which reports its own
        // error.
        if (decrypted[0] != '{') {
            throw new ShowErrorEx("invalid data from server");
        }
        String str = new String(decrypted, StandardCharsets.UTF_8);
        return fromJson(str);
    }

    /**
     * Parses the top-level object's "steps" array in order. Any error, including one from
     * PlanStep.fromJson, is logged and rethrown as a ShowErrorEx with a localized message.
     */
    public static ConfigPlan fromJson(String jsonStr) {
        // parse json
        ConfigPlan configPlan = new ConfigPlan();
        try {
            JSONArray stepsArr = new JSONObject(jsonStr).getJSONArray("steps");
            for (int i = 0; i < stepsArr.length(); i++) {
                PlanStep step = PlanStep.fromJson(stepsArr.getJSONObject(i));
                configPlan.steps.add(step);
            }
        } catch (Exception e) {
            SupportLog.log(e);
            throw new ShowErrorEx(I18N._T(R.string.failed_to_parse_server_info_server_might_be_incorrectly_configured));
        }
        return configPlan;
    }

    // helpers for reading optional json fields
    static class JsonHelpers {
        /**
         * Returns null for a missing field or an empty string. Otherwise it decodes standard
         * Base64, which throws IllegalArgumentException on invalid characters.
         */
        public static byte[] getBase64Field(JSONObject json, String fieldName) throws JSONException {
            if (json.has(fieldName)) {
                String str = json.getString(fieldName);
                if (str.length() > 0) {
                    return Base64.getDecoder().decode(str);
                }
            }
            return null;
        }

        public static String optionalString(JSONObject json, String fieldName) throws JSONException {
            if (json.has(fieldName)) {
                return json.getString(fieldName);
            }
            return null;
        }

        /**
         * A missing field reads as 0 rather than raising an error.
         */
        public static int optionalInt(JSONObject json, String fieldName) throws JSONException {
            if (json.has(fieldName)) {
                return json.getInt(fieldName);
            }
            return 0;
        }
    }
}
