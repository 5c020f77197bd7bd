package com.dalraria;

import static com.dalraria.Ui.nextStarted;
import static com.dalraria.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Looper;
import android.widget.TextView;

import app.dialog.AppConfig;
import app.diagnosis.Logger;
import app.diagnosis.PromptDialogs;
import app.model.LoginUiStyle;
import app.util.AppUtils;
import com.dalraria.service.RttService;
import host.DnsStandIn;
import host.Screens;
import host.ShadowVpnServiceBuilder;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.http.params.HttpConnectionParams;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreensTest {

    @Rule
    public final Ui.StandIns standIns = new Ui.StandIns();

    // The DNS probe's resolver when the network names none (set by the build).
    private static final String DNS = System.getProperty("dalraria.dns");

    private final Application app = RuntimeEnvironment.getApplication();
    private DnsStandIn dns;
    private ActivityController<? extends BaseMainActivity> screen;

    @Before
    public void setUp() throws Exception {
        // The stand-in offers a newer version; skipped, it asks nothing on the main screen.
        AppUtils.saveSetting("KEY_SKIP_VERSION", "1.2.0");
        dns = new DnsStandIn(DNS);
        // The user gave the VPN consent on an earlier start.
        ShadowVpnService.setPrepareResult(null);
        // The system's part of bindService: the service created, its binder handed to the app.
        RttService service = Robolectric.buildService(RttService.class).create().get();
        // Without this, bindService would connect the app to no binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RttService.class),
                service.onBind(new Intent(app, RttService.class)));
    }

    @After
    public void tearDown() {
        if (screen != null) {
            // Leaving the screen unbinds the service, which tells the engine to quit.
            screen.destroy();
        }
        dns.close();
        // A static flag, so it is reset for the next test, which would otherwise open the appex
        // screen.
        AppConfig.isAppex = false;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mainScreenConnectsShowsTrafficAndDisconnects() throws Exception {
        // A first start: the system asks for the VPN consent.
        ShadowVpnService.setPrepareResult(new Intent("vpn-consent"));
        MainActivity main = open(loginIntent("alice-pw"));
        Screens.shoot("main-1-disconnected", main);
        assertEquals(main.getString(R.string.connect), main.statusText.getText().toString());
        // Granting the consent starts the connection.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(main.getString(R.string.connecting), main.statusText.getText().toString());
        Screens.shoot("main-2-connecting", main);

        awaitConnected();
        assertEquals(main.getString(R.string.connected), main.statusText.getText().toString());
        // "-m" is the network's MTU, 0 here because no link properties are set, and "-r" falls
        // back to the build's resolver. With setNetwork, both take the network's values.
        assertEquals(Arrays.asList("-p", app.getFilesDir().getPath(), "-t", "Dp", "-T", AppUtils.getSetting("TOKEN", ""),
                "-S", AppUtils.getSetting("SN", ""), "-m", "0", "-r", DNS), engineArgs());
        // The tunnel is built from what the engine asked for (engine.conf's address and DNS).
        assertEquals("10.8.0.2/32", ShadowVpnServiceBuilder.lastConfig.addresses.get(0).toString());
        // The tunnel's single DNS server is the one the engine asked for.
        assertEquals(Arrays.asList("10.8.0.1"), ShadowVpnServiceBuilder.lastConfig.dnsServers);
        // The engine's keepalives with the comm server move the speed and the traffic.
        moving(main.mobileTrafficText);
        assertTrue(main.downSpeedText.getText().toString(), main.downSpeedText.getText().toString().matches("[1-9].* bps"));
        String time = main.timer.getText().toString();
        // idleFor advances the main looper's clock, so the timer ticks without five real seconds
        // passing.
        looper().idleFor(Duration.ofSeconds(5));
        assertNotEquals(time, main.timer.getText().toString());
        Screens.shoot("main-3-connected", main);

        lowQualityComesAndGoes(main, "main-4-low-quality");

        // Found before the stop, because a process that has exited can no longer be found by its
        // command line.
        ProcessHandle engine = engine();
        main.stopButton.performClick();
        Screens.shoot("main-5-confirm", main);
        main.resultDialog.findViewById(R.id.btn_ok).performClick();
        looper().idle();
        assertEquals(main.getString(R.string.connect), main.statusText.getText().toString());
        waitFor(() -> count("disconnect") == 1);
        // The engine process must end within 20 s of the disconnect.
        engine.onExit().get(20, TimeUnit.SECONDS);
        Screens.shoot("main-6-disconnected", main);

        // Log out from the drawer, and think better of it.
        main.findViewById(R.id.menu_button).performClick();
        // Gives the drawer a second to open before its menu is used.
        looper().idleFor(Duration.ofSeconds(1));
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        Screens.shoot("main-7-logout", main);
        main.logoutDialog.findViewById(R.id.btn_cancel).performClick();
        looper().idle();
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.connect), main.statusText.getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void appexScreenConnectsShowsTrafficDisconnectsAndLogsOut() throws Exception {
        AppConfig.isAppex = true;
        // The consent was given before: the screen connects on start.
        AppexMainActivity appex = open(loginIntent("alice-pw"));
        assertEquals(appex.getString(R.string.connecting), appex.connectButton.getText().toString());
        Screens.shoot("appex-1-connecting", appex);

        awaitConnected();
        assertEquals(appex.getString(R.string.connected), appex.connectButton.getText().toString());
        moving(appex.mobileTrafficText);
        assertTrue(appex.downSpeedText.getText().toString().matches("[1-9].*"));
        assertEquals("bps", appex.downUnitText.getText().toString());
        String time = appex.connectTimer.getText().toString();
        looper().idleFor(Duration.ofSeconds(5));
        assertNotEquals(time, appex.connectTimer.getText().toString());
        Screens.shoot("appex-2-connected", appex);

        lowQualityComesAndGoes(appex, "appex-3-low-quality");

        appex.connectButton.performClick();
        Screens.shoot("appex-4-confirm", appex);
        appex.resultDialog.findViewById(R.id.btn_ok).performClick();
        looper().idle();
        assertEquals(appex.getString(R.string.connect), appex.connectButton.getText().toString());
        waitFor(() -> count("disconnect") == 1);
        Screens.shoot("appex-5-disconnected", appex);

        // Log out from the drawer: the login screen signs the session out at the orchestrator.
        appex.findViewById(R.id.hamburger_btn).performClick();
        looper().idleFor(Duration.ofSeconds(1));
        appex.navigationView.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        Screens.shoot("appex-6-logout", appex);
        appex.logoutDialog.findViewById(R.id.btn_ok).performClick();
        looper().idle();
        // Confirming the logout finishes the screen and starts the login screen.
        assertTrue(appex.isFinishing());
        Intent login = nextStarted();
        // A user logout asks for a sign-out without marking the token invalid.
        assertTrue(login.getBooleanExtra("NeedSignOut", false));
        assertFalse(login.hasExtra("InvalidToken"));
        Robolectric.buildActivity(LoginActivity.class, login).setup();
        waitFor(() -> count("signout") == 1);
    }

    @Test
    public void heartbeatActionsReconnectAndDisconnect() {
        AppConfig.isAppex = true;
        AppexMainActivity appex = open(loginIntent("alice-pw"));
        awaitConnected();

        // 4: reconnect. The screen says why, drops the tunnel, and connects again a second later,
        // with the filter it already has.
        standIns.orchestrator.addHeartbeatAction("1001", 4, "New routes");
        waitFor(() -> shows(appex, R.string.msg_connection_reload));
        assertEquals(appex.getString(R.string.connect), appex.connectButton.getText().toString());
        waitFor(() -> count("disconnect") == 1);
        looper().idleFor(Duration.ofSeconds(1));
        assertEquals(appex.getString(R.string.connecting), appex.connectButton.getText().toString());
        awaitConnected();
        assertEquals(appex.getString(R.string.connected), appex.connectButton.getText().toString());
        // Two connects, but the filter was downloaded only once: the reconnect reused it.
        assertEquals(2, count("connect"));
        assertEquals(1, count("filter"));

        // 1: disconnect, no reason given.
        standIns.orchestrator.addHeartbeatAction("1001", 1, null);
        waitFor(() -> shows(appex, R.string.error_temporary_disconnected));
        assertEquals(appex.getString(R.string.connect), appex.connectButton.getText().toString());
        waitFor(() -> count("disconnect") == 2);
    }

    @Test
    public void networkChangeGoesToTheEngineAndBackTwiceLeaves() throws Exception {
        // The network's resolver doesn't answer the probe: the screen warns, the engine still starts.
        setNetwork("127.0.0.11", 1500);
        MainActivity main = open(loginIntent("alice-pw"));
        until(() -> shows(main, R.string.error_dns_can_not_resolve));
        awaitConnected();
        List<String> args = engineArgs();
        // The last four engine arguments carry the network's MTU and resolver.
        assertEquals(Arrays.asList("-m", "1500", "-r", "127.0.0.11"), args.subList(args.size() - 4, args.size()));

        // A new network with a resolver that answers and another MTU: both go to the engine.
        setNetwork(DNS, 1400);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        until(() -> logged("dnsRelay=" + DNS + ": ok") && logged("mtu=1400: ok"));

        main.onBackPressed();
        // The first back press only warns.
        assertTrue(shows(main, R.string.msg_press_more_quit));
        main.onBackPressed();
        waitFor(() -> count("disconnect") == 1);
        // Leaving the screen also stops the service.
        assertEquals(RttService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aManagementSocketThatCannotBeBoundDisconnectsAndUnbinds() {
        // A folder stands where the management socket goes: the setup fails, and the screen
        // goes back to disconnected and lets the service go.
        assertTrue(new File(app.getFilesDir(), "mgmtsocket/in-the-way").mkdirs());
        MainActivity main = open(loginIntent("alice-pw"));
        // The service connection is let go once the setup fails.
        until(() -> shadowOf(app).getUnboundServiceConnections().contains(main.rttManager));
        looper().idleFor(Duration.ofSeconds(3));
        assertEquals(main.getString(R.string.connect), main.statusText.getText().toString());
    }

    @Test
    public void anEngineThatFillsStandardErrorIsReadToItsEnd() throws Exception {
        // An engine that writes more to standard error than a pipe holds, then its second
        // argument, and ends.
        Files.write(Paths.get(app.getApplicationInfo().nativeLibraryDir, "libdp.so"),
                "#!/bin/sh\n[ \"$2\" = quit ] || yes $(printf %099d 0) | head -n 1000 >&2\necho \"$2\"\n".getBytes());
        setNetwork(DNS, 1500);
        open(loginIntent("alice-pw"));
        until(() -> logged(app.getString(R.string.msg_process_probing_completed)));
        // A new MTU goes to the engine as a control command, answered the same way.
        setNetwork(DNS, 1400);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        until(() -> logged("mtu=1400"));
    }

    @Test
    public void connectFailuresRetryOnceThenShowTheirError() throws Exception {
        Intent intent = loginIntent("alice-pw");
        String authUrl = AppUtils.getSetting("AUTHURL", "");
        // A name that doesn't resolve.
        AppUtils.saveSetting("AUTHURL", authUrl.replace("127.0.0.1", "orch.invalid"));
        // Names under .invalid are reserved and never resolve, so the lookup fails on any
        // resolver.
        MainActivity main = open(intent);
        waitFor(() -> shows(main, R.string.error_host_can_not_resolve));
        assertEquals(main.getString(R.string.connect), main.statusText.getText().toString());

        // No answer in time.
        AppUtils.saveSetting("AUTHURL", authUrl);
        standIns.orchestrator.hold(true);
        // A 500 ms socket timeout makes the held request time out quickly.
        HttpConnectionParams.setSoTimeout(main.apiClient.httpParams, 500);
        main.connectButton.performClick();
        waitFor(() -> shows(main, R.string.error_request_timeout));
        standIns.orchestrator.hold(false);
        // Restores the timeout the later steps rely on.
        HttpConnectionParams.setSoTimeout(main.apiClient.httpParams, 20000);

        // A filter that doesn't parse, downloaded twice.
        standIns.orchestrator.setFilter("1001", Collections.singletonMap("ipSetMode", 0));
        // A filter with only ipSetMode and no lists does not parse; one retry makes two downloads.
        main.connectButton.performClick();
        String invalid = main.getString(R.string.msg_fetching_filter_error, main.getString(R.string.error_invalid_filter));
        waitFor(() -> PromptDialogs.currentDialog != null && Ui.prompt().equals(invalid));
        // Exactly one retry, then the error.
        assertEquals(2, count("filter"));

        // The customer moved: the old orchestrator's 502 sends the app to the lookup, and it
        // connects at the new one, with that one's filter.
        Map<String, Object> filter = new HashMap<>();
        // Every list must be present, even when empty.
        for (String list : new String[]{"whiteIpSet", "blackIpSet", "whiteDomainlist", "blackDomainlist"}) {
            filter.put(list, Collections.emptyList());
        }
        filter.put("whiteIpSet", Collections.singletonList("10.0.0.0/8"));
        filter.put("ipSetMode", 1);
        filter.put("appListMode", 0);
        standIns.orchestrator.setFilter("1001", filter);
        standIns.orchestrator.moveCustomer("1001", "orch2");
        main.connectButton.performClick();
        awaitConnected();
        assertEquals(authUrl.replace("orch1", "orch2"), AppUtils.getSetting("AUTHURL", ""));
        // The tunnel's first route is the filter's only white IP set entry.
        assertEquals("10.0.0.0/8", ShadowVpnServiceBuilder.lastConfig.routes.get(0).getDestination().toString());
    }

    @Test
    public void refusedTokensEndTheSession() {
        // /connect with a token the orchestrator no longer knows: to the login screen, told so.
        Intent intent = loginIntent("alice-pw");
        // The token saved at login is dropped before the main screen sends /connect.
        standIns.orchestrator.endSessions();
        open(intent);
        loggedOutAsInvalid();

        // /connect after the password changed elsewhere: the screen asks for a new one.
        intent = loginIntent("alice-pw");
        standIns.orchestrator.changePassword("1001", "alice", "alice-pw2");
        passwordMustChange(open(intent));

        // The same two at the heartbeat, once connected.
        open(loginIntent("alice-pw2"));
        awaitConnected();
        standIns.orchestrator.endSessions();
        loggedOutAsInvalid();

        MainActivity main = open(loginIntent("alice-pw2"));
        awaitConnected();
        standIns.orchestrator.changePassword("1001", "alice", "alice-pw3");
        passwordMustChange(main);
    }

    @Test
    public void aPlainTextRefusalOfTheDisconnectEndsTheSession() throws Exception {
        MainActivity main = open(loginIntent("alice-pw"));
        awaitConnected();
        // A gateway in front of the orchestrator refuses the disconnect with a plain-text 401.
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 lets the system choose a free port, read back through getAddress.
        gateway.createContext("/", ex -> {
            byte[] body = "401 Unauthorized".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(401, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        gateway.start();
        try {
            // The disconnect now goes to the gateway instead of the orchestrator.
            AppUtils.saveSetting("AUTHURL", "http://127.0.0.1:" + gateway.getAddress().getPort() + "/api/auth");
            main.stopButton.performClick();
            main.resultDialog.findViewById(R.id.btn_ok).performClick();
            loggedOutAsInvalid();
        } finally {
            gateway.stop(0);
        }
    }

    @Test
    public void connectingTimesOutAndACancelDropsTheLateAnswers() throws Exception {
        Intent intent = loginIntent("alice-pw");
        standIns.orchestrator.hold(true);
        MainActivity main = open(intent);
        // 40 s into the held connect, the screen warns that one minute remains.
        looper().idleFor(Duration.ofSeconds(40));
        assertTrue(shows(main, R.string.msg_remain_time_1minute));
        // At 60 s the attempt gives up.
        looper().idleFor(Duration.ofSeconds(20));
        assertTrue(shows(main, R.string.msg_cannot_connect));
        assertEquals(main.getString(R.string.connect), main.statusText.getText().toString());

        // Again, and cancelled from the dash board while the orchestrator still thinks.
        main.connectButton.performClick();
        // Tapping the status offers to cancel the attempt in progress.
        main.statusView.performClick();
        main.resultDialog.findViewById(R.id.btn_ok).performClick();
        looper().idle();
        assertEquals(main.getString(R.string.connect), main.statusText.getText().toString());
        standIns.orchestrator.hold(false);
        // Releasing the hold answers both requests, the timed-out one and the cancelled one.
        waitFor(() -> count("connect") == 2);
        // The two late answers change nothing: no filter download, no tunnel.
        for (int n = 0; n < 10; n++) {
            // About 1 s of real time in all, idling the looper each time so that any late handler
            // has run before the checks.
            Thread.sleep(100);
            looper().idle();
        }
        assertEquals(0, count("filter"));
        assertEquals(main.getString(R.string.connect), main.statusText.getText().toString());
    }

    /** alice logs in; the main screen that the app then starts. */
    private Intent loginIntent(String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.customerIdEdit.setText("1001");
        login.customerLoginButton.performClick();
        waitFor(() -> login.uiStyle == LoginUiStyle.USERNAME_ONLY_UI);
        login.usernameEdit.setText("alice");
        login.passwordEdit.setText(password);
        login.loginButton.performClick();
        return nextStarted();
    }

    /** The main screen opened; it connects on start. A screen opened before is left. */
    @SuppressWarnings("unchecked")
    private <T extends BaseMainActivity> T open(Intent intent) {
        // Destroying the earlier screen unbinds the service, so only one screen holds it at a
        // time.
        if (screen != null) {
            screen.destroy();
        }
        // The screen class follows AppConfig.isAppex, and the login's intent must name the same
        // one.
        Class<T> type = (Class<T>) (AppConfig.isAppex ? AppexMainActivity.class : MainActivity.class);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screen = controller;
        return controller.get();
    }

    private void loggedOutAsInvalid() {
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.hasExtra("InvalidToken") && login.hasExtra("NeedSignOut"));
        assertTrue(screen.get().isFinishing());
    }

    /** The screen asks for a new password; declined, it logs out. */
    private void passwordMustChange(BaseMainActivity main) {
        until(() -> main.infoDialog != null && main.infoDialog.isShowing());
        assertEquals(main.getString(R.string.main_password_must_change),
                ((TextView) main.infoDialog.findViewById(R.id.textPrompt)).getText().toString());
        main.infoDialog.findViewById(R.id.btn_cancel).performClick();
        looper().idle();
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.hasExtra("NeedSignOut"));
        assertFalse(login.hasExtra("InvalidToken"));
    }

    /** The comm server stops answering: the screen warns of the low quality, and the warning goes when it answers again. */
    private void lowQualityComesAndGoes(BaseMainActivity main, String screenshot) throws Exception {
        standIns.orchestrator.setCommDown("1001", true);
        until(() -> shows(main, R.string.msg_low_quality_connection));
        Screens.shoot(screenshot, main);
        standIns.orchestrator.setCommDown("1001", false);
        until(() -> PromptDialogs.currentDialog == null);
    }

    /** Waits for the tunnel; the screen shows it connected 3 s later. */
    private void awaitConnected() {
        // Cleared first, so a timestamp from an earlier connection cannot satisfy the wait.
        AppUtils.saveSetting("CON_TIMESTAMP", "");
        until(() -> !AppUtils.getSetting("CON_TIMESTAMP", "").isEmpty());
        // Runs what the tunnel's setup posted before the 3 s pass.
        looper().idle();
        looper().idleFor(Duration.ofSeconds(3));
    }

    private static ShadowLooper looper() {
        return shadowOf(Looper.getMainLooper());
    }

    private static boolean shows(Activity activity, int text) {
        return PromptDialogs.currentDialog != null && PromptDialogs.currentDialog.isShowing()
                && Ui.prompt().equals(activity.getString(text));
    }

    private int count(String op) {
        synchronized (standIns.orchestrator.ops) {
            return Collections.frequency(standIns.orchestrator.ops, op);
        }
    }

    private static boolean logged(String text) {
        // recentLogs is written from other threads.
        synchronized (Logger.recentLogs) {
            return Logger.recentLogs.stream().anyMatch(line -> line.endsWith(text));
        }
    }

    private void setNetwork(String dns, int mtu) throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        LinkProperties link = new LinkProperties();
        link.addDnsServer(InetAddress.getByName(dns));
        link.setMtu(mtu);
        // Set on the active network, where the screen reads the DNS server and MTU when it probes
        // and on a connectivity broadcast.
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
    }

    /** The text after it changed twice from its first non-zero value. */
    private static void moving(TextView text) {
        // One-element arrays, so the lambda can update them.
        String[] seen = {""};
        int[] changes = {0};
        until(() -> {
            String now = text.getText().toString();
            // Only values starting with a non-zero digit count, and only when they change; two
            // changes prove the figure is moving.
            if (now.matches("[1-9].*") && !now.equals(seen[0])) {
                seen[0] = now;
                changes[0]++;
            }
            return changes[0] == 2;
        });
    }

    /** The engine running for this app. */
    private ProcessHandle engine() {
        // Matches on both the engine's path and this app's files folder, so another app's engine
        // is not picked; get() fails if none runs.
        return ProcessHandle.allProcesses().filter(p -> args(p).contains(app.getApplicationInfo().nativeLibraryDir + "/libdp.so")
                && args(p).contains(app.getFilesDir().getPath())).findFirst().get();
    }

    /** Its command line after the program. */
    private List<String> engineArgs() {
        List<String> args = args(engine());
        // The arguments after the program's path. The path's own position varies with how the
        // process was started.
        return args.subList(args.indexOf(app.getApplicationInfo().nativeLibraryDir + "/libdp.so") + 1, args.size());
    }

    private static List<String> args(ProcessHandle process) {
        // When the system does not reveal the arguments, the list is empty and the process never
        // matches.
        return Arrays.asList(process.info().arguments().orElse(new String[0]));
    }

    /** Ui.waitFor, for the longer steps: the engine's start, the DNS probe. */
    private static void until(BooleanSupplier done) {
        // Up to three rounds of waitFor. The third failure is rethrown.
        for (int n = 0; ; n++) {
            try {
                waitFor(done);
                return;
            } catch (AssertionError e) {
                if (n == 2) {
                    throw e;
                }
            }
        }
    }
}
