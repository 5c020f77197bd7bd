/*
 * Runs the forgotten-password flow against standIns.orchestrator. The login screen's link leads to
 * VerificationInfoActivity, which requests an SMS code. ResetPasswordActivity then sets a new
 * password with that code and returns to login. The first test logs in with the new password
 * through the SMS second factor. The second checks that each refusal shows as a prompt and starts
 * no screen.
 */
package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.dalraria.Ui.nextStarted;
import static com.dalraria.Ui.open;
import static com.dalraria.Ui.prompt;
import static com.dalraria.Ui.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.diagnosis.PromptDialogs;
import app.model.LoginUiStyle;
import app.util.AppUtils;


import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    @Rule
    public final Ui.StandIns standIns = new Ui.StandIns();

    @Before
    public void setUp() {
        // The stand-in offers a newer version; skipped, it asks nothing on the way to the main screen.
        AppUtils.saveSetting("KEY_SKIP_VERSION", "1.2.0");
    }

    @Test
    public void forgottenPasswordIsResetWithTheSmsCodeAndTheUserLogsInWithTheNewOne() {
        // Kept as a controller so the intent back from the reset can be delivered to this same
        // login instance.
        ActivityController<LoginActivity> loginScreen = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = loginScreen.get();
        login.customerIdEdit.setText("1001");
        login.customerLoginButton.performClick();
        // Answering the customer id switches the screen to the username-only style, which is when
        // the forgot link is shown.
        waitFor(() -> login.uiStyle == LoginUiStyle.USERNAME_ONLY_UI);
        assertEquals(View.VISIBLE, login.forgetPasswordView.getVisibility());
        login.usernameEdit.setText("carol");
        login.forgetPasswordView.performClick();

        VerificationInfoActivity verification = open(VerificationInfoActivity.class);
        // The verification screen shows the customer id carried over from login.
        assertEquals(login.getString(R.string.forgot_customer_id, "1001"),
                ((TextView) verification.findViewById(R.id.forgot_customer_id)).getText().toString());
        verification.usernameEdit.setText("carol");
        verification.sendButton.performClick();

        ResetPasswordActivity reset = open(ResetPasswordActivity.class);
        // smsCode reads the code the orchestrator issued for this customer and user.
        reset.codeEdit.setText(standIns.orchestrator.smsCode("1001", "carol"));
        reset.newPasswordEdit.setText("carol-new");
        reset.confirmPasswordEdit.setText("carol-new");
        reset.submitButton.performClick();

        // LoginActivity is singleTask: the login screen left below gets the intent.
        Intent back = nextStarted();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        // The new intent reaches the existing instance, so login and its fields below are still
        // the ones in use.
        loginScreen.newIntent(back);
        login.passwordEdit.setText("carol-new");
        login.loginButton.performClick();

        // carol's second factor: the SMS dialog sends her a code, and typing it logs her in.
        waitFor(() -> login.otpDialog != null && PromptDialogs.currentDialog != null && login.getString(R.string.tips_send_success)
                .equals(((TextView) PromptDialogs.currentDialog.findViewById(R.id.sms_verify_content)).getText().toString()));
        // Entering the code into the OTP input submits it. MainActivity starts, and both TOKEN and
        // the new PASSWORD are saved.
        login.otpDialog.codeInput.setEditContent(standIns.orchestrator.smsCode("1001", "carol"));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(AppUtils.getSetting("TOKEN", "").isEmpty());
        assertEquals("carol-new", AppUtils.getSetting("PASSWORD", ""));
    }

    @Test
    public void mistakesOnTheWayShowTheServersRefusal() {
        // Opens verification straight from an intent carrying the customer id as a CharSequence
        // extra, with no login screen beneath.
        Intent forgot = new Intent(RuntimeEnvironment.getApplication(), VerificationInfoActivity.class);
        forgot.putExtra("customerId", (CharSequence) "1001");
        VerificationInfoActivity verification = Robolectric.buildActivity(VerificationInfoActivity.class, forgot).setup().get();

        // A user without a phone gets no code.
        verification.usernameEdit.setText("alice");
        verification.sendButton.performClick();
        // The button stays disabled during the request and comes back enabled together with the
        // refusal.
        waitFor(() -> verification.sendButton.isEnabled());
        assertTrue(prompt().contains("No SMS sign-in waiting"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        verification.usernameEdit.setText("carol");
        verification.sendButton.performClick();
        ResetPasswordActivity reset = open(ResetPasswordActivity.class);
        String code = standIns.orchestrator.smsCode("1001", "carol");
        // The first case uses a wrong code, 1111 if the real code is 0000 and 0000 otherwise. The
        // second uses the right code but a confirmation that differs.
        String[][] mistakes = {{code.equals("0000") ? "1111" : "0000", "carol-new", "carol-new", "The old password is wrong"},
                {code, "carol-new", "carol-neu", "The new password and its confirmation differ"}};
        for (String[] mistake : mistakes) {
            reset.codeEdit.setText(mistake[0]);
            reset.newPasswordEdit.setText(mistake[1]);
            reset.confirmPasswordEdit.setText(mistake[2]);
            reset.submitButton.performClick();
            // Each submit disables the button until the answer arrives. Then the prompt must
            // contain the expected refusal, and no activity may start.
            assertFalse(reset.submitButton.isEnabled());
            waitFor(() -> reset.submitButton.isEnabled());
            assertTrue(prompt(), prompt().contains(mistake[3]));
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
    }
}
