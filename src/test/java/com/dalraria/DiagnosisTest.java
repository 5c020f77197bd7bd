/*
 * Exercises the diagnosis screen. A tap captures engine, device, UI, logcat and ping logs, zips
 * them, uploads the zip to standIns.orchestrator and then shows the account and network status.
 * The DIAGNOSIS_FAIL setting holds 1 after a failed upload and 0 after a completed one. The tests
 * follow that flag through a retry after a disconnect, a retry refused after a garbage collection,
 * and uploads refused for an expired token or a changed password. setUp skips 1.2.0 and points the
 * reachability check at system properties that tearDown clears.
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

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import app.diagnosis.DiagnosisManager;
import app.diagnosis.PromptDialogs;
import app.dialog.InfoDialog;
import app.dialog.StatusDialog;
import app.util.AppUtils;

import host.Screens;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DiagnosisTest {

    @Rule
    public final Ui.StandIns standIns = new Ui.StandIns();

    @Before
    public void setUp() {
        // Skipping the offered 1.2.0 keeps the optional-update dialog from covering the screens
        // under test.
        AppUtils.saveSetting("KEY_SKIP_VERSION", "1.2.0");
        // The reachability check pings and connects to this machine, where the stand-in listens.
        System.setProperty("dalraria.ping", "127.0.0.1");
        System.setProperty("dalraria.probe", standIns.orchestrator.url());
    }

    @After
    public void tearDown() {
        // Cleared so the properties do not leak into later tests running in the same JVM.
        System.clearProperty("dalraria.ping");
        System.clearProperty("dalraria.probe");
    }

    /** From the main screen's drawer through the settings to the diagnosis screen. */
    private static DiagnosisActivity diagnosis(ActivityController<MainActivity> main) {
        // Ui.settings opens the settings screen from main, and its diagnosis row starts
        // DiagnosisActivity.
        Ui.settings(main).findViewById(R.id.setting_diagnosis).performClick();
        return open(DiagnosisActivity.class);
    }

    /**
     * Where the capture is not what a test is about: without the engine's binary each capture
     * command fails at once, and the diagnosis goes on as it does with no engine running (which
     * costs the engine stand-in a second a command).
     */
    private static void noEngine() {
        // The assertion fails if libdp.so was not in the native library directory, so the test
        // cannot pass on a binary it never removed.
        assertTrue(new File(RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir, "libdp.so").delete());
    }

    private static void tapAndWait(DiagnosisActivity diagnosis) {
        diagnosis.diagnoseButton.performClick();
        // The button is disabled as soon as the run starts, before any waiting.
        assertFalse(diagnosis.diagnoseButton.isEnabled());
        // Polls DiagnosisManager.diagnosisRunning. Idling the main looper afterwards runs what the
        // finished diagnosis posted to the UI thread.
        waitFor(30, () -> !DiagnosisManager.diagnosisRunning);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(android.app.Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void diagnosisCapturesUploadsAndShowsTheAccountAndNetworkStates() throws Exception {
        DiagnosisActivity diagnosis = diagnosis(Ui.signIn("1001", "alice", "alice-pw"));
        Screens.shoot("diagnosis", diagnosis);
        diagnosis.diagnoseButton.performClick();
        assertFalse(diagnosis.diagnoseButton.isEnabled());
        // About fifty engine commands, each a run of the engine stand-in.
        waitFor(400, () -> diagnosis.progressDialog != null);
        // Once the status dialog is up, the button is enabled again and relabelled to try again.
        assertTrue(diagnosis.diagnoseButton.isEnabled());
        assertEquals(diagnosis.getString(R.string.try_again), diagnosis.diagnoseButton.getText().toString());
        StatusDialog status = diagnosis.progressDialog;
        assertEquals(diagnosis.getString(R.string.account_login), text(status, R.id.txt_account_status));
        assertEquals(diagnosis.getString(R.string.network_ready), text(status, R.id.txt_network_status));
        Screens.shoot("diagnosis-status", diagnosis);

        Map<String, String> files = new HashMap<>();
        // The first upload is a zip. Each entry is read whole into a map from entry name to text,
        // so each log can be checked by name.
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(standIns.orchestrator.uploads.get(0)));
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            files.put(entry.getName(), new String(zip.readAllBytes()));
        }
        // No engine runs: each command's answer is the engine's refusal.
        assertTrue(files.get("engine.log").startsWith("get_mem_usage:\nerror: no engine runs"));
        assertTrue(files.get("device.log").contains("DEVICE_TYPE=android"));
        assertTrue(files.get("ui.log").contains(diagnosis.getString(R.string.diagnosis_data_capture)));
        assertTrue(files.containsKey("logcat.log") && files.containsKey("ping.log"));
        // A completed upload leaves DIAGNOSIS_FAIL at 0.
        assertEquals("0", AppUtils.getSetting("DIAGNOSIS_FAIL", ""));
    }

    @Test
    public void aFailedUploadIsRetriedAfterTheUserConfirmsADisconnect() {
        ActivityController<MainActivity> main = Ui.signIn("1001", "alice", "alice-pw");
        DiagnosisActivity diagnosis = diagnosis(main);
        noEngine();
        // orch1 goes down after the screen has opened, so the failure comes at the upload.
        standIns.orchestrator.setOrchDown("orch1", true);
        tapAndWait(diagnosis);
        // The failed upload is recorded as 1, a retry that is still owed.
        assertEquals("1", AppUtils.getSetting("DIAGNOSIS_FAIL", ""));
        // A 502: the orchestrator is looked up again and, not moved, the session has expired.
        waitFor(() -> PromptDialogs.currentDialog != null);
        assertEquals(diagnosis.getString(R.string.app_session_expired_general_error), prompt());
        assertTrue(standIns.orchestrator.uploads.isEmpty());

        // With orch1 back, the owed upload waits for the disconnect: it goes out only once the
        // user confirms the cancel dialog.
        standIns.orchestrator.setOrchDown("orch1", false);
        main.resume();
        // The user gives the VPN consent, and cancels the connect it starts.
        shadowOf(main.get()).receiveResult(new Intent(Ui.CONSENT), Activity.RESULT_OK, null);
        main.get().statusView.performClick();
        main.get().resultDialog.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> !standIns.orchestrator.uploads.isEmpty());
        // The successful retry resets DIAGNOSIS_FAIL to 0.
        waitFor(() -> "0".equals(AppUtils.getSetting("DIAGNOSIS_FAIL", "")));
    }

    @Test
    public void aRetriedUploadRefusedAfterAGarbageCollectionStillEndsTheSession() throws Exception {
        ActivityController<MainActivity> main = Ui.signIn("1001", "alice", "alice-pw");
        // Holding the orchestrator keeps the connect request unanswered while the user cancels it.
        standIns.orchestrator.hold(true);
        shadowOf(main.get()).receiveResult(new Intent(Ui.CONSENT), Activity.RESULT_OK, null);
        main.get().statusView.performClick();
        main.get().resultDialog.findViewById(R.id.btn_ok).performClick();
        // The cancelled connect's late answer is dropped; then the session expires, with an
        // upload still to retry.
        standIns.orchestrator.hold(false);
        waitFor(() -> standIns.orchestrator.ops.contains("connect"));
        // A retry is marked as owed by hand and sessions are expired, so that retry will be
        // refused.
        AppUtils.saveSetting("DIAGNOSIS_FAIL", "1");
        standIns.orchestrator.expireSessions("Token expired");
        // Sleeping and then requesting a garbage collection before the delayed retry runs checks
        // that its refusal still reaches the main screen after a collection.
        Thread.sleep(500);
        System.gc();
        // The retry, 3 s after the cancel, is refused: the screen ends the session.
        assertTrue(nextStarted().hasExtra("InvalidToken"));
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void aDiagnosisThatCannotStartLeavesTheScreenUsable() {
        // Built directly with no sign-in, so there is no session and the diagnosis cannot start.
        // The button must still come back as try again, and nothing is uploaded.
        DiagnosisActivity diagnosis = Robolectric.buildActivity(DiagnosisActivity.class).setup().get();
        noEngine();
        tapAndWait(diagnosis);
        assertEquals(diagnosis.getString(R.string.try_again), diagnosis.diagnoseButton.getText().toString());
        assertTrue(standIns.orchestrator.uploads.isEmpty());
    }

    @Test
    public void anUploadRefusedForItsTokenEndsTheSession() {
        ActivityController<MainActivity> main = Ui.signIn("1001", "alice", "alice-pw");
        DiagnosisActivity diagnosis = diagnosis(main);
        noEngine();
        // With the token expired, the refused upload finishes the diagnosis screen and hands main
        // an intent carrying InvalidToken.
        standIns.orchestrator.expireSessions("Token expired");
        tapAndWait(diagnosis);
        assertTrue(diagnosis.isFinishing());
        Intent back = nextStarted();
        assertTrue(back.hasExtra("InvalidToken"));
        // Delivering that intent finishes main, and the login screen then shows the expired-logout
        // prompt.
        main.newIntent(back).resume();
        assertTrue(main.get().isFinishing());
        LoginActivity login = open(LoginActivity.class);
        assertEquals(login.getString(R.string.mgmd_expired_logout), prompt());
    }

    @Test
    public void anUploadRefusedForAChangedPasswordAsksToChangeIt() throws Exception {
        ActivityController<MainActivity> main = Ui.signIn("1001", "alice", "alice-pw");
        DiagnosisActivity diagnosis = diagnosis(main);
        noEngine();
        // A changed-password reason gives an intent with ShowChangePassDlg instead. Main then
        // shows the must-change dialog, and its OK opens ChangePasswordActivity.
        standIns.orchestrator.expireSessions("The password was changed");
        tapAndWait(diagnosis);
        assertTrue(diagnosis.isFinishing());
        Intent back = nextStarted();
        assertTrue(back.hasExtra("ShowChangePassDlg"));
        main.newIntent(back).resume();
        InfoDialog dialog = main.get().infoDialog;
        assertEquals(main.get().getString(R.string.main_password_must_change), text(dialog, R.id.textPrompt));
        Screens.shoot("password-must-change", main.get());
        dialog.findViewById(R.id.btn_ok).performClick();
        open(ChangePasswordActivity.class);
    }
}
