/*
 * Collects the old password and a new one entered twice, checks them locally, and hands them with
 * a saved token to a PasswordResetRunnable on a worker thread. Three text watchers strip line
 * breaks from each field and restyle the submit button whenever any field changes. A click
 * validates in a fixed order, derives the reset endpoint from the saved auth URL, disables the
 * button and starts the thread. The activity itself is passed as the BaseCallback, and
 * onSessionExpired is the shown path that enables the button again. A static helper can show a
 * sized loading dialog, and ChangePassDismissListener handles its dismissal.
 */
package com.dalraria;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import app.util.AppUtils;

import app.dialog.ChangePassDismissListener;
import app.core.LoadingDialog;
import app.callback.BaseCallback;
import net.alletec.HeartbeatTask;
import app.diagnosis.ApiContext;
import app.diagnosis.Logger;
import app.core.util.PasswordResetRunnable;
import app.diagnosis.PromptDialogs;

import java.util.HashMap;

public class ChangePasswordActivity extends BaseActivity implements BaseCallback {
    /**
     * Bound in onCreate; the static helpers below dereference these fields, so they need an
     * activity whose onCreate has run.
     */
    public EditText oldPasswordField;
    public EditText newPasswordField;
    public EditText confirmPasswordField;
    public Button submitButton;
    /**
     * Replaced with a fresh ApiContext on each submit and handed to the worker thread.
     */
    public ApiContext passwordResetTask;

    /**
     * Only swaps the background drawable: the available look when all three fields are non-empty,
     * the unavailable look otherwise. The enabled state is left alone, so an empty field is still
     * caught by the click handler's checks.
     */
    public static void updateSubmitButton(ChangePasswordActivity changePasswordActivity) {
        String oldPassword = changePasswordActivity.oldPasswordField.getText().toString();
        String newPassword = changePasswordActivity.newPasswordField.getText().toString();
        String confirmPassword = changePasswordActivity.confirmPasswordField.getText().toString();
        if(!TextUtils.isEmpty(oldPassword) && !TextUtils.isEmpty(newPassword) && !TextUtils.isEmpty(confirmPassword)) {
            changePasswordActivity.submitButton.setBackground(changePasswordActivity.getDrawable(R.drawable.register_button_available));
        }
        else {
            changePasswordActivity.submitButton.setBackground(changePasswordActivity.getDrawable(R.drawable.register_button_unavailable));
        }
    }

    /**
     * useLoadingStyle picks R.style.loading_dialog when true and R.style.loading_process_dialog
     * when false.
     */
    public static void showProgressDialog(ChangePasswordActivity changePasswordActivity, boolean useLoadingStyle) {
        Dialog dialog = new LoadingDialog(changePasswordActivity, (useLoadingStyle ? R.style.loading_dialog : R.style.loading_process_dialog));
        Window window = dialog.getWindow();
        if(window != null) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            // The dialog is 85% of the screen width and three fifths of that tall; on a
            // 1080-pixel-wide display that is 918 by 550, since 918 * 3 / 5 truncates 550.8.
            int width = (int) (changePasswordActivity.getResources().getDisplayMetrics().widthPixels * 0.85);
            attributes.width = width;
            attributes.height = width * 3 / 5;
            window.setGravity(Gravity.CENTER);
            window.setAttributes(attributes);
        }

        // show() can throw BadTokenException when the activity's window is no longer valid; that
        // is logged instead of crashing.
        try {
            dialog.show();
        }
        catch(WindowManager.BadTokenException e) {
            Logger.error(changePasswordActivity.getString(R.string.bad_token) + e.getMessage());
        }

        // The dismiss listener is set after show(), even when show() threw.
        dialog.setOnDismissListener(new ChangePassDismissListener(changePasswordActivity));
    }

    @Override
    public void onSessionExpired() {
        // Undoes the setEnabled(false) done on submit, so the user can try again.
        this.submitButton.setEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_change_password);
        this.setSupportActionBar(this.findViewById(R.id.toolbar));
        ActionBar actionBar = this.getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        this.oldPasswordField = this.findViewById(R.id.oldpassword_input);
        this.newPasswordField = this.findViewById(R.id.newpassword_input);
        this.confirmPasswordField = this.findViewById(R.id.confirm_input);
        // Each watcher removes line breaks as they are typed or pasted. setText inside
        // onTextChanged fires the watcher again, but the second pass finds no newline, so the
        // recursion stops after one round.
        this.oldPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = ChangePasswordActivity.this.oldPasswordField.getText().toString();
                if(text.contains("\n")) {
                    ChangePasswordActivity.this.oldPasswordField.setText(text.replace("\n", ""));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every change, including the one caused by the newline removal.
                ChangePasswordActivity.updateSubmitButton(ChangePasswordActivity.this);
            }
        });
        // Same newline stripping and button restyling as the watcher above.
        this.newPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = ChangePasswordActivity.this.newPasswordField.getText().toString();
                if(text.contains("\n")) {
                    ChangePasswordActivity.this.newPasswordField.setText(text.replace("\n", ""));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                ChangePasswordActivity.updateSubmitButton(ChangePasswordActivity.this);
            }
        });
        // Same newline stripping and button restyling as the two watchers above.
        this.confirmPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = ChangePasswordActivity.this.confirmPasswordField.getText().toString();
                if(text.contains("\n")) {
                    ChangePasswordActivity.this.confirmPasswordField.setText(text.replace("\n", ""));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                ChangePasswordActivity.updateSubmitButton(ChangePasswordActivity.this);
            }
        });
        this.submitButton = this.findViewById(R.id.submit_button);
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String token;
                int maxPasswordLen;
                // Hides the soft keyboard of whichever view has focus; with no focused view or no
                // input service it is left as is.
                InputMethodManager inputManager = (InputMethodManager)ChangePasswordActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                View focusedView = ChangePasswordActivity.this.getCurrentFocus();
                if(focusedView != null && inputManager != null) {
                    inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                }

                String oldPassword = ChangePasswordActivity.this.oldPasswordField.getText().toString();
                String newPassword = ChangePasswordActivity.this.newPasswordField.getText().toString();
                String confirmPassword = ChangePasswordActivity.this.confirmPasswordField.getText().toString();
                // Checks run in a fixed order and stop at the first failure with one error dialog:
                // empty old, empty new, empty confirmation, old too long, new too long, mismatch.
                if(oldPassword.isEmpty()) {
                    PromptDialogs.showErrorDialog(ChangePasswordActivity.this, R.string.error_checkpassword_empty);
                    return;
                }

                if(newPassword.isEmpty()) {
                    PromptDialogs.showErrorDialog(ChangePasswordActivity.this, R.string.error_newpassword_empty);
                    return;
                }

                if(confirmPassword.isEmpty()) {
                    PromptDialogs.showErrorDialog(ChangePasswordActivity.this, R.string.error_confirmpassword_empty);
                    return;
                }

                // 64 characters is the most either password may have. The confirmation's length is
                // not checked on its own, but any confirmation longer than an accepted new
                // password fails the mismatch check below.
                maxPasswordLen = 64;
                if(oldPassword.length() > maxPasswordLen) {
                    PromptDialogs.showErrorDialog(ChangePasswordActivity.this, R.string.error_checkpassword_long);
                    return;
                }

                if(newPassword.length() > maxPasswordLen) {
                    PromptDialogs.showErrorDialog(ChangePasswordActivity.this, R.string.error_newpassword_long);
                    return;
                }

                // compareTo is 0 only for identical strings, so the match is exact and
                // case-sensitive; "Abc" against "abc" is a mismatch.
                if(newPassword.compareTo(confirmPassword) != 0) {
                    PromptDialogs.showErrorDialog(ChangePasswordActivity.this, R.string.password_mismatch);
                    return;
                }

                // Missing TOKEN or AUTHURL entries become empty strings, and either empty value
                // stops the submit with a credential error.
                HashMap<String, String> credentials = (HashMap)AppUtils.getSavedParams();
                if(credentials.containsKey("TOKEN")) {
                    token = credentials.get("TOKEN");
                }
                else {
                    token = "";
                }

                String authUrl = credentials.containsKey("AUTHURL") ? credentials.get("AUTHURL") : "";
                if("".equals(token) || ("".equals(authUrl))) {
                    PromptDialogs.showErrorDialog(ChangePasswordActivity.this, R.string.error_auth_credential);
                    return;
                }

                // The last path segment of the auth URL is replaced with resetpassword:
                // "a/b/login" becomes "a/b/resetpassword". A URL with no slash is used unchanged.
                int index = authUrl.lastIndexOf("/");
                if (index != -1) {
                    authUrl = authUrl.substring(0, index);
                    authUrl = authUrl + "/resetpassword";
                }

                ChangePasswordActivity.this.passwordResetTask = new ApiContext(ChangePasswordActivity.this.getApplicationContext());
                HeartbeatTask.tokenReported = true;
                // The button is disabled before the thread starts, so a second tap cannot start a
                // second reset while the first is running.
                ChangePasswordActivity.this.submitButton.setEnabled(false);
                // The activity is passed as the runnable's callback, along with the token, the
                // derived URL and both passwords.
                new Thread(new PasswordResetRunnable(ChangePasswordActivity.this.passwordResetTask, authUrl, ChangePasswordActivity.this, token, oldPassword, newPassword)).start();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen; every item, handled or not, is reported as handled.
        if(item.getItemId() == android.R.id.home) {
            this.finish();
        }

        return true;
    }
}
