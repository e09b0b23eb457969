package com.dormerex.cyberlink.logic;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * This class is a TrustManager which allows any certificate that is not
 * trusted, but whose certificate signature is the same as that previously
 * accepted by the user (when loading the server's first certificate)
 */
public class CustomX509TrustManager implements X509TrustManager {
	private String trustSignatureHex;

	public CustomX509TrustManager(String alreadyAcceptedCertSignatureHex) {
		this.trustSignatureHex = alreadyAcceptedCertSignatureHex;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		throw new CertificateException("checkClientTrusted not implemented.");
	}

	/**
	 * Only the leaf is checked. Its signature must equal the stored one, it must be within its
	 * validity dates, and it must verify against its own public key.
	 */
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		if (chain.length < 1) {
			throw new CertificateException("Server certificate is not trusted");
		}
		String certSignatureHex = Util.bytes2hex(chain[0].getSignature());
		// A mismatch throws CertificateSignatureChangedEx so the caller can offer the new
		// certificate. The hex text from Util.bytes2hex must match the stored string exactly.
		if (!certSignatureHex.equals(this.trustSignatureHex)) {
			throw new CertificateSignatureChangedEx(chain[0], trustSignatureHex);
		}
		try {
			chain[0].checkValidity();
			chain[0].verify(chain[0].getPublicKey());
		}
		catch (GeneralSecurityException e) {
			throw new CertificateException("Server certificate is not trusted", e);
		}
		System.out.println("CustomX509TrustManager: trusting " + certSignatureHex.substring(0, 8)
				+ "...");
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// No issuers are advertised.
		return new X509Certificate[0];
	}
}
