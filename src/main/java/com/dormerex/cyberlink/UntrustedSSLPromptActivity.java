/*
 * Shows a certificate prompt that the worker thread fills in through wrkPromptCertificate with the
 * server address and fingerprint. The text turns red when a signature stored earlier for that
 * server differs from the current one. Details opens CertDetailsActivity with the certificate
 * text. Trust stores the signature for the server and posts ACCEPT_CERT, and abort posts CANCEL.
 * The button handlers read info, so they need wrkPromptCertificate to have run first.
 */
package com.dormerex.cyberlink;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dormerex.cyberlink.logic.AppEvent;
import com.dormerex.cyberlink.logic.AppEventType;
import com.dormerex.cyberlink.logic.SupportLog;
import com.dormerex.cyberlink.logic.UntrustedCertificateEx;

public class UntrustedSSLPromptActivity extends CoordinatedActivity {

	private UntrustedCertificateEx info;

	public UntrustedSSLPromptActivity() {
		super(R.string.cert_problem);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_untrusted_sslprompt);
	}

	@Override
	public void wrkPromptCertificate(UntrustedCertificateEx untrustedCert) {
		info = untrustedCert;	// save this for use by the button click handlers below

        TextView lblMsg1 = (TextView) findViewById(R.id.lblMsg1);
        String previousSig = new KeyValuePrefs(this).getTrustedCertSignature(info.serverAddr);
        String currentSig = info.certSignatureHex;

        // A null stored signature means this server was never trusted, so no warning is shown;
        // only a mismatch changes the message.
        if (previousSig != null && !previousSig.equals(currentSig)) {
            lblMsg1.setText(R.string.cert_has_changed);
            // ARGB value: fully opaque dark red.
            lblMsg1.setTextColor(0xFFBB0000);
        }

		TextView tv;
		tv = (TextView) findViewById(R.id.lblServer);
		tv.setText(untrustedCert.serverAddr);
		tv = (TextView) findViewById(R.id.lblSignature);
		tv.setText(untrustedCert.certFingerPrint);
	}

	public void onBtnCertDetails(View v) {
		Intent intent = new Intent(this, CertDetailsActivity.class);
		intent.putExtra("text", info.certDetails);
		startActivity(intent);
	}

	public void onBtnTrustAnyway(View v) {
        KeyValuePrefs keyValuePrefs = new KeyValuePrefs(this);
        try {
            // The signature is saved before ACCEPT_CERT is posted; if a NullPointerException is
            // thrown, CANCEL is posted instead.
            keyValuePrefs.setTrustedCertSignature(info.serverAddr, info.certSignatureHex);
            AppEvent appEvent = new AppEvent(AppEventType.ACCEPT_CERT);
            WorkerThread.instance.postAppEvent(appEvent);
        } catch (NullPointerException e) {
            SupportLog.log("The server address or cert signature were null!");
            SupportLog.log(e.getMessage());
            WorkerThread.instance.postAppEvent(AppEventType.CANCEL);
        }
	}

	public void onBtnAbort(View v) {
		WorkerThread.instance.postAppEvent(AppEventType.CANCEL);
	}

}
