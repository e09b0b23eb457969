package com.dormerex.cyberlib.http;

import okhttp3.OkHttpClient;

/**
 * What BaseRequestHelper needs to know about the server it talks to.
 */
public interface IRequestDataRepository {
    /** Hex signature of the certificate the user trusted for this server, or null. */
    String getTrustedCertSignature();

    /** The server as host[:port], without scheme. */
    String getServerURL();

    /** The Cookie header to send, or null. */
    String getCookie();

    /** The scheme prefix, such as HttpProtocol.HTTPS. */
    String getServerProtocol();

    /** A new builder for each request's client. */
    OkHttpClient.Builder newHttpClientBuilder();
}
