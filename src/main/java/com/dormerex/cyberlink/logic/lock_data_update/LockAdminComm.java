/*
 * Each public static call builds a fresh instance over the given prefs, so nothing is held between
 * calls except what the prefs store. The connection settings (server, session cookie,
 * trusted-certificate signature) are read from the prefs on every request, so a change there
 * applies to the next call. Log in and two-factor send the account name with the login fields;
 * their answers pass through loggedIn, which stores the user id and CSRF token. Lock read, edit,
 * photo and log out send those stored values instead, or empty strings if none are stored. Every
 * request goes through post, which keeps any new session cookie the server sets.
 */
package com.dormerex.cyberlink.logic.lock_data_update;

import android.graphics.Bitmap;

import com.dormerex.cyberlib.http.BaseRequestHelper;
import com.dormerex.cyberlib.http.HttpProtocol;
import com.dormerex.cyberlib.http.IRequestDataRepository;
import com.dormerex.cyberlink.KeyValuePrefs;
import com.dormerex.cyberlink.LockLoginActivity;
import com.dormerex.cyberlink.logic.AppEvent;
import com.dormerex.cyberlink.logic.ServerHttpEx;
import com.dormerex.cyberlink.logic.SupportLog;
import com.dormerex.cyberlink.logic.Util;
import com.dormerex.cyberlink.logic.WorkerContext;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Talks to the server's lock administration: log in, two-factor, read and edit a lock, send its
 * photo, log out. The session cookie, CSRF token and user id of a log in are kept in the prefs.
 * A failed request answers "ERROR: " and the server's message.
 */
public class LockAdminComm extends BaseRequestHelper {
    private static final String PATH = "/endpoint/services/lockadmin/";
    private final KeyValuePrefs prefs;

    /**
     * Private: the static do* methods are the only way to get an instance.
     */
    private LockAdminComm(KeyValuePrefs prefs) {
        super(new IRequestDataRepository() {
            public String getTrustedCertSignature() {
                // The signature is looked up under the server's https origin with any path
                // stripped, so it is found again whatever path a request uses.
                return prefs.getTrustedCertSignature(Util.getURLWithoutPath(HttpProtocol.HTTPS + prefs.getServer()));
            }

            public String getServerURL() {
                return prefs.getServer();
            }

            public String getCookie() {
                return prefs.getSession();
            }

            public String getServerProtocol() {
                return HttpProtocol.HTTPS;
            }

            public OkHttpClient.Builder newHttpClientBuilder() {
                return new OkHttpClient.Builder();
            }
        });
        this.prefs = prefs;
    }

    public static String doAuthRequest(KeyValuePrefs prefs) {
        LockAdminComm comm = new LockAdminComm(prefs);
        // The credentials come from static fields of the login screen, not from the arguments.
        FormBody.Builder form = comm.initFormData().add("login", LockLoginActivity.login).add("password", LockLoginActivity.password);
        // lastLockID is sent only when a lock id is known; a null value is left out of the form.
        if (LockLoginActivity.lockID != null)
            form.add("lastLockID", LockLoginActivity.lockID);
        // Log in goes through loggedIn, so the caller gets "OK", "Two-Factor:<hint>" or an "ERROR:
        // ..." text.
        return comm.loggedIn(comm.post(comm.buildRequest(PATH + "login", form.build())));
    }

    public static String doTwoFactorRequest(KeyValuePrefs prefs, AppEvent evt) {
        LockAdminComm comm = new LockAdminComm(prefs);
        // The one-time code goes in the "code" field; the answer is handled like a log in, so a
        // second "twoFactor" answer asks for another code.
        FormBody.Builder form = comm.initFormData().add("code", evt.otp);
        if (evt.lastLockID != null)
            form.add("lastLockID", evt.lastLockID);
        return comm.loggedIn(comm.post(comm.buildRequest(PATH + "twoFactor", form.build())));
    }

    /** The lock's JSON, keyed by the lock view's tags. */
    public static String doReq(WorkerContext w, KeyValuePrefs prefs, AppEvent evt) {
        LockAdminComm comm = new LockAdminComm(prefs);
        Map<String, Object> form = comm.initFormDataMap();
        // Reads evt.lockID, while edit and photo read evt.lastLockID.
        form.put("lockID", evt.lockID);
        return comm.post(comm.buildRequest(PATH + "lock", form));
    }

    public static void doLockEdit(WorkerContext w, KeyValuePrefs prefs, AppEvent evt) {
        LockAdminComm comm = new LockAdminComm(prefs);
        Map<String, Object> form = comm.initFormDataMap();
        form.put("lockID", evt.lastLockID);
        form.put("changes", evt.changes);
        // The server's answer, error or not, is only written to the support log; nothing is
        // returned to the caller.
        SupportLog.log("Lock edit: " + comm.post(comm.buildRequest(PATH + "lockEdit", form)));
    }

    public static void doSendPicture(WorkerContext w, KeyValuePrefs prefs, AppEvent evt) {
        LockAdminComm comm = new LockAdminComm(prefs);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The PNG is built whole in memory first; for PNG the quality argument has no effect
        // because PNG compression is lossless.
        evt.photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        MultipartBody body = comm.initFormDataMultipart().addFormDataPart("lockID", evt.lastLockID)
                .addFormDataPart("photo", "lock.png", RequestBody.create(png.toByteArray(), MediaType.get("image/png"))).build();
        SupportLog.log("Lock photo: " + comm.post(comm.buildRequest(PATH + "lockPicture", body)));
    }

    /** Ends the server session, if there is one, and forgets it. */
    public static void doLogOut(KeyValuePrefs prefs) {
        // With no stored session there is nothing to end, and no request is sent.
        if (prefs.getSession() == null)
            return;
        LockAdminComm comm = new LockAdminComm(prefs);
        SupportLog.log("Log out: " + comm.post(comm.buildRequest(PATH + "logout", comm.initFormDataMap())));
        // Session and token are cleared even if the server answered with an error, but the user id
        // is kept. If post throws, neither is cleared.
        prefs.setSession(null);
        prefs.setToken(null);
    }

    /** "Two-Factor:<hint>" while a code is due; else keeps the user id and CSRF token of the log in. */
    private String loggedIn(String result) {
        // An answer containing "ERROR" anywhere is returned as it is, before any JSON parsing.
        if (result.contains("ERROR"))
            return result;
        try {
            JSONObject json = new JSONObject(result);
            if (json.has("twoFactor"))
                return "Two-Factor:" + json.getString("twoFactor");
            // If csrfToken is missing, the user id is already stored when the JSONException turns
            // the result into an "ERROR: ..." text.
            prefs.setUserID(json.getString("userID"));
            prefs.setToken(json.getString("csrfToken"));
            return "OK";
        } catch (JSONException e) {
            return "ERROR: " + e.getMessage();
        }
    }

    /** The answer's text, or "ERROR: " and the text of a failed one. A new session cookie is kept. */
    private String post(Request request) {
        // try-with-resources closes the response, and with it the body, on every path.
        try (Response response = processRequest(request)) {
            String cookie = response.header("Set-Cookie");
            if (cookie != null)
                prefs.setSession(cookie.split(";")[0]);
            String text = response.body().string();
            // The body is read even on failure, so the server's error text follows the "ERROR: "
            // prefix.
            return response.isSuccessful() ? text : "ERROR: " + text;
        } catch (IOException e) {
            // Network failures become a ServerHttpEx carrying the request URL; they are not
            // returned as an "ERROR" text.
            throw new ServerHttpEx(request.url().toString(), e.toString());
        }
    }

    @Override
    public FormBody.Builder initFormData() {
        // Used only by log in and two-factor, which send the account name but no token or user id.
        return new FormBody.Builder().add("account_name", prefs.getAccount());
    }

    /** The fields every request of a logged-in user carries. */
    @Override
    public Map<String, Object> initFormDataMap() {
        Map<String, Object> form = new HashMap<>();
        // Objects.toString turns a missing value into an empty field instead of the text "null".
        form.put("csrf_token", Objects.toString(prefs.getToken(), ""));
        form.put("user_id", Objects.toString(prefs.getUserID(), ""));
        return form;
    }

    @Override
    public MultipartBody.Builder initFormDataMultipart() {
        return new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("csrf_token", Objects.toString(prefs.getToken(), ""))
                .addFormDataPart("user_id", Objects.toString(prefs.getUserID(), ""));
    }
}
