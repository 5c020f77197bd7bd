/*
 * Collects a six-digit one-time code in six single-character fields, sends it with the credentials
 * and token handed over by the launching Intent, and routes the server's answer. onCreate copies
 * the Intent extras into fields and wires key and text listeners so focus steps forward as digits
 * are typed and back as they are deleted. The submit button joins the digits and calls
 * ApiContext.login with this activity as the callback; onUserValidated then, on the UI thread,
 * either saves the session settings and opens the main screen or shows an error and clears the
 * digits. The lost-phone link opens a recovery dialog whose outcome arrives in onSmsResult, which
 * on success restarts OtpActivity. The DEL listeners share lastKeyTime, so a handled DEL in one
 * field briefly suppresses DEL handling in every field.
 */
package com.dalraria;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import app.util.AppUtils;
import androidx.appcompat.widget.Toolbar;

import app.dialog.AppConfig;
import app.dialog.BindingDialog;
import app.dialog.ClipboardOtpListener;
import app.dialog.RecoverOtpKeyDialog;
import app.callback.LoginCallback;
import app.callback.SmsResultCallback;
import app.diagnosis.ApiContext;
import app.diagnosis.Logger;
import app.diagnosis.PromptDialogs;
import app.model.AuthType;
import app.model.ErrorCode;
import app.model.LoginUiStyle;

import com.dalraria.view.LoadingButton;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The activity implements both callback interfaces, so it receives login results and recovery-SMS
 * results itself; onUserValidated and onSmsResult post their work with runOnUiThread before
 * touching any view.
 */
public class OtpCodeVerify extends BaseActivity implements LoginCallback, SmsResultCallback {

    /**
     * One field per digit, in reading order: the text watchers move focus along this order, and
     * the submit handler concatenates the fields in the same order.
     */
    public EditText codeDigit1;
    public EditText codeDigit2;
    public EditText codeDigit3;
    public EditText codeDigit4;
    public EditText codeDigit5;
    public EditText codeDigit6;
    /**
     * Its loading flag marks a request in flight; the click handler returns early while it is set,
     * so repeated taps cannot start a second login.
     */
    public LoadingButton loginButton;

    /**
     * These values are copied from the launching Intent in onCreate. The strings default to empty
     * rather than null, so the isEmpty checks in onCreate and in the submit handler still work
     * when an extra is absent.
     */
    public boolean hiddenLostPhone = false;
    public String otpMiddleToken = "";
    public String customerId = "";
    public String username = "";
    public String password = "";
    public String url = "";
    public String identityProvider = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.otp_code_verify);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // Each string extra is read only when present, so an absent key keeps the empty default;
        // hiddenLostPhone falls back to false, which leaves the lost-phone link visible.
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("otpMiddleToken")) {
                this.otpMiddleToken = intent.getStringExtra("otpMiddleToken");
            }
            hiddenLostPhone = intent.getBooleanExtra("hiddenLostPhone", false);
            if (intent.hasExtra("user"))
                this.username = intent.getStringExtra("user");

            if (intent.hasExtra("password"))
                this.password = intent.getStringExtra("password");

            if (intent.hasExtra("customerId"))
                this.customerId = intent.getStringExtra("customerId");

            if (intent.hasExtra("url"))
                this.url = intent.getStringExtra("url");

            if (intent.hasExtra("user"))
                this.username = intent.getStringExtra("user");

            if (intent.hasExtra("identityProvider"))
                this.identityProvider = intent.getStringExtra("identityProvider");

        }

        codeDigit1 = findViewById(R.id.codeDigit1);
        codeDigit2 = findViewById(R.id.codeDigit2);
        codeDigit3 = findViewById(R.id.codeDigit3);
        codeDigit4 = findViewById(R.id.codeDigit4);
        codeDigit5 = findViewById(R.id.codeDigit5);
        codeDigit6 = findViewById(R.id.codeDigit6);

        // Long press is turned off on all six fields, so holding a digit field does not bring up
        // its text-selection actions.
        codeDigit1.setLongClickable(false);
        codeDigit2.setLongClickable(false);
        codeDigit3.setLongClickable(false);
        codeDigit4.setLongClickable(false);
        codeDigit5.setLongClickable(false);
        codeDigit6.setLongClickable(false);

        // On DEL, an empty codeDigit2 hands focus back to codeDigit1, while a filled one is
        // cleared; clearing also fires this field's text watcher, which moves focus back as well.
        codeDigit2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // The listener does not check the key action, so both the down and the up event of
                // one press reach it. For example, a down at t=1000 is handled and sets
                // lastKeyTime to 1000; an up at t=1050 fails the 50 > 100 test and is skipped, so
                // one press acts once.
                if ((System.currentTimeMillis() - lastKeyTime > keyDelayMs) && keyCode == KeyEvent.KEYCODE_DEL) {
                    if (codeDigit2.getText().length() == 0) {
                        codeDigit2.clearFocus();
                        codeDigit1.requestFocus();
                    } else if (codeDigit2.getText().length() > 0) {
                        codeDigit2.setText("");
                    }

                    lastKeyTime = System.currentTimeMillis();
                }

                // Returning false leaves the event unconsumed, so the field's own key handling
                // still runs after this listener.
                return false;
            }
        });

        // This is the same DEL handling as for codeDigit2, shifted by one field: an empty
        // codeDigit3 sends focus to codeDigit2, and a filled one is cleared.
        codeDigit3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if ((System.currentTimeMillis() - lastKeyTime > keyDelayMs) && keyCode == KeyEvent.KEYCODE_DEL) {
                    if (codeDigit3.getText().length() == 0) {
                        codeDigit3.clearFocus();
                        codeDigit2.requestFocus();
                    } else if (codeDigit3.getText().length() > 0) {
                        codeDigit3.setText("");
                    }
                    lastKeyTime = System.currentTimeMillis();
                }
                return false;
            }
        });
        codeDigit4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if ((System.currentTimeMillis() - lastKeyTime > keyDelayMs) && keyCode == KeyEvent.KEYCODE_DEL) {
                    if (codeDigit4.getText().length() == 0) {
                        codeDigit4.clearFocus();
                        codeDigit3.requestFocus();
                    } else if (codeDigit4.getText().length() > 0) {
                        codeDigit4.setText("");
                    }
                    lastKeyTime = System.currentTimeMillis();
                }
                return false;
            }
        });
        codeDigit5.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if ((System.currentTimeMillis() - lastKeyTime > keyDelayMs) && keyCode == KeyEvent.KEYCODE_DEL) {
                    if (codeDigit5.getText().length() == 0) {
                        codeDigit5.clearFocus();
                        codeDigit4.requestFocus();
                    } else if (codeDigit5.getText().length() > 0) {
                        codeDigit5.setText("");
                    }
                    lastKeyTime = System.currentTimeMillis();
                }
                return false;
            }
        });
        codeDigit6.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if ((System.currentTimeMillis() - lastKeyTime > keyDelayMs) && keyCode == KeyEvent.KEYCODE_DEL) {
                    if (codeDigit6.getText().length() == 0) {
                        codeDigit6.clearFocus();
                        codeDigit5.requestFocus();
                    } else if (codeDigit6.getText().length() > 0) {
                        codeDigit6.setText("");
                    }
                    lastKeyTime = System.currentTimeMillis();
                }
                return false;
            }
        });
        // The text watchers do the forward and backward focus moves; only afterTextChanged is
        // used, and it looks at the resulting length, not at what was typed.
        codeDigit1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // codeDigit1 has no earlier field, so its watcher only moves focus forward when it
                // holds one character.
                if (editable.length() == 1) {
                    codeDigit1.clearFocus();
                    codeDigit2.requestFocus();
                }
            }
        });

        codeDigit2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A length of 1 means a digit was entered, so focus goes to codeDigit3; a length
                // of 0, including the setText("") done by the DEL listener, sends focus back to
                // codeDigit1.
                if (editable.length() == 1) {
                    codeDigit2.clearFocus();
                    codeDigit3.requestFocus();
                }
                if (editable.length() == 0) {
                    codeDigit2.clearFocus();
                    codeDigit1.requestFocus();
                }
            }
        });

        codeDigit3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() == 1) {
                    codeDigit3.clearFocus();
                    codeDigit4.requestFocus();
                }
                if (editable.length() == 0) {
                    codeDigit3.clearFocus();
                    codeDigit2.requestFocus();
                }
            }
        });

        codeDigit4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() == 1) {
                    codeDigit4.clearFocus();
                    codeDigit5.requestFocus();
                }
                if (editable.length() == 0) {
                    codeDigit4.clearFocus();
                    codeDigit3.requestFocus();
                }
            }
        });

        codeDigit5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() == 1) {
                    codeDigit5.clearFocus();
                    codeDigit6.requestFocus();
                }
                if (editable.length() == 0) {
                    codeDigit5.clearFocus();
                    codeDigit4.requestFocus();
                }
            }
        });

        codeDigit6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // codeDigit6 is the last field, so filling it leaves focus in place for the submit
                // tap; only emptying it moves focus back to codeDigit5.
                if (editable.length() == 0) {
                    codeDigit6.clearFocus();
                    codeDigit5.requestFocus();
                }
            }
        });

        TextView lostPhone = findViewById(R.id.lostPhone);
        // INVISIBLE keeps the link's layout space, and no click listener is attached while it is
        // hidden.
        if (hiddenLostPhone) {
            lostPhone.setVisibility(View.INVISIBLE);
        } else {
            lostPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OtpCodeVerify.showLostPhoneDialog(OtpCodeVerify.this);
                }
            });
        }


        this.loginButton = findViewById(R.id.submitButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If a login is already running, the tap is ignored, so no second request is sent
                // with the same code.
                if (loginButton.loading)
                    return;
                // An empty field contributes nothing to the string; for example, digits 1,2,3,4,5
                // with codeDigit6 left empty produce "12345", which has a length of 5.
                String code = String.format("%s%s%s%s%s%s",
                        codeDigit1.getText(),
                        codeDigit2.getText(),
                        codeDigit3.getText(),
                        codeDigit4.getText(),
                        codeDigit5.getText(),
                        codeDigit6.getText());

                // Any total other than six characters, such as the five-character example above,
                // shows an error and sends no request.
                if (code.length() != 6) {
                    PromptDialogs.showErrorDialog(OtpCodeVerify.this, R.string.otpVerifyCodeError);
                    return;
                }
                loginButton.startLoading();

                ApiContext apiContext = new ApiContext(OtpCodeVerify.this);
                HashMap<String, String> headers = new HashMap<>();
                // The identityProvider header is added only when the launching Intent supplied a
                // non-empty value; otherwise the header map stays empty.
                if (!identityProvider.isEmpty())
                    headers.put("identityProvider", identityProvider);
                // The code is sent with the stored customer, credentials, URL and the token from
                // the launching screen. The activity passes itself as the callback, so the outcome
                // comes back through the callback methods further down in this class.
                apiContext.login(customerId, password, username, url, null, OtpCodeVerify.this,
                        code, otpMiddleToken, true, LoginUiStyle.USERNAME_ONLY_UI, false, null, headers, null, null);
            }
        });

        // This check runs after all views are wired: a missing token, user, customer or URL shows
        // an error dialog but does not close the screen.
        if (otpMiddleToken.isEmpty() || username.isEmpty() || customerId.isEmpty() || url.isEmpty()) {
            PromptDialogs.showErrorDialog(this, R.string.otpUnknownErrorMessage);
        }

        // The first field takes focus before the keyboard timer fires, so the keyboard that opens
        // types into codeDigit1.
        codeDigit1.requestFocus();
        // Opens the soft keyboard 200 ms after setup, once the first field has focus. This runs on
        // the Timer's background thread, not the UI thread; the timer ends after its one task.
        final Timer keyboardTimer = new Timer();
        keyboardTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
                keyboardTimer.cancel();
            }
        }, 200);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow clears the digits and closes the screen. The method returns true for every
        // menu item, so no item reaches the superclass handler.
        if (item.getItemId() == android.R.id.home) {
            clearFields();
            finish();
        }
        return true;
    }

    /**
     * lastKeyTime is shared by all five DEL listeners and starts at 0, so the first DEL always
     * passes the keyDelayMs window of 100 ms.
     */
    public long lastKeyTime = 0;
    public final Integer keyDelayMs = 100;

    /**
     * Each setText("") fires that field's watcher, and the watchers move focus back along the
     * fields; the two final calls make codeDigit1 the focused field whatever order those moves
     * took.
     */
    public final void clearFields() {
        codeDigit1.setText("");
        codeDigit2.setText("");
        codeDigit3.setText("");
        codeDigit4.setText("");
        codeDigit5.setText("");
        codeDigit6.setText("");

        codeDigit6.clearFocus();
        codeDigit1.requestFocus();
    }

    /**
     * This static wrapper is what onUserValidated calls to clear the digits after any non-zero
     * result.
     */
    public static void resetFields(OtpCodeVerify activity) {
        activity.clearFields();
    }

    /**
     * lostPhoneDialog stays null until the lost-phone link is first tapped, and each later tap
     * replaces it with a new dialog.
     */
    public RecoverOtpKeyDialog lostPhoneDialog;

    /**
     * Shows a BindingDialog with the server's hint text. When that dialog is dismissed, a
     * ClipboardOtpListener built from the same message and the device serial takes over.
     */
    public static void showBindingDialog(OtpCodeVerify activity, String message, String serial) {
        Dialog dialog = new BindingDialog(activity, message);
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams param = window.getAttributes();
            // The dialog is sized to 85% of the screen width, truncated to an int; on a
            // 1080-pixel-wide display that is 918 pixels.
            param.width = (int) (0.85 * activity.getResources().getDisplayMetrics().widthPixels);
            window.setGravity(Gravity.CENTER);
            window.setAttributes(param);
        }
        // The dialog is not shown while the activity is finishing, and a BadTokenException from
        // show() is logged instead of ending the app.
        if (!activity.isFinishing()) {
            try {
                dialog.show();
            } catch (WindowManager.BadTokenException e) {
                Logger.error(activity.getString(R.string.log_exception, e.getMessage()));
            }
        }
        // The dismiss listener is attached after the show attempt and is set even when the dialog
        // was never shown.
        dialog.setOnDismissListener(new ClipboardOtpListener(activity, message, serial));
    }

    /**
     * Opens the lost-phone recovery dialog with this screen's token, url and customer. The dialog
     * is kept in lostPhoneDialog so onSmsResult and onSessionExpired can stop its button or
     * dismiss it.
     */
    public static void showLostPhoneDialog(OtpCodeVerify activity) {
        activity.lostPhoneDialog = new RecoverOtpKeyDialog(activity,
                activity.otpMiddleToken, activity.url, activity.customerId);
        Window window = activity.lostPhoneDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams param = window.getAttributes();
            param.width = (int) (0.85 * activity.getResources().getDisplayMetrics().widthPixels);
            window.setGravity(Gravity.CENTER);
            window.setAttributes(param);
        }
        if (!activity.isFinishing()) {
            try {
                activity.lostPhoneDialog.show();
            } catch (WindowManager.BadTokenException e) {
                Logger.error(activity.getString(R.string.log_exception, e.getMessage()));

            }
        }
    }

    /**
     * Result of the lost-phone recovery request; all handling is posted to the UI thread because
     * it dismisses dialogs, starts activities and changes buttons.
     */
    @Override
    public void onSmsResult(int code, String errMsg, final String otpMiddleToken,
                            final String user, final String otpkey) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // On 200 the recovery dialog is closed and OtpActivity is started with the token,
                // key and user from this result, plus the password, URL, customer and identity
                // provider kept by this screen.
                if (code == 200) {
                    lostPhoneDialog.dismiss();

                    Intent intent = new Intent();
                    intent.putExtra("otpMiddleToken", otpMiddleToken);
                    intent.putExtra("otpkey", otpkey);
                    intent.putExtra("user", user);
                    intent.putExtra("password", OtpCodeVerify.this.password);
                    intent.putExtra("url", OtpCodeVerify.this.url);
                    intent.putExtra("customerId", OtpCodeVerify.this.customerId);
                    // The reset flag goes to OtpActivity with the new values; finish() then
                    // removes this screen, so Back does not return to it.
                    intent.putExtra("reset", true);
                    intent.putExtra("identityProvider", OtpCodeVerify.this.identityProvider);
                    intent.setClass(getApplicationContext(), OtpActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    // On 502 the confirm button keeps loading while handleServerError runs, just as the
                    // login button does in onUserValidated.
                    if (code != 502)
                        lostPhoneDialog.confirmButton.stopLoading();
                    // The error codes are compared in a fixed order: the ErrorCode values first,
                    // then 502, and every other code falls through to the generic message
                    // handling.
                    if (code == ErrorCode.UNKNOWNHOST.getValue()) {// hostname can not be recognized
                        PromptDialogs.showErrorDialog(OtpCodeVerify.this, R.string.errUnknownHost);
                    } else if (code == ErrorCode.CONNECTERROR.getValue()) {
                        PromptDialogs.showErrorDialog(OtpCodeVerify.this, R.string.errConnection);
                    } else if (code == ErrorCode.JSONERROR.getValue()) { //json error
                        PromptDialogs.showErrorDialog(OtpCodeVerify.this, R.string.errSystemError);
                    } else if (code == ErrorCode.TIMEOUT.getValue()) {//request timeouted
                        PromptDialogs.showErrorDialog(OtpCodeVerify.this, R.string.errTimeout);
                    } else if (code == 502) {
                        ApiContext apiContext = new ApiContext(getApplicationContext());
                        apiContext.handleServerError(customerId, url, OtpCodeVerify.this);
                    } else {
                        // Fallback messages: UNKNOWNERROR is formatted with both the code and
                        // errMsg, an empty or null errMsg is formatted with the code and an empty
                        // string, and any other errMsg is shown as it stands.
                        Logger.debug(errMsg);
                        if (code == ErrorCode.UNKNOWNERROR.getValue()) {
                            String errFmtString = getResources().getString(R.string.unknown_error_prompt);
                            PromptDialogs.showErrorDialogMessage(OtpCodeVerify.this,
                                    String.format(errFmtString, code, errMsg));
                        } else if (errMsg == null || errMsg.length() == 0) {
                            String errFmtString = getResources().getString(R.string.unknown_error_prompt);
                            PromptDialogs.showErrorDialogMessage(OtpCodeVerify.this,
                                    String.format(errFmtString, code, ""));
                        } else {
                            PromptDialogs.showErrorDialogMessage(OtpCodeVerify.this, errMsg);
                        }
                    }
                }
            }
        });
    }

    /**
     * Stops whichever spinners may be running: the login button only if it is loading, and the
     * recovery dialog's confirm button only if the dialog has ever been created.
     */
    @Override
    public void onSessionExpired() {
        if (this.loginButton.loading)
            this.loginButton.stopLoading();

        if (this.lostPhoneDialog != null) {
            this.lostPhoneDialog.confirmButton.stopLoading();
        }
    }

    /**
     * This screen takes no action when forgot-password availability is reported.
     */
    @Override
    public void onForgetPasswordEnabled(boolean enabled) {

    }

    /**
     * Handles the login result. When code is 0, errMsg carries the JSON response body, and
     * authURL, authKey and serial are what get stored with the session.
     */
    @Override
    public void onUserValidated(AuthType type, final int code, final String customerId, final String authKey,
                                final String username, final String authURL, final String errMsg, final String serial) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // For 502 the button keeps spinning, because handleServerError below answers through this
                // same callback. Every other non-zero code ends the wait here.
                if (code != 0 && code != 502) {
                    loginButton.stopLoading();
                }

                // The body must parse to a JSON object; a different top-level value fails the cast
                // and lands in the catch below, as does any parse error.
                if (code == 0) {
                    try {
                        JSONObject jsonObject = (JSONObject) new JSONTokener(errMsg).nextValue();

                        // The X-LW-AUTH-HEADER entry is what marks a successful login; a body
                        // without it is treated as a system error.
                        if (jsonObject.has("X-LW-AUTH-HEADER")) {
                            Logger.info(getString(R.string.log_login_ok, username));
                            HashMap<String, String> entries = new HashMap<>();

                            // When the response has no allowChangePass entry, it is stored as "1",
                            // meaning password change stays allowed.
                            if (jsonObject.has("allowChangePass")) {
                                boolean changePasswd = jsonObject.getBoolean("allowChangePass");
                                entries.put("allowChangePass", changePasswd ? "1" : "0");
                            } else {
                                entries.put("allowChangePass", "1");
                            }

                            entries.put("USERNAME", username);
                            // When authKey is null or empty, the literal "*****" is saved in its
                            // place.
                            entries.put("PASSWORD",
                                    authKey != null && !authKey.isEmpty() ? authKey : "*****");
                            entries.put("CUSTOMERID", customerId);
                            entries.put("AUTHURL", authURL);
                            entries.put("TOKEN", jsonObject.getString("X-LW-AUTH-HEADER"));
                            entries.put("SN", serial);

                            // Each code is prefixed with "· " and followed by a newline. For
                            // ["a","b"] the builder holds "· a\n· b\n· ", and dropping the last
                            // two characters stores "· a\n· b\n".
                            if (jsonObject.has("otpRecoverCode")) {
                                JSONArray value = jsonObject.getJSONArray("otpRecoverCode");
                                StringBuilder recovery = new StringBuilder();
                                recovery.append("· ");

                                for (int i = 0; i < value.length(); i++) {
                                    recovery.append(value.get(i));
                                    recovery.append("\n· ");
                                }

                                // The builder always starts with "· ", so this check always
                                // passes; an empty array leaves just "· ", and cutting two
                                // characters stores an empty string.
                                if (recovery.length() != 0) {
                                    String text = recovery.substring(0, recovery.length() - 2);
                                    entries.put("OTP_RECOVERY_CODE", text);
                                }
                            }

                            // Settings are saved before the main screen starts, and any dialog
                            // still open from this screen is dismissed first.
                            AppUtils.saveSettings(entries);
                            PromptDialogs.dismissCurrentDialog();

                            Intent intent = new Intent();
                            // AppConfig.isAppex selects which main activity receives the logged-in
                            // user.
                            if (AppConfig.isAppex)
                                intent.setClass(getApplicationContext(), AppexMainActivity.class);
                            else
                                intent.setClass(getApplicationContext(), MainActivity.class);
                            startActivity(intent);

                            finish();
                            // Finishing the login activity too means that Back from the main
                            // screen does not lead to either login step.
                            if (LoginActivity.instance != null) {
                                LoginActivity.instance.finish();

                            }
                        } else {
                            // The button is still loading here because code 0 skipped the
                            // stopLoading call at the top, so both failure paths stop it
                            // themselves.
                            loginButton.stopLoading();
                            Logger.error(getString(R.string.ret_jsonerror) + errMsg);
                            PromptDialogs.showErrorDialog(OtpCodeVerify.this, R.string.errSystemError);
                        }
                    } catch (Exception exception) {
                        loginButton.stopLoading();
                        Logger.error(getString(R.string.ret_jsonerror) + errMsg + " " + exception.getMessage());
                        PromptDialogs.showErrorDialog(OtpCodeVerify.this, R.string.errSystemError);
                    }
                } else if (code == ErrorCode.UNKNOWNHOST.getValue()) {// hostname 无法识别
                    PromptDialogs.showErrorDialog(OtpCodeVerify.this, R.string.errUnknownHost);
                } else if (code == ErrorCode.CONNECTERROR.getValue()) {
                    PromptDialogs.showErrorDialog(OtpCodeVerify.this, R.string.errConnection);
                } else if (code == ErrorCode.JSONERROR.getValue()) { // json格式错误
                    PromptDialogs.showErrorDialog(OtpCodeVerify.this, R.string.errSystemError);
                } else if (code == ErrorCode.TIMEOUT.getValue()) {// 请求超时
                    PromptDialogs.showErrorDialog(OtpCodeVerify.this, R.string.errTimeout);
                } else if (code == 502) {
                    ApiContext apiContext = new ApiContext(getApplicationContext());
                    apiContext.handleServerError(customerId, authURL, OtpCodeVerify.this);
                } else {
                    Logger.debug(getString(R.string.ret_custom_human_err, code, username, customerId));
                    Logger.debug(errMsg);
                    if (code == ErrorCode.UNKNOWNERROR.getValue()) {
                        String errFmtString = getResources().getString(R.string.unknown_error_prompt);
                        PromptDialogs.showErrorDialogMessage(OtpCodeVerify.this,
                                String.format(errFmtString, code, errMsg));
                    } else if (errMsg == null || errMsg.length() == 0) {
                        String errFmtString = getResources().getString(R.string.unknown_error_prompt);
                        PromptDialogs.showErrorDialogMessage(OtpCodeVerify.this,
                                String.format(errFmtString, code, ""));
                    } else if (errMsg.contains("401")) {
                        if (errMsg.contains("binding")) {

                            // ApiContext's static recoveryCode and bindingHint are read here; the
                            // recovery code is saved only when it is non-empty, and then the
                            // binding dialog shows the hint together with the device serial.
                            String recoveryCode = ApiContext.recoveryCode;
                            if (recoveryCode != null && !recoveryCode.isEmpty()) {
                                AppUtils.saveSetting("OTP_RECOVERY_CODE", recoveryCode);
                            }

                            String bindingMessage = ApiContext.bindingHint;
                            OtpCodeVerify.showBindingDialog(OtpCodeVerify.this,
                                    bindingMessage, AppUtils.getDeviceSerial(OtpCodeVerify.this));
                        } else {
                            PromptDialogs.showErrorDialog(OtpCodeVerify.this, R.string.errRetry2);
                        }
                    } else if (errMsg.contains("1108")) {
                        Intent intent = new Intent();
                        intent.putExtra("content", errMsg);
                        OtpCodeVerify.this.setResult(RESULT_OK, intent);
                        OtpCodeVerify.this.finish();
                    } else if (errMsg.contains("1112")) {
                        Intent intent = new Intent();
                        intent.putExtra("content", errMsg);
                        OtpCodeVerify.this.setResult(RESULT_OK, intent);
                        OtpCodeVerify.this.finish();
                    } else {
                        PromptDialogs.showErrorDialogMessage(OtpCodeVerify.this, errMsg);
                    }
                }

                // Every non-zero code clears the six digits, including 502 and the paths that
                // finish the screen.
                if (code != 0)
                    OtpCodeVerify.resetFields(OtpCodeVerify.this);
            }
        });
    }

    /**
     * This screen takes no action on onValidateFailed.
     */
    @Override
    public void onValidateFailed(String errMsg) {

    }
}
