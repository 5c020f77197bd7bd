/*
 * Runs the login screen. It sizes and wires the input widgets, switches among four UI styles,
 * checks the customer ID and credentials, and hands them to ApiContext, which reports back through
 * the callback methods this activity implements. onAuthResult and onUserValidated both move their
 * work onto the UI thread. A success stores the account settings and opens the main activity,
 * while the OTP and SMS branches open further screens or dialogs. The field uiStyle, the two
 * loading buttons, timeoutHandler, isManual and the passwordChanged and customerChanged flags are
 * shared by the callbacks and by the click and text listeners. onCreate assigns every view field
 * and loginManager, so the other methods depend on it having run its full path first.
 */
package com.dalraria;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.AppUtils;

import app.dialog.AppConfig;
import app.dialog.BindingDialog;
import app.dialog.ClipboardCopyListener;
import app.dialog.NoticeDialog;
import app.dialog.ShowToastTask;
import app.dialog.SmsVerifyDialog;
import app.callback.AuthResultCallback;
import app.callback.EventMarker;
import app.callback.LoginCallback;
import app.chooser.BaseUpdateDialog;
import app.diagnosis.ApiContext;
import app.diagnosis.AuthCodeExchanger;
import app.diagnosis.LogoutTask;
import app.diagnosis.Logger;
import app.diagnosis.PromptDialogs;
import app.model.AuthType;
import app.model.ErrorCode;
import app.model.LoginUiStyle;
import app.param.ValidateUserParam;
import app.ui.model.UserProfile;

import com.dalraria.view.LoadingButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements three callback interfaces so that doLogin can pass this same activity in four
 * argument positions of loginManager.login, and results come back to onAuthResult,
 * onUserValidated, onValidateFailed, onSessionExpired and onForgetPasswordEnabled.
 */
public class LoginActivity extends BaseActivity implements LoginCallback, EventMarker, AuthResultCallback {
    /**
     * Created in onCreate before any login can start. doLogin, beginLoginWait and the state-502
     * branches all go through this instance.
     */
    public ApiContext loginManager;
    /**
     * Assigned only by beginLoginWait, which posts a ShowToastTask 30 seconds later.
     * onUserValidated and the popup branch of onAuthResult remove every pending message and set it
     * to null, so the delayed task does not run after a result has arrived.
     */
    public Handler timeoutHandler;
    public EditText customerIdEdit;
    public EditText usernameEdit;
    public EditText passwordEdit;
    public LoadingButton loginButton;
    /**
     * Decides which widgets applyUiStyle shows, which checks doLogin enforces and which toggle
     * icon setIdle picks. It is written by onCreate, the toggle and clear buttons, and several
     * result branches of onUserValidated.
     */
    public volatile LoginUiStyle uiStyle;
    public ImageButton clearButton;
    public ImageView appIcon;
    public TextView customerIdText;
    public ImageButton toggleButton;
    public ImageView thirdPartIcon;
    public TextView thirdPartHint;
    /**
     * Static handle to the live activity. It is set near the end of onCreate's normal path and
     * cleared in onDestroy, so it stays null when onCreate returns early or sends the user to the
     * privacy screen.
     */
    public static LoginActivity instance;
    /**
     * Read from AppUtils.isOuterAuth() in onCreate. When true, autoLogin needs only a saved
     * customer ID and password, and onCreate defaults uiStyle to CUSTOMER_UI when no UIStyle extra
     * is given.
     */
    public boolean customerMode;
    public NoticeDialog noticeDialog;
    /**
     * upgradeDesc, newVersion and downloadUrl are cached by onAuthResult so that onValidateFailed
     * can later build a forced upgrade dialog. newVersion stays null until an auth result arrives,
     * and in that case onValidateFailed shows the no-version error instead.
     */
    public String upgradeDesc;
    public String newVersion;
    public String downloadUrl;
    /**
     * Static gate for onNewIntent: a redirect URI is only acted on while this is true, and it is
     * set back to false before the URI is checked, so a second identical intent is ignored.
     */
    public static volatile boolean awaitingBrowserResult;
    /**
     * The SMS verification dialog currently on screen. Its dismiss listener sets this field back
     * to null.
     */
    public SmsVerifyDialog otpDialog;
    /**
     * Set to true when the SMS dialog is first shown. While it stays true and otpDialog is
     * non-null, onResume rebuilds the dialog from its current state. The dismiss listeners set it
     * to false only when the dialog's request reports closed.
     */
    public Boolean showDialogOnResume = false;
    /**
     * Snapshot taken with SmsVerifyDialog.buildRequest(). onResume uses it to recreate the dialog
     * with the same phone number, code and countdown, and the dismiss listeners read its closed
     * flag.
     */
    public UserProfile pendingLoginInfo;
    public TextView forgetPasswordView;
    /**
     * Passed to loginManager.login. The password watcher sets it when the field differs from the
     * saved password, the customer ID and username watchers set it when they clear the field, and
     * a successful login resets it to false.
     */
    public boolean passwordChanged = false;
    /**
     * Once true, the customer ID and username watchers stop clearing the password field, so that
     * automatic clear happens at most once per activity instance. An empty password field also
     * sets it, and nothing in this class sets it back to false.
     */
    public boolean customerChanged = false;
    public LoadingButton customerLoginButton;
    /**
     * Constructed together with the activity on the main thread, so the delayed setIdle(true)
     * posted by onUserValidated runs on the UI thread.
     */
    public final Handler mainHandler = new Handler();
    /**
     * Set to true by either login button or by an IsManual extra, passed to loginManager.login,
     * and cleared as soon as onUserValidated receives any result.
     */
    public boolean isManual = false;

    /**
     * Starts from the stored EnableForgetPassword setting, where anything other than "1" means
     * off. onForgetPasswordEnabled and the CHANGE_LOGIN_UI branch of onUserValidated overwrite it,
     * and applyUiStyle consults it only for the two username styles.
     */
    public boolean forgetPasswordEnabled = "1".equals(AppUtils.getSetting("EnableForgetPassword", "0"));

    /**
     * Sets the visibility of all twelve login widgets for the current uiStyle. Each of the four
     * branches assigns every widget, so the result does not depend on the previous style. A
     * uiStyle matching none of the branches, including null, leaves every view as it was.
     * INVISIBLE keeps a view's layout space while GONE removes it, so the two are not
     * interchangeable here.
     */
    public final void applyUiStyle() {
        // Customer-ID entry: only the customer ID field and its own login button stay visible.
        // Everything else is INVISIBLE, including the forgot-password link whatever
        // forgetPasswordEnabled says.
        if (uiStyle == LoginUiStyle.CUSTOMER_UI) {
            passwordEdit.setVisibility(View.INVISIBLE);
            usernameEdit.setVisibility(View.INVISIBLE);
            loginButton.setVisibility(View.INVISIBLE);
            clearButton.setVisibility(View.INVISIBLE);
            appIcon.setVisibility(View.INVISIBLE);
            customerIdText.setVisibility(View.INVISIBLE);
            toggleButton.setVisibility(View.INVISIBLE);
            thirdPartIcon.setVisibility(View.INVISIBLE);
            thirdPartHint.setVisibility(View.INVISIBLE);
            customerIdEdit.setVisibility(View.VISIBLE);
            customerLoginButton.setVisibility(View.VISIBLE);
            forgetPasswordView.setVisibility(View.INVISIBLE);
        } else if (uiStyle == LoginUiStyle.USERNAME_ONLY_UI) {
            // Username-only form: the full credential form with the normal log-in label. The
            // toggle is hidden and the third-party icon and hint are removed from the layout.
            loginButton.setText(R.string.log_in);
            passwordEdit.setVisibility(View.VISIBLE);
            usernameEdit.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.VISIBLE);
            clearButton.setVisibility(View.VISIBLE);
            appIcon.setVisibility(View.VISIBLE);
            customerIdText.setVisibility(View.VISIBLE);
            toggleButton.setVisibility(View.INVISIBLE);
            thirdPartIcon.setVisibility(View.GONE);
            thirdPartHint.setVisibility(View.GONE);
            customerIdEdit.setVisibility(View.INVISIBLE);
            customerLoginButton.setVisibility(View.INVISIBLE);
            // The forgot-password link follows the current flag. When the flag is off the link is
            // hidden but keeps its space.
            if (forgetPasswordEnabled) {
                forgetPasswordView.setVisibility(View.VISIBLE);
            } else {
                forgetPasswordView.setVisibility(View.INVISIBLE);
            }
        } else if (uiStyle == LoginUiStyle.MIX_THIRD_PART_UI) {
            // Third-party mode: the main button is relabelled for third-party sign-in, the
            // credential fields are GONE, and the toggle is visible so the user can switch to
            // MIX_USER_NAME_UI.
            loginButton.setText(R.string.login_with_third_party_sso);
            passwordEdit.setVisibility(View.GONE);
            usernameEdit.setVisibility(View.GONE);
            loginButton.setVisibility(View.VISIBLE);
            clearButton.setVisibility(View.VISIBLE);
            appIcon.setVisibility(View.VISIBLE);
            customerIdText.setVisibility(View.VISIBLE);
            toggleButton.setVisibility(View.VISIBLE);
            thirdPartIcon.setVisibility(View.VISIBLE);
            thirdPartHint.setVisibility(View.VISIBLE);
            customerIdEdit.setVisibility(View.INVISIBLE);
            customerLoginButton.setVisibility(View.INVISIBLE);
            forgetPasswordView.setVisibility(View.GONE);
        } else if (uiStyle == LoginUiStyle.MIX_USER_NAME_UI) {
            // Mixed username mode matches USERNAME_ONLY_UI except that the toggle stays visible
            // for switching back to third-party sign-in.
            loginButton.setText(R.string.log_in);
            passwordEdit.setVisibility(View.VISIBLE);
            usernameEdit.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.VISIBLE);
            clearButton.setVisibility(View.VISIBLE);
            appIcon.setVisibility(View.VISIBLE);
            customerIdText.setVisibility(View.VISIBLE);
            toggleButton.setVisibility(View.VISIBLE);
            thirdPartIcon.setVisibility(View.GONE);
            thirdPartHint.setVisibility(View.GONE);
            customerIdEdit.setVisibility(View.INVISIBLE);
            customerLoginButton.setVisibility(View.INVISIBLE);
            if (forgetPasswordEnabled) {
                forgetPasswordView.setVisibility(View.VISIBLE);
            } else {
                forgetPasswordView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * update the icon of the toggle button
     *
     * @param isUserNameStyle determine which ui style to render the toggle button
     * @param isLoading       when true, the disabled variant of the icon is used
     */
    public void updateToggleIcon(boolean isUserNameStyle, boolean isLoading) {
        // Chooses one of four drawables: the first flag picks the username or the third-party
        // artwork, and isLoading picks the disabled variant. The null theme argument loads each
        // drawable without a theme.
        if (isUserNameStyle) {
            if (isLoading) {
                toggleButton.setImageDrawable(getResources().getDrawable(R.drawable.user_name_login_btn_icon_disable, null));
            } else {
                toggleButton.setImageDrawable(getResources().getDrawable(R.drawable.user_name_login_btn_icon, null));
            }
        } else {
            if (isLoading) {
                toggleButton.setImageDrawable(getResources().getDrawable(R.drawable.third_party_nor_toggle_disable, null));
            } else {
                toggleButton.setImageDrawable(getResources().getDrawable(R.drawable.third_party_nor_toggle, null));
            }
        }
    }

    /**
     * Moves the screen between loading and idle. Idle stops both loading buttons whatever the
     * style and restores the enabled toggle icon. Not idle starts only the button belonging to the
     * current style and, in the mixed styles, shows the disabled toggle icon. For example, in
     * MIX_USER_NAME_UI setIdle(false) starts loginButton and calls updateToggleIcon(true, true).
     * The buttons' loading flags set here are what the click handlers and watchers check to ignore
     * input.
     */
    public void setIdle(boolean idle) {
        if (idle) {
            customerLoginButton.stopLoading();
            loginButton.stopLoading();
            // The toggle icon is only changed in the two mixed styles. In CUSTOMER_UI and
            // USERNAME_ONLY_UI the toggle is hidden, so its icon is left alone.
            if (uiStyle == LoginUiStyle.MIX_THIRD_PART_UI) {
                updateToggleIcon(false, false);
            } else if (uiStyle == LoginUiStyle.MIX_USER_NAME_UI) {
                updateToggleIcon(true, false);
            }
        } else {
            if (uiStyle == LoginUiStyle.CUSTOMER_UI) {
                customerLoginButton.startLoading();
            } else {
                loginButton.startLoading();
                if (uiStyle == LoginUiStyle.MIX_THIRD_PART_UI) {
                    updateToggleIcon(false, true);
                } else if (uiStyle == LoginUiStyle.MIX_USER_NAME_UI) {
                    updateToggleIcon(true, true);
                }
            }
        }
    }

    /**
     * Starts the 30-second (30000 ms) timeout and then forwards every field of userParam,
     * unchanged and in the order loginWithParam expects, to loginManager. Every call shown here
     * comes from the UI-thread runnable in onAuthResult, so the new Handler is bound to the main
     * looper.
     */
    public void beginLoginWait(ValidateUserParam userParam) {
        timeoutHandler = new Handler();
        timeoutHandler.postDelayed(new ShowToastTask(this), 30000);
        loginManager.loginWithParam(userParam.authUrl,
                userParam.uiStyle, userParam.customerId, userParam.isManualLogin, userParam.activity, userParam.id, userParam.token,
                userParam.changePass, userParam.password, userParam.username, userParam.validation, userParam.otpMiddleToken, userParam.mapParam);
    }

    /**
     * Receives the upgrade-check result that comes before the actual login. It caches the upgrade
     * text, version and URL, then on the UI thread asks BaseUpdateDialog which flags apply. Yellow
     * dot plus popup cancels any timeout, resets the buttons and shows the upgrade dialog instead
     * of logging in. Yellow dot alone continues with beginLoginWait. No yellow dot clears the
     * sidebar setting, then either hands state 502 to handleServerError or continues the login.
     */
    @Override
    public void onAuthResult(final int state, final String customerId, final String authUrl, final boolean forceUpgrade, final String description, final String newVersion,
                             final String downloadUrl, final boolean checked, final ValidateUserParam userParam) {
        this.upgradeDesc = description;
        this.newVersion = newVersion;
        this.downloadUrl = downloadUrl;
        Logger.debug("checked upgrade task info: mDes " + upgradeDesc +
            " mNewVersion:" + this.newVersion + " downloadUrl:" + downloadUrl);
        this.runOnUiThread(new Runnable() {
            public void run() {
                // A flag missing from the returned map counts as false, so an empty map leads to
                // the no-yellow-dot branch.
                HashMap<String, Boolean> flags = (HashMap<String, Boolean>) BaseUpdateDialog.buildUpdateFlags(newVersion, forceUpgrade);
                boolean hasYellowDot = flags.containsKey("ShowYellowDot") ? flags.get("ShowYellowDot") : false;
                boolean hasPopup = flags.containsKey("PopupDlg") ? flags.get("PopupDlg") : false;
                if (hasYellowDot) {
                    // The sidebar yellow-dot setting is persisted as "1" here and as "0" in the
                    // else branch, so it always reflects the latest check.
                    AppUtils.saveSetting("SHOW_YELLOW_DOTS_IN_SIDEBAR", "1");
                    if (hasPopup) {
                        // Clears any timeout left by an earlier beginLoginWait, since no login
                        // request is pending while the upgrade dialog is up.
                        if (timeoutHandler != null) {
                            timeoutHandler.removeCallbacksAndMessages(null);
                            timeoutHandler = null;
                        }
                        setIdle(true);
                        Dialog upgradeDialog = AppUtils.createUpgradeDialog(LoginActivity.this, true, forceUpgrade, description, newVersion, downloadUrl, null);
                        // When the activity is already finishing, the dialog is not shown and the
                        // login does not continue. The buttons stay idle from the setIdle(true)
                        // call above.
                        if (!isFinishing()) {
                            try {
                                upgradeDialog.show();
                            } catch (WindowManager.BadTokenException e) {
                                Logger.error(getString(R.string.unable_to_show_activity, e.getMessage()));
                                setIdle(false);
                                beginLoginWait(userParam);
                            }
                        }
                    } else {
                        beginLoginWait(userParam);
                    }
                } else {
                    AppUtils.saveSetting("SHOW_YELLOW_DOTS_IN_SIDEBAR", "0");
                    // State 502 is the one value this branch does not pass on to the login.
                    // loginManager.handleServerError receives the customer ID and auth URL
                    // instead.
                    if (state == 502) {
                        loginManager.handleServerError(customerId, authUrl, LoginActivity.this);
                    } else {
                        beginLoginWait(userParam);
                    }
                }
            }
        });
    }

    /**
     * Tries a login with saved credentials at startup. Each value from AppUtils.getSavedParams()
     * defaults to "" when its key is absent, and hasPasswordField replaces the saved password with
     * the field's current text. With directFromPrivacy, an empty customer ID or username is filled
     * from the edit fields and only a non-empty customer ID is required, leaving the remaining
     * checks to doLogin. Otherwise both normal mode and customerMode need specific non-empty
     * values. Nothing happens when they are missing, and the buttons stay idle.
     */
    public final void autoLogin(boolean hasPasswordField, boolean directFromPrivacy) {
        HashMap<String, String> accountMap = (HashMap<String, String>) AppUtils.getSavedParams();
        String username = "";
        if (accountMap.containsKey("USERNAME")) {
            username = accountMap.get("USERNAME");
        }
        String password = "";
        if (accountMap.containsKey("PASSWORD")) {
            password = accountMap.get("PASSWORD");
        }
        if (hasPasswordField) {
            password = passwordEdit.getText().toString();
        }
        String customerId = "";
        if (accountMap.containsKey("CUSTOMERID")) {
            customerId = accountMap.get("CUSTOMERID");
        }
        String authUrl = "";
        if (accountMap.containsKey("AUTHURL")) {
            authUrl = accountMap.get("AUTHURL");
        }
        String token = "";
        if (accountMap.containsKey("TOKEN")) {
            token = accountMap.get("TOKEN");
        }
        if (directFromPrivacy) {
            if (customerId.isEmpty()) {
                customerId = customerIdEdit.getText().toString();
            }
            if (username.isEmpty()) {
                username = usernameEdit.getText().toString();
            }
            if (!customerId.isEmpty()) {
                setIdle(false);
                doLogin(customerId, password, username, authUrl, token);
            }
        } else {
            // Normal mode requires customer ID, password and username. Because customerMode is
            // either true or false, at most one of these two blocks runs. Here loginButton starts
            // loading directly rather than through setIdle, so the toggle icon keeps its enabled
            // look.
            if ((!customerMode && !"".equals(customerId)
                    && !"".equals(password) && !"".equals(username))
                ) {
                loginButton.startLoading();
                doLogin(customerId, password, username, authUrl, token);
            }
            // Customer mode ignores the username and needs only the customer ID and password.
            // doLogin's checks still apply, and each failure there calls setIdle(true), which
            // stops this button again.
            if (customerMode && !"".equals(password) && !"".equals(customerId)) {
                customerLoginButton.startLoading();
                doLogin(customerId, password, username, authUrl, token);
            }
        }
    }

    /**
     * Copies the named asset into the app's private files directory under the same name,
     * overwriting any existing content. A newly created file is marked executable, while an
     * existing file keeps its permissions because only its contents are rewritten. Data moves
     * through a 1,000,000-byte buffer until read returns zero or -1. On any exception the error is
     * logged and both streams are closed, which can leave a partly written file behind.
     */
    public final void copyAssetFile(String filename) {
        OutputStream ostream = null;
        InputStream istream = null;
        byte[] buffer = new byte[1000000];
        File outfile = new File(this.getFilesDir().getAbsolutePath() + "/" + filename);
        try {
            if (!outfile.exists()) {
                if (outfile.createNewFile()) {
                    // A failed permission change is only logged. The copy still goes ahead.
                    if (!outfile.setExecutable(true)) {
                        Logger.error(getString(R.string.cannot_chmod) + filename);
                    }
                }
            }
            ostream = new FileOutputStream(outfile);
            istream = this.getAssets().open(filename);
            int cnt = istream.read(buffer);
            while (cnt > 0) {
                ostream.write(buffer, 0, cnt);
                cnt = istream.read(buffer);
            }
            ostream.flush();
            istream.close();
            ostream.close();

            // The log line is chosen by substring. "dp" and "engine.conf" each get their own
            // message, but "dispatch" contains neither "dp" nor "engine", so copying it logs
            // nothing.
            if (filename.contains("dp")) {
                Logger.info(getString(R.string.dp_copied2));
            } else if (filename.contains("engine")) {
                Logger.info(getString(R.string.copied_engine));
            }

        } catch (Exception e) {
            Logger.error(getString(R.string.error_copying_file) + e.getMessage());
            try {
                if (istream != null) istream.close();
                if (ostream != null) ostream.close();
            } catch (Exception ignore) {}
        }
    }

    /**
     * Checks the inputs in a fixed order and stops at the first failure, showing its error dialog
     * and calling setIdle(true) so the spinner stops. The customer ID is always checked. Username
     * and password are only required and length-checked in the two username styles, so the
     * third-party and customer styles can pass empty credentials. If every check passes, the
     * values go to loginManager.login together with the current passwordChanged, uiStyle and
     * isManual.
     */
    public final void doLogin(String customerId, String password, String username, String authUrl,
                         String token) {
        if ("".equals(customerId)) {
            PromptDialogs.showErrorDialog(LoginActivity.this, R.string.err_customer_id_is_blank);
            setIdle(true);
            return;
        }
        if ((uiStyle == LoginUiStyle.USERNAME_ONLY_UI || uiStyle == LoginUiStyle.MIX_USER_NAME_UI) &&
            ("".equals(password) || "".equals(username))) {
            PromptDialogs.showErrorDialog(LoginActivity.this, R.string.err_customer_credential);
            setIdle(true);
            return;
        }
        // Rejecting more than 10 characters first keeps the later Long.parseLong within range. For
        // example "12345678901" stops here, while "9999999999" passes this check and the pattern,
        // then parses to 9,999,999,999 and fails the Integer.MAX_VALUE check below.
        if (customerId.length() > 10) {
            PromptDialogs.showErrorDialog(LoginActivity.this, R.string.invalid_customer_id);
            setIdle(true);
            return;
        }
        // A leading zero is rejected, so "0", "0123" and "00" all produce the invalid customer ID
        // error before the pattern is tested.
        if (customerId.startsWith("0")) {
            PromptDialogs.showErrorDialog(LoginActivity.this, R.string.invalid_customer_id);
            setIdle(true);
            return;
        }
        // An optional sign followed by one or more digits. The empty string was rejected earlier
        // and never reaches this pattern. The pattern is compiled again on every call.
        Pattern patternNumber = Pattern.compile("^[-+]?[\\d]+$");
        if (!patternNumber.matcher(customerId).matches()) {
            PromptDialogs.showErrorDialog(LoginActivity.this, R.string.invalid_customer_id);
            setIdle(true);
            return;
        }
        // The upper bound is Integer.MAX_VALUE, 2,147,483,647. "2147483647" is accepted and
        // "2147483648" is rejected.
        if (Long.parseLong(customerId) > Integer.MAX_VALUE) {
            PromptDialogs.showErrorDialog(LoginActivity.this, R.string.invalid_customer_id);
            setIdle(true);
            return;
        }
        // Username and password may each be at most 64 characters, and these limits apply only in
        // the username styles.
        if ((uiStyle == LoginUiStyle.USERNAME_ONLY_UI || uiStyle == LoginUiStyle.MIX_USER_NAME_UI) && username.length() > 64) {
            PromptDialogs.showErrorDialog(LoginActivity.this, R.string.err_length_username);
            setIdle(true);
            return;
        }
        if ((uiStyle == LoginUiStyle.USERNAME_ONLY_UI || uiStyle == LoginUiStyle.MIX_USER_NAME_UI) && password.length() > 64) {
            PromptDialogs.showErrorDialog(LoginActivity.this, R.string.err_length_password);
            setIdle(true);
            return;
        }
        // Passes this activity in four argument positions and empty strings in two. authUrl may be
        // null when the call came from one of the login buttons.
        loginManager.login(customerId, password, username, authUrl, token, this, "", "",
                passwordChanged, uiStyle, isManual, this, null, this, this);
    }

    /**
     * Called with a server message when validation fails. On the UI thread it shows a
     * NoticeDialog, and when that dialog is dismissed with its confirmed flag set, it opens a
     * forced upgrade dialog built from the details onAuthResult cached. If no version was ever
     * received it shows an error instead. Dismissal without confirmation does nothing further.
     */
    @Override
    public void onValidateFailed(final String message) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                noticeDialog = new NoticeDialog(LoginActivity.this, message);
                try {
                    noticeDialog.show();
                } catch (WindowManager.BadTokenException e) {
                    Logger.error(getString(R.string.cannot_show_upgrade_dialog) + e.getMessage());
                }
                // The listener is attached after show() and is attached even if show() failed.
                // Dismissal only happens later on the UI thread, so the listener is in place when
                // it fires.
                noticeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        boolean submitted = ((NoticeDialog) dialog).confirmed;
                        if (submitted && !isFinishing()) {
                            try {
                                if (newVersion != null) {
                                    Logger.debug("low version upgrade task info: mDes " + upgradeDesc +
                                            " mNewVersion:" + newVersion + " downloadUrl:" + downloadUrl);
                                    // Unlike onAuthResult, which passes the server's forceUpgrade
                                    // value, this always passes true for both flags, so the dialog
                                    // is built as a forced upgrade.
                                    Dialog upgradeDialog = AppUtils.createUpgradeDialog(LoginActivity.this,
                                            true, true, upgradeDesc, newVersion, downloadUrl, null);
                                    if (!isFinishing()) {
                                        try {
                                            upgradeDialog.show();
                                        } catch (WindowManager.BadTokenException e) {
                                            Logger.error(getString(R.string.unable_to_show_activity, e.getMessage()));
                                        }
                                    }
                                } else {
                                    PromptDialogs.showErrorDialog(LoginActivity.this, R.string.no_new_version_info);
                                }
                            } catch (WindowManager.BadTokenException e) {
                                Logger.error(getString(R.string.unable_to_show_activity, e.getMessage()));
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Request code 10001 is the one used when onUserValidated starts OtpActivity or OtpCodeVerify.
     * When either returns RESULT_OK with a "content" extra, the session is ended, the password
     * field is cleared and that content is shown as an error. Any other result, a null intent, or
     * a result without "content" is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10001 && resultCode == RESULT_OK) {
            if (data != null) {
                if (data.hasExtra("content")) {
                    AppUtils.endSession(true);
                    passwordEdit.setText("");
                    PromptDialogs.showErrorDialogMessage(LoginActivity.this, data.getStringExtra("content"));
                }
            }
        }
    }

    /**
     * Builds the screen in stages. It handles launch flags and a pending sign-out, sizes the
     * widgets, installs listeners and text watchers, pre-fills saved and intent values, copies
     * assets, picks the initial uiStyle and finally attempts autoLogin. Two paths end early: a
     * brought-to-front launch and the first run, which goes to the privacy screen. In both, the
     * view fields and instance remain unset.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        String customerId = "";
        // A launch flagged as brought to front finishes this copy straight away, before any field
        // is assigned.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        boolean isInvalidToken = getIntent().hasExtra("InvalidToken");
        boolean needSignout = getIntent().hasExtra("NeedSignOut");
        // Sign-out request: the saved auth URL has its last path segment replaced by "signout", so
        // "x/y/auth" becomes "x/y/signout". A URL without a slash is used as is. The session is
        // ended locally before the background LogoutTask starts.
        if (needSignout) {
            HashMap<String, String> accountMap = (HashMap<String, String>) AppUtils.getSavedParams();
            String authUrl = "";
            if (accountMap.containsKey("AUTHURL")) {
                authUrl = accountMap.get("AUTHURL");
            }
            String token = "";
            if (accountMap.containsKey("TOKEN")) {
                token = accountMap.get("TOKEN");
            }
            // A null auth URL or token returns from onCreate entirely, after setContentView but
            // before any widget setup.
            if (authUrl == null || token == null) {
                return;
            }
            int lastSlash = authUrl.lastIndexOf("/");
            if (lastSlash != -1) {
                authUrl = authUrl.substring(0, lastSlash) + "/signout";
            }
            AppUtils.endSession(true);
            ApiContext manager = new ApiContext(this);
            String serial = AppUtils.getDeviceSerial(manager.context);
            // LogoutTask runs on its own thread with the rewritten URL, the token and the device
            // serial, so onCreate does not wait for it to finish.
            Thread thread = new Thread(new LogoutTask(manager, authUrl, token, serial));
            thread.start();
        }
        // Assets are copied on a normal launch but not after an invalid-token or ChangePass
        // launch. An invalid token also shows the expired-session error.
        boolean copyFiles = true;
        if (isInvalidToken) {
            PromptDialogs.showErrorDialog(LoginActivity.this, R.string.mgmd_expired_logout);
            copyFiles = false;
        }

        if (getIntent().hasExtra("ChangePass")) {
            copyFiles = false;
        }

        DisplayMetrics dm = getResources().getDisplayMetrics();
        ImageView imgHeading = findViewById(R.id.img_sdwan_logo);
        if (imgHeading != null) {
            ViewGroup.LayoutParams params = imgHeading.getLayoutParams();
            // The logo is half the screen width with a 235:39 aspect ratio. On a 1080-pixel-wide
            // screen that is 540 wide and 540*39/235 = 89 pixels high after integer division.
            params.width = dm.widthPixels / 2;
            params.height = params.width * 39 / 235;
            imgHeading.requestLayout();
        }

        loginManager = new ApiContext(this);
        // FIRSTRUNNING defaults to "1", so a device without the setting is sent to PrivacyActivity
        // and this activity finishes without any view wiring or autoLogin.
        if ("1".equals(AppUtils.getSetting("FIRSTRUNNING", "1"))) {
            Intent intentPrivacy = new Intent();
            intentPrivacy.setClass(getApplicationContext(), PrivacyActivity.class);
            startActivity(intentPrivacy);
            finish();
        } else {
            CustomApplication.init();
            Drawable img;
            customerIdEdit = findViewById(R.id.customer_id);
            if (AppConfig.isAppex) {
                img = getResources().getDrawable(R.drawable.default_icon_round);
            } else {
                img = getResources().getDrawable(R.drawable.sdwan_icon);
            }
            // setCompoundDrawables draws nothing useful unless bounds are set, so the drawable
            // gets its minimum size as bounds first.
            img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
            customerIdEdit.setCompoundDrawables(img, null, null, null);
            usernameEdit = findViewById(R.id.username);
            passwordEdit = findViewById(R.id.password);
            loginButton = findViewById(R.id.button_login);

            customerLoginButton = findViewById(R.id.customer_login_button);
            clearButton = findViewById(R.id.btn_login_clear);
            appIcon = findViewById(R.id.current_user_nor_icon);
            if (AppConfig.isAppex) {
                appIcon.setImageResource(R.drawable.default_icon_round);
            } else {
                appIcon.setImageResource(R.drawable.sdwan_icon);
            }
            customerIdText = findViewById(R.id.user_account_nor_text);
            toggleButton = findViewById(R.id.mixed_toggle_btn);
            thirdPartIcon = findViewById(R.id.login_third_part_sso_ico);
            thirdPartHint = findViewById(R.id.login_ui_hint_msg);
            forgetPasswordView = findViewById(R.id.tv_forget_password);

            // On small screens, reduce the padding and margins of the input fields


            if (dm.heightPixels <= 480) {
                customerIdEdit.setPadding(0, 0, 0, 5);
                passwordEdit.setPadding(0, 0, 0, 5);
                usernameEdit.setPadding(0, 0, 0, 5);

                ((LinearLayout.LayoutParams) customerIdEdit.getLayoutParams()).setMargins(0, 0, 0, 0); // substitute parameters for left, top, right, bottom
                ((LinearLayout.LayoutParams) passwordEdit.getLayoutParams()).setMargins(0, 0, 0, 5); // substitute parameters for left, top, right, bottom
                ((LinearLayout.LayoutParams) usernameEdit.getLayoutParams()).setMargins(0, 0, 0, 0); // substitute parameters for left, top, right, bottom
            }

            // Inputs and both buttons take three quarters of the screen width, and button height
            // is width*47/310. For 1080 pixels that is 810 wide and 810*47/310 = 122 high. The
            // customer button reads loginButton's width, which was set to the same value just
            // before.
            customerIdEdit.getLayoutParams().width = dm.widthPixels * 3 / 4;
            passwordEdit.getLayoutParams().width = dm.widthPixels * 3 / 4;
            usernameEdit.getLayoutParams().width = dm.widthPixels * 3 / 4;
            loginButton.getLayoutParams().width = dm.widthPixels * 3 / 4;
            loginButton.getLayoutParams().height = loginButton.getLayoutParams().width * 47 / 310;
            customerLoginButton.getLayoutParams().width = dm.widthPixels * 3 / 4;
            customerLoginButton.getLayoutParams().height = loginButton.getLayoutParams().width * 47 / 310;

            // requestLayout makes the changed layout parameters take effect on the next layout
            // pass.
            customerIdEdit.requestLayout();
            passwordEdit.requestLayout();
            usernameEdit.requestLayout();
            loginButton.requestLayout();
            customerLoginButton.requestLayout();
            // Main login button. Taps are ignored while it is loading. Otherwise it shows loading,
            // saves the typed username and customer ID (not the password), marks the attempt as
            // manual and calls doLogin with a null auth URL and the stored token.
            loginButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (loginButton.loading) {
                        return;
                    }
                    setIdle(false);
                    String customerId = customerIdEdit.getText().toString();
                    String password = passwordEdit.getText().toString();
                    String username = usernameEdit.getText().toString();
                    String token = AppUtils.getSetting("TOKEN", "");

                    HashMap<String, String> accountMap = new HashMap<String, String>();
                    accountMap.put("USERNAME", username);
                    accountMap.put("CUSTOMERID", customerId);
                    AppUtils.saveSettings(accountMap);
                    isManual = true;
                    doLogin(customerId, password, username, null, token);
                }
            });

            // Customer login button. It copies the typed ID into the customer ID label shown by
            // the other styles, hides the soft keyboard if some view has focus, and calls doLogin
            // with the same kind of arguments as the main button.
            customerLoginButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (customerLoginButton.loading) {
                        return;
                    }
                    setIdle(false);
                    String customerId = customerIdEdit.getText().toString();
                    String password = passwordEdit.getText().toString();
                    String username = usernameEdit.getText().toString();
                    String token = AppUtils.getSetting("TOKEN", "");
                    customerIdText.setText(customerId);
                    isManual = true;
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        View view = getCurrentFocus();
                        if (view != null) {
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    }
                    doLogin(customerId, password, username, null, token);
                }
            });
            // Switches between the two mixed styles. Any style other than MIX_THIRD_PART_UI, even
            // a non-mixed one, switches to MIX_THIRD_PART_UI. Taps are ignored while either button
            // is loading.
            toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final boolean isLoading = (customerLoginButton.loading || loginButton.loading);
                    if (isLoading) {
                        return;
                    }
                    if (uiStyle == LoginUiStyle.MIX_THIRD_PART_UI) {
                        uiStyle = LoginUiStyle.MIX_USER_NAME_UI;
                        applyUiStyle();
                        updateToggleIcon(true, false);
                    } else {
                        uiStyle = LoginUiStyle.MIX_THIRD_PART_UI;
                        applyUiStyle();
                        updateToggleIcon(false, false);
                    }
                }
            });
            // Clears the credential fields and returns to CUSTOMER_UI. Emptying the password fires
            // its watcher, which sets customerChanged, so the later watcher checks will not clear
            // the password again.
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final boolean isLoading = (customerLoginButton.loading || loginButton.loading);
                    if (isLoading) {
                        return;
                    }
                    usernameEdit.setText("");
                    passwordEdit.setText("");
                    uiStyle = LoginUiStyle.CUSTOMER_UI;
                    applyUiStyle();
                }
            });
            // Opens the forgot-password screen with the customer ID label's text, not the edit
            // field's. Taps are ignored while the main button is loading.
            forgetPasswordView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (loginButton.loading) {
                        return;
                    }
                    Intent i = new Intent();
                    CharSequence cid = customerIdText.getText();
                    i.putExtra("customerId", cid);
                    i.setClass(getApplicationContext(), VerificationInfoActivity.class);
                    startActivity(i);
                }
            });

            final TextView version = findViewById(R.id.login_app_version_textView);
            if (version != null) {
                version.setText(getString(R.string.app_version, AppUtils.getVersionName(getApplicationContext())));
            }

            // The log file is trimmed before the logger is initialised. The welcome line is
            // written only once the stored ACCEPTPOLICY setting is "1".
            Logger.trimLogFile();
            Logger.init(getApplicationContext());
            String acceptpolicy = AppUtils.getSetting("ACCEPTPOLICY", "0");
            if ("1".equals(acceptpolicy)) {
                Logger.info(getString(R.string.welcome_to_assistant));
            }

            {
                // Pre-fills the fields from saved settings before the text watchers are attached,
                // so this setText does not mark the password as changed. The customerId set here
                // is also the value the uiStyle choice below reads.
                HashMap<String, String> accountMap = (HashMap<String, String>) AppUtils.getSavedParams();
                String username = "";
                if (accountMap.containsKey("USERNAME")) {
                    username = accountMap.get("USERNAME");
                }
                String password = "";
                if (accountMap.containsKey("PASSWORD")) {
                    password = accountMap.get("PASSWORD");
                }
                if (accountMap.containsKey("CUSTOMERID")) {
                    customerId = accountMap.get("CUSTOMERID");
                }
                customerMode = AppUtils.isOuterAuth();
                customerIdEdit.setText(customerId);
                usernameEdit.setText(username);
                passwordEdit.setText(password);
                customerIdText.setText(customerId);
            }
            // If the user has modified customerID or userName, clear the passwordEdit box
            customerIdEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (loginButton.loading) {
                        return;
                    }
                    final String savedPassword = AppUtils.getSetting("PASSWORD", "");
                    final String savedCustomerId = AppUtils.getSetting("CUSTOMERID", "");
                    final String savedUserName = AppUtils.getSetting("USERNAME", "");
                    if (savedPassword.isEmpty()) {
                        return;
                    }
                    if (customerChanged) {
                        return;
                    }
                    String customerId = customerIdEdit.getText().toString();
                    String username = usernameEdit.getText().toString();
                    if (savedCustomerId.equals(customerId) && savedUserName.equals(username)) {
                        return;
                    }
                    passwordEdit.setText("");
                    customerChanged = true;
                    passwordChanged = true;
                }
            });
            // Username watcher. It uses the same rules as the customer ID watcher, so editing
            // either field away from its saved value clears the password once.
            usernameEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Strips newlines, for example a pasted "ab\ncd" becomes "abcd". The setText
                    // call re-enters this watcher, but the second pass finds no newline and stops.
                    String newText = usernameEdit.getText().toString();
                    if (newText.contains("\n")) {
                        newText = newText.replace("\n", "");
                        usernameEdit.setText(newText);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (loginButton.loading) {
                        return;
                    }
                    final String savedPassword = AppUtils.getSetting("PASSWORD", "");
                    final String savedCustomerId = AppUtils.getSetting("CUSTOMERID", "");
                    final String savedUserName = AppUtils.getSetting("USERNAME", "");
                    if (savedPassword.isEmpty()) {
                        return;
                    }
                    if (customerChanged) {
                        return;
                    }
                    String customerId = customerIdEdit.getText().toString();
                    String username = usernameEdit.getText().toString();
                    if (savedCustomerId.equals(customerId) && savedUserName.equals(username)) {
                        return;
                    }
                    passwordEdit.setText("");
                    passwordChanged = true;
                    customerChanged = true;
                }
            });
            // Password watcher. It strips newlines the same way. An empty field sets
            // customerChanged, which stops the other watchers from clearing the field again. Any
            // text that differs from the saved password sets passwordChanged, and this check does
            // not depend on customerChanged.
            passwordEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String newText = passwordEdit.getText().toString();
                    if (newText.contains("\n")) {
                        newText = newText.replace("\n", "");
                        passwordEdit.setText(newText);
                    }
                    if (passwordEdit.getText().toString().isEmpty()) {
                        customerChanged = true;
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (loginButton.loading) {
                        return;
                    }
                    final String savedPassword = AppUtils.getSetting("PASSWORD", "");
                    if (savedPassword.equals(passwordEdit.getText().toString())) {
                        return;
                    }
                    passwordChanged = true;
                }
            });
            instance = this;
            // Copies the three asset files and makes sure a subdirectory named "0" exists in the
            // files directory. A failure is logged and startup continues.
            if (copyFiles) {
                copyAssetFile("dp");
                copyAssetFile("engine.conf");
                copyAssetFile("dispatch");
                File bindir = new File(getFilesDir().getAbsolutePath() + "/0");
                try {
                    if (!bindir.exists()) {
                        bindir.mkdir();
                    }
                } catch (Exception e) {
                    Logger.error(getString(R.string.cannot_create_dir) + e.getMessage());
                }
            }
            if (getIntent().hasExtra("IsManual")) {
                isManual = getIntent().getBooleanExtra("IsManual", false);
            }
            // An integer UIStyle extra wins. Otherwise customer mode, or no saved customer ID,
            // gives CUSTOMER_UI, and any saved customer ID gives USERNAME_ONLY_UI.
            if (getIntent().hasExtra("UIStyle")) {
                uiStyle = LoginUiStyle.fromValue(getIntent().getIntExtra("UIStyle", 0));
            } else {
                if (customerMode) {
                    uiStyle = LoginUiStyle.CUSTOMER_UI;
                } else {
                    if (customerId == null || customerId.isEmpty()) {
                        uiStyle = LoginUiStyle.CUSTOMER_UI;
                    } else {
                        uiStyle = LoginUiStyle.USERNAME_ONLY_UI;
                    }
                }
            }

            // Intent extras only fill fields that are still empty, so saved values take
            // precedence. These setText calls happen after the watchers were attached, so they do
            // fire them.
            if (getIntent().hasExtra("username")) {
                if (usernameEdit.getText().toString().length() == 0) {
                    String user = getIntent().getStringExtra("username");
                    usernameEdit.setText(user);
                }

            }

            if (getIntent().hasExtra("customerId")) {
                if (customerIdEdit.getText().toString().length() == 0) {
                    String extraCustomerId = getIntent().getStringExtra("customerId");
                    customerIdEdit.setText(extraCustomerId);
                    customerIdText.setText(extraCustomerId);
                }
            }

            // Applied only after uiStyle and all field values are settled, so the first visible
            // layout already matches the chosen style.
            applyUiStyle();

            // Every path ends in autoLogin, and the privacyReturn extra selects directFromPrivacy.
            // When a password extra fills an empty field, autoLogin takes the password from the
            // field. In every other case it uses the saved one.
            if (getIntent().hasExtra("password")) {
                if (passwordEdit.getText().toString().length() == 0) {
                    String pwd = getIntent().getStringExtra("password");
                    passwordEdit.setText(pwd);
                    boolean fromPrivacy = false;
                    if (getIntent().hasExtra("privacyReturn")) {
                        fromPrivacy = true;
                    }
                    autoLogin(true, fromPrivacy);
                } else {
                    boolean fromPrivacy = false;
                    if (getIntent().hasExtra("privacyReturn")) {
                        fromPrivacy = true;
                    }
                    autoLogin(false, fromPrivacy);
                }
            } else {
                boolean fromPrivacy = false;
                if (getIntent().hasExtra("privacyReturn")) {
                    fromPrivacy = true;
                }
                autoLogin(false, fromPrivacy);
            }
        }
    }

    /**
     * Clears the static handle and dismisses any NoticeDialog so it does not stay attached to a
     * destroyed window.
     */
    @Override
    public void onDestroy() {
        instance = null;
        if (noticeDialog != null) {
            noticeDialog.dismiss();
            noticeDialog = null;
        }

        super.onDestroy();
    }

    /**
     * Handles a redirect URI delivered to this activity. It is accepted only while
     * awaitingBrowserResult is true and only when the URI scheme equals the expected value: a
     * fixed string when AppConfig.isAppex is set, the package name otherwise. The customer ID
     * comes from the field, or from settings when the field is empty, and AuthCodeExchanger gets
     * the full URI string on a background thread. A URI with a wrong scheme clears the flag and
     * does nothing else.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            Logger.debug("Received result from browser");
            Uri uri = intent.getData();
            if (uri != null && awaitingBrowserResult) {
                awaitingBrowserResult = false;
                String scheme = uri.getScheme();
                String validScheme;
                if (AppConfig.isAppex) {
                    validScheme = "com.dalraria";
                } else {
                    validScheme = getPackageName();
                }

                if (scheme != null && scheme.equals(validScheme)) {
                    String customerId = customerIdEdit.getText().toString();
                    if (customerId.isEmpty()) {
                        customerId = AppUtils.getSetting("CUSTOMERID", "");
                    }
                    setIdle(false);
                    new Thread(new AuthCodeExchanger(loginManager, this, customerId, uri.toString())).start();
                }
            }
        }
    }

    /**
     * Rebuilds a pending SMS verification dialog. It takes a snapshot of the current dialog,
     * dismisses it and creates a new one from the snapshot, passing false as the last argument
     * where the first creation passes true. It restores the typed code and, unless secondsLeft is
     * -1, the countdown. It shows the dialog at 80% of screen width, for example 864 pixels on a
     * 1080-pixel screen, and attaches the same listeners as onUserValidated, except that this
     * dismiss listener never opens the binding dialog.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The shared activity flag is set here and cleared in onStop, so it also covers the time
        // the activity is paused but still visible.
        BaseActivity.isActive = true;

        if (showDialogOnResume && otpDialog != null) {
            pendingLoginInfo = otpDialog.buildRequest();
            otpDialog.dismiss();
            otpDialog = new SmsVerifyDialog(LoginActivity.this, pendingLoginInfo.phoneNumber, pendingLoginInfo.customerId, pendingLoginInfo.ssoToken, pendingLoginInfo.url, pendingLoginInfo.identityType, pendingLoginInfo.tenantName, false);

            otpDialog.codeInput.setEditContent(pendingLoginInfo.smsCode);
            long secondsLeft = pendingLoginInfo.secondsLeft;
            if (secondsLeft != -1) {
                otpDialog.setSecondsLeft(secondsLeft);
            }

            otpDialog.show();
            // Window attributes are adjusted after show(), and only when the dialog has a window.
            Window window = otpDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.80);
                window.setAttributes(params);
                window.setGravity(Gravity.CENTER);
            }
            // Backing out of the dialog skips verification and goes to the main activity, either
            // AppexMainActivity or MainActivity depending on AppConfig.isAppex, then finishes this
            // one.
            otpDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // If click the back button on the dialog, jump to main page
                    Intent i = new Intent();
                    if (AppConfig.isAppex) {
                        i.setClass(getApplicationContext(), AppexMainActivity.class);
                    } else {
                        i.setClass(getApplicationContext(), MainActivity.class);
                    }
                    startActivity(i);
                    finish();
                }
            });

            otpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    SmsVerifyDialog otpDialog = (SmsVerifyDialog) dialog;
                    pendingLoginInfo = otpDialog.buildRequest();
                    if (pendingLoginInfo.closed) {
                        showDialogOnResume = false;
                    }
                    LoginActivity.this.otpDialog = null;
                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        BaseActivity.isActive = false;
    }

    /**
     * An expired session only returns the buttons to idle. The fields and uiStyle are left as they
     * are.
     */
    @Override
    public void onSessionExpired() {
        setIdle(true);
    }

    /**
     * On the UI thread, stores the new flag and sets the link's visibility directly without
     * consulting uiStyle. The next applyUiStyle call derives it again from the style.
     */
    @Override
    public void onForgetPasswordEnabled(boolean enableForgetPassword) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (enableForgetPassword) {
                    forgetPasswordEnabled = true;
                } else {
                    forgetPasswordEnabled = false;
                }
                if (forgetPasswordEnabled) {
                    forgetPasswordView.setVisibility(View.VISIBLE);
                } else {
                    forgetPasswordView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Main result handler. It cancels the timeout and clears isManual. For state 0 and
     * OPEN_BROWSER the buttons keep loading for 5000 ms before going idle, and every other state
     * resets them immediately. State 0 parses the response JSON and branches on its keys: an auth
     * header means success, otpMiddleToken means an OTP screen, and phoneNumber or middleToken
     * means the SMS dialog. Other states map to error dialogs chosen per AuthType. An AuthType
     * other than CUSTOMERID, USER or OAUTH2 gets no dialog in those branches.
     */
    @Override
    public void onUserValidated(final AuthType authType, final int state, final String customerId, final String password, final String username,
                                final String authUrl, final String response, final String serial) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (timeoutHandler != null) {
                    timeoutHandler.removeCallbacksAndMessages(null);
                    timeoutHandler = null;
                }
                isManual = false;
                if (state == ErrorCode.OPEN_BROWSER.getValue() || state == 0) {
                    mainHandler.postDelayed(new Runnable() {
                        public void run() {
                            setIdle(true);
                        }
                    }, 5000);
                } else {
                    setIdle(true);
                }
                if (state == 0) {
                    try {
                        // nextValue can return something other than a JSONObject, such as an array
                        // or a string, which raises the ClassCastException caught below. Malformed
                        // text raises JSONException.
                        JSONObject parser = (JSONObject) new JSONTokener(response).nextValue();
                        if (parser.has("X-LW-AUTH-HEADER")) {
                            String accountName = "";
                            // The third-party and customer styles greet and store the account name
                            // from the response under THIRD_PARTY_USER when it is non-empty. The
                            // username styles greet with the typed username.
                            if (uiStyle == LoginUiStyle.CUSTOMER_UI || uiStyle == LoginUiStyle.MIX_THIRD_PART_UI) {
                                if (parser.has("accountName")) {
                                    accountName = parser.getString("accountName");
                                }
                                if (!accountName.isEmpty()) {
                                    AppUtils.saveSetting("THIRD_PARTY_USER", accountName);
                                    Logger.info(getString(R.string.welcome_user, accountName));
                                }
                            } else {
                                Logger.info(getString(R.string.welcome_user, username));
                            }

                            HashMap<String, String> accountMap = new HashMap<>();
                            // allowChangePass is stored as "1" or "0", and defaults to "1" when
                            // the response omits it.
                            if (parser.has("allowChangePass")) {
                                boolean isAllowChangePass = parser.getBoolean("allowChangePass");
                                accountMap.put("allowChangePass", isAllowChangePass ? "1" : "0");
                            } else {
                                accountMap.put("allowChangePass", "1");
                            }

                            accountMap.put("USERNAME", username);
                            // A null or empty password is stored as the fixed mask "*****", so
                            // PASSWORD is never empty after a success. That keeps the field
                            // watchers active on the next launch and pre-fills the mask into the
                            // field.
                            if (password == null || password.isEmpty()) {
                                accountMap.put("PASSWORD", "*****");
                            } else {
                                accountMap.put("PASSWORD", password);
                            }

                            accountMap.put("CUSTOMERID", customerId);
                            accountMap.put("AUTHURL", authUrl);
                            accountMap.put("TOKEN", parser.getString("X-LW-AUTH-HEADER"));
                            accountMap.put("SN", serial);

                            // OUTERAUTH is "0" only for the two username styles. CUSTOMER_UI,
                            // MIX_THIRD_PART_UI and any other style store "1".
                            String outerAuth = "0";
                            if (uiStyle != LoginUiStyle.USERNAME_ONLY_UI && uiStyle != LoginUiStyle.MIX_USER_NAME_UI) {
                                outerAuth = "1";
                            }
                            accountMap.put("OUTERAUTH", outerAuth);
                            AppUtils.saveSettings(accountMap);
                            Intent i = new Intent();
                            if (AppConfig.isAppex) {
                                i.setClass(getApplicationContext(), AppexMainActivity.class);
                            } else {
                                i.setClass(getApplicationContext(), MainActivity.class);
                            }
                            // The password is saved by now, so the changed flag is reset. Any open
                            // prompt is dismissed before this activity is replaced by the main
                            // activity.
                            passwordChanged = false;
                            PromptDialogs.dismissCurrentDialog();
                            startActivity(i);
                            finish();
                        } else if (parser.has("otpMiddleToken")) {
                            AppUtils.saveSetting("OTPTOKEN", "1");
                            setIdle(true);
                            String middleToken = parser.getString("otpMiddleToken");
                            String otpKey = "";
                            if (parser.has("otpKey")) {
                                otpKey = parser.getString("otpKey");
                            }
                            String accountName = "";
                            if (parser.has("accountName")) {
                                accountName = parser.getString("accountName");
                            }

                            Intent intent = new Intent();
                            intent.putExtra("otpMiddleToken", middleToken);
                            intent.putExtra("user", accountName);
                            intent.putExtra("password", password);
                            intent.putExtra("url", authUrl);
                            intent.putExtra("customerId", customerId);
                            if (authType == AuthType.OAUTH2) {
                                String accountId = "";
                                if (parser.has("accountName")) {
                                    accountId = parser.getString("accountName");
                                }
                                if (!accountId.isEmpty()) {
                                    AppUtils.saveSetting("THIRD_PARTY_USER", accountId);
                                }
                                AppUtils.saveSetting("OUTERAUTH", "1");
                                intent.putExtra("identityProvider", ApiContext.identityProvider);
                            } else {
                                AppUtils.saveSetting("OUTERAUTH", "0");
                                AppUtils.saveSetting("THIRD_PARTY_USER", "");
                            }
                            // A non-empty otpKey selects OtpActivity, and without one
                            // OtpCodeVerify is used with hiddenLostPhone false.
                            if (!otpKey.isEmpty()) {
                                intent.putExtra("otpkey", otpKey);
                                intent.setClass(getApplicationContext(), OtpActivity.class);
                                startActivityForResult(intent, 10001);
                            } else {
                                intent.putExtra("hiddenLostPhone", false);
                                intent.setClass(getApplicationContext(), OtpCodeVerify.class);
                                startActivityForResult(intent, 10001);
                            }
                        } else if (parser.has("phoneNumber") || parser.has("middleToken")) {
                            setIdle(true);
                            String phoneNumber = "";
                            if (parser.has("phoneNumber")) {
                                phoneNumber = parser.getString("phoneNumber");
                            }
                            String token = "";
                            if (parser.has("middleToken")) {
                                token = parser.getString("middleToken");
                            }
                            otpDialog = new SmsVerifyDialog(LoginActivity.this, phoneNumber, customerId, username, authUrl, password, token, true);
                            try {
                                otpDialog.show();
                            } catch (WindowManager.BadTokenException e) {
                                Logger.error(getString(R.string.cannot_show_sms_dialog) + e.getMessage());
                            }
                            // Set even when show() threw, so onResume will still try to rebuild
                            // the dialog as long as otpDialog is non-null.
                            showDialogOnResume = true;
                            Window window = otpDialog.getWindow();
                            if (window != null) {
                                WindowManager.LayoutParams params = window.getAttributes();
                                params.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.80);
                                window.setAttributes(params);
                                window.setGravity(Gravity.CENTER);
                            }
                            otpDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // If click the back button on the dialog, jump to main page
                                    Intent i = new Intent();
                                    if (AppConfig.isAppex) {
                                        i.setClass(getApplicationContext(), AppexMainActivity.class);
                                    } else {
                                        i.setClass(getApplicationContext(), MainActivity.class);
                                    }
                                    startActivity(i);
                                    finish();
                                }
                            });

                            // On dismissal, records the dialog's state and clears the field. If
                            // the dialog reports bindingFailed, it opens the binding dialog with
                            // ApiContext.bindingHint and this device's serial.
                            otpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    SmsVerifyDialog otpDialog = (SmsVerifyDialog) dialog;
                                    pendingLoginInfo = otpDialog.buildRequest();
                                    if (pendingLoginInfo.closed) {
                                        showDialogOnResume = false;
                                    }

                                    boolean bindingFailed = otpDialog.bindingFailed;
                                    if (bindingFailed) {
                                        String hint = ApiContext.bindingHint;
                                        String serialNumber = AppUtils.getDeviceSerial(LoginActivity.this);
                                        showBindingDialog(LoginActivity.this, hint, serialNumber);
                                    }

                                    LoginActivity.this.otpDialog = null;
                                }
                            });
                        } else {
                            setIdle(true);
                            Logger.error(getString(R.string.json_error) + response);
                            PromptDialogs.showErrorDialog(LoginActivity.this, R.string.unable_to_login);
                        }
                    } catch (JSONException | ClassCastException e) {
                        setIdle(true);
                        Logger.error(getString(R.string.json_error) + response + " " + e.getMessage());
                        PromptDialogs.showErrorDialog(LoginActivity.this, R.string.unable_to_login);
                    }
                } else if (state == ErrorCode.UNKNOWNHOST.getValue()) {
                    if (AuthType.CUSTOMERID.equals(authType)) {
                        PromptDialogs.showErrorDialog(LoginActivity.this, R.string.unknown_host_login);
                    } else if (AuthType.USER.equals(authType)) {
                        PromptDialogs.showErrorDialog(LoginActivity.this, R.string.unknown_user_host_login);
                    } else if (AuthType.OAUTH2.equals(authType)) {
                        String error = getApplicationContext().getString(R.string.unknown_user_auth0_login);
                        PromptDialogs.showErrorDialogMessage(LoginActivity.this, error);
                    }
                } else if (state == ErrorCode.CONNECTERROR.getValue()) {
                    if (AuthType.CUSTOMERID.equals(authType)) {
                        PromptDialogs.showErrorDialog(LoginActivity.this, R.string.unable_to_connect_login);
                    } else if (AuthType.USER.equals(authType)) {
                        PromptDialogs.showErrorDialog(LoginActivity.this, R.string.unable_to_connect_user_host_login);
                    } else if (AuthType.OAUTH2.equals(authType)) {
                        String error = getApplicationContext().getString(R.string.unable_to_connect_auth0_login);
                        PromptDialogs.showErrorDialogMessage(LoginActivity.this, error);
                    }
                } else if (state == ErrorCode.JSONERROR.getValue()) {
                    if (AuthType.CUSTOMERID.equals(authType)) {
                        PromptDialogs.showErrorDialog(LoginActivity.this, R.string.json_error_login);
                    } else if (AuthType.USER.equals(authType)) {
                        PromptDialogs.showErrorDialog(LoginActivity.this, R.string.unable_to_login);
                    } else if (AuthType.OAUTH2.equals(authType)) {
                        String error = getApplicationContext().getString(R.string.json_error_auth0_login);
                        PromptDialogs.showErrorDialogMessage(LoginActivity.this, error);
                    }
                } else if (state == ErrorCode.CHANGE_LOGIN_UI.getValue()) {
                    if (response.contains("ORCH")) {
                        if (response.contains("ENABLE")) {
                            forgetPasswordEnabled = true;
                        } else {
                            forgetPasswordEnabled = false;
                        }
                        uiStyle = LoginUiStyle.USERNAME_ONLY_UI;
                    } else {
                        if (response.contains("MIXED")) {
                            if (response.contains("ENABLE")) {
                                forgetPasswordEnabled = true;
                            } else {
                                forgetPasswordEnabled = false;
                            }
                            uiStyle = LoginUiStyle.MIX_THIRD_PART_UI;
                        }
                    }
                    applyUiStyle();
                } else if (state == ErrorCode.OPEN_BROWSER.getValue()) {
                    PromptDialogs.showSuccessDialog(LoginActivity.this, R.string.complete_browser_request);
                } else if (state == ErrorCode.INVALID_CODE_LENGTH.getValue()) {
                    String errorMessage = getApplicationContext().getString(R.string.invalid_code_length_error_dialog, response);
                    PromptDialogs.showErrorDialogMessage(LoginActivity.this, errorMessage);
                } else if (state == ErrorCode.OAUTH2_FAILED.getValue()) {
                    String error = getApplicationContext().getString(R.string.unable_to_auth0_login);
                    PromptDialogs.showErrorDialogMessage(LoginActivity.this, error);
                } else if (state == ErrorCode.NO_RESULT_RETURN_BROWSER.getValue()) {
                    PromptDialogs.showErrorDialog(LoginActivity.this, R.string.no_result_return_browser);
                } else if (state == ErrorCode.INVALID_CODE_CHALLENGE.getValue()) {
                    PromptDialogs.showErrorDialog(LoginActivity.this, R.string.invalid_code_challenge_dialog);
                } else if (state == ErrorCode.INVALID_STATE_PARAM.getValue()) {
                    PromptDialogs.showErrorDialog(LoginActivity.this, R.string.invalid_state_parameter_dialog);
                } else if (state == ErrorCode.ORCH_CONFIG_CHAGNE.getValue()) {
                    // Resets to customer-ID entry and then explains the change.
                    uiStyle = LoginUiStyle.CUSTOMER_UI;
                    applyUiStyle();
                    PromptDialogs.showErrorDialog(LoginActivity.this, R.string.orch_config_change);
                } else if (state == ErrorCode.MISSING_PARAM.getValue()) {
                    PromptDialogs.showErrorDialog(LoginActivity.this, R.string.missing_param_login);
                } else if (state == ErrorCode.TIMEOUT.getValue()) {
                    if (AuthType.CUSTOMERID.equals(authType)) {
                        PromptDialogs.showErrorDialog(LoginActivity.this, R.string.customer_login_timed_out_error);
                    } else if (AuthType.USER.equals(authType)) {
                        PromptDialogs.showErrorDialog(LoginActivity.this, R.string.user_login_timed_out_error);
                    } else if (AuthType.OAUTH2.equals(authType)) {
                        String error = getApplicationContext().getString(R.string.auth0_login_timed_out_error);
                        PromptDialogs.showErrorDialogMessage(LoginActivity.this, error);
                    }
                } else if (state == ErrorCode.CHECK_VERSION_FAILED.getValue()) {
                    // The response text itself is the message shown.
                    PromptDialogs.showErrorDialogMessage(LoginActivity.this, response);
                } else {
                    // Remaining states are logged first by AuthType, with only the CUSTOMERID case
                    // at error level. UNKNOWNERROR is shown with its state and response.
                    // CLIENT_VERSION_LOW and HAS_ORCH_UPGRADE show nothing here. State 502 goes to
                    // handleServerError. Anything else is classified by the response text.
                    if (AuthType.CUSTOMERID.equals(authType)) {
                        Logger.error(getString(R.string.login_error, state, username, customerId));
                    } else if (AuthType.USER.equals(authType)) {
                        Logger.debug(getString(R.string.user_login_error, state, username, customerId));
                        Logger.debug(response);
                    } else if (AuthType.OAUTH2.equals(authType)) {
                        Logger.debug(response);
                    }

                    if (state == ErrorCode.UNKNOWNERROR.getValue()) {
                        String uerror = getResources().getString(R.string.unknown_login_error);
                        // The unknown-error string is used as a format pattern with two arguments,
                        // the state and the response. For a null or empty response the second
                        // argument is "".
                        PromptDialogs.showErrorDialogMessage(LoginActivity.this, String.format(uerror, state, response));
                    } else if (state != ErrorCode.CLIENT_VERSION_LOW.getValue()
                            && state != ErrorCode.HAS_ORCH_UPGRADE.getValue()) {
                        if (state == 502) {
                            loginManager.handleServerError(customerId, authUrl, LoginActivity.this);

                        } else if (response != null && response.length() != 0) {
                            // A response containing "401" is checked for "password" first, then
                            // "binding". A response containing both is therefore handled as a
                            // wrong password: the saved password is forgotten and the field
                            // cleared. Otherwise, without either word, the expired-session message
                            // is shown after the same forgetting.
                            if (response.contains("401")) {
                                boolean isPasswordError = response.contains("password");
                                boolean isBindPhone = response.contains("binding");
                                if (isPasswordError) {
                                    AppUtils.forgetPassword();
                                    passwordEdit.setText("");
                                    PromptDialogs.showErrorDialog(LoginActivity.this, R.string.user_password_error);
                                } else if (isBindPhone) {
                                    String message = ApiContext.bindingHint;
                                    String serialNumber = AppUtils.getDeviceSerial(LoginActivity.this);
                                    showBindingDialog(LoginActivity.this, message, serialNumber);
                                } else {
                                    AppUtils.forgetPassword();
                                    passwordEdit.setText("");
                                    PromptDialogs.showErrorDialog(LoginActivity.this, R.string.mgmd_expired_logout);
                                }
                            } else if (response.contains("1108")) {
                                AppUtils.forgetPassword();
                                passwordEdit.setText("");
                                PromptDialogs.showErrorDialogMessage(LoginActivity.this, response);
                            } else if (response.contains("1112")) {
                                AppUtils.forgetPassword();
                                passwordEdit.setText("");
                                PromptDialogs.showErrorDialogMessage(LoginActivity.this, response);
                            } else {
                                PromptDialogs.showErrorDialogMessage(LoginActivity.this, response);
                            }
                        } else {
                            String uerror = getResources().getString(R.string.unknown_login_error);

                            PromptDialogs.showErrorDialogMessage(LoginActivity.this, String.format(uerror, state, ""));
                        }
                    }
                }
            }
        });
    }

    /**
     * Shared binding prompt used from the SMS dismiss listener and the 401 branch. It sizes the
     * dialog to 85% of screen width, for example 918 pixels on a 1080-pixel screen, and shows it
     * unless the activity is finishing. The dismiss listener gets the hint and serial number and
     * is attached even when show() fails or is skipped.
     */
    public static void showBindingDialog(LoginActivity activity, String hint, String serialNumber) {
        BindingDialog bindingDialog = new BindingDialog(activity, hint);
        Window bindingDialogWindow = bindingDialog.getWindow();
        if (bindingDialogWindow != null) {
            WindowManager.LayoutParams params = bindingDialogWindow.getAttributes();
            params.width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.85);
            bindingDialogWindow.setGravity(Gravity.CENTER);
            bindingDialogWindow.setAttributes(params);
        }
        if (!activity.isFinishing()) {
            try {
                bindingDialog.show();
            } catch (WindowManager.BadTokenException e) {
                Logger.error(activity.getString(R.string.log_exception, e.getMessage()));
            }
        }
        ClipboardCopyListener listener = new ClipboardCopyListener(activity, hint, serialNumber);
        bindingDialog.setOnDismissListener(listener);
    }
}
