/*
 * Edits the server and account stored for one key, identified by the "deviceAddr" extra. onStart
 * prefills both fields from KeyValuePrefs, and save writes them back. Saving runs when Done is
 * pressed on either field or when Submit is tapped; Back leaves without saving.
 */
package com.dormerex.cyberlink;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class MoveKeyActivity extends ActivityWithActionBar implements TextView.OnEditorActionListener {
    public MoveKeyActivity() {
        super(R.string.move);
    }

    private String deviceAddr;
    private KeyValuePrefs prefs;
    private String oldServer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_move_key);

        this.deviceAddr = getIntent().getStringExtra("deviceAddr");
        this.prefs = new KeyValuePrefs(this);
        ((EditText) findViewById(R.id.serverName)).setOnEditorActionListener(this);
        ((EditText) findViewById(R.id.accountName)).setOnEditorActionListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        ServerAccount account = prefs.getAccountForKey(deviceAddr);
        if (account != null) {
            EditText serverView = (EditText) findViewById(R.id.serverName);
            oldServer = account.Server;
            // oldServer stays null when no account or server is stored, and that decides whether
            // save can fall back to it.
            if (oldServer != null) serverView.setText(oldServer);

            EditText accountView = (EditText) findViewById(R.id.accountName);
            if (account.Account != null) accountView.setText(account.Account);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done on either field saves and finishes, returning to the screen below instead of
        // starting MainActivity as Submit does; other editor actions are left to the default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            save();
            finish();
            return true;
        }

        return false;
    }

    private void save() {
        String serverName = ((EditText) findViewById(R.id.serverName)).getText().toString().trim();

        String accountName = ((EditText) findViewById(R.id.accountName)).getText().toString().trim();

        // Fall back to the previous server if none was entered
        if (serverName.equals("")) serverName = oldServer;

        // Save server and account information
        ServerAccount account = new ServerAccount();
        account.Server = serverName;
        account.Account = accountName;

        // Nothing is saved when no server is available, that is, the input is blank and there is
        // no old server, or when both fields end up empty. Example: with a blank server, account
        // "x" and old server "s", the saved pair is s/x.
        if (serverName != null && (!serverName.equals("") || !accountName.equals(""))) {
            prefs.setAccountForKey(deviceAddr, account);
        }
    }

    public void onBtnSubmit(View w) {
        save();
        startActivity(new Intent(MoveKeyActivity.this, MainActivity.class));
        finish();
    }
}
