/*
 * Shows the string from the "text" extra in theText, passing the certificate-details title string
 * id to its CoordinatedActivity base.
 */
package com.dormerex.cyberlink;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class CertDetailsActivity extends CoordinatedActivity
{
	public CertDetailsActivity()
	{
		super(R.string.certificate_details_title);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cert_details);
		Intent intent = getIntent();
		
		// If the extra is missing, this is null and the view shows no text.
		String text = intent.getStringExtra("text");
		TextView view = findViewById(R.id.theText);
		view.setText(text);
	}
}
