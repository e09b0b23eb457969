// Stand-in for the management server's server info, properties, accounts and communicator issuing
// (strong: issueStrong.do, checkAuth, autoTransition.do; legacy: issueCommunicator,
// getCommPswdShadow, finishIssueCommunicator), answered from the server's stored state.
package com.dormerex.stubs.server;

import com.dormerex.stubs.server.StandInServer.Account;
import com.dormerex.stubs.server.StandInServer.Communicator;
import com.dormerex.stubs.server.StandInServer.Request;

import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommunicatorRoutes implements StandInServer.Routes {
    private static final String GEN2 = "/endpoint/services/cyberlink/";
    private static final String CELLNODE = "/CyberAuditWeb/services/cellnode/";

    @Override
    public MockResponse serve(StandInServer s, Request req) throws Exception {
        switch (req.path) {
            case GEN2 + "getServerInfo": {
                KeyRoutes keys = KeyRoutes.of(s);
                JSONObject firmware = new JSONObject();
                for (Map.Entry<Integer, byte[]> e : keys.firmware.entrySet())
                    firmware.put("p" + e.getKey(), new JSONArray().put(e.getValue()[128]).put(e.getValue()[129]));
                JSONObject info = new JSONObject().put("keyScriptVer", keys.scriptVer()).put("keyScriptCRC", keys.scriptCrcHex())
                        .put("wifikeyVbunHeaderCrc", "").put("keyFirmwareByProductID", firmware).put("defaultAccountName", s.defaultAccountName);
                return StandInServer.json(s.strongAuth ? info.put("strongAuth", true) : info);
            }
            case CELLNODE + "getServerProperties.do": {
                StringBuilder sb = new StringBuilder("caw_version=" + s.cawVersion + "\n");
                for (Map.Entry<String, String> e : s.properties.entrySet())
                    sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
                return StandInServer.text(200, sb.toString());
            }
            case GEN2 + "getAccountInfo": {
                Account a = s.accounts.get(req.param("account_name"));
                return StandInServer.json(a == null ? error("CATALOG_DOESNT_EXIST") : accountJson(a));
            }
            case GEN2 + "checkAuth": {
                Communicator c = s.communicator(req);
                if (c == null || !c.finished)
                    return StandInServer.json(error("COMMUNICATOR_DOES_NOT_EXIST"));
                return StandInServer.json(c.authToken.equals(req.header("x-auth-token")) ? new JSONObject() : error("WRONG_AUTH_TOKEN"));
            }
            case CELLNODE + "autoTransition.do": {
                Communicator c = s.communicator(req);
                if (c == null || !c.shadowBase64().equals(req.param("commPassShadow")))
                    return StandInServer.error555(46, "CELLNODE_AUTHENTICATION_FAIL");
                return StandInServer.text(200, c.authToken);
            }
            case CELLNODE + "issueStrong.do": {
                Account a = s.issueNumbers.get(req.param("secret"));
                if (a == null || !a.name.equals(req.param("catalog")))
                    return StandInServer.error555(12, "UNKNOWN_ISSUE_NUMBER");
                s.issueNumbers.remove(req.param("secret"));
                Communicator c = issue(s, req.param("cellNodeID"), a, req.param("secret"));
                c.finished = true;
                return StandInServer.json(new JSONObject().put("account-guid", a.guid)
                        .put("comm-pswd-shadow", c.shadowBase64()).put("auth-token", c.authToken));
            }
            case GEN2 + "getCommunicatorInfo": {
                Communicator c = legacy(s, req);
                if (c == null)
                    return StandInServer.json(error("COMMUNICATOR_DOES_NOT_EXIST"));
                return StandInServer.json(c.finished ? accountJson(c.account).put("timezone", c.account.timezone) : error("ISSUE_NOT_FINISHED"));
            }
            case GEN2 + "issueCommunicator": {
                Account a = s.issueNumbers.get(req.param("issueNum"));
                if (a == null || !a.name.equals(req.param("account_name")))
                    return StandInServer.json(error("ISSUE_NUMBER_NOT_FOUND"));
                s.issueNumbers.remove(req.param("issueNum"));
                issue(s, req.param("comm_serial"), a, req.param("issueNum"));
                return StandInServer.json(new JSONObject());
            }
            case GEN2 + "getCommPswdShadow": {
                Communicator c = legacy(s, req);
                if (c == null)
                    return StandInServer.json(error("COMMUNICATOR_DOES_NOT_EXIST"));
                return StandInServer.json(accountJson(c.account).put("commPswdShadow", c.shadowBase64()));
            }
            case GEN2 + "finishIssueCommunicator": {
                Communicator c = legacy(s, req);
                if (c == null)
                    return StandInServer.json(error("COMMUNICATOR_DOES_NOT_EXIST"));
                c.finished = true;
                return StandInServer.json(new JSONObject());
            }
            default:
                return null;
        }
    }

    private static Communicator issue(StandInServer s, String serial, Account a, String issueNumber) {
        Communicator c = new Communicator(serial, a, issueNumber);
        s.communicators.put(a.name + "/" + serial, c);
        return c;
    }

    /** The communicator named by the legacy query (comm_serial, account_name), or null. */
    private static Communicator legacy(StandInServer s, Request req) {
        return s.communicator(req.param("comm_serial"), req.param("account_name"));
    }

    private static JSONObject accountJson(Account a) throws Exception {
        return new JSONObject().put("accountId", a.id).put("accountGUID", a.guid);
    }

    private static JSONObject error(String code) throws Exception {
        return new JSONObject().put("Error", code);
    }
}
