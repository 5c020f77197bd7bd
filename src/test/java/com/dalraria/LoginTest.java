/*
 * Drives LoginActivity under Robolectric the way a user would, then checks the prompts it shows,
 * the activities it starts and the settings it saves. The covered paths are customer-id lookup,
 * password sign-in, third-party sign-in through a browser, device binding, a forced upgrade,
 * sign-out and an orchestrator that moves. The Ui helpers do the typing, clicking and waiting.
 * standIns.orchestrator is both queried and reconfigured in the middle of a test. browse plays the
 * browser's part: it fetches the sign-in page, posts its form and returns the redirect address.
 */
package com.dalraria;

import static com.dalraria.Ui.saved;
import static com.dalraria.Ui.lookUp;
import static com.dalraria.Ui.nextStarted;
import static com.dalraria.Ui.open;
import static com.dalraria.Ui.prompt;
import static com.dalraria.Ui.signIn;
import static com.dalraria.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import app.chooser.ForceUpdateDialog;
import app.dialog.BindingDialog;
import app.dialog.NoticeDialog;
import app.diagnosis.PromptDialogs;
import app.model.LoginUiStyle;
import app.util.AppUtils;

import host.Screens;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

/** The login screen's jobs against the orchestrator stand-in, as a user does them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LoginTest {

    /**
     * JUnit builds a new test instance for each test, so each test gets its own rule and its own
     * orchestrator, which is read and changed through standIns.orchestrator.
     */
    @Rule
    public final Ui.StandIns standIns = new Ui.StandIns();

    @Before
    public void setUp() {
        // The stand-in offers a newer version; skipped, it asks nothing on the way to the main screen.
        AppUtils.saveSetting("KEY_SKIP_VERSION", "1.2.0");
    }

    @Test
    public void customerIdLookupSwitchesToTheCustomersLoginStyle() throws Exception {
        // setup() runs the activity through create, start and resume, so its views exist before
        // any text is typed into them.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Screens.shoot("login-customer-id", login);
        login.customerIdEdit.setText("1001");
        login.customerLoginButton.performClick();
        // The lookup's answer comes later than the click, so the test polls uiStyle instead of
        // asserting right away.
        waitFor(() -> login.uiStyle == LoginUiStyle.USERNAME_ONLY_UI);
        assertEquals("1001", login.customerIdText.getText().toString());
        assertEquals(View.VISIBLE, login.usernameEdit.getVisibility());
        assertEquals(View.VISIBLE, login.passwordEdit.getVisibility());
        assertEquals(View.VISIBLE, login.forgetPasswordView.getVisibility());
        Screens.shoot("login-orch", login);

        // Back to the customer id, and a customer who signs in through a third party.
        login.clearButton.performClick();
        // clearButton returns the screen to customer-id entry, where the next id is typed.
        assertEquals(View.VISIBLE, login.customerIdEdit.getVisibility());
        login.customerIdEdit.setText("1002");
        login.customerLoginButton.performClick();
        // Customer 1002 gets the mixed style: the main button offers third-party sign-in and the
        // password field is hidden.
        waitFor(() -> login.uiStyle == LoginUiStyle.MIX_THIRD_PART_UI);
        assertEquals(login.getString(R.string.login_with_third_party_sso), login.loginButton.getText().toString());
        assertEquals(View.GONE, login.passwordEdit.getVisibility());
        assertEquals(View.GONE, login.forgetPasswordView.getVisibility());
        Screens.shoot("login-mixed", login);
        // The toggle switches the mixed screen over to the password form and relabels the button.
        login.toggleButton.performClick();
        assertEquals(View.VISIBLE, login.passwordEdit.getVisibility());
        assertEquals(login.getString(R.string.log_in), login.loginButton.getText().toString());

        // A customer id the lookup does not know.
        login.clearButton.performClick();
        login.customerIdEdit.setText("9999");
        login.customerLoginButton.performClick();
        // An unknown id leaves uiStyle unchanged, so the end of the request is detected by the
        // button's loading flag clearing.
        waitFor(() -> !login.customerLoginButton.loading);
        // The prompt is the orchestrator's code followed by its message, shown as it arrives.
        assertEquals("1404 Customer 9999 not found", prompt());
        assertEquals(LoginUiStyle.CUSTOMER_UI, login.uiStyle);
    }

    @Test
    public void rightPasswordLandsOnTheMainScreenWithTheAccountSaved() {
        // lookUp returns the controller of a login screen already past the customer-id step for
        // 1001.
        LoginActivity login = lookUp("1001").get();
        signIn(login, "alice", "alice-pw");
        MainActivity main = open(MainActivity.class);
        assertTrue(login.isFinishing());
        assertFalse(main.isFinishing());
        // The token is checked against the orchestrator's own sessions, not merely for being
        // non-empty.
        assertTrue(standIns.orchestrator.signedIn(saved("TOKEN")));
        // Customer 1001 lives on orch1, so the saved auth URL is the orchestrator's base plus that
        // path.
        assertEquals(standIns.orchestrator.url() + "/orch1/api/mobile/v2/auth", saved("AUTHURL"));
        assertEquals("1001", saved("CUSTOMERID"));
        assertEquals("alice", saved("USERNAME"));
        assertEquals("alice-pw", saved("PASSWORD"));
        assertEquals(AppUtils.getDeviceSerial(main), saved("SN"));
        // OUTERAUTH "0" marks a password sign-in; the third-party test expects "1".
        assertEquals("0", saved("OUTERAUTH"));
    }

    @Test
    public void passwordMistakesShowTheirMessageAndSignNoOneIn() {
        LoginActivity login = lookUp("1001").get();
        // An empty password gets its message, and the button is asserted idle without any wait.
        signIn(login, "alice", "");
        assertEquals(login.getString(R.string.err_customer_credential), prompt());
        assertFalse(login.loginButton.loading);

        // Each row holds a username, a password and the expected prompt. The first uses the app's
        // own string; the others use the orchestrator's coded messages.
        String[][] mistakes = {{"alice", "nope", login.getString(R.string.user_password_error)},
                {"gina", "gina-pw", "1108 The account is locked"}, {"hank", "hank-pw", "1112 The password has expired"}};
        for (String[] mistake : mistakes) {
            signIn(login, mistake[0], mistake[1]);
            waitFor(() -> !login.loginButton.loading);
            // The username is the assertion message, so a failure names its row.
            assertEquals(mistake[0], mistake[2], prompt());
            // Every failed attempt clears the password field.
            assertEquals("", login.passwordEdit.getText().toString());
        }
        assertEquals("", saved("TOKEN"));
        // No activity was started, so the main screen never opened.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * What a browser does with the address the app opened: it shows the identity provider's page,
     * the user signs in on it, and the page sends the browser on to the address it gives back.
     */
    private static String browse(Uri address, String user, String password) throws IOException {
        // The address is the one the app put into its VIEW intent, including the PKCE and state
        // parameters.
        URL pageUrl = new URL(address.toString());
        String page;
        try (InputStream in = pageUrl.openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The credentials are URL-encoded so that characters like '&' or '=' cannot split the form
        // body.
        StringBuilder form = new StringBuilder("username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"));
        // Hidden fields are copied back unchanged. The pattern only matches inputs written with
        // exactly this attribute order and quoting.
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\">").matcher(page);
        while (hidden.find()) {
            form.append('&').append(URLEncoder.encode(hidden.group(1), "UTF-8")).append('=').append(URLEncoder.encode(hidden.group(2), "UTF-8"));
        }
        Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]*)\">").matcher(page);
        // The page itself is the failure message, so an unexpected page is visible in the report.
        assertTrue(page, action.find());
        HttpURLConnection post = (HttpURLConnection) new URL(pageUrl, action.group(1)).openConnection();
        // Redirects are not followed, so the 302's Location header, the address handed back to the
        // app, can be read.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(302, post.getResponseCode());
        return post.getHeaderField("Location");
    }

    @Test
    public void thirdPartySignInGoesThroughTheBrowserToTheMainScreen() throws Exception {
        // The controller is kept because the redirect must reach this same screen through
        // newIntent.
        ActivityController<LoginActivity> screen = lookUp("1002");
        LoginActivity login = screen.get();
        login.loginButton.performClick();
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser address carries code_challenge_method=S256, the PKCE method.
        assertEquals("S256", browser.getData().getQueryParameter("code_challenge_method"));
        waitFor(() -> PromptDialogs.currentDialog != null && login.getString(R.string.complete_browser_request).equals(prompt()));
        // The static flag records that a browser result is awaited; the redirect must clear it.
        assertTrue(LoginActivity.awaitingBrowserResult);

        // The redirect opens the app's login screen, single-task: the one waiting gets it.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(browse(browser.getData(), "erin", "erin-pw")));
        // Resolving the redirect through the package manager checks that LoginActivity's intent
        // filter claims the redirect address.
        assertEquals(LoginActivity.class.getName(), login.getPackageManager().resolveActivity(back, 0).activityInfo.name);
        screen.newIntent(back);
        assertFalse(LoginActivity.awaitingBrowserResult);
        open(MainActivity.class);
        assertTrue(standIns.orchestrator.signedIn(saved("TOKEN")));
        assertEquals("1", saved("OUTERAUTH"));
        // The third-party user name is saved alongside OUTERAUTH "1".
        assertEquals("erin", saved("THIRD_PARTY_USER"));
        assertEquals("1002", saved("CUSTOMERID"));
    }

    @Test
    public void refusedForgedOrRepeatedRedirectsSignNoOneIn() throws Exception {
        ActivityController<LoginActivity> screen = lookUp("1002");
        LoginActivity login = screen.get();
        login.loginButton.performClick();
        // A wrong password still comes back as a redirect, and the app must refuse what it
        // carries.
        Intent refused = new Intent(Intent.ACTION_VIEW, Uri.parse(browse(nextStarted().getData(), "erin", "wrong")));
        screen.newIntent(refused);
        waitFor(() -> !login.loginButton.loading);
        assertEquals(login.getString(R.string.unable_to_auth0_login), prompt());

        // The same redirect again: nothing waits for it any more.
        screen.newIntent(refused);
        // After the failed redirect, nothing is waiting any more: a second delivery does not start
        // a request.
        assertFalse(login.loginButton.loading);

        // A redirect that does not carry the state the app sent.
        login.loginButton.performClick();
        String redirect = browse(nextStarted().getData(), "erin", "erin-pw");
        // Only the state parameter is swapped; for example "code=x&state=abc" becomes
        // "code=x&state=forged".
        screen.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect.replaceFirst("state=[^&]*", "state=forged"))));
        waitFor(() -> !login.loginButton.loading);
        assertEquals(login.getString(R.string.invalid_state_parameter_dialog), prompt());
        // Neither refusal starts the main screen or saves a token.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("", saved("TOKEN"));
    }

    @Test
    public void deviceBindingShowsTheHintAndCopiesItWithTheSerial() throws Exception {
        LoginActivity login = lookUp("1001").get();
        signIn(login, "dave", "dave-pw");
        // The binding refusal arrives as a BindingDialog rather than a plain prompt.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BindingDialog);
        Dialog binding = ShadowDialog.getLatestDialog();
        String hint = ((TextView) binding.findViewById(R.id.tv_message)).getText().toString();
        assertTrue(hint, hint.contains("dave is bound to another device"));
        Screens.shoot("login-binding", login);

        // OK copies the hint to the clipboard, which happens asynchronously, so the test waits for
        // a primary clip.
        binding.findViewById(R.id.btn_ok).performClick();
        ClipboardManager clipboard = login.getSystemService(ClipboardManager.class);
        waitFor(clipboard::hasPrimaryClip);
        // The copy is the hint, a newline, the device serial and a final newline.
        assertEquals(hint + "\n" + AppUtils.getDeviceSerial(login) + "\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("", saved("TOKEN"));
    }

    @Test
    public void tooOldClientIsNoticedAndMustUpgradeBeforeLoggingIn() throws Exception {
        LoginActivity login = lookUp("1001").get();
        signIn(login, "alice", "alice-pw");
        // The version check lets this version through; then, before the login itself is sent,
        // the orchestrator raises its minimum version.
        waitFor(() -> !saved("AUTHURL").isEmpty());
        // Polls every 10 ms for up to 10 s until the version check has stored newVersion. Only
        // then is the minimum raised, so the login request sees the higher minimum.
        for (long end = System.currentTimeMillis() + 10000; login.newVersion == null; Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        // "9.0" is above the running app's version, so the login reply is the too-old code.
        standIns.orchestrator.setMinVersion("1001", "9.0");

        waitFor(() -> ShadowDialog.getLatestDialog() instanceof NoticeDialog);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("1120 This app version is no longer supported. Please upgrade.",
                ((TextView) notice.findViewById(R.id.notice_dialog_message)).getText().toString());
        Screens.shoot("login-too-old", login);
        // Dismissing the notice leads to the forced-update dialog, not back to the login form.
        notice.findViewById(R.id.notice_btn_ok).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ForceUpdateDialog);
        Dialog upgrade = ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.popup_must_update), ((TextView) upgrade.findViewById(R.id.avd_updating)).getText().toString());
        // The upgrade dialog offers 1.2.0 even though setUp saved that version as skipped.
        assertTrue(((TextView) upgrade.findViewById(R.id.version_force)).getText().toString().contains("1.2.0"));
        Screens.shoot("login-upgrade", login);
        assertEquals("", saved("TOKEN"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void signOutOnArrivalEndsTheSavedSessionAtTheOrchestrator() {
        signIn(lookUp("1001").get(), "alice", "alice-pw");
        // nextStarted consumes the MainActivity intent that the sign-in queued.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        String token = saved("TOKEN");
        assertTrue(standIns.orchestrator.signedIn(token));

        // The main screen signs out as its updateLoginState does.
        Intent signOut = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("NeedSignOut", true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, signOut).setup().get();
        // Token and password are already cleared when setup() returns.
        assertEquals("", saved("TOKEN"));
        assertEquals("", saved("PASSWORD"));
        // The orchestrator learns of the sign-out only later, so the test polls for the session to
        // end.
        waitFor(() -> !standIns.orchestrator.signedIn(token));
        assertFalse(login.loginButton.loading);
    }

    @Test
    public void after502TheMovedOrchestratorIsFoundAndTheSavedLoginRetriedThere() {
        signIn(lookUp("1001").get(), "alice", "alice-pw");
        // The main-screen intent is consumed so that only the saved credentials matter from here
        // on.
        nextStarted();

        // The orchestrator is down: the app, started again, looks it up, finds it unmoved, and
        // the session is over.
        standIns.orchestrator.setOrchDown("orch1", true);
        // A fresh login screen retries the saved login against the downed orch1.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String expired = login.getString(R.string.app_session_expired_general_error);
        waitFor(() -> PromptDialogs.currentDialog != null && expired.equals(prompt()));
        assertFalse(login.loginButton.loading);

        // The customer has moved: the login goes on at the new orchestrator.
        standIns.orchestrator.setOrchDown("orch1", false);
        standIns.orchestrator.moveCustomer("1001", "orch2");
        // A second fresh screen repeats the saved login; this time the lookup points it to orch2.
        Robolectric.buildActivity(LoginActivity.class).setup();
        open(MainActivity.class);
        // The saved auth URL now names orch2, and the token issued there is a live session.
        assertEquals(standIns.orchestrator.url() + "/orch2/api/mobile/v2/auth", saved("AUTHURL"));
        assertTrue(standIns.orchestrator.signedIn(saved("TOKEN")));
    }
}
