package com.dormerex.cyberlink.logic;

import com.dormerex.cyberlink.KeyValuePrefs;
import com.dormerex.cyberlink.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object-oriented abstraction of the Gen2 web service which gives us a reliable way to connect to
 * it and interpret the problems which occur.
 */
public class Gen2WebService {
	/** "https://", the server part of the URL without any path,
	 * and always a trailing slash. */
	private String serverURL;
	
	/** If we've already logged in successfully, this will be set so all
	 * future requests will authenticate correctly. */
	public String authToken;
	
	/**
	 * Sent as the x-account header on every request while non-null; several calls also send it as
	 * account_name.
	 */
	public String account;
	/**
	 * Sent as the x-comm-serial header on every request while non-null.
	 */
	public String commSerial;

	/**
	 * When null, connections use the platform's default trust and hostname checks; when set, a
	 * custom trust manager is installed on first request.
	 */
	private final String acceptedCertSignatureHex;
	private SSLContext sslContext;
	private HostnameVerifier hostNameVerifier;
	
	/**
	 * Creates an object which is ready to make future calls to the
	 * web service.
	 */
	public Gen2WebService(KeyValuePrefs prefs) {
		account = prefs.getAccount();
		commSerial = prefs.getCommunicatorSerial();
		
		serverURL = "https://" + prefs.getServer();
		serverURL = Util.getURLWithoutPath(serverURL);
		// The trusted signature is looked up by the server URL without path and before the
		// trailing slash is appended, so the slash must be added after this lookup.
		acceptedCertSignatureHex = prefs.getTrustedCertSignature(serverURL);
		serverURL += '/';
	}
	
	/**
	 * Builds the TLS context once per instance; doReq calls this only while sslContext is still
	 * null.
	 */
	private void setupSSLTrust() throws GeneralSecurityException {
		sslContext = SSLContext.getInstance("TLS");
		TrustManager[] trust = { new CustomX509TrustManager(acceptedCertSignatureHex) };
		sslContext.init(null, trust, null);
		hostNameVerifier = new CustomHostnameVerifier();
	}
	
	/**
	 * Gets the server URL, without any path.  At the end
	 * it will have a forward slash.
	 */
	public String getServerURL() {
		return serverURL;
	}

	/**
	 * Executes as robustly as we can manage and throws very informative errors
	 * about what went wrong.
	 */
	private Response doReq(LogicalHttpRequest request) {
		// Transport and TLS failures leave as ServerHttpEx or UntrustedCertificateEx; an HTTP
		// error status is returned in the response, not thrown.
		Response response = new Response();
		boolean forConnecting = true;
		
		response.requestURL = request.url;
		
		SupportLog.log(request.method + " " + response.requestURL);
		
		// Built lazily, on the first request only, and only when a pinned signature exists; later
		// requests reuse the same context.
		if (sslContext == null && acceptedCertSignatureHex != null) {
			try {
				setupSSLTrust();
			}
			catch (GeneralSecurityException e) {
				throw new ServerHttpEx(request.url, e.toString());
			}
		}
		
		if (request.postParams != null) {
			request.preparePostBody();
		}
		
		try {
			HttpsURLConnection conn = (HttpsURLConnection) new URL(request.url).openConnection();
			
			if (sslContext != null) {
				conn.setSSLSocketFactory(sslContext.getSocketFactory());
				conn.setHostnameVerifier(hostNameVerifier);
			}

			// Seconds to milliseconds, e.g. 15 gives 15000; a negative value (including an int
			// overflow) falls back to 30 s, while 0 stays 0, which HttpURLConnection treats as no
			// timeout.
			int tmt = request.timeoutSeconds * 1000;
			if (tmt < 0) tmt = 30000;
			conn.setReadTimeout(/* milliseconds */ tmt);
			conn.setConnectTimeout(/* milliseconds */ tmt);
			conn.setRequestMethod(request.method);
			conn.setDoOutput(request.sendBody != null);
			conn.setDoInput(true);
			if (request.sendBody != null) {
				// Fixed-length mode sends Content-Length and streams the body without buffering it
				// in the connection.
				conn.setFixedLengthStreamingMode(request.sendBody.length);
			}
			conn.setUseCaches(false);
			// Redirects are not followed, so a 3xx status comes back to the caller as the
			// response.
			conn.setInstanceFollowRedirects(false);
			
			// Before we connect, set up the header properties, in any order.
			if (request.contentType != null)
				conn.setRequestProperty("Content-Type", request.contentType);

			conn.setRequestProperty("User-Agent" , "app=CybLnkDroid ver=" + KeyValuePrefs.AppVersion + " cntype=4");
			if (authToken != null)
				conn.setRequestProperty("x-auth-token", authToken);
			if (commSerial != null)
				conn.setRequestProperty("x-comm-serial", commSerial);
			if (account != null)
				conn.setRequestProperty("x-account", account);
			if (request.headers != null) {
				for (HashMap.Entry<String, String> hv : request.headers.entrySet())
					conn.setRequestProperty(hv.getKey(), hv.getValue());
			}

			conn.connect();
			// From here on a timeout is reported as a communication timeout rather than a connect
			// timeout.
			forConnecting = false;
			
			if (request.sendBody != null) {
				try (OutputStream os = conn.getOutputStream()) {
					os.write(request.sendBody);
					os.flush();
				}
			}
			
			response.status = conn.getResponseCode();
			response.statusMsg = conn.getResponseMessage();
			
			SupportLog.log("HTTP " + response.status + " " + conn.getResponseMessage());
			
			// WISHFUL: pass an AtomicBoolean to cancel downloads.
			final int clen = conn.getContentLength();
			// A zero length, or an error status with no error body (a null error stream), means no
			// body stream is read; -1 (unknown length) falls through to the read below.
			if (clen == 0 || (conn.getResponseCode() >= 400 && conn.getErrorStream() == null))
				response.bytes = new byte[0];
			else {
				final InputStream in;
				// For 400 and above getInputStream throws, so the body has to come from the error
				// stream.
				if (conn.getResponseCode() >= 400)
					in = conn.getErrorStream();
				else
					in = conn.getInputStream();
				try {
					// Only a negative (unknown) length reaches here with clen <= 0, so it starts
					// from a 4096-byte buffer.
					final ByteArrayOutputStream bos = new ByteArrayOutputStream(clen <= 0 ? 4096 : clen);
					Util.copyStream(in, bos);
					response.bytes = bos.toByteArray();
				} finally {
					in.close();
				}
			}
			
			String ct = conn.getContentType();
			// Treating a missing type as empty keeps the contains checks below from throwing.
			if (ct == null)
				ct = "";
			
			response.isJSON = ct.contains("application/json");
			
			// Only JSON, plain text and HTML are decoded as UTF-8; other types leave text unset
			// and only bytes are filled.
			if (response.isJSON || ct.contains("text/plain") || ct.contains("text/html")) {
				response.text = new String(response.bytes, StandardCharsets.UTF_8);
			}
			
			// Add all the response header values to a map so that it is easy to deal with them.
			response.headers = new HashMap<>(16);
			for (HashMap.Entry<String, List<String>> hv : conn.getHeaderFields().entrySet()) {
				final String headerName = hv.getKey();
				// HttpURLConnection reports the status line under a null key; it is skipped. For
				// repeated headers only the first value is kept.
				if ( headerName != null ) {
					final String headerValue = hv.getValue().get(0);
					response.headers.put(headerName, headerValue);
				}
			}

			return response;
		}
		catch (ConnectException ce) {
			String exmsg = getFriendlyExceptionMessage(ce);
			throw new ServerHttpEx(request.url, I18N._T(R.string.serverConnectFail, exmsg));
		}
		catch (SocketTimeoutException timeout) {
			String err;
			if (forConnecting)
				err = I18N._T(R.string.serverConnectTimeout);
			else
				err = I18N._T(R.string.serverCommTimeout);
			throw new ServerHttpEx(request.url, err);
		}
		catch (SSLPeerUnverifiedException sslpeer) {
			throw new ServerHttpEx(request.url, I18N._T(R.string.certificateNameProblem));
		}
		catch (SSLHandshakeException sslproblem) {
			// A pinned-signature mismatch, or a chain of exactly one certificate, is raised with
			// the certificate attached; any other handshake failure becomes a plain ServerHttpEx.
			X509Certificate possibleBadCert = isSelfSignedCertificateProblem(sslproblem);
			if (possibleBadCert != null)
				throw new UntrustedCertificateEx(request.url, possibleBadCert);

			throw new ServerHttpEx(request.url, sslproblem.getMessage());
		}
		catch (IOException t) {
			SupportLog.log(t.toString());

			// A host name that doesn't match the certificate can also arrive as a plain IOException.
			String tm = t.getMessage();
			if (tm != null && tm.startsWith("Hostname ") && tm.contains("was not verified"))
				throw new ServerHttpEx(request.url, I18N._T(R.string.certificateNameProblem));
			
			throw new ServerHttpEx(request.url, t.getLocalizedMessage());
		}
	}
	
	/**
	 * Returns null when the failure cannot be tied to a single offending certificate.
	 */
	private X509Certificate isSelfSignedCertificateProblem(SSLHandshakeException sslproblem) {
		Throwable ex = sslproblem.getCause();
		if (ex instanceof CertificateSignatureChangedEx)
			return ((CertificateSignatureChangedEx) ex).cert;
		else if (ex instanceof CertificateException) {
			// If the certificate is really self signed, this path is rigged to have only one member.
			ex = ex.getCause();
			if (ex instanceof CertPathValidatorException) {
				CertPathValidatorException ce = (CertPathValidatorException)ex;
				CertPath path = ce.getCertPath();
				if (path != null) {
					List<? extends Certificate> certs = path.getCertificates();
					if (certs.size() == 1 && certs.get(0) instanceof X509Certificate)
						return (X509Certificate)certs.get(0);
				}
			}
		}
		
		return null;
	}

	/**
	 * SocketException messages commonly prefix the good message, in which we have an error code and message.
	 */
	private String getFriendlyExceptionMessage(IOException ce) {
		String exmsg = ce.getLocalizedMessage();
		// Keeps the text after the last colon when at least 4 characters follow it, e.g. "connect
		// failed: ECONNREFUSED (Connection refused)" gives "ECONNREFUSED (Connection refused)";
		// with no colon, or one at index 0, the whole message is kept.
		int colon = exmsg.lastIndexOf(':');
		if (colon > 0 && colon + 4 < exmsg.length())
			exmsg = exmsg.substring(colon + 1).trim();
		return exmsg;
	}
	
	/**
	 * Requests the key script from the server.
	 * 
	 * @return The raw bytes of the response.
	 */
	byte[] getKeyScript() {
		LogicalHttpRequest request = new LogicalHttpRequest(serverURL + "endpoint/services/cyberlink/getKeyScript");
		
		Response response = doReq(request);
		response.ThrowIfError();

		return response.bytes;
	}

	/**
	 * Asks the server whether the key needs a new script, given the key ID, script version and bytecode CRC.
	 * @param keyId
	 * @param scriptVer only sent when positive
	 * @param bytecodeCRC only sent when not null
	 */
	NewKeyScript checkKeyScript(DormerexLongId keyId, int scriptVer, byte[] bytecodeCRC) {
		LogicalHttpRequest request = new LogicalHttpRequest(serverURL + "endpoint/services/wifi/checkKeyScript");
		request.addQueryParam("keyPID", keyId.productId);
		request.addQueryParam("keyFWMaj", keyId.firmwareMajor);
		request.addQueryParam("keyFWMin", keyId.firmwareMinor);
		if (scriptVer > 0)
			request.addQueryParam("keyScriptVer", scriptVer);
		if (bytecodeCRC != null)
			request.addQueryParam("keyBytecodeCRC", Util.bytes2hex(bytecodeCRC));
		
		Response response = doReq(request);
		
		NewKeyScript nks = new NewKeyScript();
		// A 404 is not an error here: it returns with serverTooOld set and needUpgrade left false.
		if (response.status == 404) { // pre 9.x server does not support this.
			SupportLog.log("checkKeyScript: got 404.  Server must be older than 9.x.");
			nks.serverTooOld = true;
			return nks;
		}
		
		response.ThrowIfError();
		// First 4 bytes are the little-endian script version, the rest is the bytecode.
		if (response.bytes != null && response.bytes.length > 4) {
			nks.needUpgrade = true;
			nks.scriptVer = Util.uint32_from_LE(response.bytes, 0);
			nks.ejbc = new byte[response.bytes.length - 4];
			System.arraycopy(response.bytes, 4, nks.ejbc, 0, nks.ejbc.length);
		}
		
		return nks;
	}

	/**
	 * Retrieves the firmware for a particular kind of key from the server.
	 * @param productId
	 */
	byte[] getKeyFirmware(int productId) {
		LogicalHttpRequest request = new LogicalHttpRequest(serverURL + "endpoint/services/cyberlink/getKeyFirmware");
		request.addQueryParam("productId", "" + productId);
		Response response = doReq(request);
		response.ThrowIfError();
		
		return response.bytes;
	}

	public PassThroughResponse passThroughRequest(PassThroughRequest inreq) {
		// The uri is expected to start with '/', which is dropped because serverURL already ends
		// with one; "/a/b" becomes serverURL + "a/b".
		String fullURL = serverURL + inreq.uri.substring(1);
		LogicalHttpRequest lhr = new LogicalHttpRequest(fullURL);
		lhr.method = inreq.method;

		lhr.headers = new HashMap<>(inreq.headers);
		
		lhr.sendBody = inreq.content;
		
		// No ThrowIfError here: error statuses are handed back to the caller inside the
		// PassThroughResponse.
		Response httpResponse = doReq(lhr);
		
		PassThroughResponse response = new PassThroughResponse();
		response.fullURL = fullURL;
		response.status = httpResponse.status;
		response.statusMessage = httpResponse.statusMsg;
		response.content = httpResponse.bytes;
		response.contentText = httpResponse.text;
		response.headers = httpResponse.headers;
		return response;
	}
	
	public String findKeyNumber(String digits) {
		LogicalHttpRequest request = new LogicalHttpRequest(serverURL + "endpoint/services/cyberlink/findKeyNumber");
		request.addQueryParam("digits", digits);
		request.addQueryParam("account_name", account);
		
		Response response = doReq(request);
		
		response.ThrowIfError();
		
		try {
			JSONObject json = new JSONObject(response.text);
			// A JSON null Result means no match and yields null rather than throwing.
			if (json.isNull("Result"))
				return null;
			else
				return json.getString("Result");
		}
		catch (JSONException je) {
			throw new RuntimeException(je);
		}
	}

	/**
	 * Gets the version information of the server.
	 */
	public ServerInfo getServerInfo() {
		LogicalHttpRequest request = new LogicalHttpRequest(serverURL + "endpoint/services/cyberlink/getServerInfo");
		// The client announces API version 90 to the server.
		request.addQueryParam("CyberLinkAPIVer", 90);
		
		Response response = doReq(request);
		
		response.ThrowIfError();
		
		return new ServerInfo(response.text);
	}

	/**
	 * Retrieves the plan of steps for a key.
	 */
	public KeyPlan getKeyPlan(String keySerial, int accountId) {
		LogicalHttpRequest request = new LogicalHttpRequest(serverURL + "endpoint/services/cyberlink/getKeyPlan");
		request.addQueryParam("key_serial", keySerial);
		request.addQueryParam("key_account_id", accountId);
		request.addQueryParam("account_name", account);
		
		Response response = doReq(request);
		
		response.ThrowIfError();
		
		try {
			JSONObject json = new JSONObject(response.text);
			KeyPlan kp = new KeyPlan();
			kp.accountId = json.getInt("AccountId");
			String plan = json.getString("Plan");
			if (json.has("vault_name"))
				kp.assignedVaultName = json.getString("vault_name");
			
			// An empty Plan string yields a single empty step, because String.split returns [""]
			// for "".
			kp.steps = plan.split(",");
			return kp;
		}
		catch (JSONException je) {
			throw new RuntimeException(je);
		}
	}
	
	/**
	 * Call this to retrieve the results in something not dependent on Android to make OO sense of.
	 */
	public CommunicatorInfo getCommunicatorInfo() {
		LogicalHttpRequest request = new LogicalHttpRequest(serverURL + "endpoint/services/cyberlink/getCommunicatorInfo");
		request.addQueryParam("comm_serial", commSerial);
		request.addQueryParam("account_name", account);

		Response response = doReq(request);
		
		response.ThrowIfError();
		
		return new CommunicatorInfo(response.text);
	}

	public AccountInfo getAccountInfo(String account) {
		LogicalHttpRequest request = new LogicalHttpRequest(serverURL + "endpoint/services/cyberlink/getAccountInfo");
		request.addQueryParam("account_name", account);
		
		Response response = doReq(request);
		
		response.ThrowIfError();
		
		return new AccountInfo(response.text);
	}
	
	/**
	 * Checks the current authorization; throws if the server reports an error.
	 */
	public void checkAuth() {
		LogicalHttpRequest request = new LogicalHttpRequest(serverURL + "endpoint/services/cyberlink/checkAuth");
		Response response = doReq(request);
		response.ThrowIfError();
	}
	
	/**
	 * 
	 * @param hostName hostName of key
	 * @param cmdPswdHash password received from the key  
	 */
	public String autoTransition(String hostName, String cmdPswdHash) {
		String fullURL = serverURL + "CyberAuditWeb/services/cellnode/autoTransition.do";
		LogicalHttpRequest r = new LogicalHttpRequest(fullURL);
		r.method = "POST";
		r.setPostParam("cellNodeID", hostName);
		r.setPostParam("catalog", account);
		r.setPostParam("commPassShadow", cmdPswdHash);
		
		// Transport failures still throw from doReq; only an unsuccessful HTTP reply yields null
		// here.
		Response response = doReq(r);
		// Success needs status 200 and more than 10 characters of text, counted before trimming.
		if (response.status == 200 && response.text != null && response.text.length() > 10) {
			SupportLog.log("autoTransition worked.");
			
			return response.text.trim();
		}

		SupportLog.log("autoTransition failed: " + response.text);
		// This is not meant to throw any kind of exception.
		return null;
	}
	
	/**
	 * @param newPassword the plaintext we are sending over the wire
	 * @return the result if the server accepted it, null if the server reported an unknown issue number.
	 * Throws on any other error.
	 */
	public IssueStrongResult issueCommunicatorStrong(String newPassword) {
		String fullURL = serverURL + "CyberAuditWeb/services/cellnode/issueStrong.do";
		LogicalHttpRequest r = new LogicalHttpRequest(fullURL);
		r.method = "POST";
		r.setPostParam("cellNodeID", commSerial);
		r.setPostParam("catalog", account);
		r.setPostParam("secret", newPassword);
		
		Response response = doReq(r);
		
		if (response.status == 200) {
			return new IssueStrongResult(response.text);
		}
		
		// Only the unknown-issue-number error yields null; any other non-200 status goes to
		// ThrowIfError.
		if (response.isErrorCode(ErrorCode.UNKNOWN_ISSUE_NUMBER)) {
			// Not an error for the caller; just no result.
		}
		else
			response.ThrowIfError();
		
		return null;
	}
	
	public void issueCommunicator(String deviceSerial, String issueNum) {
		LogicalHttpRequest request = new LogicalHttpRequest(serverURL + "endpoint/services/cyberlink/issueCommunicator");
		request.method = "POST";
		request.addQueryParam("comm_serial", deviceSerial);
		request.addQueryParam("account_name", account);
		request.addQueryParam("issueNum", issueNum);
		request.addQueryParam("commType", "4");
		Response response = doReq(request);
		response.ThrowIfError();
	}
	
	public IssueCommunicatorResult getCommPswdShadow(String deviceSerial) {
		LogicalHttpRequest request = new LogicalHttpRequest(serverURL + "endpoint/services/cyberlink/getCommPswdShadow");
		request.addQueryParam("comm_serial", deviceSerial);
		request.addQueryParam("account_name", account);
		Response response = doReq(request);
		response.ThrowIfError();
		
		return new IssueCommunicatorResult(response.text);
	}
	
	public void finishIssueCommunicator(String deviceSerial) {
		LogicalHttpRequest request = new LogicalHttpRequest(serverURL + "endpoint/services/cyberlink/finishIssueCommunicator");
		request.method = "POST";
		request.addQueryParam("comm_serial", deviceSerial);
		request.addQueryParam("account_name", account);
		request.addQueryParam("commType", "4");
		Response response = doReq(request);
		response.ThrowIfError();
	}

	/**
	 * Requests the DST information for a time zone from the server.
	 * @param zone
	 * @return the JSON text of the response
	 */
	public String getTimeZoneJSON(String zone) {
		LogicalHttpRequest request = new LogicalHttpRequest(serverURL + "endpoint/services/wifi/dstInfo");
		// The zone is sent as a request header, not as a query parameter.
		request.setHeader("zone", zone);
		Response response = doReq(request);
		response.ThrowIfError();
		return response.text; // json response
	}

	/**
	 * Go to the server, query, parse the result into a collection of data that is immediately useful.
	 * @param keyDisplayStr
	 */
	public KeyInfo getKeyInfo(String keyDisplayStr) {
		LogicalHttpRequest request = new LogicalHttpRequest(serverURL + "endpoint/services/cyberlink/getKeyInfo");
		request.addQueryParam("keyID", keyDisplayStr);
		request.addQueryParam("account_name", account);
		Response response = doReq(request);
		response.ThrowIfError();
		return new KeyInfo(keyDisplayStr, response.text);
	}
	
	/**
	 * Verifies through the server whether the CRC32 of the UTF-8 encoded pin is correct.
	 * @param keyDisplayStr A display string, partial key number.
	 * @param pin
	 */
	public boolean verifyPIN(String keyDisplayStr, String pin) {
		// Pads the CRC to exactly 8 hex digits, e.g. CRC 0x1a2b becomes "00001a2b".
		String crcStr = "00000000" + Long.toHexString(Util.crc32(Util.stringToUTF8(pin)));
		crcStr = crcStr.substring(crcStr.length() - 8); // 8 low-order digits
		
		LogicalHttpRequest request = new LogicalHttpRequest(serverURL + "endpoint/services/cyberlink/verifyPIN");
		request.method = "POST";
		request.setPostParam("keyID", keyDisplayStr);
		request.setPostParam("pinCRCHex", crcStr);
		request.setPostParam("account_name", account);
		Response response = doReq(request);
		response.ThrowIfError();
		
		try {
			return new JSONObject(response.text).getBoolean("Correct");
		}
		catch (JSONException je) {
			throw new RuntimeException(je);
		}
	}
	
	public void createPIN(String keyDisplayStr, String pin, String deviceSerial) {
		LogicalHttpRequest request = new LogicalHttpRequest(serverURL + "endpoint/services/cyberlink/createPIN");
		request.method = "POST";
		request.setPostParam("keyID", keyDisplayStr);
		request.setPostParam("pinDigits", pin);
		// The device serial is sent as comm_serial.
		request.setPostParam("comm_serial", deviceSerial);
		request.setPostParam("account_name", account);
		Response response = doReq(request);
		response.ThrowIfError();
	}
	
	public void reportStatus(String deviceSerial, DormerexLongId keyData, int millivolts)  {
		String jsonData;
		// Built by string concatenation; the key object is closed here and the outer brace is
		// appended below for both branches.
		if (keyData != null) {
			jsonData = "{\"is_cyberlink_status\":1, "
					+ "\"key\": { "
					+ "\"serial\": \"" + keyData.ToShortId('K') + "\""
					+ ",\"millivolts\": " + millivolts + ""
					+ ",\"pid\": " + keyData.productId + ""
					+ ",\"fw_major\": " + keyData.firmwareMajor + ""
					+ ",\"fw_minor\": " + keyData.firmwareMinor + "" +
					"}";
		}
		else
			jsonData = "{\"is_cyberlink_status\":1";
		
		jsonData += "}";
		
		LogicalHttpRequest request = new LogicalHttpRequest(serverURL + "endpoint/services/cyberlink/reportStatus");
		request.method = "POST";
		request.setPostParam("json_data", jsonData);
		request.setPostParam("comm_serial", deviceSerial);
		request.setPostParam("account_name", account);
		Response response = doReq(request);
		response.ThrowIfError();
	}
}
