/*
 * Tests the second login step against the orchestrator held by the standIns rule: SMS codes,
 * authenticator enrolment and code entry, recovery codes for a lost phone, and retries after the
 * customer is moved to another orchestrator. Each test reaches the step through Ui.lookUp and
 * Ui.signIn, then walks the screens with Ui.open and reads the shared message text through
 * prompt(). Codes are never fixed in the test. SMS codes are read back from the orchestrator, and
 * authenticator codes are computed from the secret at the current time. Results are judged by the
 * settings that AppUtils saved, above all TOKEN, and by whether the orchestrator accepts that
 * token.
 */
package com.dalraria;

import static com.dalraria.Ui.saved;
import static com.dalraria.Ui.lookUp;
import static com.dalraria.Ui.open;
import static com.dalraria.Ui.prompt;
import static com.dalraria.Ui.signIn;
import static com.dalraria.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.InfoDialog;
import app.core.RecoveryCodeDialog;
import app.dialog.BindingDialog;
import app.dialog.RecoverOtpKeyDialog;
import app.dialog.SmsVerifyDialog;
import app.diagnosis.PromptDialogs;
import app.util.AppUtils;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import host.Screens;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import orchestrator.Orchestrator;

/** The second factors of a login (SMS code, one-time code, lost phone) against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SecondFactorTest {

    /**
     * The tests script this rule's orchestrator field directly, through smsCode, setOrchDown,
     * moveCustomer and expireSessions. They also compare saved URLs against its url().
     */
    @Rule
    public final Ui.StandIns standIns = new Ui.StandIns();

    @Before
    public void setUp() {
        // The stand-in offers a newer version; skipped, it asks nothing on the way to the main screen.
        AppUtils.saveSetting("KEY_SKIP_VERSION", "1.2.0");
    }

    /**
     * Reads the first clip item as text and throws if nothing was copied. This is why the binding
     * test waits for hasPrimaryClip before calling it.
     */
    private static String clip(Activity activity) {
        return activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** The code typed digit by digit into the six fields. */
    private static void type(OtpCodeVerify verify, String code) {
        EditText[] fields = {verify.codeDigit1, verify.codeDigit2, verify.codeDigit3, verify.codeDigit4, verify.codeDigit5, verify.codeDigit6};
        // Fields past code.length() keep their text. The mistakes test relies on this: after
        // typing five digits it sets only the sixth.
        for (int n = 0; n < code.length(); n++) {
            fields[n].setText(code.substring(n, n + 1));
        }
    }

    /** The authenticator's code for the secret now. */
    private static String totp(String secret) {
        // Computed from wall-clock time, so the code belongs to the current time step and must be
        // typed straight away.
        return Orchestrator.totp(secret, System.currentTimeMillis());
    }

    @Test
    public void smsCodeLogsInAndTheDialogSurvivesAPauseWithItsCodeAndCountdown() throws Exception {
        // The controller is kept, not only the activity, so the login screen can be paused and
        // resumed later.
        ActivityController<LoginActivity> screen = lookUp("1001");
        LoginActivity login = screen.get();
        signIn(login, "carol", "carol-pw");
        String sent = login.getString(R.string.tips_send_success);
        // This waits until the dialog exists and the send-success text is shown, so a code has
        // been requested before smsCode reads it.
        waitFor(() -> login.otpDialog != null && PromptDialogs.currentDialog != null && sent.equals(prompt()));
        SmsVerifyDialog sms = login.otpDialog;
        assertEquals("+15550100", ((TextView) sms.findViewById(R.id.sms_verify_number)).getText().toString());
        // Three seconds of main-looper time pass. The regex then accepts 57s or 56s, which fits a
        // 60-second countdown with one second of slack.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        String countdown = sms.sendButton.getText().toString();
        assertTrue(countdown, countdown.matches("5[6-7]s"));
        Screens.shoot("login-sms", login);

        // Only two digits go in before the pause, so the recreated dialog has to carry partial
        // input across.
        String code = standIns.orchestrator.smsCode("1001", "carol");
        sms.codeInput.editText.setText(code.substring(0, 2));
        // Pausing and resuming the login screen replaces the SMS dialog. A new instance is shown
        // and the old one is dismissed.
        screen.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof SmsVerifyDialog && shown != sms && shown.isShowing());
        assertFalse(sms.isShowing());
        SmsVerifyDialog again = (SmsVerifyDialog) shown;
        assertEquals(code.substring(0, 2), again.codeInput.getEditContent());
        // The countdown goes on from the whole seconds the old dialog showed.
        String left = again.sendButton.getText().toString();
        // For example, if the old dialog showed 57s, the new one must show 57s or 56s. The
        // difference is taken between the whole numbers of seconds.
        assertTrue(left, left.matches("\\d+s") && Integer.parseInt(countdown.replace("s", "")) - Integer.parseInt(left.replace("s", "")) <= 1);

        // Appending the remaining digits completes the code. No button is pressed, so a full code
        // submits by itself.
        again.codeInput.editText.append(code.substring(2));
        open(MainActivity.class);
        assertTrue(login.isFinishing());
        assertTrue(standIns.orchestrator.signedIn(saved("TOKEN")));
        assertEquals("carol", saved("USERNAME"));
        assertEquals("0", saved("OUTERAUTH"));
    }

    @Test
    public void wrongSmsCodeShowsTheRefusalAndSignsNoOneIn() {
        LoginActivity login = lookUp("1001").get();
        signIn(login, "carol", "carol-pw");
        String sent = login.getString(R.string.tips_send_success);
        waitFor(() -> login.otpDialog != null && PromptDialogs.currentDialog != null && sent.equals(prompt()));
        String code = standIns.orchestrator.smsCode("1001", "carol");
        // The wrong code cannot match by chance: "1111" is used if the real code is "0000", and
        // "0000" otherwise.
        login.otpDialog.codeInput.editText.setText(code.equals("0000") ? "1111" : "0000");
        // The refusal shows the status and message together. The dialog stays open with its input
        // cleared for another try.
        waitFor(() -> "401 Wrong verification code".equals(prompt()));
        assertTrue(login.otpDialog.isShowing());
        assertEquals("", login.otpDialog.codeInput.getEditContent());
        // Nothing started on the application means the refusal opened no further screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void firstOtpEnrolmentThenTheCodeLogsInAndTheRecoveryCodesShowOnce() throws Exception {
        LoginActivity login = lookUp("1001").get();
        signIn(login, "bob", "bob-pw");
        OtpActivity otp = open(OtpActivity.class);
        Screens.shoot("otp-enrolment", otp);
        // The two copy buttons put the user id and then the secret on the clipboard. The secret
        // read back is later used to compute the code.
        otp.findViewById(R.id.otp_userid_copy_btn).performClick();
        assertEquals("bob", clip(otp));
        assertEquals(otp.getString(R.string.clipboard_copy_success), prompt());
        otp.findViewById(R.id.otp_token_copy_btn).performClick();
        String secret = clip(otp);
        assertEquals("JBFHX9CSUMMI2IFV", secret);

        // The QR code carries the key for an authenticator app.
        otp.findViewById(R.id.otp_qr_code_btn).performClick();
        // The QR bitmap's ARGB pixels are read and decoded with ZXing. NATIVE graphics mode gives
        // the bitmap real pixels to scan.
        Dialog qr = ShadowDialog.getLatestDialog();
        Bitmap image = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.img_qrcode)).getDrawable()).getBitmap();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        String scanned = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
        // The expected issuer is the app name followed by "_" and the same id that lookUp was
        // given.
        assertEquals("otpauth://totp/bob?secret=" + secret + "&issuer=" + otp.getString(R.string.app_name) + "_1001", scanned);
        qr.findViewById(R.id.close_confirm).performClick();
        otp.findViewById(R.id.otp_info_button).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof InfoDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.otp_info_close).performClick();

        otp.findViewById(R.id.qrcode_next_btn).performClick();
        OtpCodeVerify verify = open(OtpCodeVerify.class);
        // The lost-phone link is kept invisible during a first enrolment.
        assertEquals(View.INVISIBLE, verify.findViewById(R.id.lostPhone).getVisibility());
        type(verify, totp(secret));
        Screens.shoot("otp-code", verify);
        verify.loginButton.performClick();
        // A correct code finishes the code screen and the login screen behind it.
        waitFor(verify::isFinishing);
        assertTrue(login.isFinishing());
        String codes = saved("OTP_RECOVERY_CODE");
        // The codes are passed as the failure message, so a wrong count prints them. Four codes
        // separated by newlines are expected.
        assertEquals(codes, 4, codes.split("\n").length);

        // The main screen shows the recovery codes this once.
        MainActivity main = open(MainActivity.class);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof RecoveryCodeDialog && shown.isShowing());
        assertEquals(main.getString(R.string.main_recovery_codes, codes),
                ((TextView) shown.findViewById(R.id.recovery_codes)).getText().toString());
        // After displaying the codes, the main screen blanks the saved setting, so they appear
        // only this once.
        assertEquals("", saved("OTP_RECOVERY_CODE"));
        assertTrue(standIns.orchestrator.signedIn(saved("TOKEN")));
    }

    @Test
    public void otpCodeMistakesAndABoundDevice() {
        LoginActivity login = lookUp("1001").get();
        signIn(login, "jack", "jack-pw");
        // This account's secret is already known to the test, so the enrolment screen is passed
        // straight through with its next button.
        open(OtpActivity.class).findViewById(R.id.qrcode_next_btn).performClick();
        OtpCodeVerify verify = open(OtpCodeVerify.class);
        String code = totp("MFRGGZDFMZTWQ2LK");

        // Five digits are refused before any request, and the button is not left loading.
        type(verify, code.substring(0, 5));
        verify.loginButton.performClick();
        assertEquals(verify.getString(R.string.otpVerifyCodeError), prompt());
        assertFalse(verify.loginButton.loading);

        // Only the sixth digit changes, by one, wrapping at ten. If it was 7, then (7 + 1) % 10 =
        // 8 is typed; a 9 becomes 0. The length stays six and the code is certainly wrong.
        verify.codeDigit6.setText(String.valueOf((char) ('0' + (code.charAt(5) - '0' + 1) % 10)));
        verify.loginButton.performClick();
        waitFor(() -> !verify.loginButton.loading);
        // This refusal comes back from the server as errRetry2 and clears the digit fields.
        assertEquals(verify.getString(R.string.errRetry2), prompt());
        assertEquals("", verify.codeDigit1.getText().toString());

        // The right code, on a device the account is not bound to: the new recovery codes are
        // kept, and the binding hint is shown and copied with the serial.
        type(verify, totp("MFRGGZDFMZTWQ2LK"));
        verify.loginButton.performClick();
        // The binding dialog appears only after the asynchronous answer, so the test waits for it
        // rather than checking at once.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BindingDialog);
        Dialog binding = ShadowDialog.getLatestDialog();
        String hint = ((TextView) binding.findViewById(R.id.tv_message)).getText().toString();
        assertTrue(hint, hint.contains("jack is bound to another device"));
        assertEquals(4, saved("OTP_RECOVERY_CODE").split("\n").length);
        binding.findViewById(R.id.btn_ok).performClick();
        // The copy happens after the click has been processed, hence the wait before reading the
        // clipboard.
        waitFor(verify.getSystemService(ClipboardManager.class)::hasPrimaryClip);
        // The copied text is the hint, a newline, the device serial, and a final newline.
        assertEquals(hint + "\n" + AppUtils.getDeviceSerial(verify) + "\n", clip(verify));
        // TOKEN stays blank: the recovery codes were kept, but no one is signed in on this device.
        assertEquals("", saved("TOKEN"));
    }

    @Test
    public void theCodeScreenOpenedWithoutItsSignInSaysSo() {
        // Built with no intent extras, the code screen has no sign-in behind it and shows
        // otpUnknownErrorMessage at once.
        OtpCodeVerify verify = Robolectric.buildActivity(OtpCodeVerify.class).setup().get();
        assertEquals(verify.getString(R.string.otpUnknownErrorMessage), prompt());
    }

    @Test
    public void lostPhoneRecoveryCodeLeadsToANewEnrolment() {
        LoginActivity login = lookUp("1001").get();
        signIn(login, "ivan", "ivan-pw");
        // This account already has a key, so sign-in leads straight to the code screen without the
        // enrolment screen.
        OtpCodeVerify verify = open(OtpCodeVerify.class);
        verify.findViewById(R.id.lostPhone).performClick();
        RecoverOtpKeyDialog recover = verify.lostPhoneDialog;
        ((EditText) recover.findViewById(R.id.et_recover_key)).setText("RECOVERivan00001");
        // An accepted recovery code finishes the code screen and opens enrolment again with the
        // reset message.
        recover.confirmButton.performClick();

        OtpActivity otp = open(OtpActivity.class);
        assertTrue(verify.isFinishing());
        assertEquals(otp.getString(R.string.reset_after_verify_code_failure), prompt());
        otp.findViewById(R.id.otp_token_copy_btn).performClick();
        String secret = clip(otp);
        // The new secret must differ from the key the other tests use for this account, which
        // shows a fresh key was issued.
        assertNotEquals("KRUGKIDROVUWG2ZA", secret);
        otp.findViewById(R.id.qrcode_next_btn).performClick();
        OtpCodeVerify again = open(OtpCodeVerify.class);
        type(again, totp(secret));
        again.loginButton.performClick();
        // A code from the new key completes the login.
        open(MainActivity.class);
        assertTrue(standIns.orchestrator.signedIn(saved("TOKEN")));
    }

    @Test
    public void recoveryCodeMistakesAreRefused() {
        LoginActivity login = lookUp("1001").get();
        signIn(login, "ivan", "ivan-pw");
        OtpCodeVerify verify = open(OtpCodeVerify.class);
        verify.findViewById(R.id.lostPhone).performClick();
        RecoverOtpKeyDialog recover = verify.lostPhoneDialog;
        EditText key = recover.findViewById(R.id.et_recover_key);
        // Each row is an input and the message it must produce. Empty input shows the hint text.
        // An input one character short, or one with a hyphen, is refused with no_otp_key_left.
        // After each, the button is not left loading.
        String[][] mistakes = {{"", verify.getString(R.string.recover_otp_key_hint)},
                {"RECOVERivan0001", verify.getString(R.string.no_otp_key_left)},
                {"RECOVER-ivan0001", verify.getString(R.string.no_otp_key_left)}};
        for (String[] mistake : mistakes) {
            key.setText(mistake[0]);
            recover.confirmButton.performClick();
            assertEquals(mistake[0], mistake[1], prompt());
            assertFalse(recover.confirmButton.loading);
        }
        // A well-formed but unknown code reaches the server and gets a 401. The dialog stays open
        // and no screen is started.
        key.setText("RECOVERivan00002");
        recover.confirmButton.performClick();
        waitFor(() -> !recover.confirmButton.loading);
        assertEquals("401 Recovery code is not valid", prompt());
        assertTrue(recover.isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void after502TheOtpCodeIsSentAgainToTheMovedOrchestrator() {
        LoginActivity login = lookUp("1001").get();
        signIn(login, "ivan", "ivan-pw");
        OtpCodeVerify verify = open(OtpCodeVerify.class);

        // Down and not moved: the session is over.
        standIns.orchestrator.setOrchDown("orch1", true);
        type(verify, totp("KRUGKIDROVUWG2ZA"));
        verify.loginButton.performClick();
        String expired = verify.getString(R.string.app_session_expired_general_error);
        waitFor(() -> expired.equals(prompt()));
        assertFalse(verify.loginButton.loading);

        // Moved: the code goes to the new orchestrator.
        standIns.orchestrator.setOrchDown("orch1", false);
        // After the move the same code is sent to orch2. The saved AUTHURL then points at the new
        // path.
        standIns.orchestrator.moveCustomer("1001", "orch2");
        type(verify, totp("KRUGKIDROVUWG2ZA"));
        verify.loginButton.performClick();
        open(MainActivity.class);
        // The expected URL is the orchestrator's base url, then "/orch2", then
        // "/api/mobile/v2/auth".
        assertEquals(standIns.orchestrator.url() + "/orch2/api/mobile/v2/auth", saved("AUTHURL"));
        assertTrue(standIns.orchestrator.signedIn(saved("TOKEN")));
    }

    @Test
    public void after502TheRecoveryIsRedoneAtTheMovedOrchestrator() {
        LoginActivity login = lookUp("1001").get();
        signIn(login, "ivan", "ivan-pw");
        OtpCodeVerify verify = open(OtpCodeVerify.class);
        // The customer is moved before the recovery code is sent, so the recovery has to be redone
        // at orch2. The new enrolment screen gets orch2's URL both as its "url" extra and as the
        // saved AUTHURL.
        standIns.orchestrator.moveCustomer("1001", "orch2");
        verify.findViewById(R.id.lostPhone).performClick();
        ((EditText) verify.lostPhoneDialog.findViewById(R.id.et_recover_key)).setText("RECOVERivan00001");
        verify.lostPhoneDialog.confirmButton.performClick();

        OtpActivity otp = open(OtpActivity.class);
        assertEquals(standIns.orchestrator.url() + "/orch2/api/mobile/v2/auth", otp.getIntent().getStringExtra("url"));
        assertEquals(standIns.orchestrator.url() + "/orch2/api/mobile/v2/auth", saved("AUTHURL"));
    }
}
