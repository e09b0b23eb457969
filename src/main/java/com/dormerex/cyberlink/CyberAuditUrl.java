/*
 * Parses a URL into a target host plus optional account and issue number. The host normally comes
 * from the URL itself, but an "s" query parameter replaces it. The "a" and "in" parameters fill in
 * the account and issue number. isValid only checks that a non-empty host resulted.
 */
package com.dormerex.cyberlink;

import com.dormerex.cyberlib.common.Util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class CyberAuditUrl {
    private final String rawUrl;
    private String hostname;
    private String account;
    private String issueNum;


    public CyberAuditUrl(String url) throws MalformedURLException{
        this.rawUrl = url;

        // An unparseable URL or unknown protocol throws MalformedURLException out of the
        // constructor, so no object is built.
        URL u = new URL(url);
        this.hostname = u.getHost();

        Map<String,String> kv = Util.parseQueryParameters(url);

        // With no query map the URL's own host stands, and the account and issue number stay null.
        if(kv != null){
            if(kv.containsKey("s") && kv.get("s") != null)
                this.hostname = kv.get("s");

            if(kv.containsKey("a") && kv.get("a") != null)
                this.account = kv.get("a");

            if(kv.containsKey("in") && kv.get("in") != null)
                this.issueNum = kv.get("in");
        }
    }


    public boolean isValid(){
        // Account and issue number are not checked, because they are optional.
        if(rawUrl == null || hostname == null || hostname.isEmpty())
            return false;

        return true;
    }

    public String getHostname(){
        return hostname;
    }

    //optional
    public String getAccount() { return account; }

    //optional
    public String getIssueNum(){ return issueNum; }
}
