/*
 * Numeric entry screen configured by the worker through wrkPromptForDigits, which sets the prompt,
 * length limits, masking, a prefilled rejected number and the cancel label. OK, or the keyboard's
 * Done action, checks the trimmed length against the limits. A valid number is posted as a DIGITS
 * event, and cancel posts DIGITS_CANCEL. Any edit hides the error label.
 */
package com.dormerex.cyberlink;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dormerex.cyberlink.logic.AppEvent;
import com.dormerex.cyberlink.logic.AppEventType;
import com.dormerex.cyberlink.logic.I18N;

public class DigitPromptActivity extends CoordinatedActivity implements TextView.OnEditorActionListener{

    /**
     * Both limits stay 0 until wrkPromptForDigits runs, and in that state only an empty entry
     * passes onBtnOK.
     */
    private int minDigits;
    private int maxDigits;

    public DigitPromptActivity(){
        super(R.string.digit_prompt_title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_digit_prompt);

        EditText txtDigits = (EditText)findViewById(R.id.txtDigits);
        txtDigits.setOnEditorActionListener(this);

        txtDigits.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            // Fires for programmatic setText as well as typing, which is why wrkPromptForDigits
            // sets its error only after setting the text.
            @Override public void afterTextChanged(Editable s) {
                showError(null);
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    @Override
    protected void onStart(){
        super.onStart();
        View v = findViewById(R.id.txtDigits);
        showSoftKeyboard(v);
    }

    public void showSoftKeyboard(final View view) {
        // Short delay before requesting focus and showing the keyboard
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If focus is refused the keyboard is not requested at all.
                if (view.requestFocus()) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 125);
    }

    @Override
    public void wrkPromptForDigits(String promptText, String suggestedNumber, int digitsMin, int digitsMax, String btnCancelOverride, boolean numberIsSecret) {
        this.minDigits = digitsMin;
        this.maxDigits = digitsMax;

        TextView lblPrompt = (TextView)findViewById(R.id.lblPrompt);
        lblPrompt.setText(promptText);

        EditText txtDigits = (EditText)findViewById(R.id.txtDigits);

        if(numberIsSecret){
            // The password variation masks the digits as they are typed.
            txtDigits.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        }else
        {
            txtDigits.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        // Typing is capped at digitsMax characters; the minimum is enforced only when OK is
        // pressed.
        txtDigits.setFilters(new InputFilter[] { new InputFilter.LengthFilter(digitsMax) });

        if(suggestedNumber != null){
            txtDigits.setText(suggestedNumber);
            txtDigits.setSelection(suggestedNumber.length());
            // A suggested number marks a rejected entry. The error is set after setText because
            // the text watcher has just hidden it.
            showError(I18N._T(R.string.number_was_not_accepted));
        }

        else{
            txtDigits.setText("");
            showError(null);
        }

        // Without an override the button keeps its current text, which may be a label left by an
        // earlier call.
        if(btnCancelOverride != null) {
            Button btnCancel = (Button)findViewById(R.id.btnCancel);
            btnCancel.setText(btnCancelOverride);
        }
    }

    private void showError(String textOrNull){
        TextView lblError = (TextView)findViewById(R.id.lblError);

        // INVISIBLE rather than GONE keeps the label's space, so the layout does not shift when
        // errors come and go.
        if(textOrNull != null && textOrNull.length() > 0){
            lblError.setVisibility(View.VISIBLE);
            lblError.setText(textOrNull);

        }else
        {
            lblError.setVisibility(View.INVISIBLE);
        }
    }

    public void onBtnOK(View v){
        EditText txtDigits = (EditText)findViewById(R.id.txtDigits);
        String digits = txtDigits.getText().toString().trim();

        // With min 4 and max 6, "123" shows the at-least error, "1234567" the cannot-exceed error,
        // and "1234" is posted.
        if(digits.length() < minDigits)
            showError(I18N._T(R.string.number_must_be_at_least_digits, minDigits));
        else
            if(digits.length() > maxDigits)
                showError(I18N._T(R.string.number_cannot_exceed_digits, maxDigits));
            else
            {
                AppEvent evt = new AppEvent(AppEventType.DIGITS);
                evt.digitsFromPrompt = digits;
                WorkerThread.instance.postAppEvent(evt);
            }
    }

    public void onBtnCancel(View v){
        WorkerThread.instance.postAppEvent(AppEventType.DIGITS_CANCEL);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done runs the same validation as the OK button; returning true consumes the action, and
        // other actions fall through to default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            onBtnOK(null);
            return true;
        }

        return false;
    }



}
