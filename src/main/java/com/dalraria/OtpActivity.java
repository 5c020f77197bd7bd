/*
 * Enrollment screen for a time-based one-time password. onCreate sizes the layout and wires the
 * buttons, then fills the public fields from the launching intent's extras; absent extras leave
 * them as empty strings. The buttons read those fields only when clicked. From there the user can
 * copy the user name or secret to the clipboard, show them as an otpauth QR code, or go on to
 * OtpCodeVerify with the stored credentials. A RESULT_OK reply carrying a "content" extra is
 * passed back unchanged as this activity's own result, and the activity closes.
 */
package com.dalraria;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.core.InfoDialog;
import app.dialog.QrCodeDialog;
import app.diagnosis.Logger;
import app.diagnosis.PromptDialogs;

public class OtpActivity extends AppCompatActivity {

    /**
     * Request code for OtpCodeVerify; onActivityResult acts only on replies carrying this code.
     */
    private static final int OTP_CODE_VERIFY = 10002;
    /**
     * Extra key that must be present in OtpCodeVerify's reply before that reply is forwarded.
     */
    private static final String RESULT = "content";

    /**
     * These fields are public because the static dialog helpers read them straight from the
     * activity instance.
     */
    public String secretKey = "";
    public String middleToken = "";
    public String userName = "";
    public String customerId = "";
    public String password = "";
    public String url = "";
    public String identityProvider = "";

    /**
     * Builds the info dialog and centres its window at 85% of the screen width, so a 1080 px wide
     * screen gives 918 px. The dialog is shown only while the activity is not finishing, and a
     * BadTokenException from a dead window is logged instead of crashing.
     */
    public static void showInfoDialog(OtpActivity activity) {
        Dialog dialog = new InfoDialog(activity);
        Window w = dialog.getWindow();
        if (w != null) {
            final DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            // 設置寬度
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.width = (int) (displayMetrics.widthPixels * 0.85); // 取螢幕寬度 * 0.85
            w.setGravity(Gravity.CENTER);
            w.setAttributes(lp);
        }

        if (!activity.isFinishing()) {
            try {
                dialog.show();
            } catch (WindowManager.BadTokenException e) {
                Logger.error(activity.getString(R.string.app_error, e.getMessage()));
            }
        }
    }

    public static void showQrCodeDialog(OtpActivity activity) {
        String issuer = activity.getString(R.string.app_name);
        String qrCodeContent = "otpauth://totp/" + /* label = */
                Uri.encode(activity.userName, "UTF-8") + "?" + "secret=" + activity.secretKey + "&" + "issuer=" +
                issuer + "_" + activity.customerId;

        // The QR bitmap size uses the same 85% of screen width as the window width set below, so
        // the code fills the dialog.
        Dialog dialog = new QrCodeDialog(activity, qrCodeContent, (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.85));

        Window w = dialog.getWindow();
        if (w != null) {
            final DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();

            // 設置寬度
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.width = (int) (displayMetrics.widthPixels * 0.85); // 取螢幕寬度 * 0.85
            w.setGravity(Gravity.CENTER);
            w.setAttributes(lp);
        }

        if (!activity.isFinishing()) {
            try {
                dialog.show();
            } catch (WindowManager.BadTokenException e) {
                Logger.error(activity.getString(R.string.app_error, e.getMessage()));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // ActionBar
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
        }

        final TextView otp_verify_FAQ = findViewById(R.id.otp_verify_FAQ);
        final LinearLayout qrCodeContainer = findViewById(R.id.qrcode_container);
        final Button nextButton = findViewById(R.id.qrcode_next_btn);
        final TextView otp_info_button = findViewById(R.id.otp_info_button);
        final TextView otp_userid_copy_btn = findViewById(R.id.otp_userid_copy_btn);
        final TextView otp_token_copy_btn = findViewById(R.id.otp_token_copy_btn);
        final TextView otp_qr_code_btn = findViewById(R.id.otp_qr_code_btn);
        final DisplayMetrics dispMetrics = getResources().getDisplayMetrics();
        // The container, button and FAQ text all take three quarters of the screen width. The
        // button height keeps a 310:47 ratio using integer division: a 1080 px screen gives a
        // width of 810 and a height of 810*47/310 = 122.
        qrCodeContainer.getLayoutParams().width = dispMetrics.widthPixels * 3 / 4; // width is in pixels
        nextButton.getLayoutParams().width = dispMetrics.widthPixels * 3 / 4; // width is in pixels
        nextButton.getLayoutParams().height = nextButton.getLayoutParams().width * 47 / 310;
        otp_verify_FAQ.getLayoutParams().width = dispMetrics.widthPixels * 3 / 4; // width is in pixels
        // Changing LayoutParams in place does not re-measure the views, so each one asks for a new
        // layout pass.
        otp_verify_FAQ.requestLayout();
        qrCodeContainer.requestLayout();
        nextButton.requestLayout();


        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Passes the stored credentials on with hiddenLostPhone set to true. The fields
                // are read at click time, so they already hold the values loaded from the extras
                // later in onCreate.
                Intent intent = new Intent();
                intent.putExtra("otpMiddleToken", middleToken);
                intent.putExtra("hiddenLostPhone", true);
                intent.putExtra("user", userName);
                intent.putExtra("password", password);
                intent.putExtra("url", url);
                intent.putExtra("customerId", customerId);
                intent.putExtra("identityProvider", identityProvider);
                intent.setClass(getApplicationContext(), OtpCodeVerify.class);
                startActivityForResult(intent, OTP_CODE_VERIFY);
            }
        });


        otp_info_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showInfoDialog(OtpActivity.this);
            }
        });

        // The copy and the success prompt happen only when the clipboard service is available;
        // otherwise the tap does nothing.
        otp_userid_copy_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText("Label", userName);
                    clipboard.setPrimaryClip(clip);
                    PromptDialogs.showSuccessDialog(OtpActivity.this, R.string.clipboard_copy_success);
                }
            }
        });

        otp_token_copy_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    // Puts the raw OTP secret on the clipboard so the user can enter it by hand in
                    // an authenticator app.
                    ClipData clip = ClipData.newPlainText("Label", secretKey);
                    clipboard.setPrimaryClip(clip);
                    PromptDialogs.showSuccessDialog(OtpActivity.this, R.string.clipboard_copy_success);
                }
            }
        });

        otp_qr_code_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showQrCodeDialog(OtpActivity.this);
            }
        });


        // A field changes only when its extra is present. An extra present with a null value would
        // set the field to null, and the isEmpty checks below would then throw.
        Intent intent = getIntent();
        if (intent != null) {

            if (intent.hasExtra("otpkey"))
                secretKey = intent.getStringExtra("otpkey");
            if (intent.hasExtra("otpMiddleToken"))
                middleToken = intent.getStringExtra("otpMiddleToken");
            if (intent.hasExtra("user"))
                userName = intent.getStringExtra("user");
            if (intent.hasExtra("password"))
                password = intent.getStringExtra("password");
            if (intent.hasExtra("customerId"))
                customerId = intent.getStringExtra("customerId");
            if (intent.hasExtra("url"))
                url = intent.getStringExtra("url");
            if (intent.hasExtra("identityProvider")) {
                identityProvider = intent.getStringExtra("identityProvider");
            }
            // A true "reset" flag shows the notice about having to start again after a failed code
            // verification.
            if (intent.hasExtra("reset")) {
               if ( intent.getBooleanExtra("reset", false) ) {
                   PromptDialogs.showErrorDialog(this, R.string.reset_after_verify_code_failure);
               }
            }

        }

        // Password and identityProvider are not part of this check. The error dialog is shown, but
        // the activity stays open.
        if (secretKey.isEmpty() || middleToken.isEmpty() || userName.isEmpty() || customerId.isEmpty() || url.isEmpty())
            PromptDialogs.showErrorDialog(this, R.string.error_parameter);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // The up arrow closes the screen. Every item returns true, so all menu selections count as
        // handled here.
        if (id == android.R.id.home) {
            finish();
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A cancelled reply, another request code, or a missing "content" extra leaves this
        // activity open for another attempt.
        if (requestCode == OTP_CODE_VERIFY && resultCode == (RESULT_OK)) {
            if (null != intent && intent.hasExtra(RESULT)) {
                setResult((RESULT_OK), intent);
                finish();
            }
        }

    }
}
