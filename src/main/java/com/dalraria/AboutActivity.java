/*
 * Shows the app's about screen and runs an update check whose result drives the upgrade UI.
 * onCreate wires the privacy, terms and upgrade rows and sizes the logo and margins from the
 * display metrics. When a saved customer id, auth URL and version name all exist, it starts the
 * check through ApiContext, with this activity as the AuthResultCallback, while a spinner rotates.
 * onAuthResult stops the spinner, stores the reported version details in fields, sets the status
 * text, badge and row clickability, saves the sidebar yellow-dot setting and may pop the upgrade
 * dialog. The upgrade row reads the fields onAuthResult wrote, so it stays inert until a new
 * version has been reported.
 */
package com.dalraria;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import app.util.AppUtils;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.dialog.AppConfig;
import app.callback.ActionListener;
import app.callback.AuthResultCallback;
import app.chooser.BaseUpdateDialog;
import app.diagnosis.ApiContext;
import app.diagnosis.Logger;
import app.param.ValidateUserParam;

import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Activity class which shows the app logo, version information, privacy policy and terms.
 * It also checks for a new version, shows the status accordingly and offers the button to update to the latest version.
 */

public class AboutActivity extends BaseActivity implements AuthResultCallback {
    /**
     * Views found in onCreate and updated later from onAuthResult on the UI thread.
     */
    public TextView statusText;
    public ImageView newVersionDot;
    public ImageView updateBadge;
    public LinearLayout upgradeRow;
    public ImageView loadingImage;
    /**
     * isForced and hasNewVersion start false and are changed only by onAuthResult; hasNewVersion
     * gates the upgrade row.
     */
    public boolean isForced = false;
    public boolean hasNewVersion = false;
    /**
     * Details of the reported new version, set only when onAuthResult sees a new version and
     * passed to both upgrade dialogs; null until then.
     */
    public String updateDescription;
    public String updateVersion;
    public String downloadUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // This ApiContext serves the update check below; the 502 retry in onAuthResult builds its
        // own.
        final ApiContext apiCtxt = new ApiContext(AboutActivity.this);

        Toolbar toolbar = findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        TextView verCode = findViewById(R.id.version_code);
        // Appends the installed version name to whatever label text the layout already holds.
        verCode.setText(verCode.getText() + " " + AppUtils.getVersionName(getApplicationContext()));
        // Appex builds use a smaller, grey version label; other builds use a larger one in the
        // welcome title colour.
        if (AppConfig.isAppex) {
            verCode.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            verCode.setTextColor(Color.parseColor("#FFB6B6B6"));
        } else {
            verCode.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            verCode.setTextColor(getResources().getColor(R.color.welcome_title));
        }

        statusText = findViewById(R.id.status_text);
        statusText.setText("");
        newVersionDot = findViewById(R.id.newVersionDot);
        // Dot and badge stay hidden until onAuthResult reports a new version.
        newVersionDot.setVisibility(View.INVISIBLE);
        updateBadge = findViewById(R.id.update_badge);
        updateBadge.setVisibility(View.INVISIBLE);

        LinearLayout privacyRow = findViewById(R.id.privacyRow);
        privacyRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The privacy and terms rows open the same detail screen, told apart by the type
                // extra: policy here, agreement below.
                Intent privPolicyIntent = new Intent();
                privPolicyIntent.putExtra("type", "policy");
                privPolicyIntent.setClass(getApplicationContext(), PrivacyDetailActivity.class);
                startActivity(privPolicyIntent);
            }
        });

        LinearLayout termsRow = findViewById(R.id.termsRow);
        termsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent termsIntent = new Intent();
                termsIntent.putExtra("type", "agreement");
                termsIntent.setClass(getApplicationContext(), PrivacyDetailActivity.class);
                startActivity(termsIntent);
            }
        });

        upgradeRow = findViewById(R.id.upgradeRow);
        upgradeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guard against taps before or without a successful check, when updateDescription,
                // updateVersion and downloadUrl may still be null.
                if (!hasNewVersion) {
                    return;
                }
                // Tapping the row shows the upgrade dialog; cancelling it sends the user to the
                // main screen of the current build flavour with ForceUpgrade set to 1 and closes
                // this screen.
                Dialog d = AppUtils.createUpgradeDialog(AboutActivity.this, false, isForced, updateDescription, updateVersion, downloadUrl, new ActionListener() {
                    @Override
                    public void onCancel() {
                        Intent newIntent = new Intent();
                        if (AppConfig.isAppex) {
                            newIntent.setClass(getApplicationContext(), AppexMainActivity.class);
                        } else {
                            newIntent.setClass(getApplicationContext(), MainActivity.class);
                        }
                        newIntent.putExtra("ForceUpgrade", "1");
                        startActivity(newIntent);
                        finish();
                    }
                });
                // Showing a dialog for a window that is gone throws BadTokenException, which is
                // logged instead of crashing the app.
                try {
                    d.show();
                } catch (WindowManager.BadTokenException ex) {
                    Logger.error(getString(R.string.app_general_error_message, ex.getMessage()));
                }
            }
        });
        // setOnClickListener makes a view clickable, so clickability is turned off afterwards
        // until onAuthResult finds a new version.
        upgradeRow.setClickable(false);

        // A missing CUSTOMERID or AUTHURL entry leaves that value as an empty string, which skips
        // the update check below.
        HashMap<String, String> local_params = (HashMap<String, String>)AppUtils.getSavedParams();
        String cust_id = "";
        if (local_params.containsKey("CUSTOMERID")) {
            cust_id = local_params.get("CUSTOMERID");
        }
        String authUrl = "";
        if (local_params.containsKey("AUTHURL")) {
            authUrl = local_params.get("AUTHURL");
        }

        String verName = AppUtils.getVersionName(getApplicationContext());
        loadingImage = findViewById(R.id.loadingImage);
        // The check runs only when all three values are present; otherwise no callback comes, the
        // status text stays empty and the spinner never starts.
        if (!cust_id.isEmpty() && !authUrl.isEmpty() && !verName.isEmpty()) {
            apiCtxt.checkUpdate(cust_id, verName, authUrl, AboutActivity.this, null);
            // The linear interpolator keeps the rotation speed even; onAuthResult clears the
            // animation.
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotate_arrow);
            anim.setInterpolator(new LinearInterpolator());
            loadingImage.setAnimation(anim);
            loadingImage.startAnimation(anim);
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        ImageView imgView = findViewById(R.id.app_logo);
        ViewGroup.LayoutParams params = imgView.getLayoutParams();
        params.width = metrics.widthPixels / 2;
        params.height = (params.width * 39) / 235;
        // Non-Appex logos take half the screen width, with height at 39/235 of that width to keep
        // the aspect ratio: a 1080 px wide screen gives 540 by 89. Appex logos take a third of the
        // width and 115/812 of the screen height; a 1624 px high screen gives 230.
        if (AppConfig.isAppex) {
            params.width = metrics.widthPixels / 3;
            params.height = (metrics.heightPixels * 115) / 812;
        } else {
            params.width = metrics.widthPixels / 2;
            params.height = (params.width * 39) / 235;
        }
        // requestLayout makes the changed layout params take effect.
        imgView.requestLayout();

        TextView appTitle = findViewById(R.id.app_title);
        TextView copyright = findViewById(R.id.copyright);
        Calendar calendar = Calendar.getInstance();
        int cp_year = calendar.get(Calendar.YEAR);
        String currYear = String.valueOf(cp_year);
        String copyText = copyright.getText().toString();
        copyright.setText(copyText.replace("2021", currYear));
        TextView privacyHeadText = findViewById(R.id.privacy_headtext);
        TextView termsHeadText = findViewById(R.id.terms_headtext);
        ImageView fwdArrowIcon1 = findViewById(R.id.imageView5);
        ImageView fwdArrowIcon2 = findViewById(R.id.imageView7);

        // Row margins scale with screen height but are capped at 14dp: a 1920 px high screen at
        // density 3 gives 53 px, capped to 42 px.
        int margin_top = (int)(metrics.heightPixels / 36);
        int max_top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, metrics);
        if (margin_top > max_top) {
            margin_top = max_top;
        }
        LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams)privacyHeadText.getLayoutParams();
        // The same margins go on both row labels and both arrow icons; the left and right values
        // are raw pixels, not dp.
        params1.setMargins(20, margin_top, 16, margin_top);
        privacyHeadText.requestLayout();

        params1 = (LinearLayout.LayoutParams)termsHeadText.getLayoutParams();
        params1.setMargins(20, margin_top, 16, margin_top);
        termsHeadText.requestLayout();

        params1 = (LinearLayout.LayoutParams)fwdArrowIcon1.getLayoutParams();
        params1.setMargins(20, margin_top, 16, margin_top);
        fwdArrowIcon1.requestLayout();

        params1 = (LinearLayout.LayoutParams)fwdArrowIcon2.getLayoutParams();
        params1.setMargins(20, margin_top, 16, margin_top);
        fwdArrowIcon2.requestLayout();

        // The version label's top margin is half the row margin, capped at 20dp; 42 px halves to
        // 21 px, which is under the 60 px cap, so 21 is used.
        margin_top = (int) (margin_top / 2);
        int margin_top2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
        if (margin_top <= margin_top2) {
            margin_top2 = margin_top;
        }

        ConstraintLayout.LayoutParams verCodeParams = (ConstraintLayout.LayoutParams)verCode.getLayoutParams();
        verCodeParams.setMargins(0, margin_top2, 0, 0);
        verCode.requestLayout();

        // Screens 480 px high or less get smaller text and lose the title, status text and
        // new-version dot to save room.
        if (metrics.heightPixels <= 480) {
            // getTextSize returns pixels, so the new size is set in pixels too.
            verCode.setTextSize(TypedValue.COMPLEX_UNIT_PX, verCode.getTextSize() - 3);
            statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, statusText.getTextSize() - 3);
            appTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, appTitle.getTextSize() - 7);
            copyright.setTextSize(TypedValue.COMPLEX_UNIT_PX, copyright.getTextSize() - 3);
            privacyHeadText.setTextSize(TypedValue.COMPLEX_UNIT_PX, privacyHeadText.getTextSize() - 3);
            termsHeadText.setTextSize(TypedValue.COMPLEX_UNIT_PX, termsHeadText.getTextSize() - 3);
            appTitle.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
            newVersionDot.setVisibility(View.GONE);
        }
    }

    /**
     * Receives the outcome of the update check and of the 502 retry; all work is posted to the UI
     * thread because it changes views.
     */
    @Override
    public void onAuthResult(int code, String customerId, String authUrl, boolean forceUpgrade,
                             String description, String newVersion, String downloadUrl,
                             boolean checked, ValidateUserParam info){
        AboutActivity.this.runOnUiThread(new Runnable(){
            @Override
            public void run(){
                // buildUpdateFlags turns the reported version and force flag into named flags; a
                // flag absent from the map counts as false.
                HashMap<String, Boolean> statuses = (HashMap<String, Boolean>) BaseUpdateDialog.buildUpdateFlags(newVersion, forceUpgrade);
                boolean showYellowDot = false;
                if (statuses.containsKey("ShowYellowDot")) {
                    showYellowDot = statuses.get("ShowYellowDot");
                }
                boolean showDlg = false;
                if (statuses.containsKey("PopupDlg")) {
                    showDlg = statuses.get("PopupDlg");
                }
                boolean newVersionAvailable = false;
                if (statuses.containsKey("ShowNewVersion")) {
                    newVersionAvailable = statuses.get("ShowNewVersion");
                }

                // The spinner stops whatever the outcome.
                loadingImage.clearAnimation();
                loadingImage.setVisibility(View.INVISIBLE);
                // checked false is treated as a failed check: state is reset and the
                // yellow-dot flag cleared before returning.
                if (!checked) {
                    hasNewVersion = false;
                    statusText.setText(R.string.app_update_status_failed);
                    newVersionDot.setVisibility(View.INVISIBLE);
                    updateBadge.setVisibility(View.INVISIBLE);
                    upgradeRow.setClickable(false);
                    AppUtils.saveSetting("SHOW_YELLOW_DOTS_IN_SIDEBAR", "0");
                    // On 502 the orchestrator is looked up again and the check is made there, with this
                    // activity again as the callback.
                    if (code == HttpURLConnection.HTTP_BAD_GATEWAY) {
                        ApiContext apiCtxt = new ApiContext(getApplicationContext());
                        apiCtxt.handleServerError(customerId, authUrl, AboutActivity.this);
                    }
                    return;
                } else if (newVersionAvailable) {
                    // A new version stores its details for the row and dialog, shows the version
                    // in the status text, reveals the dot and badge and enables the row.
                    hasNewVersion = true;
                    isForced = forceUpgrade;
                    updateDescription = description;
                    updateVersion = newVersion;
                    AboutActivity.this.downloadUrl = downloadUrl;
                    String status = getResources().getString(R.string.app_new_version_available_status) + " " + newVersion;
                    statusText.setText(status);
                    newVersionDot.setVisibility(View.VISIBLE);
                    updateBadge.setVisibility(View.VISIBLE);
                    upgradeRow.setClickable(true);
                } else {
                    // Up to date: the row is disabled and the dot and badge are hidden.
                    hasNewVersion = false;
                    statusText.setText(R.string.app_up_to_date_status);
                    newVersionDot.setVisibility(View.INVISIBLE);
                    updateBadge.setVisibility(View.INVISIBLE);
                    upgradeRow.setClickable(false);
                }
                // After any completed check, the saved setting follows the yellow-dot flag; a
                // failed check has already stored 0 and returned above.
                if (showYellowDot) {
                    AppUtils.saveSetting("SHOW_YELLOW_DOTS_IN_SIDEBAR", "1");
                } else {
                    AppUtils.saveSetting("SHOW_YELLOW_DOTS_IN_SIDEBAR", "0");
                }
                if (showDlg) {
                    // For a forced upgrade, a synchronous local broadcast goes out first, so
                    // registered receivers have run before the dialog is built.
                    if (isForced) {
                        final LocalBroadcastManager broadCastManager = LocalBroadcastManager.getInstance(AboutActivity.this);
                        Intent broadcastIntent = new Intent("ForceUpgradePopAction");
                        broadCastManager.sendBroadcastSync(broadcastIntent);
                    }
                    // Same dialog and cancel path as the upgrade row, built from the fields set
                    // above.
                    Dialog dialog = AppUtils.createUpgradeDialog(AboutActivity.this, false, isForced, updateDescription, updateVersion, downloadUrl, new ActionListener() {
                        @Override
                        public void onCancel() {
                            Intent newIntent = new Intent();
                            if (AppConfig.isAppex) {
                                newIntent.setClass(getApplicationContext(), AppexMainActivity.class);
                            } else {
                                newIntent.setClass(getApplicationContext(), MainActivity.class);
                            }
                            newIntent.putExtra("ForceUpgrade", "1");
                            startActivity(newIntent);
                            AboutActivity.this.finish();
                        }
                    });
                    // No dialog is shown once the activity is finishing, and a stale window token
                    // is still caught and logged.
                    if (!AboutActivity.this.isFinishing()) {
                        try{
                            dialog.show();
                        }catch(WindowManager.BadTokenException ex){
                            Logger.error(getString(R.string.app_general_error_message, ex.getMessage()));
                        }
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's up arrow closes the screen, yet every item is reported as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
