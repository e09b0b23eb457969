package com.dormerex.cyberlink.logic;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

public class CustomHostnameVerifier implements HostnameVerifier {
	/**
	 * Verify the hostname with the default HTTPS hostname verifier. If that
	 * fails, the hostname is still accepted when the session has exactly one
	 * X509 certificate whose CN equals the hostname.
	 */
	@Override
	public boolean verify(String hostname, SSLSession session) {
		boolean allow = false;
		HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
		allow = hv.verify(hostname, session);
		// The fallback covers only a single-certificate chain. The CN must equal the hostname
		// exactly, case included.
		if (!allow) {
			try {
				Certificate[] certs = session.getPeerCertificates();
				if (certs.length == 1 && certs[0] instanceof X509Certificate ){
					X509Certificate xc = (X509Certificate)certs[0];
					String certName = getHostName(xc);
					if (certName != null && certName.equals(hostname))
						allow = true;
					else 
						SupportLog.log("Warning! "+hostname + " does not match HTTPS certificate \"" + certName + "\"");
				}
				else {
					SupportLog.log("CustomHostnameVerifier: could not access peer certificate");
				}
			} catch (SSLPeerUnverifiedException e) {
				SupportLog.log("CustomHostnameVerifier: " + e.toString());
			}
		}
		return allow;
	}

	// There doesn't seem to be an easy way to get this using the standard Java APIs.
	// The CN string printout of the X509_Certificate does have separate lines for different
	// CN elements. You would need to rip by lines and look at each one only if it begins with
	// the string "CN=". So this will do the job.
	private String getHostName(X509Certificate cert){
		String rc = null;
		// getName() gives the RFC 2253 form, e.g. "CN=lockserver,O=Org" yields "lockserver".
		String dn = cert.getSubjectX500Principal().getName();
		int ndx = dn.indexOf("CN=");
		if (ndx >= 0){
			ndx = ndx + 3;
			// Now we expect to have CN of this certificate, then follows a comma, or the end if the
			// DN string.
			int comma = dn.indexOf(',', ndx);
			// An empty CN (a comma right after "CN=") yields null. A CN at the end is taken only
			// when no '=' follows it.
			if (comma > ndx){
				rc = dn.substring(ndx, comma);
			}
			else {
				int eq = dn.indexOf('=', ndx);
				if (eq == -1)
					rc = dn.substring(ndx).trim();
			}
		}
		return rc;
	}
}
