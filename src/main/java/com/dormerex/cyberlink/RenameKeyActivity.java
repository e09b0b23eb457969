/*
 * Renames a key. onCreate reads the deviceId extra and fills the field with the key's current
 * alias from KeyValuePrefs; onBtnSubmit stores the trimmed text as the manual alias and goes back
 * to the key list.
 */
package com.dormerex.cyberlink;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Edits the name shown for the key whose deviceId came in the intent.
 */
public class RenameKeyActivity extends ActivityWithActionBar {
    public RenameKeyActivity() {
        super(R.string.rename);
    }

    private String deviceId;
    private KeyValuePrefs prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rename_key);

        this.deviceId = getIntent().getStringExtra("deviceId");
        this.prefs = new KeyValuePrefs(this);
        ((EditText) findViewById(R.id.keyName)).setText(prefs.getDeviceAlias(deviceId));
    }

    public void onBtnSubmit(View w) {
        String name = ((EditText) findViewById(R.id.keyName)).getText().toString().trim();
        prefs.setDeviceManualAlias(deviceId, name);
        // MainActivity rebuilds its list from prefs in onStart, so the new name shows there.
        startActivity(new Intent(RenameKeyActivity.this, MainActivity.class));
        finish();
    }
}
