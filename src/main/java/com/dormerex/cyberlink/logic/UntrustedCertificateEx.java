package com.dormerex.cyberlink.logic;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public class UntrustedCertificateEx extends ServerHttpEx
{
    public String serverAddr;       // URL only containing scheme, host, and port
    public String certFingerPrint;  // SHA-256 fingerprint of the certificate
    public String certDetails;      // More detail of the certificate
    public String certSignatureHex; // Hex of the certificate signature

    public UntrustedCertificateEx(String url, X509Certificate cert)
    {
        super(url, "SSL certificate problem");

        serverAddr = Util.getURLWithoutPath(url);

        byte[] fp;
        try {
            // The fingerprint covers the DER encoding of the whole certificate.
            fp = Util.sha256(cert.getEncoded());
        } catch (CertificateEncodingException e) {
            // unlikely
            throw new RuntimeException("Unable to compute certificate fingerprint");
        }

        // Short form shows the first 15 of the 32 digest bytes, space-separated on one line,
        // followed by "...".
        certFingerPrint = Util.bytes2hex(fp, true, 0, 15) + " ...";

        // The full digest of 32 bytes prints as two lines of 16.
        certDetails = "SHA-256 Fingerprint:\n" + Util.bytes2hex(fp, true) + "\n\n" + cert.toString();

        certSignatureHex = Util.bytes2hex(cert.getSignature());
    }
}
