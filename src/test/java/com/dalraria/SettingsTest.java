/*
 * Tests the settings screen reached from a signed-in main screen: each row's target screen, the
 * hidden password row for one account, the dispatch tool's network check, and the password change
 * with its local checks, server refusals and way back to login. Ui.signIn gives a MainActivity
 * controller, and Ui.settings opens the settings screen from it. An intent carrying the ChangePass
 * extra, once delivered to the main screen, makes it finish; after a password change, TOKEN is
 * then blank and the login screen opens with the user name filled in.
 */
package com.dalraria;

import static com.dalraria.Ui.nextStarted;
import static com.dalraria.Ui.open;
import static com.dalraria.Ui.prompt;
import static com.dalraria.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import app.core.LoadingDialog;
import app.util.AppUtils;

import host.Screens;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {

    /**
     * The tests reach this rule's orchestrator through url() and expireSessions.
     */
    @Rule
    public final Ui.StandIns standIns = new Ui.StandIns();

    @Before
    public void setUp() {
        // The offered version is marked as skipped, so no update question stands between sign-in
        // and the main screen.
        AppUtils.saveSetting("KEY_SKIP_VERSION", "1.2.0");
    }

    /**
     * Clicks the password row on a fresh settings screen and returns the screen that click opened.
     */
    private static ChangePasswordActivity changePassword(ActivityController<MainActivity> main) {
        Ui.settings(main).findViewById(R.id.setting_change_password).performClick();
        return open(ChangePasswordActivity.class);
    }

    @Test
    public void eachRowOpensItsScreen() throws Exception {
        SettingTotalActivity settings = Ui.settings(Ui.signIn("1001", "alice", "alice-pw"));
        Screens.shoot("settings", settings);
        // rows and screens are parallel arrays: the n-th row must start the n-th class.
        int[] rows = {R.id.setting_diagnosis, R.id.setting_change_password, R.id.setting_dispatch};
        Class<?>[] screens = {DiagnosisActivity.class, ChangePasswordActivity.class, DispatchActivity.class};
        for (int n = 0; n < rows.length; n++) {
            settings.findViewById(rows[n]).performClick();
            assertEquals(screens[n].getName(), nextStarted().getComponent().getClassName());
        }
    }

    @Test
    public void anAccountThatMayNotChangeItsPasswordHasNoRowForIt() {
        SettingTotalActivity settings = Ui.settings(Ui.signIn("1001", "kate", "kate-pw"));
        // For this account the row is removed from the layout with GONE, not just disabled.
        assertEquals(View.GONE, settings.findViewById(R.id.setting_change_password).getVisibility());
    }

    @Test
    public void dispatchRunsTheToolForTheTypedHostAndShowsWhatItPrints() throws Exception {
        Ui.settings(Ui.signIn("1001", "alice", "alice-pw")).findViewById(R.id.setting_dispatch).performClick();
        DispatchActivity dispatch = open(DispatchActivity.class);
        // Dropping the first seven characters of the base url leaves host:port. The later replace
        // turns its colon into " port ".
        String host = standIns.orchestrator.url().substring(7);
        dispatch.hostInputField.setText(host);
        dispatch.startButton.performClick();
        assertFalse(dispatch.startButton.isEnabled());
        // A wait of 30 is passed here, longer than the other waits, to give the network check
        // time; the button is enabled again only when the tool has finished.
        waitFor(30, () -> dispatch.startButton.isEnabled());
        assertTrue(dispatch.resultView.getText().toString(),
                dispatch.resultView.getText().toString().startsWith(host.replace(":", " port ") + ": open in "));
        Screens.shoot("dispatch", dispatch);
    }

    @Test
    public void aChangedPasswordIsTheOneTheNextLoginTakes() throws Exception {
        ActivityController<MainActivity> main = Ui.signIn("1001", "alice", "alice-pw");
        ChangePasswordActivity change = changePassword(main);
        change.oldPasswordField.setText("alice-pw");
        change.newPasswordField.setText("alice-new");
        change.confirmPasswordField.setText("alice-new");
        Screens.shoot("change-password", change);
        change.submitButton.performClick();
        // The button disabled right after the click shows the request went out.
        assertFalse(change.submitButton.isEnabled());
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        Screens.shoot("password-changed", change);

        // Confirming the dialog finishes the change screen and starts the main screen with
        // ChangePass set to "1".
        ShadowDialog.getLatestDialog().findViewById(R.id.password_changed_ok).performClick();
        waitFor(() -> change.isFinishing());
        Intent back = nextStarted();
        assertEquals("1", back.getStringExtra("ChangePass"));
        // Delivering that intent to the main screen makes it finish and blanks TOKEN. The login
        // then opens with the old user name and accepts only the new password.
        main.newIntent(back).resume();
        assertTrue(main.get().isFinishing());
        assertEquals("", AppUtils.getSetting("TOKEN", ""));
        LoginActivity login = open(LoginActivity.class);
        assertEquals("alice", login.usernameEdit.getText().toString());
        login.passwordEdit.setText("alice-new");
        login.loginButton.performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void thePasswordChangeChecksItsFieldsAndShowsTheRefusals() {
        ChangePasswordActivity change = changePassword(Ui.signIn("1001", "alice", "alice-pw"));
        // The 65-character string is used to trip the too-long checks on the old and new
        // passwords.
        String long65 = new String(new char[65]).replace('\0', 'x');
        // Each row holds old, new and confirm text and the expected message. Each row has exactly
        // one fault; the last row, for example, only mismatches "n" and "m".
        Object[][] mistakes = {{"", "n", "n", R.string.error_checkpassword_empty}, {"o", "", "n", R.string.error_newpassword_empty},
                {"o", "n", "", R.string.error_confirmpassword_empty}, {long65, "n", "n", R.string.error_checkpassword_long},
                {"o", long65, long65, R.string.error_newpassword_long}, {"o", "n", "m", R.string.password_mismatch}};
        for (Object[] mistake : mistakes) {
            change.oldPasswordField.setText((String) mistake[0]);
            change.newPasswordField.setText((String) mistake[1]);
            change.confirmPasswordField.setText((String) mistake[2]);
            change.submitButton.performClick();
            assertEquals(change.getString((Integer) mistake[3]), prompt());
            // Nothing went out: sending disables the button.
            assertTrue(change.submitButton.isEnabled());
        }

        // The server's refusals: a wrong old password; a session that has expired.
        String[][] refusals = {{"wrong", "The old password is wrong"}, {"alice-pw", change.getString(R.string.app_session_expired_general_error)}};
        for (String[] refusal : refusals) {
            // Sessions are expired before the second refusal, so a correct old password still gets
            // the session-expired message.
            if (refusal[0].equals("alice-pw")) {
                standIns.orchestrator.expireSessions("Token expired");
            }
            change.oldPasswordField.setText(refusal[0]);
            change.newPasswordField.setText("alice-new");
            change.confirmPasswordField.setText("alice-new");
            change.submitButton.performClick();
            assertFalse(change.submitButton.isEnabled());
            waitFor(() -> change.submitButton.isEnabled());
            // endsWith is used because the prompt may put a status in front of the server's text.
            assertTrue(prompt(), prompt().endsWith(refusal[1]));
        }

        // No session saved: nothing to send.
        AppUtils.saveSetting("TOKEN", "");
        // With TOKEN blank, the click is refused locally with error_auth_credential. The fields
        // still hold the last entries from the loop.
        change.submitButton.performClick();
        assertEquals(change.getString(R.string.error_auth_credential), prompt());
    }

    @Test
    public void returnToLoginLeadsFromAnyScreenThroughTheMainScreenToTheLogin() {
        // Nothing in the app calls it; it is run here as a screen would.
        ActivityController<MainActivity> main = Ui.signIn("1001", "alice", "alice-pw");
        SettingTotalActivity settings = Ui.settings(main);
        // Called from the settings screen, returnToLogin finishes that screen and starts the main
        // screen with ChangePass "1".
        BaseActivity.returnToLogin(settings, settings);
        assertTrue(settings.isFinishing());
        Intent back = nextStarted();
        assertEquals("1", back.getStringExtra("ChangePass"));
        main.resume();
        // Called on the main screen itself, returnToLogin starts an intent but leaves the screen
        // open.
        BaseActivity.returnToLogin(main.get(), main.get());
        assertFalse(main.get().isFinishing());
        // Only when that intent is delivered through newIntent does the main screen finish,
        // starting a further screen that again carries ChangePass.
        main.pause().newIntent(nextStarted()).resume();
        assertTrue(main.get().isFinishing());
        assertTrue(nextStarted().hasExtra("ChangePass"));
    }
}
