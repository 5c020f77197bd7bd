/*
 * Runs the main VPN screen: a connect button whose label doubles as the state selector, a
 * chronometer for elapsed connected time, speed and per-network traffic readouts, and a navigation
 * drawer. Events from elsewhere arrive as Messages on ActivityHandler, which getHandler hands out;
 * it updates speeds, accumulates traffic and tears the connection down on failures.
 * onVpnStateChanged moves the UI through disconnected, connecting, connected and disconnecting,
 * arming timeout, warning and animation runnables on separate Handlers. onUserInfo and onMessage
 * write an agent config file, decide whether the cached filter is current, and then either bind
 * rttManager or download a new filter. initData sizes views as fractions of screen width over 375
 * and height over 812.
 */
package com.dalraria;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.AppUtils;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.model.ConnectionState;
import app.model.ErrorCode;
import app.model.EventCode;
import app.model.NetworkType;
import app.ui.model.IpRuleConfig;
import app.param.ValidateUserParam;
import app.callback.ActionListener;
import app.chooser.BaseUpdateDialog;
import app.diagnosis.Logger;
import app.diagnosis.NetworkTypeHelper;
import app.diagnosis.PromptDialogs;

import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class AppexMainActivity extends BaseMainActivity {
    public DrawerLayout drawerLayout;
    public Chronometer connectTimer;
    public Button connectButton;
    /**
     * Created once in the constructor and returned by getHandler, so every sender posts to the
     * same ActivityHandler. Its what codes mix connection-state values (below 8192) with event
     * codes.
     */
    public final Handler uiHandler2;
    public Handler delayHandler;
    public Handler animHandler;
    /**
     * Reposts itself every 300 ms on animHandler until it is removed from that handler. It reads
     * connectButton and animHandler, so it must not run before initNavigation has assigned them.
     */
    public Runnable connectingAnimator;
    /**
     * Counter whose value modulo 4 picks the number of trailing dots. CONNECTING sets it to 1, so
     * the first tick shows "Connecting." and then moves on to 2.
     */
    public int dots = 0;
    public TextView downSpeedText;
    public TextView upSpeedText;
    public TextView wifiTrafficText;
    public TextView mobileTrafficText;
    /**
     * Running totals of received bytes, one per network type, added from each FLOWS message's
     * downByte. The connected runnable resets them to 0, and they are kept as double so long
     * sessions keep accumulating.
     */
    public double wifiTrafficBytes;
    public double mobileTrafficBytes;
    public TextView upUnitText;
    public TextView downUnitText;
    /**
     * Both stay null until onUserInfo succeeds with all required ids present. They are exposed
     * through getHeartbeatInterval and getHeartbeatUrl.
     */
    public  Integer heartbeatInterval;
    public  String heartbeatUrl;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_appex_main;
    }

    @Override
    public void loadMainScreen() {
        // Simulates a tap, so the outcome depends on the current label. With the initial "connect"
        // label, the click listener calls toggleConnection.
        connectButton.performClick();
    }

    @Override
    public boolean useTransparentStatusBar() { return true; }

    public AppexMainActivity() {
        // Only the handler and the runnable are built here. The views are still null at this point
        // and are filled in by initNavigation.
        uiHandler2 = new ActivityHandler(this);
        connectingAnimator = new Runnable() {
            @Override
            public void run() {
                // Example: with dots at 6, 6 % 4 = 2 gives "Connecting.."; dots then becomes 7,
                // and the next tick, 300 ms later, shows "Connecting...".
                switch (dots % 4) {
                    case 0:
                        connectButton.setText("Connecting");
                        break;
                    case 1:
                        connectButton.setText("Connecting.");
                        break;
                    case 2:
                        connectButton.setText("Connecting..");
                        break;
                    case 3:
                        connectButton.setText("Connecting...");
                        break;
                }
                dots++;
                // This is the only place the animation reschedules itself. It stops when
                // DISCONNECTION, DISCONNECTING or the delayed connected runnable removes it from
                // animHandler.
                animHandler.postDelayed(this, 300);
            }
        };
    }

    /**
     * Static, and holding the activity only through a WeakReference, so queued messages do not
     * keep a destroyed activity reachable. Because the handler is built in the constructor without
     * a Looper argument, it runs on the constructing thread's looper.
     */
    public static class ActivityHandler extends Handler {
        public final WeakReference<AppexMainActivity> activityReference;

        public ActivityHandler(AppexMainActivity activity) {
            activityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final AppexMainActivity activity = activityReference.get();
            // The activity may already be collected when a late message arrives; in that case the
            // message is dropped.
            if (activity == null) return;

            // Values below 8192 are read as ConnectionState codes and force a disconnect in that
            // state. Higher values are event codes, matched by equals against the boxed what
            // value.
            if (msg.what < 8192) {
                activity.disconnect(ConnectionState.fromInt(msg.what), true);
            } else if (EventCode.FLOWS.getValue().equals(msg.what) && ConnectionState.CONNECTION.equals(activity.vpnState)) {
                // Bundle.getDouble and getLong return 0 for a missing key, so a sample without
                // these fields shows a zero speed and takes the healthy branch of the status check
                // below.
                Double down = msg.getData().getDouble("down");
                Double up = msg.getData().getDouble("up");
                // splitSpeed returns a two-element array, index 0 the number text and index 1 the unit
                // text; both the speed and unit views rely on that order.
                String[] downs = AppUtils.splitSpeed(down);
                String[] ups = AppUtils.splitSpeed(up);
                activity.downSpeedText.setText(downs[0]);
                activity.downUnitText.setText(downs[1]);
                activity.upSpeedText.setText(ups[0]);
                activity.upUnitText.setText(ups[1]);
                // Status 1 means low quality: a warning is shown and remembered. A negative status
                // means the heartbeat failed and the tunnel is dropped. Any other value is healthy
                // and, after a warning, logs recovery and dismisses that dialog once.
                long responseTime = msg.getData().getLong("status");
                if (responseTime == 1) {
                    activity.showNoticeFlag = true;
                    PromptDialogs.showWarningDialog(activity, R.string.msg_low_quality_connection);
                } else if (responseTime < 0) {
                    Logger.info(activity.getString(R.string.msg_heartbeat_falled, responseTime));
                    activity.disconnect(ConnectionState.DISCONNECTION, true);
                    // Cleared after disconnecting so that a later healthy sample does not dismiss
                    // an unrelated dialog.
                    activity.showNoticeFlag = false;
                } else {
                    if (activity.showNoticeFlag) {
                        Logger.notice(activity.getString(R.string.msg_heartbeat_success));
                        activity.showNoticeFlag = false;
                        PromptDialogs.dismissCurrentDialog();
                    }
                }

                //Show Traffic
                NetworkType networkType = NetworkTypeHelper.getNetworkType(activity.getApplicationContext());
                if (NetworkType.WIFI.equals(networkType)) {
                    activity.wifiTrafficBytes += msg.getData().getDouble("downByte");
                    activity.wifiTrafficText.setText(AppUtils.formatBytes(activity.wifiTrafficBytes));
                } else if (NetworkType.MOBILE.equals(networkType)) {
                    activity.mobileTrafficBytes += msg.getData().getDouble("downByte");
                    activity.mobileTrafficText.setText(AppUtils.formatBytes(activity.mobileTrafficBytes));
                }

                // Checks the static tunnel flag against the UI state, so a tunnel that went down
                // without a state message still drops the UI back to disconnected.
                if (!NetworkTypeHelper.vpnConnected && activity.vpnState.equals(ConnectionState.CONNECTION)) {
                    activity.disconnect(ConnectionState.DISCONNECTION, true);
                }
            } else if (EventCode.ALL_DNS_FAIL.getValue().equals(msg.what)) {
                // An all-DNS failure only warns; it does not change the connection state.
                PromptDialogs.showWarningDialog(activity, R.string.error_dns_can_not_resolve);
            } else if (EventCode.INVALID_TOKEN.getValue().equals(msg.what)) {
                // The disconnect comes first in both token branches. The plain invalid token goes
                // to handleInvalidToken(false), while the password-change variant forces a logout.
                activity.disconnect(ConnectionState.DISCONNECTION, false);
                activity.handleInvalidToken(false);
            } else if (EventCode.INVALID_TOKEN_CHANGE_PASSWORD.getValue().equals(msg.what)) {
                activity.disconnect(ConnectionState.DISCONNECTION, false);
                activity.forceLogout();
            } else if (EventCode.HEART_BEAT_DISCONNECT.getValue().equals(msg.what)) {
                // msg.obj is dereferenced, so these two events need a non-null obj. Empty text
                // picks the "temporary" wording, and any other text picks the tunnel wording.
                if (TextUtils.isEmpty(msg.obj.toString())) {
                    PromptDialogs.showErrorDialog(activity, R.string.error_temporary_disconnected);
                } else {
                    PromptDialogs.showErrorDialog(activity, R.string.error_tunnel_disconnected);
                }
                activity.disconnect(ConnectionState.DISCONNECTION, true);
            } else if (EventCode.HEART_BEAT_RECONNECT.getValue().equals(msg.what)) {
                if (TextUtils.isEmpty(msg.obj.toString())) {
                    PromptDialogs.showWarningDialog(activity, R.string.msg_connection_reload_temporarily);
                } else {
                    PromptDialogs.showWarningDialog(activity, R.string.msg_connection_reload);
                }
                activity.disconnect(ConnectionState.DISCONNECTION, true);
                // A reconnect is a disconnect followed by prepareVpn one second later.
                // forceUpgradeFlag is set just before the call, and the runnable holds the
                // activity strongly for that second.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.forceUpgradeFlag = true;
                        activity.prepareVpn();
                    }
                }, 1000);
            }

        }
    }

    /***** implement BaseMainActivity *****/

    @Override
    public void initViews() {
        // Toggles the start drawer from the top-bar button.
        findViewById(R.id.hamburger_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!drawerLayout.isDrawerOpen(GravityCompat.START)) {
                            drawerLayout.openDrawer(GravityCompat.START);
                        } else {
                            drawerLayout.closeDrawer(GravityCompat.START);
                        }
                    }
                }
        );

    }

    @Override
    public void initDrawer() {
        navigationView.setNavigationItemSelectedListener(this);
        // The click action is chosen by comparing the visible label with string resources.
        // "connecting" uses contains because the animator appends dots. The vpnState checks keep a
        // matching but stale label from opening a dialog, and a label that matches none of the
        // three, such as disconnecting, does nothing.
        connectButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String connectText = connectButton.getText().toString();
                        Resources res = getResources();
                        if (connectText.equals(res.getString(R.string.connect))) {
                            toggleConnection();
                        }
                        else if (connectText.equals(res.getString(R.string.connected))) {
                            if (vpnState == ConnectionState.CONNECTION) {
                                showConnectResultDialog(false);
                            }
                        } else if (connectText.contains(res.getString(R.string.connecting))) {
                            if (vpnState == ConnectionState.CONNECTING) {
                                showConnectResultDialog(true);
                            }
                        }
                    }
                }
        );

        connectTimer.setOnChronometerTickListener(
                new Chronometer.OnChronometerTickListener() {
                    @Override
                    public void onChronometerTick(Chronometer chronometer) {
                        // Splits the elapsed milliseconds into zero-padded fields. Example:
                        // 3,725,000 ms gives h = 1, then m = (3,725,000 − 3,600,000) / 60,000 = 2,
                        // then s = (125,000 − 120,000) / 1000 = 5, shown as "01:02:05".
                        long time = SystemClock.elapsedRealtime() - chronometer.getBase();
                        final int h    =   (int)(time /3600000);
                        final int m    =   (int)(time - h*3600000)/60000;
                        final int s    =   (int)(time - h*3600000 - m*60000)/1000;
                        String hh   =   h < 10 ? "0" + h : h + "";
                        String mm   =   m < 10 ? "0" + m : m + "";
                        String ss   =   s < 10 ? "0" + s : s + "";
                        chronometer.setText(hh + ":" + mm + ":" + ss);
                    }
                }
        );

    }

    @Override
    public void initNavigation() {
    	// Assigns every view field and both helper handlers. initDrawer, initData and
    	// onVpnStateChanged dereference these fields, so they need this method to have run first.
    	drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);

        connectTimer = findViewById(R.id.timer);
        connectButton = findViewById(R.id.btn_connect);
        // The starting label is "connect", which the click listener maps to toggleConnection.
        setConnectButtonStyle(R.string.connect, Color.WHITE, R.drawable.rounded_corner_button);

        downSpeedText = findViewById(R.id.txt_down);
        downUnitText  = findViewById(R.id.txt_down_unit);
        upSpeedText = findViewById(R.id.txt_up);
        upUnitText  = findViewById(R.id.txt_up_unit);

        wifiTrafficText = findViewById(R.id.txt_wifi);
        mobileTrafficText = findViewById(R.id.txt_mobile);

        // A Handler built without a Looper binds to the calling thread's looper. delayHandler
        // carries the connected and disconnecting delays, and animHandler carries the dot
        // animation.
        delayHandler = new Handler();
        animHandler = new Handler();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        // Each navigation item opens its screen and then closes the drawer. Logout only opens a
        // dialog and leaves the drawer as it is. Returning true marks every id as handled,
        // including ids not listed.
        if (id == R.id.nav_about) {
            Intent intent = new Intent();
            intent.setClass(this.getApplicationContext(), AboutActivity.class);
            startActivity(intent);
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (id == R.id.nav_log) {
            Intent intent = new Intent();
            intent.setClass(this.getApplicationContext(), LogActivity.class);
            startActivity(intent);
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (id == R.id.nav_settings) {
            Intent intent = new Intent();
            intent.setClass(this.getApplicationContext(), SettingTotalActivity.class);
            startActivity(intent);
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (id == R.id.nav_logout) {
            loadLogoutDialog();
        }
        return true;
    }

    @Override
    public void refreshStatus() {
        // The persisted flag "1" selects the drawer menu with the dot, and the default "0" selects
        // the plain one. The menu is cleared first because inflateMenu adds items to the existing
        // menu.
        if ("1".equals(AppUtils.getSetting("SHOW_YELLOW_DOTS_IN_SIDEBAR", "0"))) {
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.activity_main_drawer_with_dot);
        } else {
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.activity_main_drawer);
        }
    }

    @Override
    public void onAuthResult(final int responseCode, String customerId, String authUrl, final boolean forceUpgrade, final String description, final String newVersion, final String downloadUrl, final boolean checked, ValidateUserParam param) {
        // The callback may arrive off the main thread, so all view work is posted with
        // runOnUiThread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // A missing key counts as false. The popup is considered only when the dot flag is
                // set.
                HashMap<String, Boolean> config = (HashMap) BaseUpdateDialog.buildUpdateFlags(newVersion, forceUpgrade);
                boolean hasDot = config.containsKey("ShowYellowDot") ?
                        config.get("ShowYellowDot") : false;
                boolean popup = config.containsKey("PopupDlg") ?
                        config.get("PopupDlg") : false;

                if (hasDot) {
                    // The flag is persisted so that refreshStatus later rebuilds the same menu.
                    AppUtils.saveSetting("SHOW_YELLOW_DOTS_IN_SIDEBAR", "1");
                    navigationView.getMenu().clear();
                    navigationView.inflateMenu(R.menu.activity_main_drawer_with_dot);
                    if (popup) {
                        setForceUpgrade(forceUpgrade);
                        // Any upgrade dialog already showing is dismissed before it is replaced,
                        // so only one is held in pendingDialog.
                        if (pendingDialog != null && pendingDialog.isShowing()) {
                            pendingDialog.dismiss();
                        }
                        pendingDialog = AppUtils.createUpgradeDialog(AppexMainActivity.this, false, forceUpgrade, description, newVersion, downloadUrl, new ActionListener() {
                            @Override
                            public void onCancel() {
                                // Cancelling the upgrade dialog disconnects and then calls
                                // handleInvalidToken(true).
                                disconnect(ConnectionState.DISCONNECTION, false);
                                handleInvalidToken(true);
                            }
                        });
                        // The dialog is skipped for a finishing activity. BadTokenException,
                        // thrown when the window token is no longer valid, is logged instead of
                        // crashing.
                        if (!isFinishing()) {
                            try {
                                pendingDialog.show();
                            } catch (WindowManager.BadTokenException e) {
                                Logger.error(getString(R.string.error_show_dialog, e.getMessage()));
                            }
                        }

                    }
                } else {
                    AppUtils.saveSetting("SHOW_YELLOW_DOTS_IN_SIDEBAR", "0");
                    navigationView.getMenu().clear();
                    navigationView.inflateMenu(R.menu.activity_main_drawer);
                }
            }
        });
    }

    @Override
    public void initData() {
        // The bar heights are looked up by name in system resources and stay 0 when the identifier
        // is not found. The navigation bar height is only printed.
        Resources system = Resources.getSystem();
        int statusBarHeight = 0;
        int statusBarHeightResId = system.getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarHeightResId > 0) {
            statusBarHeight = system.getDimensionPixelSize(statusBarHeightResId);
        }
        int navBarHeight = 0;
        int navBarHeightResId = system.getIdentifier("navigation_bar_height", "dimen", "android");
        if (navBarHeightResId != 0)
            navBarHeight = system.getDimensionPixelSize(navBarHeightResId);
        System.out.println("home device statusBarHeight:"+statusBarHeight+" navBarHeight:"+navBarHeight);
        //获取屏幕高度和宽度
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int widths = dm.widthPixels;
        int heights = dm.heightPixels;
        // Most vertical sizes below scale from allheights, the display height plus the status bar.
        // The drawer header scales from heights alone, and widths scale from widths over 375.
        // Example: heights 1920 and status bar 63 give allheights 1983, so the connect button
        // height is 1983 × 64 / 812 = 156.
        int allheights = heights +statusBarHeight;
        System.out.println("home device  widths:"+widths+" heights:"+heights);

        View header = navigationView.getHeaderView(0);
        LinearLayout headerLogo = header.findViewById(R.id.header_logo);
        ImageView headerImage = header.findViewById(R.id.header_image);
        LinearLayout.LayoutParams headerLogoParams = (LinearLayout.LayoutParams) headerLogo.getLayoutParams();
        // The logo is four times as wide as it is tall. Multiplying before dividing truncates
        // once. Example: heights 1600 gives height 100,800 / 812 = 124 and width 403,200 / 812 =
        // 496.
        headerLogoParams.width = heights * 63 * 4 / 812;
        headerLogoParams.height = heights * 63 / 812;
        // The status bar height is added so the logo starts below the bar.
        headerLogoParams.topMargin = heights * 96 / 812 + statusBarHeight;
        headerLogoParams.bottomMargin = heights * 108 / 812;
        headerLogo.setLayoutParams(headerLogoParams);

        LinearLayout.LayoutParams headerImageParams = (LinearLayout.LayoutParams) headerImage.getLayoutParams();
        headerImageParams.topMargin = heights * 8/ 812;
        // The top and bottom margins of the header image are kept equal.
        headerImageParams.bottomMargin = headerImageParams.topMargin;
        headerImageParams.leftMargin = heights * 26 / 812;
        headerImageParams.rightMargin = heights * 17 / 812;
        headerImage.setLayoutParams(headerImageParams);

        LinearLayout topBarLayout = findViewById(R.id.top_bar_lllayout);
        ImageButton hamburgerBtn = findViewById(R.id.hamburger_btn);

        LinearLayout.LayoutParams topBarLayoutParams = (LinearLayout.LayoutParams) topBarLayout.getLayoutParams();
        // The top bar height and the hamburger button size scale with allheights and widths, and
        // both are centred vertically.
        topBarLayoutParams.height =  allheights *  96 / 812;
        topBarLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        topBarLayout.setLayoutParams(topBarLayoutParams);

        LinearLayout.LayoutParams hamburgerBtnParams = (LinearLayout.LayoutParams) hamburgerBtn.getLayoutParams();
        hamburgerBtnParams.height = allheights * 54 / 812;
        hamburgerBtnParams.width = widths * 44 / 375;
        hamburgerBtnParams.gravity = Gravity.CENTER_VERTICAL;
        hamburgerBtnParams.leftMargin = widths * 18 / 375;
        hamburgerBtn.setLayoutParams(hamburgerBtnParams);

        ConstraintLayout connectStatusView = findViewById(R.id.connect_status_layout);
        TextView connectStatusTextView = findViewById(R.id.status_label);
        LinearLayout connectTimerContainer = findViewById(R.id.timer_container);
        ImageView roundLoader = findViewById(R.id.roundLoader);

        LinearLayout.LayoutParams connectStatusViewParams = (LinearLayout.LayoutParams) connectStatusView.getLayoutParams();
        connectStatusViewParams.height =  allheights * 240 / 812;
        connectStatusViewParams.width =  widths * 304 / 375;
        connectStatusViewParams.topMargin = allheights * 40 / 812;
        connectStatusView.setLayoutParams(connectStatusViewParams);

        ConstraintLayout.LayoutParams connectStatusParams = (ConstraintLayout.LayoutParams) connectStatusTextView.getLayoutParams();
        connectStatusParams.topMargin = allheights * 25 / 812;
        connectStatusTextView.setLayoutParams(connectStatusParams);

        ConstraintLayout.LayoutParams connectTimerContainerParams = (ConstraintLayout.LayoutParams) connectTimerContainer.getLayoutParams();
        connectTimerContainerParams.topMargin = allheights * 16 / 812;
        connectTimerContainer.setLayoutParams(connectTimerContainerParams);

        LinearLayout.LayoutParams roundLoaderParams = (LinearLayout.LayoutParams) roundLoader.getLayoutParams();
        // The loader is a square 17/375 of the screen width. Its width is reused below as the left
        // margin of both speed icons, so the icons line up with it.
        roundLoaderParams.height =  widths * 17 / 375;
        roundLoaderParams.width =  widths * 17 / 375;
        roundLoader.setLayoutParams(roundLoaderParams);

        LinearLayout.LayoutParams connectTimerParams = (LinearLayout.LayoutParams) connectTimer.getLayoutParams();
        connectTimerParams.leftMargin = widths * 7 / 375;
        connectTimer.setLayoutParams(connectTimerParams);

        ConstraintLayout.LayoutParams connectButtonParams = (ConstraintLayout.LayoutParams) connectButton.getLayoutParams();
        connectButtonParams.width = widths * 240 / 375;
        connectButtonParams.height = allheights * 64 / 812;
        connectButtonParams.bottomMargin= allheights * 30 / 812;
        connectButton.setLayoutParams(connectButtonParams);

        ConstraintLayout downSpeedLayout = findViewById(R.id.download_speed_layout);
        ConstraintLayout upSpeedLayout = findViewById(R.id.upload_speed_layout);
        ConstraintLayout dataUsageLayout = findViewById(R.id.data_usage_layout);

        ImageView downSpeedImage = findViewById(R.id.download_speed_icon);
        ImageView upSpeedImage = findViewById(R.id.upload_speed_icon);
        TextView downSpeedTextView = findViewById(R.id.txt_description_download);
        TextView upSpeedTextView = findViewById(R.id.txt_description_upload);

        LinearLayout.LayoutParams downSpeedLayoutParams = (LinearLayout.LayoutParams) downSpeedLayout.getLayoutParams();
        downSpeedLayoutParams.width = widths * 304 /375;
        downSpeedLayoutParams.height =  allheights * 144 / 812;
        downSpeedLayoutParams.topMargin = allheights * 24 / 812;
        downSpeedLayout.setLayoutParams(downSpeedLayoutParams);

        ConstraintLayout.LayoutParams upSpeedLayoutParams = (ConstraintLayout.LayoutParams) upSpeedLayout.getLayoutParams();
        // Both widths use the same expression as the download card's height (144/812 of
        // allheights).
        upSpeedLayoutParams.width = allheights * 144 / 812;
        upSpeedLayout.setLayoutParams(upSpeedLayoutParams);

        ConstraintLayout.LayoutParams dataUsageLayoutParams = (ConstraintLayout.LayoutParams) dataUsageLayout.getLayoutParams();
        dataUsageLayoutParams.width = allheights *  144 / 812;
        dataUsageLayout.setLayoutParams(dataUsageLayoutParams);

        ConstraintLayout.LayoutParams downSpeedImageParams = (ConstraintLayout.LayoutParams) downSpeedImage.getLayoutParams();
        downSpeedImageParams.width = widths * 18 / 375;
        downSpeedImageParams.height = widths * 18 / 375;
        // The loader width is reused here rather than computed again.
        downSpeedImageParams.leftMargin = roundLoaderParams.width;
        downSpeedImage.setLayoutParams(downSpeedImageParams);

        ConstraintLayout.LayoutParams upSpeedImageParams = (ConstraintLayout.LayoutParams) upSpeedImage.getLayoutParams();
        upSpeedImageParams.width = widths * 18 / 375;
        upSpeedImageParams.height = widths * 18 / 375;
        upSpeedImageParams.leftMargin = roundLoaderParams.width;
        upSpeedImage.setLayoutParams(upSpeedImageParams);

        ConstraintLayout.LayoutParams downSpeedTextViewParams = (ConstraintLayout.LayoutParams) downSpeedTextView.getLayoutParams();
        downSpeedTextViewParams.leftMargin = widths * 43 / 375;
        // This reuses the timer container's top margin, while the upload label below scales from
        // widths instead.
        downSpeedTextViewParams.topMargin = connectTimerContainerParams.topMargin;
        downSpeedTextView.setLayoutParams(downSpeedTextViewParams);

        ConstraintLayout.LayoutParams upSpeedTextViewParams = (ConstraintLayout.LayoutParams) upSpeedTextView.getLayoutParams();
        upSpeedTextViewParams.leftMargin = widths * 43 / 375;
        upSpeedTextViewParams.topMargin = widths * 16 / 375;
        upSpeedTextView.setLayoutParams(upSpeedTextViewParams);

        ConstraintLayout.LayoutParams upUnitTextParams = (ConstraintLayout.LayoutParams) upUnitText.getLayoutParams();
        upUnitTextParams.leftMargin = widths * 15 / 375;
        // Both unit labels share the timer container's top margin as their bottom margin and share
        // one left margin.
        upUnitTextParams.bottomMargin = connectTimerContainerParams.topMargin;
        upUnitText.setLayoutParams(upUnitTextParams);

        ConstraintLayout.LayoutParams downUnitTextParams = (ConstraintLayout.LayoutParams) downUnitText.getLayoutParams();
        downUnitTextParams.leftMargin = upUnitTextParams.leftMargin;
        downUnitTextParams.bottomMargin = connectTimerContainerParams.topMargin;
        downUnitText.setLayoutParams(downUnitTextParams);

        ConstraintLayout.LayoutParams upSpeedTextParams  = (ConstraintLayout.LayoutParams) upSpeedText.getLayoutParams();
        upSpeedTextParams.bottomMargin = allheights * 8 / 812;
        upSpeedText.setLayoutParams(upSpeedTextParams);

        ConstraintLayout.LayoutParams downSpeedTextParams  = (ConstraintLayout.LayoutParams) downSpeedText.getLayoutParams();
        // The download number shares the upload number's bottom margin.
        downSpeedTextParams.bottomMargin = upSpeedTextParams.bottomMargin;
        downSpeedText.setLayoutParams(downSpeedTextParams);

        ConstraintLayout trafficLayout = findViewById(R.id.traffic_layout);
        TextView trafficLabel = findViewById(R.id.traffic_label);
        LinearLayout trafficContainer = findViewById(R.id.traffic_container);
        ImageView mobileImage = findViewById(R.id.mobile_recieved_icon);
        ImageView wifiImage = findViewById(R.id.wifi_recieved_icon);

        LinearLayout.LayoutParams trafficLayoutParams = (LinearLayout.LayoutParams) trafficLayout.getLayoutParams();
        trafficLayoutParams.width = widths * 304 /375;
        trafficLayoutParams.height =  allheights * 144 / 812;
        // The traffic card shares the download card's width, height and top margin, and its label
        // shares the status label's top margin.
        trafficLayoutParams.topMargin = downSpeedLayoutParams.topMargin;
        trafficLayout.setLayoutParams(trafficLayoutParams);

        ConstraintLayout.LayoutParams trafficLabelParams = (ConstraintLayout.LayoutParams) trafficLabel.getLayoutParams();
        trafficLabelParams.topMargin = connectStatusParams.topMargin;
        trafficLabel.setLayoutParams(trafficLabelParams);

        ConstraintLayout.LayoutParams trafficContainerParams = (ConstraintLayout.LayoutParams) trafficContainer.getLayoutParams();
        trafficContainerParams.bottomMargin = allheights * 20 / 812;
        trafficContainer.setLayoutParams(trafficContainerParams);

        LinearLayout.LayoutParams mobileImageParams = (LinearLayout.LayoutParams) mobileImage.getLayoutParams();
        mobileImageParams.width = widths * 26 / 375;
        mobileImageParams.height = widths * 26 / 375;
        mobileImage.setLayoutParams(mobileImageParams);

        LinearLayout.LayoutParams wifiImageParams = (LinearLayout.LayoutParams) wifiImage.getLayoutParams();
        wifiImageParams.width = widths * 26 / 375;
        wifiImageParams.height = widths * 26 / 375;
        wifiImage.setLayoutParams(wifiImageParams);

        /****  Small Screen  *****/
        if (dm.heightPixels <= 480) {
            connectStatusTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, connectStatusTextView.getTextSize() - 2);
            connectTimer.setTextSize(TypedValue.COMPLEX_UNIT_PX, connectTimer.getTextSize() - 1);
            connectButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, connectButton.getTextSize() - 3);
            downSpeedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, downSpeedTextView.getTextSize() - 2);
            upSpeedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, upSpeedTextView.getTextSize() - 2);
            downUnitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, downUnitText.getTextSize() - 2);
            upUnitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, upUnitText.getTextSize() - 2);
            downSpeedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, downSpeedText.getTextSize() - 2);
            upSpeedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, upSpeedText.getTextSize() - 3);
            trafficLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, trafficLabel.getTextSize() - 2);
            wifiTrafficText.setTextSize(TypedValue.COMPLEX_UNIT_PX, wifiTrafficText.getTextSize() - 1);
            mobileTrafficText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mobileTrafficText.getTextSize() - 1);
            // Remove the drawer header on small screens
            navigationView.removeHeaderView(header);
            navigationView.requestLayout();

        }
    }

    @Override
    public Handler getHandler() {
        // Anything that holds this handler delivers its messages to ActivityHandler.handleMessage.
        return uiHandler2;
    }

    /**
     * Takes a string resource id, a colour int and a drawable resource id. This is used for the
     * connect, connecting and disconnecting looks, while the connected look is set directly in its
     * runnable.
     */
    public final void setConnectButtonStyle(int text, int color, int bg) {
        connectButton.setText(text);
        connectButton.setTextColor(color);
        connectButton.setBackgroundResource(bg);
    }

    @Override
    public void onVpnStateChanged(final ConnectionState connectionState) {
        // Every state change first cancels and clears the connect timeout and the 40-second
        // warning. Any new state arriving within those windows therefore prevents both from
        // firing.
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }
        // The disconnected state resets the label, the timer and the readouts. It unbinds
        // rttManager, cancels any pending connected or disconnecting runnable on delayHandler, and
        // stops the dot animation.
        if (ConnectionState.DISCONNECTION.equals(connectionState)) {
            vpnState = connectionState;
            setConnectButtonStyle(R.string.connect, Color.WHITE, R.drawable.rounded_corner_button);
            connectTimer.setText(R.string.zero_time_count);
            connectTimer.stop();
            downSpeedText.setText(R.string.zero_speed);
            downUnitText.setText(R.string.zero_unit);
            upSpeedText.setText(R.string.zero_speed);
            upUnitText.setText(R.string.zero_unit);
            wifiTrafficText.setText(R.string.zero_traffic);
            mobileTrafficText.setText(R.string.zero_traffic);

            rttManager.unbind();
            delayHandler.removeCallbacksAndMessages(null);
            animHandler.removeCallbacks(connectingAnimator);
        } else if (ConnectionState.CONNECTING.equals(connectionState)) {
            vpnState = connectionState;
            downSpeedText.setText(R.string.zero_speed);
            downUnitText.setText(R.string.zero_unit);
            upSpeedText.setText(R.string.zero_speed);
            upUnitText.setText(R.string.zero_unit);
            wifiTrafficText.setText(R.string.zero_traffic);
            mobileTrafficText.setText(R.string.zero_traffic);

            setConnectButtonStyle(R.string.connecting, Color.WHITE, R.drawable.rounded_corner_button);
            // Setting dots to 1 before the first 300 ms post makes the first animated frame show
            // one dot.
            dots = 1;
            animHandler.postDelayed(connectingAnimator, 300);
            connectTimer.setText(R.string.zero_time_count);
            connectTimer.stop();
            timeoutHandler = new Handler();
            // After 60 s without another state change, an error is shown and the connection is
            // dropped. The warning is posted for 40 s, twenty seconds before this timeout.
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PromptDialogs.showErrorDialog(AppexMainActivity.this, R.string.msg_cannot_connect);
                    disconnect(ConnectionState.DISCONNECTION, true);
                }
            }, 60000);

            uiHandler = new Handler();
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PromptDialogs.showWarningDialog(AppexMainActivity.this,  R.string.msg_remain_time_1minute);
                }
            }, 40000);

        } else if (ConnectionState.CONNECTION.equals(connectionState) && !vpnState.equals(connectionState)) {
            PromptDialogs.dismissCurrentDialog();
            downSpeedText.setText(R.string.zero_speed);
            downUnitText.setText(R.string.zero_unit);
            upSpeedText.setText(R.string.zero_speed);
            upUnitText.setText(R.string.zero_unit);
            wifiTrafficText.setText(R.string.zero_traffic);
            mobileTrafficText.setText(R.string.zero_traffic);
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectButton.setText(R.string.connected);
                    connectButton.setTextColor(Color.BLACK);
                    connectButton.setBackgroundResource(R.drawable.connected_button);

                    animHandler.removeCallbacks(connectingAnimator);
                    downSpeedText.setText(R.string.network_speed_updateing);
                    upSpeedText.setText(R.string.network_speed_updateing);
                    // Setting the base to now starts the displayed time at 00:00:00, and the tick
                    // listener formats it from there.
                    connectTimer.setBase(SystemClock.elapsedRealtime());
                    connectTimer.setVisibility(View.VISIBLE);
                    connectTimer.start();
                    vpnState = ConnectionState.CONNECTION;
                    wifiTrafficBytes = 0;
                    mobileTrafficBytes = 0;
                    wifiTrafficText.setText(R.string.zero_many_traffic);
                    mobileTrafficText.setText(R.string.zero_many_traffic);
                }
            }, 3000);

            // When forceUpgrade is set, the connection is dropped right after it is reported.
            if (forceUpgrade) {
                disconnect(ConnectionState.DISCONNECTION, false);
            }
        } else if (ConnectionState.DISCONNECTING.equals(connectionState)) {
            // The disconnecting state shows its label, stops the animation, and finishes with a
            // full disconnect 3 s later. That runnable sits on delayHandler, which a DISCONNECTION
            // call clears.
            setConnectButtonStyle(R.string.disconnecting, Color.BLACK, R.drawable.connected_button);
            animHandler.removeCallbacks(connectingAnimator);
            vpnState = connectionState;
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    disconnect(ConnectionState.DISCONNECTION, true);
                }
            }, 3000);

        }
    }

    //override user authentication methods
    @Override
    public void updateLoginState(boolean tokenInvalid) {
        // Opens the login screen with NeedSignOut always set and InvalidToken set to "1" only for
        // an invalid token. finish() removes this screen, so Back does not return to it.
        final Intent intent = new Intent();
        intent.setClass(AppexMainActivity.this.getApplicationContext(), LoginActivity.class);
        if (tokenInvalid) {
            intent.putExtra("InvalidToken", "1");
        }
        intent.putExtra("NeedSignOut", true);
        startActivity(intent);
        finish();
    }

    @Override
    public void onMessage(final String filterVersion, final int responseCode, final String filterTables,
                          final String trafficUrl) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Filter responses are ignored while isUpgradeConnected is set. Every failure path
                // below disconnects and then either shows an error, when forceUpgradeFlag is set,
                // or calls onForceUpgrade.
                if (isUpgradeConnected) {
                    return;
                }
                if (filterTables != null && filterTables.length() > 0) {
                    if (responseCode == 200) {
                        // On a parse success, the version and the MD5 of the received tables are
                        // stored. onUserInfo compares that stored MD5 with the MD5 of
                        // filterStore.rawJson, together with the stored version, to decide whether
                        // a download can be skipped.
                        if (filterStore.parse(filterTables)) {
                            AppUtils.saveSetting("FILTERVERSION", filterVersion);
                            AppUtils.saveSetting("MD5SALT", AppUtils.md5(filterTables));
                            saveFilterConfig(filterStore.rawJson);
                            rttManager.bind();
                        } else {
                            disconnect(ConnectionState.DISCONNECTION, false);
                            if (forceUpgradeFlag) {
                                String error = getResources().getString(R.string.error_invalid_filter);
                                String message = getResources().getString(R.string.msg_fetching_filter_error, error);
                                PromptDialogs.showErrorDialogMessage(AppexMainActivity.this, message);
                            } else {
                                onForceUpgrade();
                            }
                        }
                    }
                    else if (filterTables.contains("401")) {
                        if (!filterTables.contains("password")) {
                            handleInvalidToken(false);
                        } else {
                            forceLogout();
                        }
                    } else {
                        disconnect(ConnectionState.DISCONNECTION, false);
                        if (forceUpgradeFlag) {
                            // The error text is the numeric response code, so a 500 response
                            // yields "500" inside the fetching-filter message.
                            String error = String.format("%d", responseCode);
                            String message = getResources().getString(R.string.msg_fetching_filter_error, error);
                            PromptDialogs.showErrorDialogMessage(AppexMainActivity.this, message);
                        } else {
                            onForceUpgrade();
                        }
                    }
                } else {
                    // A null or empty body counts as failure whatever the response code.
                    disconnect(ConnectionState.DISCONNECTION, false);
                    if (forceUpgradeFlag) {
                        String error = String.format("%d", responseCode);
                        String message = getResources().getString(R.string.msg_fetching_filter_error, error);
                        PromptDialogs.showErrorDialogMessage(AppexMainActivity.this, message);
                    } else {
                        onForceUpgrade();
                    }
                }
            }
        });

    }

    @Override
    public void onErrorInfo(final int responseCode, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only messages containing 401 lead to action, split on "password" as in
                // onMessage. Every other message produces no visible effect here.
                if (!TextUtils.isEmpty(message)) {
                    if (message.contains("401")) {
                        if (!message.contains("password")) {
                            handleInvalidToken(false);
                        } else {
                            forceLogout();
                        }
                    }
                }
            }
        });

    }

    @Override
    public void onUserInfo(final int errorCode, final Integer customerid, final String commaddr, final Integer cpeid, final Integer orchid, final String errorMessage,
                           final String trafficUrl, final String heartbeatUrl, final Integer heartbeatInterval, final String filterKey, final Integer version, final String sn, final JSONArray bakcommaddrs, final JSONArray extrabakcommaddrs, final boolean needApplyLeafol) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // errorCode 0 is success. The listed ErrorCode values each map to their own error
                // text. 502 retries through handleServerError using the saved customer id and auth
                // URL, without disconnecting. Any other code disconnects and shows the server
                // message or a formatted fallback.
                if (errorCode == 0) {
                    if (isUpgradeConnected) {
                        return;
                    }
                    Logger.notice(getString(R.string.fetching_certificate));
                    String accountIdentifier;
                    // The identifier comes from the third-party user or the username setting,
                    // depending on the auth mode. It is used only in the welcome log line.
                    if (AppUtils.isOuterAuth()) {
                        accountIdentifier = AppUtils.getSetting("THIRD_PARTY_USER", "");
                    } else {
                        accountIdentifier = AppUtils.getSetting("USERNAME", "");
                    }
                    String savedCustomerId = AppUtils.getSetting("CUSTOMERID", "");
                    // sn is dereferenced without a check, so it must not be null.
                    Logger.info(getString(R.string.welcome_customerid, accountIdentifier, savedCustomerId, sn.toUpperCase()));
                    // All four ids are required to build the agent config; if any one is null, the
                    // attempt is treated as a failure.
                    if (customerid == null || commaddr == null || cpeid == null || orchid == null) {
                        disconnect(ConnectionState.DISCONNECTION, false);
                        if (forceUpgradeFlag) {
                            PromptDialogs.showErrorDialog(AppexMainActivity.this, R.string.msg_add_user_fail);
                        } else {
                            onForceUpgrade();
                        }

                    } else {
                        // The heartbeat values are stored before the file is written, so the
                        // getters return them even if writing later fails.
                        AppexMainActivity.this.heartbeatInterval = heartbeatInterval;
                        AppexMainActivity.this.heartbeatUrl = heartbeatUrl;
                        AppUtils.saveSetting("CPEID", cpeid + "");
                        FileWriter fileWriter = null;
                        try {
                            // FileWriter without append truncates cpeagent.conf, so each success
                            // rewrites it completely. It holds one key=value per line, ending with
                            // the platform separator: orchid, cpeid, customerid, commaddr, then
                            // one bakcommaddr line for each backup.
                            fileWriter = new FileWriter(getFilesDir().getAbsolutePath() + "/cpeagent.conf");
                            String lineEnd = System.getProperty("line.separator");
                            fileWriter.write("orchid=" + orchid + lineEnd);
                            fileWriter.write("cpeid=" + cpeid + lineEnd);
                            fileWriter.write("customerid=" + customerid + lineEnd);
                            // pendingPackageNames is rebuilt from the hosts of commaddr, of each
                            // backup address and of each extra backup. The extra backups go into
                            // this collection only, not into the file.
                            pendingPackageNames.clear();
                            fileWriter.write("commaddr=" + commaddr + lineEnd);
                            pendingPackageNames.add(AppUtils.getHost(commaddr));
                            if (bakcommaddrs != null && bakcommaddrs.length() > 0) {
                                for (int i = 0; i < bakcommaddrs.length(); i++) {
                                    String bak = bakcommaddrs.get(i).toString();
                                    fileWriter.write("bakcommaddr=" + bak + lineEnd);
                                    pendingPackageNames.add(AppUtils.getHost(bak));
                                }
                            }
                            if (extrabakcommaddrs != null && extrabakcommaddrs.length() > 0) {
                                for (int i = 0; i < extrabakcommaddrs.length(); i++) {
                                    pendingPackageNames.add(AppUtils.getHost(extrabakcommaddrs.get(i).toString()));
                                }
                            }
                            fileWriter.flush();
                            fileWriter.close();

                            Logger.info(getString(R.string.welcome_setting_route));
                            String md5 = AppUtils.md5(filterStore.rawJson);
                            //The savedMd5 is the saved md5 of the last filter.
                            String savedMd5 = AppUtils.getSetting("MD5SALT", "");
                            String savedFilterKey;
                            // Filter key and version together form the path "/key/version";
                            // otherwise the base path of trafficUrl is used.
                            if (filterKey != null && version != null) {
                                savedFilterKey = "/" + filterKey + "/" + version;
                            } else {
                                savedFilterKey = extractBasePath(trafficUrl);
                            }
                            String recordedFilterVersion = AppUtils.getSetting("FILTERVERSION", "");
                            // The cached filter is reused only when its MD5 is non-empty and
                            // matches MD5SALT, and the key path is non-empty and equals
                            // FILTERVERSION. Example: key "abc" with version 7 gives "/abc/7",
                            // which must equal the stored FILTERVERSION.
                            if (!md5.isEmpty() &&
                                    md5.equals(savedMd5) &&
                                    savedFilterKey != null &&
                                    !savedFilterKey.isEmpty() &&
                                    savedFilterKey.equals(recordedFilterVersion)) {
                                Logger.info(getString(R.string.welcome_certificate_ready));
                                // isUpgradeConnected may have been set while this ran, so it is
                                // checked again and rttManager is not bound in that case.
                                if (isUpgradeConnected) {
                                    return;
                                }
                                rttManager.bind();
                            } else {
                                Logger.info(getString(R.string.welcome_fetching_filter));
                                // The download's result comes back through onMessage, with this
                                // activity passed as the callback.
                                apiClient.downloadFilter(savedFilterKey, trafficUrl, AppexMainActivity.this);
                            }
                        } catch (IOException | JSONException | ClassCastException ex) {
                            disconnect(ConnectionState.DISCONNECTION, false);
                            if (forceUpgradeFlag) {
                                Logger.error(ex.getMessage());
                                Logger.error(String.valueOf(bakcommaddrs));
                                PromptDialogs.showErrorDialog(AppexMainActivity.this, R.string.error_certificate_broken);
                            } else {
                                onForceUpgrade();
                            }

                        }
                    }
                } else if (errorCode == ErrorCode.UNKNOWNHOST.getValue()) {
                    disconnect(ConnectionState.DISCONNECTION, false);
                    if (forceUpgradeFlag) {
                        PromptDialogs.showErrorDialog(AppexMainActivity.this, R.string.error_host_can_not_resolve);
                    } else {
                        onForceUpgrade();
                    }

                } else if (errorCode == ErrorCode.CONNECTERROR.getValue()) {
                    disconnect(ConnectionState.DISCONNECTION, false);
                    if (forceUpgradeFlag) {
                        PromptDialogs.showErrorDialog(AppexMainActivity.this, R.string.error_cannot_connect_user_register);
                    } else {
                        onForceUpgrade();
                    }

                } else if (errorCode == ErrorCode.JSONERROR.getValue()) {
                    disconnect(ConnectionState.DISCONNECTION, false);
                    if (forceUpgradeFlag) {
                        PromptDialogs.showErrorDialog(AppexMainActivity.this, R.string.msg_add_user_fail);
                    } else {
                        onForceUpgrade();
                    }

                } else if (errorCode == ErrorCode.TIMEOUT.getValue()) {
                    disconnect(ConnectionState.DISCONNECTION, false);
                    if (forceUpgradeFlag) {
                        PromptDialogs.showErrorDialog(AppexMainActivity.this, R.string.error_request_timeout);
                    } else {
                        onForceUpgrade();
                    }

                } else if (errorCode == 502) {
                    String authUrl = AppUtils.getSetting("AUTHURL", "");
                    String customerid = AppUtils.getSetting("CUSTOMERID", "");
                    // Unlike the other failures, 502 keeps the current state and hands the retry
                    // to apiClient.
                    apiClient.handleServerError(customerid, authUrl, AppexMainActivity.this);
                } else {
                    disconnect(ConnectionState.DISCONNECTION, false);
                    if (errorMessage != null && errorMessage.length() != 0) {
                        if (errorMessage.contains("401")) {
                            if (!errorMessage.contains("password")) {
                                handleInvalidToken(false);
                            } else {
                                forceLogout();
                            }
                        } else {
                            if (forceUpgradeFlag) {
                                PromptDialogs.showErrorDialogMessage(AppexMainActivity.this, errorMessage);
                            } else {
                                onForceUpgrade();
                            }

                        }
                    } else {
                        if (forceUpgradeFlag) {
                            String template = getResources().getString(R.string.error_tunnel_disconnected_message);
                            // With no server message, the template is filled with the error code
                            // and an empty string.
                            String message = String.format(template, errorCode, "");
                            PromptDialogs.showErrorDialogMessage(AppexMainActivity.this, message);
                        } else {
                            onForceUpgrade();
                        }

                    }
                }
            }
        });
    }

    @Override
    public String getHeartbeatUrl() { return heartbeatUrl; }
    @Override
    public Integer getHeartbeatInterval() {
        return heartbeatInterval;
    }

    /***** handling back-pressed *****/

    @Override
    public void onBackPressed() {
        // Back closes the drawer first. Otherwise the first press warns and sets connectPending,
        // and a press with connectPending set disconnects and exits through VpnServiceHelper. This
        // method sets the flag but never clears it.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            if (!connectPending) {
                PromptDialogs.showWarningDialog(AppexMainActivity.this, R.string.msg_press_more_quit);
                connectPending = true;
            } else {
                disconnect(ConnectionState.DISCONNECTION, true);
                VpnServiceHelper.exit();
            }
        }
    }

    @Override
    public IpRuleConfig getConfig() {
        // Returns the same filterStore that onMessage parses into and whose rawJson onUserInfo
        // hashes.
        return filterStore;
    }
}
