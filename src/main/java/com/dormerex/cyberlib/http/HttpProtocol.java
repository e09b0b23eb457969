package com.dormerex.cyberlib.http;

/**
 * URL scheme prefixes; the app talks to its server over HTTPS only.
 */
public class HttpProtocol {
    public static final String HTTPS = "https://";
}
