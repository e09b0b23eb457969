package com.dormerex.cyberlink.logic;

import com.dormerex.cyberlink.KeyValuePrefs;
import com.dormerex.cyberlink.logic.gen2lock.PublicInfo;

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

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Every request POSTs to the configured server under CyberAuditWeb/. It carries cellNodeID, plus
 * the account as "catalog" when that is non-empty.
 */
public class CellnodeWebService {
	private final String acceptedCertSignatureHex;
	private final String account;
	public  String cellNodeID;
	private String serverURL;
	public String commPswd;

	private SSLContext sslContext;
	private HostnameVerifier hostNameVerifier;
	public String authToken;
	public boolean mode_FW_Upgrade;
	public boolean mode_GM_Factory;
	/**
	 * Used by saveKeyEvents and getKeyConfig2, in place of the 5-second default.
	 */
	private final int LONG_REQUEST_TIMEOUT_SEC = 180;

	public CellnodeWebService(KeyValuePrefs prefs, String cellNodeID){
		this.cellNodeID = cellNodeID;
		account = prefs.getAccount();
		serverURL = "https://" + prefs.getServer();
		commPswd = prefs.getCommPswdShadowString();
		// The trusted signature is looked up by the bare https origin, so the path is appended
		// only after this lookup.
		acceptedCertSignatureHex = prefs.getTrustedCertSignature(serverURL);
		serverURL += "/CyberAuditWeb/";
	}

	/**
	 * Built lazily on the first request that has a stored signature. The server is then accepted
	 * only through CustomX509TrustManager and CustomHostnameVerifier.
	 */
	private void setupSSLTrust() throws GeneralSecurityException
	{
		sslContext = SSLContext.getInstance("TLS");
		CustomX509TrustManager tm = new CustomX509TrustManager(acceptedCertSignatureHex);
		sslContext.init(null, new TrustManager[] { tm }, null);
		hostNameVerifier = new CustomHostnameVerifier();
	}

	/**
	 * Returns a certificate the user can be asked to trust, or null. That is either one whose
	 * signature differs from the stored one, or the sole certificate of a chain that failed path
	 * validation.
	 */
	private X509Certificate isSelfSignedCertificateProblem(SSLHandshakeException ex)
	{
		X509Certificate rc = null;
		Throwable x = ex.getCause();
		if (x instanceof CertificateSignatureChangedEx)
			rc = ((CertificateSignatureChangedEx)x).cert;
		else if (x instanceof CertificateException){
			x = x.getCause();
			if (x instanceof CertPathValidatorException){
				CertPath chain =((CertPathValidatorException)x).getCertPath();
				if (chain != null){
					List<? extends Certificate> certList = chain.getCertificates();
					if (certList.size() == 1){
						Certificate cert = certList.get(0);
						if (cert instanceof X509Certificate ){
							rc = (X509Certificate)cert;
						}
					}
				}
			}
		}
		return rc;
	}

	/**
	 * Any byte[] value forces a multipart body.
	 */
	private boolean hasByteArrays(Map<String, Object> p)
	{
		for (String key : p.keySet()) {
			if (p.get(key) instanceof byte[])
				return true;
		}
		return false;
	}


	/**
	 * Simplify the message of an IOException by returning just the
	 * part that comes after the last colon character, if there is enough of it.
	 * 
	 * @param ioErr
	 * @return the simplified message, or null if the exception has none
	 */
	private String getFriendlyExceptionMessage(IOException ioErr){
		String msg = ioErr.getLocalizedMessage();
		if (msg != null){
			int colon = msg.lastIndexOf(':');
			// colon > 0 ignores a leading colon, and colon + 4 < length needs at least four
			// characters after it. E.g. "connect failed: ECONNREFUSED" gives "ECONNREFUSED".
			if (colon > 0 && (colon + 4) < msg.length()){
				// There's a colon with characters beyond it, extract it as the friendly part.
		    	msg = msg.substring(colon+1).trim();
			}
		}
		return msg;
	}

	/**
	 * Uses the default 5-second timeout.
	 */
	private CNResponse doReq(String url, Map<String,Object> p){
		return doReq(url, p, 5);
	}

	/**
	 * Make an HTTP request to the server.
	 * 
	 * @param uri
	 *            the URI to request
	 * @param p
	 *            map of parameters to be transmitted
	 * @param timeoutSeconds
	 *            specific timeout to use
	 * @return the object containing the response
	 */
	private CNResponse doReq(String uri, Map<String,Object> p, int timeoutSeconds){
		// p is modified (cellNodeID and catalog are added), so it must be mutable. Non-200
		// statuses are returned, not thrown; I/O and TLS failures become ServerHttpEx or
		// UntrustedCertificateEx.
		CNResponse rs = new CNResponse();
		rs.requestURL = serverURL + uri;
		SupportLog.log(rs.requestURL);
		// With no stored signature, the platform's default trust and hostname checks apply.
		if (sslContext == null && acceptedCertSignatureHex != null){
			try {
				setupSSLTrust();
			}
			catch (GeneralSecurityException ge){
				throw new ServerHttpEx(serverURL+uri, ge.toString());
			}
		}
		// Tell the server which cell node this request is associated with
		p.put("cellNodeID", cellNodeID);

		// Add account (i.e. catalog) info if present
		if (account.length() > 0)
			p.put("catalog",  account);

		boolean haveBinary = hasByteArrays(p);
		// Cleared once connect() returns, so a connect timeout can be told apart from a read
		// timeout.
		boolean connecting = true;
		byte[] bytes;
		String contentType;   
		// If we have raw bytes, we need to upload as multipart/form-data 
		if (haveBinary){
			// The boundary is fixed, so it must not occur inside any part's bytes.
			String boundary = "3vRpsD6Ax8OfXyhXMllt2"; 
			bytes = HttpUtil.buildMultipartBody(p, boundary);
			contentType = "multipart/form-data; boundary=" + boundary; 
		}
		else {
			bytes = HttpUtil.buildFormDataBody(p);
			contentType = "application/x-www-form-urlencoded";
		}
		try {
			URL url = new URL(serverURL + uri);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			if (sslContext != null){
				conn.setSSLSocketFactory(sslContext.getSocketFactory());
				conn.setHostnameVerifier(hostNameVerifier);
			}
			// E.g. 5 s gives 5000 ms for both connect and read. A negative value falls back to 30
			// s; zero passes through and means no timeout.
			int tm = timeoutSeconds * 1000;
			if (tm < 0)
				tm = 30 * 1000;
			conn.setReadTimeout(tm);
			conn.setConnectTimeout(tm);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("User-Agent", "app=CybLnkDroid ver=" + KeyValuePrefs.AppVersion + " cntype=" + get_cntype() );
			conn.setDoOutput(bytes!=null);
			conn.setDoInput(true);
			if (authToken != null)
				conn.setRequestProperty("x-auth-token", authToken);
			if (commPswd != null && commPswd.length() > 0)
				conn.setRequestProperty("x-cellnode-auth", commPswd);
			if (bytes != null) 
				conn.setFixedLengthStreamingMode(bytes.length);
			conn.setUseCaches(false);
			// Redirects are not followed, so a 3xx status reaches the caller and fails
			// ThrowIfNot200.
			conn.setInstanceFollowRedirects(false);
			conn.setRequestProperty("Content-Type", contentType);
			conn.connect();
			connecting = false;
			if (bytes != null){
				try (OutputStream os = conn.getOutputStream()) {
					os.write(bytes);
					os.flush();
				}
			}
			rs.status = conn.getResponseCode();
			// text starts as the reason phrase and is replaced by the body only for JSON, plain
			// text or HTML content types.
			rs.text = conn.getResponseMessage();
			SupportLog.log("HTTP " + rs.status + " " + conn.getResponseMessage());
			int nContent = conn.getContentLength();
			// A length of -1 (unknown) still reads the body, into a buffer that starts at 4096
			// bytes. An error status whose error stream is null has no body to read.
			if (nContent == 0 || (conn.getResponseCode() >= 400 && conn.getErrorStream() == null)){
				rs.bytes = new byte[0];
			}
			else {
				InputStream body = null;
				// Statuses from 400 up deliver their body on the error stream; getInputStream
				// would throw for them.
				if (conn.getResponseCode() >= 400){
					body = conn.getErrorStream();
				}
				else {
					body = conn.getInputStream();
				}
				try {
					ByteArrayOutputStream bab = new ByteArrayOutputStream(nContent > 0 ? nContent : 4096);
					Util.copyStream(body, bab);
					rs.bytes = bab.toByteArray();
				}
				finally{
					body.close();
				}
			}
			String type = conn.getContentType();
			// A missing content type counts as empty, so the body then stays bytes only.
			if (type==null)
				type = "";
			rs.isJSON = type.contains("application/json");
			if (rs.isJSON || type.contains("text/plain") || type.contains("text/html"))
				rs.text = new String(rs.bytes, StandardCharsets.UTF_8);
			// For the headers, we simply grab the first string value of each list.
			rs.headers = new HashMap<String, String>(16);
			for (Map.Entry<String, List<String>> me : conn.getHeaderFields().entrySet()){
				String key = me.getKey();
				// The status line is reported under a null key and is skipped.
				if (key != null){
					List<String> values = me.getValue();
					// Only the first value of a repeated header is kept.
					String value = values.get(0);
					rs.headers.put(key,  value);
				}
			}
		}
		catch (ConnectException ex){
			throw new ServerHttpEx(serverURL+uri, "Unable to connect to server: " + getFriendlyExceptionMessage(ex));
		}
    	catch(SocketTimeoutException ste){
    		// connecting is still true only if connect() itself timed out.
    		String msg = connecting ? "Timed out connecting to server" :  "Timed out communicating with server";
			throw new ServerHttpEx(serverURL+uri, msg);
    	}
		catch (SSLPeerUnverifiedException se){
			throw new ServerHttpEx(serverURL+uri, "Certificate server name discrepancy.  Please access this server using the same domain name or IP address which it's HTTPS certificate was issued to.");
		}
		catch (SSLHandshakeException e){
			// This triggers when the certificate is self-signed and we haven't trusted it yet
			X509Certificate cert = isSelfSignedCertificateProblem(e);
			if (cert != null)
				throw new UntrustedCertificateEx(serverURL+uri, cert);
			else
				throw new ServerHttpEx(serverURL+uri, e.getMessage());
		}
		catch (IOException e){	
			SupportLog.log(e.toString());
			// A hostname mismatch can also arrive as a plain IOException. It is recognised by
			// message text and given the same wording as SSLPeerUnverifiedException.
			String eMsg = e.getMessage();
			if (eMsg != null && eMsg.startsWith("Hostname ") && eMsg.contains("was not verified"))
				// Another way of saying the certificate domain name does not match the server name we used.
				throw new ServerHttpEx(serverURL+uri, "Certificate server name discrepancy.  Please access this server using the same domain name or IP address which it's HTTPS certificate was issued to.");
			throw new ServerHttpEx(serverURL+uri, e.getLocalizedMessage());
		}
		return rs;
	}
	
	/**
	 * Initialize a new key
	 * 
	 * @param keySerial
	 * @param status
	 */
	public void initializeKey(String keySerial, byte[] status){
		// status is a byte[], so this request is always sent multipart.
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("keySerial", keySerial);
		p.put("statusData", status);
		CNResponse rs = doReq("services/cellnode/initializeKey.do", p);
		rs.ThrowIfNot200();
	}
	
	/**
	 * Save key events
	 * 
	 * @param keySerial
	 * @param events
	 * @param locklist (optional, can be null)
	 */
	public void saveKeyEvents(String keySerial, byte[] events, byte[] locklist){
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("keySerial", keySerial);
		p.put("eventData", events);
		if (locklist != null)
			p.put("locklistData", locklist); // note singular vs plural
		
		CNResponse rs = doReq("services/cellnode/saveKeyEvents.do", p, LONG_REQUEST_TIMEOUT_SEC );
		// 299 is treated as success and only logged.
		if (rs.status == 299)
			SupportLog.log("Ignoring HTTP 299 (key clock warning)");
		else
			rs.ThrowIfNot200();
	}
	
	/**
	 * Get lock configuration
	 * 
	 * @param keySerial
	 * @param hwSerial
	 * @param lockSerial
	 * @param loginNumber
	 * @param wantResetConfig
	 * @return
	 */
	public byte[] getLockConfig(String keySerial, String hwSerial, String lockSerial, String loginNumber, boolean wantResetConfig){
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("keySerial", keySerial);
		p.put("hwSerial", hwSerial);
		p.put("lockSerial", lockSerial);
		// A null loginNumber is sent as an empty string. wantResetConfig is sent only when true.
		p.put("loginNumber", loginNumber == null ? "" : loginNumber);
		if (wantResetConfig)
			p.put("wantResetConfig", "1");
		CNResponse rs = doReq("services/cellnode/getLockConfig.do", p, 5);
		rs.ThrowIfNot200();
		return rs.bytes;
	}
	
	/**
	 * Save lock status
	 * 
	 * @param lockStatus the lockStatus object
	 */
	public void saveLockStatus(byte[] lockStatus){
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("lockStatus", lockStatus);
		CNResponse rs = doReq("services/cellnode/saveLockStatus.do", p);
		rs.ThrowIfNot200();
	}

	/**
	 * Request config plan for Gen2 lock
	 * 
	 * @param info publicInfo of lock
	 * @param loginNumber
	 */
	public byte[] getGen2LockConfigPlan(PublicInfo info, String loginNumber){
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("lockPublicInfo",  info.raw);
		if (loginNumber != null && loginNumber.length() > 0){
			p.put("loginNumber",  loginNumber);
		}
		CNResponse rs = doReq("services/cellnode/getGen2LockConfigPlan.do", p, 5);
		rs.ThrowIfNot200();
		return rs.bytes;
	}

	/**
	 *  Send latest events for a gen2 lock
	 */
	public void saveGen2LockEvents(byte[] events, String downloaderSerial, PublicInfo info){
		SupportLog.log("SaveGen2LockEvents");
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("eventData", events);
		p.put("lockPublicInfo", info.raw);
		p.put("downloaderSerial", downloaderSerial);
		CNResponse rs = doReq("services/cellnode/saveGen2LockEvents.do", p, 5);
		rs.ThrowIfNot200();
	}

	/**
	 * Inform server that config actions finished
	 */
	public void finishGen2LockConfig(PublicInfo info){
		SupportLog.log("finishGen2LockConfig");
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("lockPublicInfo", info.raw);
		CNResponse rs = doReq("services/cellnode/finishGen2LockConfig.do", p, 5);
		rs.ThrowIfNot200();
	}

	/**
	 * Transmit status update from client to server 
	 *
	 * @param statusData object
	 */
	public void sendStatusReport(byte[] statusData){
		// Skipped entirely in firmware-upgrade or factory mode.
		if (mode_FW_Upgrade || mode_GM_Factory)
			return;
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("statusData", statusData);
		p.put("IPAddress", "");
		CNResponse rs = doReq("services/cellnode/sendStatusReport.do", p, 5);
		try { rs.ThrowIfNot200(); }
		// A failed status report is only logged
		catch (ServerHttpEx ex){
			SupportLog.log("Warning: status report failed: "+ ex.getMessage());
		}
	}

	/**
	 * Request new key configuration
	 * 
	 * @param issueNumber issue number (optional, can be null)
	 * @param status
	 * @param keySerial
	 */
	public boolean issueKey(String issueNumber, byte[] status, String keySerial){
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("keySerial", keySerial);
		p.put("statusData", status);	
		if (issueNumber != null)
			p.put("issueNumber", issueNumber);
		CNResponse rs = doReq("services/cellnode/issueKey.do", p);
		rs.ThrowIfNot200();
		// True only when the response text starts with "1".
		return (rs.text != null && rs.text.startsWith("1"));
	}

	/**
	 * Check if its ok to connect to a key; throws if not
	 */
	public void checkCanTouchKey(byte[] status)
	{
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("status", status);
		CNResponse rs = doReq("services/cellnode/checkCanTouchKey.do", p, 5);
		rs.ThrowIfNot200();
	}
	
	public byte[] getKeyFirmwarePre92(int swVersion, byte[] status, byte[] events)
	{
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("status", status);
		p.put("events", events);
		p.put("version", "" + swVersion);
		p.put("manual", "true");
		// Unlike the other requests, this path sits under FW_Upgrade/.
		CNResponse rs = doReq("FW_Upgrade/services/cellnode/getFirmware.do", p);
		rs.ThrowIfNot200();
		return rs.bytes;
	}

	public byte[] getKeyFirmware(int swVersion, byte[] status, byte[] events)
	{
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("status", status);
		p.put("events", events);
		p.put("version", "" + swVersion);
		p.put("manual", "true");
		CNResponse rs = doReq("services/cellnode/getKeyFirmware.do", p);
		rs.ThrowIfNot200();
		return rs.bytes;
	}

	public KeyConfig getKeyConfig2(byte[] status, int lockConfigRequested, String keyUserPIN)
	{
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("progCode", "" + lockConfigRequested);
		p.put("status", status);

		if (keyUserPIN != null)
			p.put("newPIN",  keyUserPIN);
		 
		CNResponse rs = doReq("services/cellnode/getKeyConfig2.do", p, LONG_REQUEST_TIMEOUT_SEC);
		rs.ThrowIfNot200();

		// Extract the extra info first, then the configuration bytes
		KeyConfig kcg = new KeyConfig();
		kcg.extractExtraInfo(rs.bytes);
		kcg.KCGBytes = kcg.extractConfiguration(rs.bytes);
		return kcg;
	}

	/**
	 * Exchanges events and locklist from a key for a list of instructions.
	 * 
	 * @param keySerial
	 * @param events
	 * @param locklist (optional, can be null)
	 * @param status
	 * @param expectedTime
	 * @param progCode
	 *            sent only if greater than zero
	 * @return a byte array of sync instructions
	 */
	public byte[] getSynchronizationCmd(String keySerial, byte[] events, byte[] locklist, byte[] status, long expectedTime, int progCode) {
		// The current UTC instant converted by Util.toDormerexTime, sent as decimal text.
		long timeDormerex = Util.toDormerexTime((new DateTime(DateTimeZone.UTC)).toDate());
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("keySerial", keySerial);
		p.put("requestTime", timeDormerex + "");
		p.put("expectedTime", expectedTime + "");
		if (progCode > 0)
			p.put("progCode", "" + progCode);
		p.put("status", status);
		p.put("events", events);
		if (locklist != null)
			p.put("locklist", locklist);
		CNResponse rs = doReq("services/cellnode/getSynchronizationCmd.do", p);
		rs.ThrowIfNot200();
		return rs.bytes;
	}

	// Ask the server for its properties
	public ServerProperties getServerProperties(){
		Map<String, Object> p = new HashMap<String, Object>();
		CNResponse rs = doReq("services/cellnode/getServerProperties.do", p);
		rs.ThrowIfNot200();
		// rs.text holds the body only when the reply has a JSON or text content type; otherwise it
		// is the reason phrase.
		return new ServerProperties(rs.text);
	}

	/**
	 * Fetch firmware file for lock programming device
	 * @return
	 */
	public byte[] getLockProgrammerFirmware() {
		Map<String, Object> p = new HashMap<String, Object>();
		CNResponse rs = doReq("services/cellnode/getLockProgrammerFirmware.do", p);
		rs.ThrowIfNot200();
		return rs.bytes;
	}

	// Cell node type reported in the User-Agent header
	private int get_cntype() {
		return 4;
	}

}
