/*
 * Collects the verification code and the new password twice, and enables the submit button only
 * while all three fields hold text. The click goes to ResetPasswordClickListener, which is given
 * this activity and its public fields. resultReceiver is registered at the end of onCreate and
 * removed in onDestroy. A successful reply passes the customer id and user name on to
 * LoginActivity; any other reply re-enables the button and shows an error dialog.
 */
package com.dalraria;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.diagnosis.Logger;
import app.diagnosis.PromptDialogs;
import app.dialog.ResetPasswordClickListener;
import app.model.ResetResultType;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Second step of a forgotten password: the code sent to the user's phone stands for the old
 * password. ResetPasswordClickListener submits the fields; the result comes back as the local
 * broadcast "ResetPasswordResult", and a reset password leads back to the login screen.
 */
public class ResetPasswordActivity extends BaseActivity {
    /**
     * Filled from the launching intent's extras in onCreate; a missing extra leaves it null.
     */
    public String resetUrl;
    public String userName;
    /**
     * Holds the typed verification code, not a real password. These three start empty and are
     * refreshed by the watcher on each edit.
     */
    public String oldPassword = "";
    public String newPassword = "";
    public String confirmPassword = "";
    public String customerId;
    public EditText codeEdit;
    public EditText newPasswordEdit;
    public EditText confirmPasswordEdit;
    public Button submitButton;

    /**
     * The reply is parsed only when code is 200, and content must be a JSON object whose "result"
     * string is compared with ResetResultType values. Malformed JSON or a non-object is only
     * logged and leaves result empty, so a 200 reply that cannot be parsed ends in the generic
     * dialog showing code 200.
     */
    public final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "code" extra reads as 0, which takes the error path.
            int code = intent.getIntExtra("code", 0);
            String content = intent.getStringExtra("content");
            String result = "";
            if (code == 200) {
                try {
                    result = ((JSONObject) new JSONTokener(content).nextValue()).optString("result");
                } catch (JSONException | ClassCastException e) {
                    Logger.error(getString(R.string.json_error) + content);
                }
            }
            // On success LoginActivity is started with the extras "customerId" and "username";
            // this screen is not finished and the button is left as it was.
            if (ResetResultType.RESET_SUCCESS.value.equals(result)) {
                Intent i = new Intent();
                i.putExtra("customerId", customerId);
                i.putExtra("username", userName);
                i.setClass(getApplicationContext(), LoginActivity.class);
                startActivity(i);
                return;
            }
            // Every failure re-enables the button so the user can retry. The dialog text is the
            // SMS-limit message, else the server body for a non-200 reply that has one, else the
            // formatted code with an empty detail; for example, 500 with an empty body shows the
            // format filled with 500.
            updateButtonState(ResetPasswordActivity.this, true, true);
            if (ResetResultType.SMS_lIMIT.value.equals(result)) {
                PromptDialogs.showErrorDialog(ResetPasswordActivity.this, R.string.forgot_sms_limit);
            } else if (code != 200 && content != null && !content.isEmpty()) {
                PromptDialogs.showErrorDialogMessage(ResetPasswordActivity.this, content);
            } else {
                PromptDialogs.showErrorDialogMessage(ResetPasswordActivity.this, getString(R.string.server_response_error_format, code, ""));
            }
        }
    };

    /**
     * enabled: whether the submit button takes taps; available: whether it looks ready.
     */
    public static void updateButtonState(ResetPasswordActivity activity, boolean enabled, boolean available) {
        // The two flags are independent: the watcher passes the same value for both, and the
        // receiver passes true for both after any failure.
        activity.submitButton.setEnabled(enabled);
        activity.submitButton.setBackground(activity.getDrawable(available ? R.drawable.register_button_available : R.drawable.register_button_unavailable));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        customerId = getIntent().getStringExtra("customerId");
        userName = getIntent().getStringExtra("userName");
        resetUrl = getIntent().getStringExtra("resetUrl");
        codeEdit = findViewById(R.id.forgot_code);
        newPasswordEdit = findViewById(R.id.forgot_new_password);
        confirmPasswordEdit = findViewById(R.id.forgot_confirm_password);
        submitButton = findViewById(R.id.forgot_submit);
        // The listener reads the fields at click time, so they follow the typing.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // All three fields are re-read whichever one changed, so the stored strings always
                // match the screen.
                oldPassword = codeEdit.getText().toString();
                newPassword = newPasswordEdit.getText().toString();
                confirmPassword = confirmPasswordEdit.getText().toString();
                // New and confirm passwords are not compared here. For example, code "1234", new
                // "abc" and confirm "" give false, so the button is disabled and greyed.
                boolean filled = !oldPassword.isEmpty() && !newPassword.isEmpty() && !confirmPassword.isEmpty();
                updateButtonState(ResetPasswordActivity.this, filled, filled);
            }
        };
        codeEdit.addTextChangedListener(watcher);
        newPasswordEdit.addTextChangedListener(watcher);
        confirmPasswordEdit.addTextChangedListener(watcher);
        // The watcher first runs on an edit, so the button starts disabled here.
        updateButtonState(this, false, false);
        submitButton.setOnClickListener(new ResetPasswordClickListener(this));
        // Registered only after the views and listener are set, so a reply never finds
        // submitButton null.
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter("ResetPasswordResult"));
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
        super.onDestroy();
    }
}
