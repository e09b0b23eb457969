// Stand-in for the CyberAudit management server: HTTPS on loopback with a self-signed certificate
// (OkHttp's MockWebServer, which keeps header case, and okhttp-tls). It keeps state per account
// and answers each request from what it received and stored. Each area's paths are a Routes
// object in its own file, registered in the constructor.
package com.dormerex.stubs.server;

import com.dormerex.cyberlink.KeyValuePrefs;
import com.dormerex.cyberlink.logic.Util;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

public class StandInServer extends Dispatcher implements Closeable {
    /** One area of the server's paths. Returns null for a request that is not its own. */
    public interface Routes {
        MockResponse serve(StandInServer server, Request req) throws Exception;
    }

    /** A received request, with its form or multipart fields parsed. */
    public static class Request {
        public final RecordedRequest raw;
        public final String path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Map<String, String> form = new LinkedHashMap<>();
        public final Map<String, byte[]> parts = new LinkedHashMap<>();
        public final byte[] body;

        Request(RecordedRequest raw) throws IOException {
            this.raw = raw;
            this.path = raw.getRequestUrl().encodedPath();
            for (String name : raw.getRequestUrl().queryParameterNames())
                query.put(name, raw.getRequestUrl().queryParameter(name));
            body = raw.getBody().clone().readByteArray();
            String type = raw.getHeader("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0)
                        form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            } else if (type != null && type.startsWith("multipart/")) {
                MultipartReader reader = new MultipartReader(new Buffer().write(body), MediaType.get(type).parameter("boundary"));
                MultipartReader.Part part;
                while ((part = reader.nextPart()) != null) {
                    String disposition = part.headers().get("Content-Disposition");
                    String name = disposition.replaceAll(".*; name=\"([^\"]*)\".*", "$1");
                    byte[] value = part.body().readByteArray();
                    parts.put(name, value);
                    form.put(name, new String(value, StandardCharsets.UTF_8));
                }
            }
        }

        /** A field from the query, else from the body. */
        public String param(String name) {
            return query.containsKey(name) ? query.get(name) : form.get(name);
        }

        public String header(String name) {
            return raw.getHeader(name);
        }
    }

    /** An account on the server. */
    public static class Account {
        public final String name;
        public final int id;
        public final String guid;
        public String timezone = "America/Denver";

        Account(String name, int id) {
            this.name = name;
            this.id = id;
            this.guid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
        }
    }

    /** A communicator (this app on one device) issued for an account. */
    public static class Communicator {
        public final String serial;
        public final Account account;
        public final byte[] shadow;
        public final String authToken;
        public boolean finished;

        Communicator(String serial, Account account, String issueNumber) {
            this.serial = serial;
            this.account = account;
            this.shadow = Util.sha256((issueNumber + serial).getBytes(StandardCharsets.UTF_8));
            this.authToken = Util.bytes2hex(Util.sha256(shadow));
        }

        public String shadowBase64() {
            return android.util.Base64.encodeToString(shadow, android.util.Base64.NO_WRAP);
        }
    }

    public final MockWebServer web = new MockWebServer();
    public final HeldCertificate certificate;
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Open issue numbers, each for one account. */
    public final Map<String, Account> issueNumbers = new HashMap<>();
    /** Communicators by account name and serial (see {@link #communicator(String, String)}). */
    public final Map<String, Communicator> communicators = new HashMap<>();
    public final List<Routes> routes = new ArrayList<>();
    /** Every request received, in order. */
    public final List<Request> requests = new ArrayList<>();
    public String defaultAccountName;
    /** Server info's strongAuth: issue by issueStrong (true) or by issueCommunicator (false). */
    public boolean strongAuth = true;
    public String cawVersion = "9.5.0";
    /** Server properties besides caw_version, one key=value line each. */
    public final Map<String, String> properties = new LinkedHashMap<>();

    public StandInServer() {
        this(0);
    }

    /** Serves on the given port (0: any free one). */
    public StandInServer(int port) {
        this(new HeldCertificate.Builder().commonName("127.0.0.1")
                .addSubjectAlternativeName("127.0.0.1").addSubjectAlternativeName("localhost").rsa2048().build(), port);
    }

    /** Serves with the given certificate, e.g. another one to show a changed certificate. */
    public StandInServer(HeldCertificate certificate) {
        this(certificate, 0);
    }

    private StandInServer(HeldCertificate certificate, int port) {
        this.certificate = certificate;
        web.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        web.setDispatcher(this);
        try {
            web.start(InetAddress.getByName("127.0.0.1"), port);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        defaultAccountName = account("Main").name;
        routes.add(new CommunicatorRoutes());
        routes.add(new KeyRoutes());
        routes.add(new LockRoutes());
        routes.add(new CellnodeKeyRoutes());
        routes.add(new FobRoutes());
        routes.add(new LockAdminRoutes());
    }

    /** The server setting the app needs: host:port. */
    public String address() {
        return "127.0.0.1:" + web.getPort();
    }

    /** Points the app's settings at this server and account. */
    public void pointAppAt(KeyValuePrefs prefs, String account) {
        prefs.setServer(address());
        prefs.setAccount(account);
    }

    /** The signature the app stores when the user trusts this server's certificate. */
    public String certSignatureHex() {
        return Util.bytes2hex(certificate.certificate().getSignature());
    }

    /** Stores trust in this server's certificate, as the certificate prompt's Trust does. */
    public void trustIn(KeyValuePrefs prefs) {
        prefs.setTrustedCertSignature(Util.getURLWithoutPath("https://" + address()), certSignatureHex());
    }

    public Account account(String name) {
        Account a = accounts.get(name);
        if (a == null) {
            a = new Account(name, 100 + accounts.size());
            accounts.put(name, a);
        }
        return a;
    }

    /** Opens an issue number for the account. */
    public void openIssueNumber(String account, String number) {
        issueNumbers.put(number, account(account));
    }

    /** The communicator issued on this serial for this account, or null. */
    public Communicator communicator(String serial, String account) {
        return communicators.get(account + "/" + serial);
    }

    /** The communicator that sent this request, by its serial and account headers or fields, or null. */
    public Communicator communicator(Request req) {
        String serial = req.header("x-comm-serial");
        if (serial == null)
            serial = req.param("cellNodeID");
        if (serial == null)
            serial = req.param("comm_serial");
        String account = req.header("x-account");
        if (account == null)
            account = req.param("catalog");
        if (account == null)
            account = req.param("account_name");
        return communicator(serial, account);
    }

    /**
     * The issued communicator that sent this request, when its credential is valid: x-auth-token,
     * or x-cellnode-auth (the comm-password shadow). A legacy server (no strongAuth) knows the
     * app's Gen2 requests by their serial alone, as the app sends them no credential. Else null.
     */
    public Communicator authenticated(Request req) {
        Communicator c = communicator(req);
        if (c == null || !c.finished)
            return null;
        String token = req.header("x-auth-token"), shadow = req.header("x-cellnode-auth");
        if (token != null)
            return token.equals(c.authToken) ? c : null;
        if (shadow != null)
            return shadow.equals(c.shadowBase64()) ? c : null;
        return strongAuth ? null : c;
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest recorded) {
        try {
            Request req = new Request(recorded);
            requests.add(req);
            for (Routes r : routes) {
                MockResponse resp = r.serve(this, req);
                if (resp != null)
                    return resp;
            }
            return new MockResponse().setResponseCode(404);
        } catch (Exception e) {
            e.printStackTrace();
            return text(500, e.toString());
        }
    }

    public static MockResponse json(Object json) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(json.toString());
    }

    public static MockResponse text(int status, String body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "text/plain").setBody(body);
    }

    public static MockResponse binary(byte[] data) {
        return new MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(new Buffer().write(data));
    }

    /** The cellnode error answer: status 555, ordinal and name of the ErrorCode. */
    public static MockResponse error555(int ordinal, String name) {
        return text(555, "ERROR\n" + ordinal + "\n" + name + "\n");
    }

    @Override
    public void close() throws IOException {
        web.shutdown();
    }
}
