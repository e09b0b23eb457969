package com.dormerex.cyberlink.logic.lock_data_update;

import com.dormerex.cyberlink.KeyValuePrefs;
import com.dormerex.cyberlink.logic.AppEvent;
import com.dormerex.cyberlink.logic.WorkerContext;

/**
 * Talks to the server's lock administration: log in, two-factor, read and edit a lock, send its
 * photo, log out.
 */
public class LockAdminComm {
    public static String doAuthRequest(KeyValuePrefs prefs) {
        return "ERROR";
    }

    public static String doTwoFactorRequest(KeyValuePrefs prefs, AppEvent evt) {
        return "ERROR";
    }

    public static String doReq(WorkerContext w, KeyValuePrefs prefs, AppEvent evt) {
        return null;
    }

    public static void doLockEdit(WorkerContext w, KeyValuePrefs prefs, AppEvent evt) {
    }

    public static void doSendPicture(WorkerContext w, KeyValuePrefs prefs, AppEvent evt) {
    }

    public static void doLogOut(KeyValuePrefs prefs) {
    }
}
