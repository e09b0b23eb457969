/*
 * A CertificateException that carries the offending server certificate in a public field, under a
 * fixed message.
 */
package com.dormerex.cyberlink.logic;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class CertificateSignatureChangedEx extends CertificateException {
	public X509Certificate cert;
	CertificateSignatureChangedEx(X509Certificate cert, String acceptedCertSignatureHex){
		super("Server certificate signature has changed");
		this.cert = cert;
	}
}
