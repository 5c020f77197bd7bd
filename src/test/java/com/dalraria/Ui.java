package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import app.diagnosis.PromptDialogs;
import app.model.LoginUiStyle;
import app.util.AppUtils;

import host.EngineInstall;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

import orchestrator.Orchestrator;

/**
 * What the tests do as a user does: the stand-ins the app talks to, the screens it opens, the
 * prompt it shows.
 */
public final class Ui {
    /**
     * The action of the prepare result set below, so the consent request can be told apart from
     * the screens started.
     */
    static final String CONSENT = "android.net.vpn.CONSENT";

    private Ui() {
    }

    /**
     * A rule that starts the orchestrator stand-in, points the app's lookup at it, installs the
     * engine stand-in and skips the first-run screen.
     */
    public static class StandIns extends ExternalResource {
        public Orchestrator orchestrator;

        @Override
        protected void before() throws Throwable {
            orchestrator = Orchestrator.start(0, Paths.get("stubs/orchestrator/accounts.json"));
            AppUtils.saveSetting("ORCHINFO_URL", orchestrator.url() + "/api/mobile/v1/orchinfo");
            AppUtils.saveSetting("FIRSTRUNNING", "0");
            EngineInstall.install(RuntimeEnvironment.getApplication());
        }

        @Override
        protected void after() {
            orchestrator.stop();
        }
    }

    /** The login screen opened, the customer id typed and looked up. */
    public static ActivityController<LoginActivity> lookUp(String customerId) {
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = screen.get();
        login.customerIdEdit.setText(customerId);
        login.customerLoginButton.performClick();
        // The loading flag clears only once the lookup reply has been handled on the main looper.
        waitFor(() -> !login.customerLoginButton.loading);
        return screen;
    }

    /** User name and password typed on the login screen, and the login button tapped. */
    public static void signIn(LoginActivity login, String user, String password) {
        login.usernameEdit.setText(user);
        login.passwordEdit.setText(password);
        login.loginButton.performClick();
    }

    /**
     * Signs in on the login screen as the user does and opens the main screen it leads to. The
     * main screen connects as it opens; here the system first asks for the VPN consent (the
     * CONSENT request), and the connect waits until a test gives it.
     */
    public static ActivityController<MainActivity> signIn(String customerId, String user, String password) {
        // A non-null prepare result makes VpnService.prepare ask for consent. The main screen then
        // starts this intent instead of connecting.
        ShadowVpnService.setPrepareResult(new Intent(CONSENT));
        LoginActivity login = lookUp(customerId).get();
        // A customer in this style gets the toggle tapped before the user name and password are
        // typed.
        if (login.uiStyle == LoginUiStyle.MIX_THIRD_PART_UI) {
            login.toggleButton.performClick();
        }
        signIn(login, user, password);
        Intent intent = nextStarted();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Takes the consent request off the queue, so a test's next nextStarted sees the screen
        // that follows.
        assertEquals(CONSENT, nextStarted().getAction());
        return main;
    }

    /** The settings, from the main screen's drawer. */
    public static SettingTotalActivity settings(ActivityController<MainActivity> main) {
        main.get().navigationView.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // Paused as it is while settings covers it; tests resume it themselves.
        main.pause();
        return open(SettingTotalActivity.class);
    }

    /** A saved setting, "" when there is none. */
    public static String saved(String key) {
        return AppUtils.getSetting(key, "");
    }

    /** The text of the prompt on screen (PromptDialogs shows one at a time). */
    public static String prompt() {
        return ((TextView) PromptDialogs.currentDialog.findViewById(R.id.sms_verify_content)).getText().toString();
    }

    /** The next screen the app opens, opened. */
    public static <T extends Activity> T open(Class<T> type) {
        Intent intent = nextStarted();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static Intent nextStarted() {
        Intent[] started = new Intent[1];
        // A one-element array, because the lambda cannot assign a local. getNextStartedActivity
        // removes what it returns, so each intent is returned once.
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Runs the main looper, where the replies of the app's request threads land, until done. */
    public static void waitFor(BooleanSupplier done) {
        waitFor(10, done);
    }

    /**
     * done is tested before the deadline, so a result that is already there passes even with 0
     * seconds. A timeout fails the test as "timed out".
     */
    public static void waitFor(int seconds, BooleanSupplier done) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs what the request threads have posted to the main looper. The sleep gives those
            // threads time between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
