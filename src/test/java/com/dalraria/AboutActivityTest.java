/*
 * Drives the About screen under Robolectric after a full sign-in through MainActivity, with
 * standIns.orchestrator answering the update check. Each test sets the latest or minimum version
 * before the screen opens. The tests cover the status text, the new-version dot and its
 * SHOW_YELLOW_DOTS_IN_SIDEBAR setting, and the postpone, skip and download paths of the optional
 * dialog. They also cover a forced update that ends the session, and checks that fail or meet a
 * moved orchestrator. Screens.shoot takes a screenshot at each state of interest.
 */
package com.dalraria;

import static com.dalraria.Ui.nextStarted;
import static com.dalraria.Ui.open;
import static com.dalraria.Ui.prompt;
import static com.dalraria.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chooser.AppChooserDialog;
import app.chooser.ForceUpdateDialog;
import app.chooser.OptionalUpdateDialog;
import app.diagnosis.PromptDialogs;
import app.util.AppUtils;

import host.Screens;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Native graphics and a fixed 360 by 640 dp xhdpi screen give every screenshot the same size and
 * density.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AboutActivityTest {

    /**
     * Rule from Ui that provides the orchestrator the app talks to; each test configures it
     * through standIns.orchestrator.
     */
    @Rule
    public final Ui.StandIns standIns = new Ui.StandIns();
    /**
     * Main screen controller returned by signIn. about() opens the drawer on it, and the
     * forced-update test delivers the returning intent to it.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void signIn() {
        // Up to date at login, so no upgrade dialog stops it; each test then sets what the check finds.
        standIns.orchestrator.setLatestVersion("1.0.0");
        main = Ui.signIn("1001", "alice", "alice-pw");
        // Raised after login, so the check made by the About screen finds 1.2.0 unless a test
        // lowers it again.
        standIns.orchestrator.setLatestVersion("1.2.0");
    }

    /** About from the main screen's drawer, once its update check has answered. */
    private AboutActivity about() {
        // Picking the About item starts the activity. Pausing main then takes it to the background
        // before open() brings up the About screen.
        main.get().navigationView.getMenu().performIdentifierAction(R.id.nav_about, 0);
        main.pause();
        AboutActivity about = open(AboutActivity.class);
        // Without this wait, the status text and dot could still show the state from before the
        // answer.
        waitFor(() -> about.loadingImage.getVisibility() == View.INVISIBLE);
        return about;
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextView.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsVersionYearAndTheTextsAndThatTheAppIsUpToDate() throws Exception {
        // Same version as installed, so the check reports up to date and sets the sidebar dot
        // setting to 0.
        standIns.orchestrator.setLatestVersion("1.0.0");
        AboutActivity about = about();
        View screen = about.getWindow().getDecorView();
        assertEquals("Version 1.0.0", text(screen, R.id.version_code));
        assertTrue(text(screen, R.id.copyright).endsWith("© " + Calendar.getInstance().get(Calendar.YEAR)));
        assertEquals(about.getString(R.string.app_up_to_date_status), about.statusText.getText().toString());
        assertEquals(View.INVISIBLE, about.newVersionDot.getVisibility());
        assertEquals("0", AppUtils.getSetting("SHOW_YELLOW_DOTS_IN_SIDEBAR", ""));
        Screens.shoot("about-up-to-date", about);

        // Both rows open PrivacyDetailActivity; only the text shown tells the privacy policy from
        // the terms.
        about.findViewById(R.id.privacyRow).performClick();
        assertEquals(about.getString(R.string.privacy_policy_text), text(open(PrivacyDetailActivity.class).getWindow().getDecorView(),
                R.id.privacy_detail_text));
        about.findViewById(R.id.termsRow).performClick();
        assertEquals(about.getString(R.string.privacy_agreement_text), text(open(PrivacyDetailActivity.class).getWindow().getDecorView(),
                R.id.privacy_detail_text));
    }

    @Test
    public void aNewVersionIsPostponedIgnoredOrOpenedInTheChosenBrowser() throws Exception {
        // Two browsers are registered so the download has to go through the app chooser. Each
        // label is the package name after its first 12 characters, e.g. org.example.secondbrowser
        // gives secondbrowser.
        String[] browsers = {"org.example.firstbrowser", "org.example.secondbrowser"};
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (String browser : browsers) {
            ComponentName name = new ComponentName(browser, browser + ".Browse");
            ActivityInfo info = packages.addActivityIfNotPresent(name);
            info.nonLocalizedLabel = browser.substring(12);
            packages.addOrUpdateActivity(info);
            // This filter makes each activity answer http VIEW intents in the BROWSABLE and
            // DEFAULT categories.
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_BROWSABLE);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme("http");
            packages.addIntentFilterForActivity(name, filter);
        }

        AboutActivity about = about();
        // The status is the new-version string, then a space, then the offered version.
        assertEquals(about.getString(R.string.app_new_version_available_status) + " 1.2.0", about.statusText.getText().toString());
        assertEquals(View.VISIBLE, about.newVersionDot.getVisibility());
        assertEquals("1", AppUtils.getSetting("SHOW_YELLOW_DOTS_IN_SIDEBAR", ""));
        // Never postponed: the dialog opens by itself.
        OptionalUpdateDialog dialog = (OptionalUpdateDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Version 1.2.0", text(dialog.getWindow().getDecorView(), R.id.version));
        Screens.shoot("about-new-version", about);

        // Remind me later closes the dialog and stores today's date as yyyyMMdd together with the
        // offered version.
        dialog.findViewById(R.id.btn_remind_me_later).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()), AppUtils.getSetting("KEY_UPGRADE_LATER_DATE", ""));
        assertEquals("1.2.0", AppUtils.getSetting("KEY_UPGRADE_LATER_VERSION", ""));

        // Tapping the upgrade row shows the dialog again even though it was postponed today.
        about.upgradeRow.performClick();
        dialog = (OptionalUpdateDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.click_ignore_this_version).performClick();
        assertEquals("1.2.0", AppUtils.getSetting("KEY_SKIP_VERSION", ""));
        // Skipping the version turns the sidebar dot setting back to 0.
        assertEquals("0", AppUtils.getSetting("SHOW_YELLOW_DOTS_IN_SIDEBAR", ""));

        about.upgradeRow.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_download_version).performClick();
        AppChooserDialog chooser = (AppChooserDialog) ShadowDialog.getLatestDialog();
        Screens.shoot("app-chooser", about);
        RecyclerView list = chooser.recyclerView;
        // Both registered browsers are listed. Picking the second sends the VIEW intent to that
        // package with the download URL for 1.2.0.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("secondbrowser", text(list.getChildAt(1), R.id.single_app_item_text));
        list.getChildAt(1).findViewById(R.id.single_app_item).performClick();
        Intent download = nextStarted();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://downloads.example/dalraria-1.2.0.apk", download.getDataString());
        assertEquals(browsers[1], download.getComponent().getPackageName());
    }

    @Test
    public void aForcedUpdateDropsTheConnectionAndClosingItEndsTheSession() throws Exception {
        // Customer 1001 now needs at least 1.1.0, above the installed 1.0.0, so the check becomes
        // a forced update.
        standIns.orchestrator.setMinVersion("1001", "1.1.0");
        AboutActivity about = about();
        ForceUpdateDialog dialog = (ForceUpdateDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(about.getString(R.string.popup_must_update), text(dialog.getWindow().getDecorView(), R.id.avd_updating));
        // The ForceUpgradePopAction broadcast: the main screen drops any connection, now and to come.
        assertTrue(main.get().forceUpgrade);
        Screens.shoot("about-forced", about);

        // Closing the forced dialog finishes About and sends MainActivity an intent with
        // ForceUpgrade set to 1. Delivering that intent finishes main and opens login with the
        // ChangePass extra, with the saved TOKEN emptied.
        dialog.findViewById(R.id.btn_close_icon).performClick();
        assertTrue(about.isFinishing());
        Intent back = nextStarted();
        assertEquals("1", back.getStringExtra("ForceUpgrade"));
        main.newIntent(back).resume();
        assertTrue(main.get().isFinishing());
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.hasExtra("ChangePass"));
        assertEquals("", AppUtils.getSetting("TOKEN", ""));
    }

    @Test
    public void aFailedCheckSaysSoAndAnOrchestratorThatHasNotMovedEndsTheSession() throws Exception {
        // With orch1 down the check fails: the status says so and the upgrade row stops taking
        // clicks.
        standIns.orchestrator.setOrchDown("orch1", true);
        AboutActivity about = about();
        assertEquals(about.getString(R.string.app_update_status_failed), about.statusText.getText().toString());
        assertFalse(about.upgradeRow.isClickable());
        // The session-expired prompt appears after the failed status, so it needs its own wait.
        waitFor(() -> PromptDialogs.currentDialog != null);
        assertEquals(about.getString(R.string.app_session_expired_general_error), prompt());
        Screens.shoot("about-failed", about);
    }

    @Test
    public void aCheckThatMeetsAMovedOrchestratorIsMadeAgainThere() {
        // Customer 1001 moves to orch2. The first check meets the move, saves an AUTHURL under
        // orch2 and makes the check again there.
        standIns.orchestrator.moveCustomer("1001", "orch2");
        AboutActivity about = about();
        // The repeated check can answer after the loading image hides, so the test waits for
        // hasNewVersion itself.
        waitFor(() -> about.hasNewVersion);
        assertEquals(standIns.orchestrator.url() + "/orch2/api/mobile/v2/auth", AppUtils.getSetting("AUTHURL", ""));
        assertEquals(about.getString(R.string.app_new_version_available_status) + " 1.2.0", about.statusText.getText().toString());
    }
}
