/*
 * Handles a lock login by collecting a login and password and posting an AUTHENTICATE_USER event
 * to WorkerThread. It can also save those credentials, encrypted with an AES key in
 * AndroidKeyStore that strong biometrics must unlock. Submitting a new login while biometrics are
 * available opens a dialog. Its save choice creates a key per server-and-account alias and prompts
 * in mode 1; on success it stores the ciphertext and IV, then posts the login. The biometrics
 * button prompts in mode 2 and, on success, fills the fields from the decrypted data. One shared
 * prompt callback reads mode to tell the two paths apart.
 */
package com.dormerex.cyberlink;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.dormerex.cyberlink.logic.AppEvent;
import com.dormerex.cyberlink.logic.AppEventType;
import com.dormerex.cyberlink.logic.I18N;
import com.dormerex.cyberlink.logic.SupportLog;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class LockLoginActivity extends CoordinatedActivity implements TextView.OnEditorActionListener {
    /**
     * True makes the next submit offer the save dialog. It is cleared only after a successful
     * biometric restore, and every shown error sets it back to true.
     */
    private boolean newLogin = true;

    public LockLoginActivity() {
        super(R.string.locks);
    }

    /**
     * Server plus account, used as the keystore alias suffix so each pair has its own key. For
     * example, server "s" and account "a" give the alias "lock_admin_mode_sa". It is set in
     * onCreate, and onBtnBiometrics depends on it.
     */
    public static String serverAccount;

    private BiometricPrompt biometricPrompt;
    /**
     * 1 means the save (encrypt) path and 2 means the restore (decrypt) path. It is set just
     * before each prompt and read in the callback. While it is still 0, a success only hides the
     * error view.
     */
    private int mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lock_auth);

        KeyValuePrefs prefs = new KeyValuePrefs(this);
        serverAccount = prefs.getServer() + prefs.getAccount();

        TextView txtLogin = findViewById(R.id.account);
        // Appends the account to whatever label text the layout already holds.
        txtLogin.setText(txtLogin.getText() + " " + prefs.getAccount());
        ((EditText) findViewById(R.id.password)).setOnEditorActionListener(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The button is shown only if an IV is stored for this server and account, which marks
            // that a save finished, and biometrics report success.
            if (getData("secure_lock_admin") == null || BiometricManager.from(LockLoginActivity.this).canAuthenticate() != BiometricManager.BIOMETRIC_SUCCESS) {
                SupportLog.log("Hiding button");
                findViewById(R.id.btnBiometrics).setVisibility(View.GONE);
            }

            // Callbacks run on the main executor, so they can update views directly.
            biometricPrompt = new BiometricPrompt(LockLoginActivity.this, ContextCompat.getMainExecutor(LockLoginActivity.this),  new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    displayError(errString.toString());
                }

                @Override
                public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);

                    findViewById(R.id.errTxtView).setVisibility(View.GONE);

                    try {
                        if (mode == 1) {
                            // The decrypt path splits at the first "-" only. A stored "bob-pa-ss"
                            // therefore comes back as login "bob" and password "pa-ss".
                            String toEncrypt = login + "-" + password;

                            BiometricPrompt.CryptoObject cryptoObject = result.getCryptoObject();

                            if (cryptoObject != null) {
                                Cipher cipher = cryptoObject.getCipher();
                                if (cipher != null) {
                                    byte[] encrypted = cipher.doFinal(toEncrypt.getBytes());
                                    saveData("lock_admin_data", encrypted);
                                    // The IV that encrypt-mode init picked is needed to decrypt,
                                    // and its presence is what shows the biometrics button, so it
                                    // is stored only with the ciphertext.
                                    saveData("secure_lock_admin", cipher.getIV());

                                    // After saving, the login is posted just as the plain choice
                                    // posts it. If the prompt is cancelled, onAuthenticationError
                                    // shows the error and no login is posted.
                                    AuthenticateUser(lockID);
                                }
                            }
                        }
                        else if (mode == 2) {
                            // If no cipher comes back, dec stays empty and "" splits into one
                            // element. Reading splitVal[1] then throws, and the outer catch shows
                            // that as an error.
                            byte[] dec = new byte[0];
                            BiometricPrompt.CryptoObject cryptoObject = result.getCryptoObject();

                            if (cryptoObject != null) {
                                Cipher cipher = cryptoObject.getCipher();
                                if (cipher != null) {
                                    try {
                                        // Decrypts with the IV that onBtnBiometrics passed to
                                        // init.
                                        dec = cipher.doFinal(getData("lock_admin_data"));
                                    } catch (Exception ex) {
                                        SupportLog.log(ex.getMessage());
                                        // Shown as the error below instead of splitting nothing.
                                        throw ex;
                                    }
                                }
                            }

                            String decrypted = new String(dec, StandardCharsets.UTF_8);

                            String[] splitVal = decrypted.split("-", 2);

                            ((EditText)findViewById(R.id.login)).setText(splitVal[0]);
                            ((EditText)findViewById(R.id.password)).setText(splitVal[1]);

                            // The fields now hold saved values, so the next submit posts directly
                            // instead of offering to save them again.
                            newLogin = false;
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        displayError(ex.getMessage());
                    }
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();

                    // A finger that does not match lands here. displayError also resets newLogin.
                    displayError("Authentication failed");
                }
            });
        }
        else
            //Hide the button
            findViewById(R.id.btnBiometrics).setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        // Back leaves for MainActivity and finishes this screen, instead of returning to whatever
        // started it.
        RequestModeActivity.firstDisplay = true;
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * login and password are set on submit and encrypted by the save callback. lockID is set by
     * LockReadyActivity.wrkLockReady and sent with AUTHENTICATE_USER.
     */
    public static String login;
    public static String password;
    public static String lockID;

    /**
     * Only strong biometrics are allowed, which matches the key that requires user authentication.
     * The library requires a negative button when device credentials are not allowed.
     */
    final BiometricPrompt.PromptInfo promptInfo =
            new BiometricPrompt.PromptInfo.Builder()
                    .setAllowedAuthenticators(BIOMETRIC_STRONG)
                    .setTitle("Waiting for authentication")
                    .setDescription("Please scan your fingerprint")
                    .setNegativeButtonText("Cancel")
                    .build();

    public void onBtnSubmit(View view) {
        login = ((EditText)findViewById(R.id.login)).getText().toString().trim();
        password = ((EditText)findViewById(R.id.password)).getText().toString().trim();

        // The dialog appears only on API 23+, for a login not restored from biometrics, with
        // biometrics available. Every other case posts the login straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && newLogin && BiometricManager.from(LockLoginActivity.this).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(LockLoginActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);

            alertDialog.setTitle(R.string.save_password);
            // It cannot be dismissed, so one of the two buttons always decides the path.
            alertDialog.setCancelable(false);

            // The plain choice posts the login without saving anything.
            alertDialog.setPositiveButton(R.string.standard_mode, (dialog, which) -> {
                AuthenticateUser(lockID);
            });

            alertDialog.setNegativeButton(R.string.admin_mode, (dialog, which) -> {
                try {
                    // Generating under an existing alias replaces that key, so earlier saved data
                    // can no longer be read. A completed save overwrites both the IV and the data.
                    // Block mode and padding must match getCipher, or init fails.
                    SecretKey secretKey = generateSecretKey(new KeyGenParameterSpec.Builder("lock_admin_mode_" + serverAccount,  KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_CBC).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).setUserAuthenticationRequired(true).build());

                    // Must be AES/CBC/PKCS7 to match the key's spec.
                    Cipher cipher = getCipher();

                    if (cipher != null) {
                        // Encrypt-mode init picks a fresh random IV, stored once the prompt succeeds.
                        cipher.init(Cipher.ENCRYPT_MODE, secretKey);

                        mode = 1;

                        biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));
                    }
                } catch ( NoSuchPaddingException | InvalidKeyException | NoSuchProviderException | NoSuchAlgorithmException | InvalidAlgorithmParameterException exception) {
                    SupportLog.log(exception.getMessage());

                    displayError("Unable to save login, consult the tech support log for more details");
                }
            });

            AlertDialog alert = alertDialog.create();
            alert.show();
        }
        else
            AuthenticateUser(lockID);
    }

    /**
     * The event carries only the lock ID set here.
     */
    private void AuthenticateUser(String lastLockID) {
        AppEvent evt = new AppEvent(AppEventType.AUTHENTICATE_USER);
        evt.lastLockID = lastLockID;

        WorkerThread.instance.postAppEvent(evt);
    }

    public void onBtnBiometrics(View view) {
        try {
            // It stays null below API 23, so the button then does nothing.
            Cipher cipher = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cipher = getCipher();
                if (cipher != null) {
                    // A null IV makes IvParameterSpec throw; the catch below shows it as an error.
                    byte[] iv = getData("secure_lock_admin");

                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    // AndroidKeyStore must be loaded, with null, before keys can be read.
                    keyStore.load(null);
                    // init throws if the key is missing or the keystore has invalidated it. That
                    // error is shown by the catch below.
                    SecretKey secretKey = (SecretKey) keyStore.getKey("lock_admin_mode_" + serverAccount, null);
                    IvParameterSpec ivSpec = new IvParameterSpec(iv);

                    // Decryption needs the same IV that encryption used.
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
                }
            }

            if (cipher != null){
                mode = 2;

                biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));
            }
        }
        catch (Exception ex) {
            SupportLog.log(ex.getMessage());
            displayError(ex.getMessage());
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done on the password keyboard finishes the activity; it does not submit.
        if(actionId == EditorInfo.IME_ACTION_DONE){
            finish();
            return true;
        }

        return false;
    }

    @Override
    public void wrkLockActivityError(String error) {
        newLogin = true;

        TextView errorView = findViewById(R.id.errTxtView);

        if (error != null) {
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(error);
        }
        else
            errorView.setVisibility(View.GONE);
    }

    /**
     * Returns null below API 23. The only caller runs on API 23+.
     */
    private SecretKey generateSecretKey(KeyGenParameterSpec keyGenParameterSpec) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyGenerator.init(keyGenParameterSpec);
            return keyGenerator.generateKey();
        } else {
            SupportLog.log("API is too low for biometric authentication.");
        }
        return null;
    }

    private Cipher getCipher() throws NoSuchPaddingException, NoSuchAlgorithmException {
        Cipher cipher = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } else {
            SupportLog.log("API is too low for biometric authentication.");
        }

        return cipher;
    }

    /**
     * The entry is keyed by name plus server and account, recomputed from prefs on each call. The
     * IV and ciphertext are therefore stored per pair, like the key alias.
     */
    private void saveData(String name, byte[] data) {
        KeyValuePrefs prefs = new KeyValuePrefs(this);

        prefs.setLockAdminData(name, data, prefs.getServer() + prefs.getAccount());
    }

    private byte[] getData(String name) {
        KeyValuePrefs prefs = new KeyValuePrefs(this);

        return prefs.getLockAdminData(name, prefs.getServer() + prefs.getAccount());
    }

    /**
     * Wraps the message in the error_message template and resets newLogin, so any failure lets the
     * next submit offer saving again.
     */
    private void displayError(String error) {
        newLogin = true;

        TextView errorView = findViewById(R.id.errTxtView);

        errorView.setVisibility(View.VISIBLE);
        errorView.setText(I18N._T(R.string.error_message, error));
    }
}
