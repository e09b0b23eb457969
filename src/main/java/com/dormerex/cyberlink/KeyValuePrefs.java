/*
 * Stores the app's settings and per-account data in one private SharedPreferences file, through
 * typed getters and setters over fixed keys. Lists of strings use a "<name>_size" count plus one
 * "<name>_<i>" entry per index. putArray writes them, and each reader walks the indexes up to the
 * count. The account list, the key-to-account list, the server-version list and the lock data
 * groups all use this layout, with " - " joining the parts of each entry. Device event counts and
 * bonded devices are instead kept as one string of tab-separated, newline-ended lines. The GUID is
 * looked up under a key built from SERVER and ACCOUNT, and the password shadow under a key built
 * from that GUID, so both follow the current account.
 */
package com.dormerex.cyberlink;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import com.dormerex.cyberlink.logic.SupportLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class KeyValuePrefs {
    public static final String SEPARATOR = " - ";
    public static String AppVersion = null;

    private final SharedPreferences sp;

    public KeyValuePrefs(Context context) {
        // The file name comes from the runtime class name, so every instance of this class shares
        // one file. MODE_PRIVATE limits it to this app.
        sp = context.getSharedPreferences(getClass().getName() + ".defaultPrefs", Context.MODE_PRIVATE);
    }

    public void putArray(String key, ArrayList<String> array) {
        SharedPreferences.Editor editor = sp.edit();
        // Slots past the new size left over from an earlier, longer list stay stored but are never
        // read, because every reader stops at _size.
        editor.putInt(key + "_size", array.size());
        for (int i = 0; i < array.size(); i++) {
            // A null element is passed to Editor.putString as null, which removes that key, so it
            // reads back as null.
            editor.putString(key + "_" + i, array.get(i));
        }
        // A single apply queues the size and all the elements together, asynchronously.
        editor.apply();
    }

    /**
     * Returns an empty list when nothing was ever stored.
     */
    public ArrayList<String> GetAccountList() {
        int numVersions = sp.getInt("ServerAccountList" + "_size", 0);
        ArrayList<String> versions = new ArrayList<>(numVersions);
        for (int j = 0; j < numVersions; j++) {
            versions.add(sp.getString("ServerAccountList" + "_" + j, null));
        }
        return versions;
    }

    public void recordUserAccountInfo() {
        ArrayList<String> info = GetAccountList();
        // With a null server or account, string concatenation writes the text "null" into the
        // entry.
        if(!info.contains(this.getServer() + SEPARATOR + this.getAccount())){
            info.add(this.getServer() + SEPARATOR + this.getAccount());
        }
        // The whole list is rewritten even when the entry was already present.
        this.putArray("ServerAccountList", info);
    }

    public void setAccountForKey(String key, ServerAccount account) {
        // The entry has the form "key - server - account".
        String userKey = getEntryString(key, account);
        int numVersions = sp.getInt("KeyServerAccountList" + "_size", 0);
        ArrayList<String> versions = new ArrayList<>(numVersions);
        for (int j = 0; j < numVersions; j++) {
            String oldKey = sp.getString("KeyServerAccountList" + "_" + j, null);
            if (!versions.contains(oldKey)) {
                if (oldKey!=null) {
                    // The entry for key is dropped, so each key keeps at most one entry.
                    // Duplicates and nulls are also skipped while rebuilding.
                    if (!oldKey.startsWith(key + SEPARATOR)) {
                        versions.add(sp.getString("KeyServerAccountList" + "_" + j, null));
                    }
                }
            }
        }

        // Every entry starting with key + SEPARATOR was dropped above and userKey starts with it,
        // so this test always passes and the new entry is written last.
        if (!versions.contains(userKey)) {
            versions.add(userKey);
            putArray("KeyServerAccountList", versions);
        }
    }

    private String getEntryString(String key, ServerAccount account) {
        return key + SEPARATOR + account.Server + SEPARATOR + account.Account;
    }

    public ServerAccount getAccountForKey(String key) {
        int numVersions = sp.getInt("KeyServerAccountList" + "_size", 0);
        ServerAccount value = new ServerAccount();

        for (int i = 0; i < numVersions; i++) {
            String userKey = sp.getString("KeyServerAccountList" + "_" + i, null);
            if (userKey != null) {
                // The first entry for key wins.
                if (userKey.startsWith(key + SEPARATOR)) {
                    String[] separated = userKey.split(" - ");

                    value.Server = separated[1];
                    if (separated.length < 3) {
                        value.Account = "";
                    } else {
                        value.Account = separated[2];
                    }
                    return value;
                }
            }
        }

        // Null means no entry for key; removeAccountForKey relies on this.
        return null;
    }

    public void removeAccountForKey(String key) {
        // The stored entry is found first, then its text is rebuilt so that it can be removed by
        // value.
        ServerAccount account = getAccountForKey(key);
        if (account != null) {
            int numVersions = sp.getInt("KeyServerAccountList" + "_size", 0);
            ArrayList<String> versions = new ArrayList<>(numVersions);
            for (int j = 0; j < numVersions; j++) {
                versions.add(sp.getString("KeyServerAccountList" + "_" + j, null));
            }
            if (versions.contains(getEntryString(key, account))) {
                // A String argument selects remove(Object), so the first equal entry is removed,
                // not an index.
                versions.remove(getEntryString(key, account));
                // Writing the shorter list lowers _size, so the old last slot is no longer read.
                putArray("KeyServerAccountList", versions);
            }
        }
    }

    public String getServerVersion(String keyWithoutVersion) {
        int numVersions = sp.getInt("ServerVersionList" + "_size", 0);
        String value;
        for (int i = 0; i < numVersions; i++) {
            String key = sp.getString("ServerVersionList" + "_" + i, null);
            if (key!=null) {
                // Only this server's own entry matches: "a - 1" for keyWithoutVersion "a", not
                // "ba - 1".
                if (key.startsWith(keyWithoutVersion + " - ")) {
                    String[] separated = key.split(" - ");
                    // For example, "a - 1" gives "1". "a - " splits into ["a"] and a version
                    // containing " - " splits into more than two parts; both return null.
                    if (separated.length==2) {
                        value = separated[1];
                    }else {
                        value = null;
                    }
                    return value;
                }
            }
        }

        return null;
    }

    public void setServerVersion(String keyWithoutVersion, String version) {
        // For example, "srv" and "3.1" give "srv - 3.1".
        String key = keyWithoutVersion + " - " + version;
        int numVersions = sp.getInt("ServerVersionList" + "_size", 0);
        ArrayList<String> versions = new ArrayList<>(numVersions);
        //Remove out of date version
        for (int j = 0; j < numVersions; j++) {
            String oldKey = sp.getString("ServerVersionList" + "_" + j, null);
            if (!versions.contains(oldKey)) {
                if (oldKey!=null) {
                    if (!oldKey.startsWith(keyWithoutVersion + " - ")) {
                        versions.add(sp.getString("ServerVersionList" + "_" + j, null));
                    }
                }
            }
        }

        // All entries starting with keyWithoutVersion + " - " were dropped above, so this test
        // always passes and the list is written.
        if (!versions.contains(key)) {
            versions.add(key);
            putArray("ServerVersionList", versions);
        }
    }

    public void removeServerVersion(String keyWithoutVersion) {
        // With no stored version this builds "x - null", which matches only an entry whose version
        // is the text "null".
        String key = keyWithoutVersion + " - " + getServerVersion(keyWithoutVersion);
        int numVersions = sp.getInt("ServerVersionList" + "_size", 0);
        ArrayList<String> versions = new ArrayList<>(numVersions);
        for (int j = 0; j < numVersions; j++) {
            versions.add(sp.getString("ServerVersionList" + "_" + j, null));
        }
        if (versions.contains(key)) {
            versions.remove(key);
            putArray("ServerVersionList", versions);
        }
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = sp.edit();
        // A null value removes the key.
        editor.putString(key, value);
        editor.apply();
    }

    public String getString(String key) {
        // Returns null when the key is absent.
        return sp.getString(key, null);
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public int getInt(String key, int defaultValue) {
        // Returns defaultValue when the key is absent.
        return sp.getInt(key, defaultValue);
    }

    public void putBool(String key, boolean value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public String getAccount() {
        return getString("ACCOUNT");
    }

    public void setAccount(String account) {
        putString("ACCOUNT", account);
    }

    public String getServer() {
        return getString("SERVER");
    }

    public void setServer(String serverUrl) {
        putString("SERVER", serverUrl);
    }

    public String getCawVersion() {
        return getString("CAW_VERSION");
    }

    public void setCawVersion(String version) {
        putString("CAW_VERSION", version);
    }


    public String getSession() {
        return getString("SESSION");
    }

    public void setSession(String session) {
        putString("SESSION", session);
    }

    public String getToken() {
        return getString("CSRF_TOKEN");
    }

    public void setToken(String token) {
        putString("CSRF_TOKEN", token);
    }

    public String getUserID() {
        return getString("USER_ID");
    }

    public void setUserID(String userID) {
        putString("USER_ID", userID);
    }

    public boolean getAdminMode() {
        return sp.getBoolean("ADMIN_MODE", false);
    }

    public void setAdminMode(boolean adminMode) {
        putBool("ADMIN_MODE", adminMode);
    }

    public String getCommunicatorSerial() {
        return getString("COMM_SERIAL_32");
    }

    public void setCommunicatorSerial(String serial) {
        putString("COMM_SERIAL_32", serial);
    }

    public boolean getReminder() {
        // Defaults to true when never set, unlike the other flags here.
        return sp.getBoolean("SHOW_REMINDER", true);
    }

    public void setReminder(boolean reminder) {
        putBool("SHOW_REMINDER", reminder);
    }

    public static boolean androidVersionSupportsBLE() {
        // API level 23 is Android 6.0.
        return Build.VERSION.SDK_INT >= 23;
    }

    public boolean getForceBTClassic() {
        return sp.getBoolean("BT_FORCE_CLASSIC", false);
    }

    public void setForceBTClassic(boolean forceBTClassic) {
        putBool("BT_FORCE_CLASSIC", forceBTClassic);
    }

    public String getDeviceAlias(String serial) {
        // A manual alias overrides the automatic one; the result is null only when neither is set.
        String alias = getDeviceManualAlias(serial);
        if (alias == null)
            alias = getDeviceAutoAlias(serial);
        return alias;
    }

    public String getDeviceAutoAlias(String serial) {
        return getString("DEVICE-ALIAS-AUTO-"+serial);
    }

    public void setDeviceAutoAlias(String serial, String alias) {
        putString("DEVICE-ALIAS-AUTO-"+serial, alias);
    }

    public String getDeviceManualAlias(String serial) {
        return getString("DEVICE-ALIAS-MANU-"+serial);
    }

    public void setDeviceManualAlias(String serial, String alias) {
        putString("DEVICE-ALIAS-MANU-"+serial, alias);
    }

    public String getTrustedCertSignature(String cert) {
        return getString("TRUST_CERT_SIG_"+cert);
    }

    public void setTrustedCertSignature(String cert, String sig) {
        putString("TRUST_CERT_SIG_"+cert, sig);
    }

    public Map<String, Integer> getAllBLEDevicesEventCount() {
        Map<String, Integer> deviceMap = new HashMap<>();
        String key = "BLE_DEVICE_COUNT";
        String data = getString(key);
        if (data != null) {
            // Each line has the form "name\tcount". Lines that don't split into exactly two fields
            // are skipped, and parseInt throws NumberFormatException on a count that is not a
            // number.
            String[] deviceLines = data.split("\n");
            for(String deviceLine : deviceLines) {
                String[] device = deviceLine.split("\t");
                if (device.length == 2) {
                    deviceMap.put(device[0], Integer.parseInt(device[1]));
                }
            }
        }
        return deviceMap;
    }

    public int getBLEDeviceEventCount(String deviceName) {
        Map<String, String> deviceMap = new HashMap<>();
        String key = "BLE_DEVICE_COUNT";
        String data = getString(key);
        if (data != null) {
            String[] deviceLines = data.split("\n");
            for(String deviceLine : deviceLines) {
                String[] device = deviceLine.split("\t");
                if (device.length == 2) {
                    deviceMap.put(device[0], device[1]);
                }
            }
        }
        String count = deviceMap.get(deviceName);
        if (count != null) {
            return Integer.parseInt(count);
        }
        // -1 means the device has no count; putBLEDeviceEventCount takes this same value as a
        // delete request.
        return -1;
    }

    public void putBLEDeviceEventCount(String deviceName, int count) {
        Map<String, Integer> deviceMap = getAllBLEDevicesEventCount();
        String key = "BLE_DEVICE_COUNT";
        // A count of -1 removes the device. If the device was absent, nothing is written.
        if (count == -1) {
            if (deviceMap.remove(deviceName) == null) {
                return;
            }
        }
        else {
            deviceMap.put(deviceName, count);
        }
        // The capacity is only an estimate. Lines come out in HashMap order, so their order can
        // change from one write to the next.
        StringBuilder devices = new StringBuilder(deviceMap.size() * 32);
        for (Map.Entry<String,Integer> line : deviceMap.entrySet()) {
            devices.append(line.getKey());
            devices.append('\t');
            devices.append(line.getValue());
            devices.append('\n');
        }
        // An empty map stores "". Reading it back, "".split("\n") gives [""], whose single field
        // is skipped, so the map comes back empty.
        putString(key, devices.toString());
    }

    public Map<String, String> getBondedBLEDevices() {
        Map<String, String> deviceMap = new HashMap<>();
        String key = "BONDED_BLE_DEVICES";
        String data = getString(key);
        if (data != null) {
            String[] deviceLines = data.split("\n");
            for(String deviceLine : deviceLines) {
                String[] device = deviceLine.split("\t");
                if (device.length == 2) {
                    deviceMap.put(device[0], device[1]);
                }
            }
        }
        return deviceMap;
    }

    public void putBondedBLEDevice(String deviceName, String bondedName) {
        Map<String, String> deviceMap = getBondedBLEDevices();
        String key = "BONDED_BLE_DEVICES";
        // A null bondedName removes the device, and nothing is written if the device was absent.
        if (bondedName == null) {
            if (deviceMap.remove(deviceName) == null) {
                return;
            }
        }
        else {
            deviceMap.put(deviceName, bondedName);
        }
        StringBuilder devices = new StringBuilder(deviceMap.size() * 32);
        for (Map.Entry<String,String> line : deviceMap.entrySet()) {
            devices.append(line.getKey());
            devices.append('\t');
            devices.append(line.getValue());
            devices.append('\n');
        }
        putString(key, devices.toString());
    }

    private String getServerAndAccount() {
        String acctServer = getString("SERVER");
        String acctName = getString("ACCOUNT");
        if (acctServer != null && acctName != null && acctName.length() > 0) {
            acctServer += "--" + acctName;
        }
        else {
            // Null when either value is missing or the account is empty.
            acctServer = null;
        }
        return acctServer;
    }

    public String getAccountGUID() {
        String acctStr = getServerAndAccount();
        String guid = null;
        if(acctStr != null){
            guid = getString(acctStr + "_GUID");
        }
        return guid;
    }

    public void setAccountGUID(String guid) {
        String acctStr = getServerAndAccount();
        if (acctStr != null) {
            putString(acctStr + "_GUID", guid);
        }
        else {
            // Throws instead of storing the GUID under a key with no account prefix.
            throw new RuntimeException("SERVER or ACCOUNT not set!");
        }
    }

    public void setCommPswdShadow(String shadowBase64, String guid) {
        // Stored under the guid passed in, not under the current account's GUID.
        putString("COMM_PSWD_SHADOW_" + guid, shadowBase64);
    }

    public byte[] getCommPswdShadow() {
        // Null when there is no current account or GUID, so nothing is decoded.
        String guid = getAccountGUID();
        byte[] commPswdShadow = null;
        if (guid != null) {
            commPswdShadow = getCommPswdShadow(guid);
        }
        return commPswdShadow;
    }

    private byte[] getCommPswdShadow(String guid) {
        String commPswdShadowString = getString("COMM_PSWD_SHADOW_" + guid);
        // Strings of 8 characters or fewer are treated as absent. Base64.decode throws
        // IllegalArgumentException on bad input, which is caught here.
        if (commPswdShadowString != null && commPswdShadowString.length() > 8) {
            try {
                return Base64.decode(commPswdShadowString, Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                SupportLog.log("Illegal base64 in comm password shadow");
                // fall-through and return null
            }
        }
        return null;
    }

    public String getCommPswdShadowString(){
        String guid = getAccountGUID();
        // A null guid makes the key "COMM_PSWD_SHADOW_null". The same length rule applies here,
        // but the string is not decoded.
        String commPswdShadowString = getString("COMM_PSWD_SHADOW_" + guid);
        if (commPswdShadowString != null && commPswdShadowString.length() > 8) {
            return commPswdShadowString;
        }

        return null;

    }

    public void setAuthToken(String token, String guid) {
        putString("AUTH_TOKEN_" + guid, token);
    }

    public String getAuthToken(String guid) {
        return getString("AUTH_TOKEN_" + guid);
    }

    public boolean getDevMode() {
        return sp.getBoolean("DEV-MODE", false);
    }

    public void setDevMode(boolean devMode) {
        putBool("DEV-MODE", devMode);
    }

    public void setRememberKeyAccount(boolean value) {
        putBool("RememberAccount", value);
    }

    public boolean getRememberKeyAccount(){
        return sp.getBoolean("RememberAccount", false);
    }

    public void setAutoDisable(boolean value){
        putBool("AutoDisable", value);
    }

    public boolean getAutoDisable(){
        return sp.getBoolean("AutoDisable", false);
    }

    public void setAutoAudit(boolean value){
        putBool("auto_audit", value);
    }

    public boolean getAutoAudit(){
        return sp.getBoolean("auto_audit", false);
    }

    public void setLockAdminData(String group, byte[] data, String lockName) {
        // Base64.DEFAULT wraps lines with newlines, which stay in the stored entry "lockName -
        // base64". The Base64 alphabet has no spaces, so the separator cannot occur inside the
        // payload.
        String bytes = Base64.encodeToString(data, Base64.DEFAULT);
        String userKey = lockName + SEPARATOR + bytes;
        int numVersions = sp.getInt(group + "_size", 0);
        ArrayList<String> dataArray = new ArrayList<>(numVersions);
        for (int j = 0; j < numVersions; j++) {
            String oldKey = sp.getString(group + "_" + j, null);
            if (!dataArray.contains(oldKey)) {
                if (oldKey!=null) {
                    // Any entry whose text contains lockName anywhere is dropped, so the new entry
                    // replaces that lock's earlier one.
                    if (!oldKey.contains(lockName)) {
                        dataArray.add(sp.getString(group + "_" + j, null));
                    }
                }
            }
        }

        // userKey contains lockName and every entry containing it was dropped, so this test always
        // passes and the group is rewritten.
        if (!dataArray.contains(userKey)) {
            dataArray.add(userKey);
            putArray(group, dataArray);
        }
    }

    public byte[] getLockAdminData(String group, String deviceID) {
        int numVersions = sp.getInt(group + "_size", 0);
        for (int i = 0; i < numVersions; i++) {
            String info = sp.getString(group + "_" + i, null);
            if (info!=null) {
                // Matches the first entry whose text contains deviceID anywhere, then decodes the
                // part after the first separator.
                if (info.contains(deviceID)) {
                    String[] separated = info.split(SEPARATOR);
                    return Base64.decode(separated[1], Base64.DEFAULT);
                }
            }
        }
        return null;
    }

    public void setDomainVerificationSent(boolean verificationsent){
        putBool("verification_permission_shown", verificationsent);
    }

    public boolean getDomainVerificationSent(){
        return sp.getBoolean("verification_permission_shown", false);
    }

    public void setPromDisclosure(boolean promDisclosure){
        putBool("prominent_location_disclosure", promDisclosure);
    }

    public boolean getPromDisclosure(){
        return sp.getBoolean("prominent_location_disclosure", false);
    }
}
