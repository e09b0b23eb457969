// Stand-in for the management server's lock administration paths (endpoint/services/lockadmin/*):
// users of an account with a password and a two-factor code, sessions (cookie, CSRF token), and
// records of the locks the server knows (name, subsystem, location, access codes, mode delay,
// tags, user-defined fields with types and limits, photo) that an edit changes and the next view
// shows.
package com.dormerex.stubs.server;

import com.dormerex.stubs.server.StandInServer.Account;
import com.dormerex.stubs.server.StandInServer.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;

public class LockAdminRoutes implements StandInServer.Routes {
    private static final String LOCKADMIN = "/endpoint/services/lockadmin/";
    /** The tags locks may carry (name:id), the access codes (code: label), the user-defined fields (label, type, min, max). */
    static final String[] TAGS = {"North:1", "South:2", "Exterior:3"};
    static final String[][] ACCESS_CODES = {{"1", "Staff"}, {"2", "Contractors"}};
    static final String[][] UD = {{"Floor", "INTEGER", "1", "20"}, {"Notes", "FF_TEXT", "null", "40"}};

    public static class User {
        public final String login, password, code, mobile;
        public final Account account;
        public final int id;

        User(String login, String password, String code, String mobile, Account account, int id) {
            this.login = login;
            this.password = password;
            this.code = code;
            this.mobile = mobile;
            this.account = account;
            this.id = id;
        }
    }

    public static class Session {
        public final User user;
        public final String csrf = UUID.randomUUID().toString();
        public final String lastLockID;
        public boolean verified;

        Session(User user, String lastLockID) {
            this.user = user;
            this.lastLockID = lastLockID;
        }
    }

    public static class Lock {
        public final String id;
        public String name, subsystemCode = "7", latitude = "39.7392", longitude = "-104.9903";
        public String accessCode = "1", secondaryAccessCode = "0";
        public int modeDelay;
        public boolean reset, enableGenTwo;
        public final Set<String> tags = new LinkedHashSet<>();
        public final String[] ud = {"3", ""};
        public byte[] photo;

        Lock(String id) {
            this.id = id;
            this.name = "Lock " + id;
        }
    }

    public final Map<String, User> users = new HashMap<>();
    public final Map<String, Session> sessions = new HashMap<>();
    public final Map<String, Lock> locks = new LinkedHashMap<>();

    public static LockAdminRoutes of(StandInServer s) {
        for (StandInServer.Routes r : s.routes)
            if (r instanceof LockAdminRoutes)
                return (LockAdminRoutes) r;
        return null;
    }

    /** Adds a user of the account; a null code logs in without two-factor. */
    public void user(StandInServer s, String account, String login, String password, String code, String mobile) {
        users.put(login, new User(login, password, code, mobile, s.account(account), 500 + users.size()));
    }

    @Override
    public MockResponse serve(StandInServer s, Request req) throws Exception {
        if (!req.path.startsWith(LOCKADMIN))
            return null;
        String path = req.path.substring(LOCKADMIN.length()), cookie = req.header("Cookie");
        Session session = cookie == null ? null : sessions.get(cookie.replace("LASESSID=", ""));
        if (path.equals("login")) {
            User u = users.get(req.param("login"));
            if (u == null || !u.password.equals(req.param("password")) || !u.account.name.equals(req.param("account_name")))
                return StandInServer.text(401, "Wrong login or password");
            String sid = UUID.randomUUID().toString();
            sessions.put(sid, session = new Session(u, req.param("lastLockID")));
            MockResponse answer = u.code == null ? verified(session)
                    : StandInServer.json(new JSONObject().put("twoFactor", "***" + u.mobile.substring(u.mobile.length() - 4)));
            return answer.addHeader("Set-Cookie", "LASESSID=" + sid + "; Path=/; Secure; HttpOnly");
        }
        if (session == null)
            return StandInServer.text(401, "Session ended, please log in");
        if (path.equals("twoFactor"))
            return session.user.code.equals(req.param("code")) ? verified(session) : StandInServer.text(401, "Wrong two-factor code");
        if (!session.verified || !session.csrf.equals(req.param("csrf_token")) || !String.valueOf(session.user.id).equals(req.param("user_id")))
            return StandInServer.text(403, "Not logged in");
        if (path.equals("logout")) {
            sessions.values().remove(session);
            return StandInServer.json(new JSONObject());
        }
        LockRoutes.Lock known = LockRoutes.of(s).locks.get(req.param("lockID"));
        if (known == null || known.account != session.user.account)
            return StandInServer.text(404, "No such lock");
        Lock lock = locks.computeIfAbsent(known.serial, Lock::new);
        switch (path) {
            case "lock":
                return StandInServer.json(view(lock));
            case "lockPicture":
                lock.photo = req.parts.get("photo");
                return StandInServer.json(new JSONObject());
            case "lockEdit":
                edit(lock, new JSONObject(req.param("changes")));
                return StandInServer.json(new JSONObject());
            default:
                return null;
        }
    }

    private MockResponse verified(Session session) throws Exception {
        session.verified = true;
        return StandInServer.json(new JSONObject().put("userID", String.valueOf(session.user.id)).put("csrfToken", session.csrf));
    }

    /** The lock as the app's lock view reads it: one key per view tag. */
    static JSONObject view(Lock l) throws Exception {
        JSONObject codes = new JSONObject(), ud = new JSONObject();
        for (String[] c : ACCESS_CODES)
            codes.put(c[0], c[1]);
        for (int i = 0; i < UD.length; i++)
            ud.put("ud" + (i + 1), new JSONObject().put(UD[i][0], l.ud[i]).put("dataType", UD[i][1])
                    .put("constraint_min_str", UD[i][2]).put("constraint_max_str", UD[i][3]));
        JSONArray selected = new JSONArray();
        for (String t : TAGS)
            if (l.tags.contains(t.split(":")[0]))
                selected.put(t);
        return new JSONObject().put("id", l.id).put("name", l.name).put("subsystemCode", l.subsystemCode).put("subsystemID", 3)
                .put("latitude", l.latitude).put("longitude", l.longitude)
                .put("photo", l.photo == null ? "no_picture" : Base64.getEncoder().encodeToString(l.photo))
                .put("mode_delay", l.modeDelay).put("accessCodeList", codes).put("accessCode", l.accessCode)
                .put("secondaryAccessCode", l.secondaryAccessCode).put("reset", l.reset).put("enableGenTwo", l.enableGenTwo)
                .put("tags", new JSONArray(TAGS)).put("selectedTags", selected).put("userDefined", ud);
    }

    /** Applies the lock view's changes: access codes come back as their labels, tags as their names. */
    static void edit(Lock l, JSONObject c) throws Exception {
        l.name = c.getString("name");
        l.subsystemCode = c.getString("subsystemCode");
        l.latitude = c.getString("latitude");
        l.longitude = c.getString("longitude");
        l.reset = c.getBoolean("reset");
        l.enableGenTwo = c.getBoolean("enableGenTwo");
        l.modeDelay = c.getInt("mode_delay");
        l.accessCode = code(c.getString("accessCode"));
        l.secondaryAccessCode = code(c.getString("secondaryAccessCode"));
        for (int i = 0; i < UD.length; i++)
            l.ud[i] = c.getString("ud" + (i + 1));
        l.tags.clear();
        JSONArray tags = c.getJSONArray("tags");
        for (int i = 0; i < tags.length(); i++)
            l.tags.add(tags.getString(i));
    }

    private static String code(String label) {
        for (String[] c : ACCESS_CODES)
            if (c[1].equals(label))
                return c[0];
        return "0";
    }
}
