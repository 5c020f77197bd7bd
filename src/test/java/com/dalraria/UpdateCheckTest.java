package com.dalraria;

import static com.dalraria.Ui.nextStarted;
import static com.dalraria.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import app.chooser.BaseUpdateDialog;
import app.chooser.ForceUpdateDialog;
import app.chooser.OptionalUpdateDialog;
import app.dialog.UpgradeDialog;
import app.model.LoginUiStyle;
import app.util.AppUtils;

import host.Screens;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UpdateCheckTest {

    @Rule
    public final Ui.StandIns standIns = new Ui.StandIns();

    /**
     * Counts every dialog of the type shown so far in the test, closed ones included, so a count
     * that stays put proves that no new dialog opened.
     */
    private static long shown(Class<? extends Dialog> type) {
        return ShadowDialog.getShownDialogs().stream().filter(type::isInstance).count();
    }

    /**
     * Joins the three flags into one string so that one assertion checks them all: all true gives
     * "popup dot new", only ShowNewVersion gives "new", none gives "".
     */
    private static String flags(String newVersion, boolean force) {
        Map<String, Boolean> flags = BaseUpdateDialog.buildUpdateFlags(newVersion, force);
        return (flags.get("PopupDlg") ? "popup " : "") + (flags.get("ShowYellowDot") ? "dot " : "") + (flags.get("ShowNewVersion") ? "new" : "");
    }

    @Test
    public void theUpdateFlagsFollowTheUsersChoices() {
        // Same yyyyMMdd form as the saved postponement date, so that postponement counts as made
        // today, while "20200101" below is a past day.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        // The first check of the process is used up even without a new version.
        CustomApplication.firstUpgradeCheck = true;
        // With no new version, all flags are false, yet the next line shows the call still used up
        // the process's first check.
        assertEquals("", flags(null, false));
        assertFalse(CustomApplication.firstUpgradeCheck);

        // "Later" today: the first check of a new process asks again only on another day.
        AppUtils.saveSetting("KEY_UPGRADE_LATER_VERSION", "1.2.0");
        AppUtils.saveSetting("KEY_UPGRADE_LATER_DATE", today);
        // Set again before each call that stands for a new process, because the previous call
        // cleared it.
        CustomApplication.firstUpgradeCheck = true;
        assertEquals("dot new", flags("1.2.0", false));
        AppUtils.saveSetting("KEY_UPGRADE_LATER_DATE", "20200101");
        CustomApplication.firstUpgradeCheck = true;
        // The same version postponed on a past day gives the popup again on a first check.
        assertEquals("popup dot new", flags("1.2.0", false));
        // Later checks of the process ask only for a version not postponed.
        assertEquals("dot new", flags("1.2.0", false));
        assertEquals("popup dot new", flags("1.3.0", false));

        // A skipped version shows no dot and asks nothing, unless it is forced.
        AppUtils.saveSetting("KEY_SKIP_VERSION", "1.3.0");
        assertEquals("new", flags("1.3.0", false));
        // Forcing overrides the skip.
        assertEquals("popup dot new", flags("1.3.0", true));
    }

    @Test
    public void atLoginANewVersionIsOfferedFirstAndLaterTheLoginGoesOnWithTheDot() throws Exception {
        // A new process: its first check.
        CustomApplication.firstUpgradeCheck = true;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.customerIdEdit.setText("1001");
        login.customerLoginButton.performClick();
        waitFor(() -> login.uiStyle == LoginUiStyle.USERNAME_ONLY_UI);
        login.usernameEdit.setText("alice");
        login.passwordEdit.setText("alice-pw");
        login.loginButton.performClick();
        waitFor(() -> shown(OptionalUpdateDialog.class) == 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("1", AppUtils.getSetting("SHOW_YELLOW_DOTS_IN_SIDEBAR", ""));
        Screens.shoot("login-new-version", login);

        // "Remind me later" closes the offer. Tapping login again then reaches the main screen,
        // and the count still being 1 shows the second tap offered nothing.
        dialog.findViewById(R.id.btn_remind_me_later).performClick();
        login.loginButton.performClick();
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(1, shown(OptionalUpdateDialog.class));
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // The drawer's About item carries the new-version title.
        assertEquals(screen.getString(R.string.nav_about_new_title),
                screen.navigationView.getMenu().findItem(R.id.nav_about).getTitle().toString());
    }

    @Test
    public void theMainScreenChecksAgainWhenTheServersIntervalHasPassed() throws Exception {
        // With 1.0.0 as latest, sign-in shows no offer, which the count of exactly one below
        // relies on.
        standIns.orchestrator.setLatestVersion("1.0.0");
        ActivityController<MainActivity> main = Ui.signIn("1001", "alice", "alice-pw");
        MainActivity screen = main.get();
        // The login's check set the interval (60 minutes for this customer) and its time.
        assertEquals("60", AppUtils.getSetting("UPDATE_INTERVAL", ""));
        standIns.orchestrator.setLatestVersion("1.2.0");
        // A resume just after raising the version falls within the interval, so it must not check;
        // the single dialog counted after the next resume proves it.
        main.pause().resume();

        // 61 × 60 × 1000 = 3,660,000 ms back, one minute past the 60-minute interval asserted
        // above.
        long lastCheck = System.currentTimeMillis() - 61 * 60 * 1000;
        AppUtils.saveSetting("LAST_TIME_STAMP", String.valueOf(lastCheck));
        main.pause().resume();
        waitFor(() -> shown(OptionalUpdateDialog.class) > 0);
        // One check: the resume within the interval asked nothing.
        assertEquals(1, shown(OptionalUpdateDialog.class));
        // The check that ran stored a fresh time stamp, later than the back-dated one.
        assertTrue(Long.parseLong(AppUtils.getSetting("LAST_TIME_STAMP", "")) > lastCheck);
        assertEquals(screen.getString(R.string.nav_about_new_title),
                screen.navigationView.getMenu().findItem(R.id.nav_about).getTitle().toString());
        Screens.shoot("main-new-version", screen);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_remind_me_later).performClick();

        // Forced: closing the dialog ends the session.
        standIns.orchestrator.setMinVersion("1001", "1.1.0");
        // Back-dated again, because the check before stamped the current time.
        AppUtils.saveSetting("LAST_TIME_STAMP", String.valueOf(lastCheck));
        main.pause().resume();
        waitFor(() -> shown(ForceUpdateDialog.class) == 1);
        assertTrue(screen.forceUpgrade);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_close_icon).performClick();
        assertTrue(screen.isFinishing());
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Leaving through the forced dialog signs out (NeedSignOut) without flagging the token as
        // invalid.
        assertTrue(login.hasExtra("NeedSignOut"));
        assertFalse(login.hasExtra("InvalidToken"));
    }

    @Test
    public void theOrchestratorsUpgradeNoticeIsShownAgainWhenItsIntervalHasPassed() throws Exception {
        standIns.orchestrator.setLatestVersion("1.0.0");
        ActivityController<MainActivity> main = Ui.signIn("1002", "frank", "frank-pw");
        MainActivity screen = main.get();
        waitFor(() -> screen.forceDialog != null);
        // Kept so that the wait below can tell when a new notice replaces it.
        UpgradeDialog notice = screen.forceDialog;
        assertEquals("60", AppUtils.getSetting("NOTICE_TIME", ""));
        assertEquals(screen.getString(R.string.upgrade_upgrade_title), ((TextView) notice.findViewById(R.id.upg_dialog_title)).getText().toString());
        assertEquals("2030-01-01 00:00", ((TextView) notice.findViewById(R.id.upgrade_timeline)).getText().toString());
        Screens.shoot("upgrade-notice", screen);
        notice.findViewById(R.id.upgrade_btn_ok).performClick();
        assertTrue(notice.confirmed);
        // A resume within the notice interval must show no new notice.
        main.pause().resume();

        long lastNotice = System.currentTimeMillis() - 61 * 60 * 1000;
        AppUtils.saveSetting("LAST_NOTICE_TIME", String.valueOf(lastNotice));
        main.pause().resume();
        waitFor(() -> screen.forceDialog != notice);
        // Asked again once: the resume within the interval asked nothing.
        assertEquals(2, shown(UpgradeDialog.class));
        assertTrue(screen.forceDialog.isShowing());
    }
}
