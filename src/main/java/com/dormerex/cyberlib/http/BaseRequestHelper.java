/*
 * Builds POST requests for a server whose protocol, host, cookie and accepted certificate
 * signature come from an IRequestDataRepository, and runs them with OkHttp. Subclasses supply the
 * form-body builders. A request is built with buildRequest and then passed to processRequest. The
 * first processRequest made while a signature is configured creates an SSL context, a custom trust
 * manager and a hostname verifier, and later clients reuse them. Handshake failures are
 * translated: a certificate the caller could choose to trust becomes UntrustedCertificateEx, and
 * any other handshake failure becomes ServerHttpEx.
 */
package com.dormerex.cyberlib.http;

import com.dormerex.cyberlink.logic.CertificateSignatureChangedEx;
import com.dormerex.cyberlink.logic.CustomHostnameVerifier;
import com.dormerex.cyberlink.logic.CustomX509TrustManager;
import com.dormerex.cyberlink.logic.ServerHttpEx;
import com.dormerex.cyberlink.logic.UntrustedCertificateEx;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;

import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class BaseRequestHelper {
    /**
     * These defaults are used by the two-argument processRequest. The timed overload treats -1 as
     * "leave the client builder's own timeout in place".
     */
    private static final int DefaultConnectTimeoutMillis = 5000;
    private static final int DefaultReadTimeoutMillis = 10000;

    protected IRequestDataRepository mRequestDataRepository;
    /**
     * Read once in the constructor, so later repository changes to these three values are not seen
     * by this instance. buildRequest rewrites hostName itself.
     */
    private String hostName;
    private String acceptedCertSignatureHex;
    private String cookie;

    /**
     * Created lazily by setupSSLTrust. It stays null when no accepted certificate signature is
     * configured, and then the builder's TLS settings are left untouched.
     */
    private SSLContext sslContext;
    private HostnameVerifier hostNameVerifier;
    private CustomX509TrustManager trustManager;

    public BaseRequestHelper(IRequestDataRepository repository) {
        mRequestDataRepository = repository;
        acceptedCertSignatureHex = mRequestDataRepository.getTrustedCertSignature();
        hostName = mRequestDataRepository.getServerURL();
        cookie = mRequestDataRepository.getCookie();
    }

    public abstract FormBody.Builder initFormData();

    public abstract Map<String, Object> initFormDataMap();

    public abstract MultipartBody.Builder initFormDataMultipart();

    /**
     * Each map value becomes a form field through toString, so every value must be non-null. An
     * empty map produces an empty form body.
     */
    public Request buildRequest(String commandLine, Map<String, Object> parameters)
    {
        FormBody.Builder builder = new FormBody.Builder();

        // add parameters
        for (String key : parameters.keySet()) {
            builder.add(key, parameters.get(key).toString());
        }
        return buildRequest(commandLine, builder.build());
    }

    public Request buildRequest(String commandLine, RequestBody body) {

        // After the first parsable URL, hostName holds the URL's host, port and path, and later
        // requests build their base from them.
        String urlServerBase = mRequestDataRepository.getServerProtocol() + hostName;
        URL url;
        try {
            url = new URL(urlServerBase); //throws MalformedURLException
            hostName = url.getAuthority() + url.getPath();
        } catch (MalformedURLException e) {
        }

        // commandLine is appended to the base with nothing between them, so any separator must
        // come from the stored host string or from the command itself.
        Request.Builder post_builder = new Request.Builder().url(urlServerBase + commandLine).post(body);
        if (cookie != null) {
            post_builder.addHeader("Cookie", cookie);
        }
        return post_builder.build();
    }

    /**
     * Process the given server request.
     *
     * @param request
     * @return HTTP response
     * @throws IOException
     */
    public Response processRequest(Request request) throws IOException {
        return processRequest(request, DefaultConnectTimeoutMillis, DefaultReadTimeoutMillis);
    }

    /**
     * Process the given server request.
     *
     * @param request
     * @param connectTimeoutMillis
     * @param readTimeoutMillis
     * @return HTTP response
     * @throws IOException
     */
    public Response processRequest(Request request, int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        Response response;
        // Setup runs only when a signature is configured and no context exists yet. A
        // GeneralSecurityException during setup is reported as ServerHttpEx with the request URL.
        if (sslContext == null && acceptedCertSignatureHex != null) {
            try {
                setupSSLTrust(); //set up once
            } catch (GeneralSecurityException e) {
                throw new ServerHttpEx(request.url().toString(), e.toString());
            }
        }

        try {
            // A new client is built on each call from the repository's builder, so the timeouts
            // and SSL settings below apply to this request only.
            OkHttpClient.Builder builder = mRequestDataRepository.newHttpClientBuilder();
            if (connectTimeoutMillis != -1) {
                builder.connectTimeout(connectTimeoutMillis, TimeUnit.MILLISECONDS);
            }

            if (readTimeoutMillis != -1) {
                builder.readTimeout(readTimeoutMillis, TimeUnit.MILLISECONDS);
            }
            if (sslContext != null) {
                // The socket factory and the trust manager passed here come from the same
                // setupSSLTrust call, so OkHttp validates with the same trust manager the context
                // was initialised with.
                builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
                builder.hostnameVerifier(hostNameVerifier);
            }
            // execute() blocks the calling thread. The caller owns the returned Response and has
            // to close it.
            response = builder.build().newCall(request).execute();
        } catch (SSLHandshakeException e) {
            // A self-signed or changed certificate raises UntrustedCertificateEx carrying
            // the certificate, so the caller can prompt. Other handshake failures become
            // ServerHttpEx. Non-handshake IOExceptions propagate unchanged.
            X509Certificate cert = isSelfSignedCertificateProblem(e);
            if (cert != null) {
                throw new UntrustedCertificateEx(request.url().toString(), cert);
            }
            throw new ServerHttpEx(request.url().toString(), e.getMessage());
        }
        return response;
    }

    /**
     * If the exception reflects a self-signed certificate, return it, or null if
     * it's some other type of exception.
     */
    private X509Certificate isSelfSignedCertificateProblem(SSLHandshakeException e) {
        //Recognized exception chains:
        //SSLHandshakeException
        //==> CertificateSignatureChangedEx  //raised by our trust manager
        //
        //SSLHandshakeException
        //==> CertificateException
        //==> CertPathValidatorException (with a single-certificate path)
        Throwable e2 = e.getCause();
        if (e2 instanceof CertificateSignatureChangedEx) { //self-trust didn't match?
            CertificateSignatureChangedEx sigs = (CertificateSignatureChangedEx) e2;
            return sigs.cert;
        } else if (e2 instanceof CertificateException) {
            e2 = e2.getCause();
            if (e2 instanceof CertPathValidatorException) {
                CertPathValidatorException cp = (CertPathValidatorException) e2;
                CertPath path = cp.getCertPath();
                if (path != null) {
                    List<? extends Certificate> certs = path.getCertificates();
                    // Only a path of exactly one X.509 certificate counts as self-signed. A longer
                    // failing chain returns null and ends up as ServerHttpEx.
                    if (certs.size() == 1) {
                        Certificate cert0 = certs.get(0);
                        if (cert0 instanceof X509Certificate) {
                            return (X509Certificate) cert0;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Set up an SSL context that trusts the accepted certificate signature.
     */
    private void setupSSLTrust() throws GeneralSecurityException {
        // The nulls select the default key managers and random source. The trust manager is kept
        // in a field because OkHttp's sslSocketFactory needs it alongside the factory.
        sslContext = SSLContext.getInstance("TLS");
        trustManager = new CustomX509TrustManager(acceptedCertSignatureHex);
        sslContext.init(null, new TrustManager[]{trustManager}, null);
        hostNameVerifier = new CustomHostnameVerifier();
    }
}
