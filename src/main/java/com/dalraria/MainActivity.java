/*
 * Drives the main connection screen: it lays out the dial and traffic views, changes them as the
 * connection moves through its states, and turns auth, user-info and filter results into a
 * connect, a cached-filter reuse, a filter download or a disconnect. A successful onUserInfo
 * writes the agent config file, then either binds rttManager at once when the stored filter hash
 * and version match, or asks apiClient to download the filter, whose result onMessage parses,
 * stores and binds. Live speed, traffic and heartbeat events arrive as Messages on messageHandler
 * and are applied only while vpnState is CONNECTION. The init methods must run in the order
 * initNavigation, then initDrawer and initData, because the later ones use the views and
 * uiHandler3 that initNavigation sets up. Several fields used here, such as vpnState,
 * forceUpgradeFlag, filterStore, timeoutHandler and connectPending, are inherited from
 * BaseMainActivity and shared by these callbacks.
 */
package com.dalraria;

import android.content.Intent;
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
import android.widget.TextView;

import app.util.AppUtils;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import app.ui.model.IpRuleConfig;
import app.model.ConnectionState;
import app.model.ErrorCode;
import app.model.EventCode;
import app.model.NetworkType;
import app.callback.ActionListener;
import app.chooser.BaseUpdateDialog;
import app.diagnosis.Logger;
import app.diagnosis.NetworkTypeHelper;
import app.diagnosis.PromptDialogs;
import app.param.ValidateUserParam;

import com.dalraria.view.ArcImageView;
import com.dalraria.view.CircleView;
import com.dalraria.view.CustomStatusView;

import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fills in the hooks of BaseMainActivity. Callbacks that may arrive off the main thread wrap their
 * work in runOnUiThread before they touch views.
 */
public class MainActivity extends BaseMainActivity {

    /**
     * View references. They are null until initNavigation assigns them, and the state handlers
     * below dereference them without checks.
     */
    public DrawerLayout drawerLayout;
    public TextView downSpeedText;
    public TextView upSpeedText;
    public TextView wifiTrafficText;
    public TextView mobileTrafficText;
    public TextView statusText;
    public ImageView wifiIcon;
    public ImageView mobileIcon;
    public ImageButton connectButton;
    public Button stopButton;
    public CircleView circleView;
    public Chronometer timer;
    public CustomStatusView statusView;
    public ArcImageView arcImageView;

    /**
     * Running totals of the per-event "downByte" values, one per network type. The connected
     * runnable resets them to 0 for each new connection.
     */
    public double wifiBytes;
    public double mobileBytes;
    /**
     * Created in initNavigation. It carries the 3 s runnables of the CONNECTION and DISCONNECTING
     * branches and is cleared in the DISCONNECTION branch.
     */
    public Handler uiHandler3;
    /**
     * Holds the 40 s warning posted while CONNECTING. It is nulled on the next state change, so a
     * non-null value means that warning is still pending.
     */
    public Handler delayHandler;

    /**
     * Set from onUserInfo only when the user record is complete, and read back through
     * getHeartbeatUrl and getHeartbeatInterval.
     */
    public String heartbeatUrl;
    public Integer heartbeatInterval;
    /**
     * Created with the activity, so getHandler can hand it out before any view exists.
     */
    public final Handler messageHandler = new MessageHandler(this);

    @Override
    public void loadMainScreen() {
        // Goes through the click listener set in initDrawer, so it reaches toggleConnection only
        // after initDrawer has run.
        connectButton.performClick();
    }

    @Override
    public void onVpnStateChanged(ConnectionState state) {
        // Any state change, CONNECTION included, first cancels the 60 s timeout and the 40 s
        // warning left by an earlier CONNECTING. Without this, a connection that succeeds would
        // still be torn down after 60 s.
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }

        if (delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null);
            delayHandler = null;
        }

        // These speed and traffic views are made visible for every state, before the
        // state-specific branch runs.
        downSpeedText.setVisibility(View.VISIBLE);
        upSpeedText.setVisibility(View.VISIBLE);
        wifiIcon.setVisibility(View.VISIBLE);
        mobileIcon.setVisibility(View.VISIBLE);
        findViewById(R.id.down_speed_flag).setVisibility(View.VISIBLE);
        findViewById(R.id.up_speed_flag).setVisibility(View.VISIBLE);
        findViewById(R.id.wifi_flag).setVisibility(View.VISIBLE);
        findViewById(R.id.txt_since_start).setVisibility(View.INVISIBLE);

        ImageView imageView = findViewById(R.id.gps_location_img);
        ImageView imageView2 = findViewById(R.id.fast_track_img);
        imageView.setVisibility(View.VISIBLE);
        imageView2.setVisibility(View.VISIBLE);

        wifiTrafficText.setVisibility(View.VISIBLE);
        mobileTrafficText.setVisibility(View.VISIBLE);

        // DISCONNECTION resets the screen to its idle look and stores the state at once.
        if (ConnectionState.DISCONNECTION.equals(state)) {
            this.vpnState = state;

            connectButton.setVisibility(View.VISIBLE);
            statusText.setText(R.string.connect);
            circleView.setVisibility(View.VISIBLE);
            timer.setVisibility(View.INVISIBLE);
            stopButton.setVisibility(View.INVISIBLE);

            downSpeedText.setText(R.string.zero_speed);
            upSpeedText.setText(R.string.zero_speed);
            wifiTrafficText.setText(R.string.zero_traffic);
            mobileTrafficText.setText(R.string.zero_traffic);
            // An alpha of 45 out of 255 dims the network icons. The connected runnable restores
            // them to 255.
            wifiIcon.setImageAlpha(45);
            mobileIcon.setImageAlpha(45);
            timer.stop();
            statusView.setVisibility(View.INVISIBLE);
            rttManager.unbind();

            arcImageView.setEnableAnimator(false);
            // Drops any pending 3 s runnable, so a late connected runnable cannot restart the
            // timer or set vpnState back to CONNECTION after the disconnect.
            uiHandler3.removeCallbacksAndMessages(null);
        } else if (ConnectionState.CONNECTING.equals(state)) {
            this.vpnState = state;

            connectButton.setVisibility(View.INVISIBLE);
            statusText.setText(R.string.connecting);
            circleView.setVisibility(View.INVISIBLE);
            timer.setVisibility(View.INVISIBLE);
            stopButton.setVisibility(View.INVISIBLE);

            downSpeedText.setText(R.string.zero_speed);
            upSpeedText.setText(R.string.zero_speed);
            wifiTrafficText.setText(R.string.zero_traffic);
            mobileTrafficText.setText(R.string.zero_traffic);
            wifiIcon.setImageAlpha(45);
            mobileIcon.setImageAlpha(45);

            statusView.setVisibility(View.VISIBLE);
            statusView.showConnecting();
            timer.stop();

            // After 60 s still in CONNECTING, an error dialog appears and the connection is torn
            // down. A state change before then removes this callback.
            timeoutHandler = new Handler();
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PromptDialogs.showErrorDialog(MainActivity.this, R.string.msg_cannot_connect);
                    disconnect(ConnectionState.DISCONNECTION, true);
                }
            }, 60000);

            // The warning fires 40 s after CONNECTING begins, which is 20 s before the timeout
            // above.
            delayHandler = new Handler();
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PromptDialogs.showWarningDialog(MainActivity.this, R.string.msg_remain_time_1minute);
                }
            }, 40000);

        } else if (ConnectionState.CONNECTION.equals(state) && !this.vpnState.equals(state)) {
            // only for new connection
            PromptDialogs.dismissCurrentDialog();
            // vpnState is not written here but only inside the 3 s runnable. Until that runnable
            // runs, MessageHandler ignores FLOWS events, because it requires CONNECTION.
            connectButton.setVisibility(View.INVISIBLE);
            statusText.setText(R.string.connected);
            circleView.setVisibility(View.VISIBLE);

            downSpeedText.setText(R.string.zero_speed);
            upSpeedText.setText(R.string.zero_speed);
            wifiTrafficText.setText(R.string.zero_traffic);
            mobileTrafficText.setText(R.string.zero_traffic);

            statusView.showConnected();


            // After the connected animation has shown for 3 s, the status view is swapped for the
            // chronometer. Its base is taken at this moment, so the elapsed time counts from the
            // swap and not from the callback.
            uiHandler3.postDelayed(new Runnable() {
                @Override
                public void run() {
                    statusView.setVisibility(View.INVISIBLE);
                    timer.setBase(SystemClock.elapsedRealtime());
                    timer.setVisibility(View.VISIBLE);
                    timer.start();

                    stopButton.setVisibility(View.VISIBLE);

                    wifiIcon.setImageAlpha(255);
                    mobileIcon.setImageAlpha(255);


                    vpnState = ConnectionState.CONNECTION;

                    wifiBytes = 0.0;
                    mobileBytes = 0.0;
                    downSpeedText.setText(R.string.network_speed_updateing);
                    upSpeedText.setText(R.string.network_speed_updateing);
                    wifiTrafficText.setText(R.string.zero_many_traffic);
                    mobileTrafficText.setText(R.string.zero_many_traffic);
                }
            }, 3000);

            // When forceUpgrade is set, the disconnect starts right away. The 3 s runnable
            // has already been posted to uiHandler3, and it still runs unless the DISCONNECTION
            // branch clears uiHandler3 first.
            if (forceUpgrade)
                disconnect(ConnectionState.DISCONNECTION, false);
        } else if (ConnectionState.DISCONNECTING.equals(state)) {
            // The state is stored before the 3 s runnable is posted. Clearing uiHandler3 in the
            // DISCONNECTION branch cancels this runnable if that state arrives first.
            connectButton.setVisibility(View.INVISIBLE);
            statusView.setVisibility(View.VISIBLE);
            statusView.showDisconnecting();
            this.vpnState = state;

            uiHandler3.postDelayed(new Runnable() {
                @Override
                public void run() {
                    disconnect(ConnectionState.DISCONNECTION, true);
                }
            }, 3000);
        }
    }

    @Override
    public void updateLoginState(boolean isInvalidToken) {
        // "NeedSignOut" is set on every call, and "InvalidToken" is added only when isInvalidToken
        // is true. finish() removes this activity, so Back does not return to it.
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), LoginActivity.class);
        if (isInvalidToken)
            intent.putExtra("InvalidToken", "1");
        intent.putExtra("NeedSignOut", true);
        startActivity(intent);
        finish();
    }

    @Override
    public void initViews() {
        // The menu button toggles the drawer on the start edge, opening it when closed and closing
        // it when open.
        ImageButton menu_button = findViewById(R.id.menu_button);
        menu_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!drawerLayout.isDrawerOpen(Gravity.START))
                    drawerLayout.openDrawer(Gravity.START);
                else
                    drawerLayout.closeDrawer(Gravity.START);
            }
        });
    }

    @Override
    public void initDrawer() {
        // Relies on the views that initNavigation assigned. Called before it, these
        // setOnClickListener calls would hit null.
        navigationView.setNavigationItemSelectedListener(this);

        statusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the status view acts only while connecting, and passes true. The stop
                // button below acts only while connected, and passes false.
                if (vpnState == ConnectionState.CONNECTING)
                    showConnectResultDialog(true);
            }
        });

        connectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleConnection();
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (vpnState == ConnectionState.CONNECTION)
                    showConnectResultDialog(false);
            }
        });


        timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer cArg) {
                // Formats the elapsed time as hh:mm:ss. For example, 3 725 000 ms gives h = 1, m =
                // 125 000 / 60 000 = 2 and s = 5 000 / 1 000 = 5, which shows as "01:02:05".
                // Values of 100 hours or more print with three digits.
                long time = SystemClock.elapsedRealtime() - cArg.getBase();
                int h = (int) (time / 3600000);
                int m = (int) (time - h * 3600000) / 60000;
                int s = (int) (time - h * 3600000 - m * 60000) / 1000;
                String hh = h < 10 ? "0" + h : h + "";
                String mm = m < 10 ? "0" + m : m + "";
                String ss = s < 10 ? "0" + s : s + "";
                cArg.setText(hh + ":" + mm + ":" + ss);
            }
        });
    }

    @Override
    public void initNavigation() {
        // Must be the first of the init methods to run, because initDrawer, initData and every
        // state change use these fields and uiHandler3.
        connectButton = findViewById(R.id.connect_button);
        circleView = findViewById(R.id.circleView);
        statusText = findViewById(R.id.status_text);
        downSpeedText = findViewById(R.id.down_speed);
        upSpeedText = findViewById(R.id.up_speed);
        wifiTrafficText = findViewById(R.id.wifi_traffic);
        mobileTrafficText = findViewById(R.id.mobile_traffic);
        timer = findViewById(R.id.txt_time);
        wifiIcon = findViewById(R.id.wifi_icon);
        mobileIcon = findViewById(R.id.mobile_icon);
        stopButton = findViewById(R.id.btn_stop);
        statusView = findViewById(R.id.custom_dash_board);
        drawerLayout = findViewById(R.id.author_drawer_layout);
        navigationView = findViewById(R.id.author_navigation_view);

        uiHandler3 = new Handler();
        arcImageView = findViewById(R.id.arc_image_view);
    }

    /**
     * About, log and settings each open their activity and then close the drawer. Logout shows its
     * dialog and leaves the drawer open. Any other id does nothing but is still reported as
     * handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        Intent intent = new Intent();
        int menuId = menuItem.getItemId();
        if (menuId == R.id.nav_about) {
            intent.setClass(getApplicationContext(), AboutActivity.class);
            startActivity(intent);
            drawerLayout.closeDrawer(Gravity.START);
        } else if (menuId == R.id.nav_log) {
            intent.setClass(getApplicationContext(), LogActivity.class);
            startActivity(intent);
            drawerLayout.closeDrawer(Gravity.START);
        } else if (menuId == R.id.nav_settings) {
            intent.setClass(getApplicationContext(), SettingTotalActivity.class);
            startActivity(intent);
            drawerLayout.closeDrawer(Gravity.START);
        } else if (menuId == R.id.nav_logout) {
            loadLogoutDialog();
        }
        return true;
    }

    @Override
    public void refreshStatus() {
        // Reads the flag that onAuthResult saves. Only "1" selects the dotted menu, and an absent
        // setting falls back to "0".
        String showDots = AppUtils.getSetting("SHOW_YELLOW_DOTS_IN_SIDEBAR", "0");
        if ("1".equals(showDots)) {
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.activity_main_drawer_with_dot);
        } else {
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.activity_main_drawer);
        }
    }

    @Override
    public void onAuthResult(int code, String customerId, String authUrl, boolean forceUpgrade, String description, String newVersion, String downloadUrl, boolean checked, ValidateUserParam userParam) {
        // Posted to the UI thread because it rebuilds the navigation menu and may show a dialog.
        runOnUiThread(new Runnable() {
            public void run() {
                // Keys missing from the returned map count as false for both flags.
                HashMap<String, Boolean> parsedData = (HashMap<String, Boolean>) BaseUpdateDialog.buildUpdateFlags(newVersion, forceUpgrade);

                boolean showYellowDot = false;
                if (parsedData.containsKey("ShowYellowDot")) {
                    showYellowDot = parsedData.get("ShowYellowDot");
                }

                boolean popupDialog = false;
                if (parsedData.containsKey("PopupDlg"))
                    popupDialog = parsedData.get("PopupDlg");

                // The choice is saved as well as applied, so refreshStatus can rebuild the same
                // menu later.
                if (showYellowDot) {
                    AppUtils.saveSetting("SHOW_YELLOW_DOTS_IN_SIDEBAR", "1");
                    navigationView.getMenu().clear();
                    navigationView.inflateMenu(R.menu.activity_main_drawer_with_dot);
                } else {
                    AppUtils.saveSetting("SHOW_YELLOW_DOTS_IN_SIDEBAR", "0");
                    navigationView.getMenu().clear();
                    navigationView.inflateMenu(R.menu.activity_main_drawer);
                }

                // the popup is only shown together with the yellow dot
                if (!showYellowDot || !popupDialog)
                    return;

                // The force flag is recorded only when the upgrade dialog is actually about to be
                // shown.
                setForceUpgrade(forceUpgrade);
                // Any earlier upgrade dialog still on screen is dismissed, so at most one of them
                // is showing at a time.
                if (pendingDialog != null && pendingDialog.isShowing()) {
                    pendingDialog.dismiss();
                }

                pendingDialog = AppUtils.createUpgradeDialog(MainActivity.this, false, forceUpgrade, description, newVersion, downloadUrl, new ActionListener() {
                    @Override
                    public void onCancel() {
                        // Cancelling the upgrade disconnects first, then runs the invalid-token
                        // handling with true.
                        disconnect(ConnectionState.DISCONNECTION, false);
                        handleInvalidToken(true);
                    }
                });

                // The dialog is skipped while the activity is finishing. A BadTokenException,
                // raised when the window is already gone, is logged instead of crashing.
                if (!isFinishing()) {
                    try {
                        pendingDialog.show();
                    } catch (WindowManager.BadTokenException e) {
                        Logger.error(getString(R.string.error_show_dialog, e.getMessage()));
                    }
                }
            }
        });
    }

    @Override
    public void initData() {
        // Sizes and margins are derived from screen pixels so that the layout scales with the
        // display. For example, on a 1080 by 1920 screen, margin = max(160, 40) = 160, the two
        // images are min(90, 160) = 90 px square, the traffic texts get a bottom margin of 80 and
        // the speed texts a margin of 1920 / 24 = 80.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        ImageView gps_location_img        = findViewById(R.id.gps_location_img);
        ImageView fast_track_img          = findViewById(R.id.fast_track_img);
        ConstraintLayout.LayoutParams gps_location_param   = (ConstraintLayout.LayoutParams) gps_location_img.getLayoutParams();
        ConstraintLayout.LayoutParams wifi_traffic_param      = (ConstraintLayout.LayoutParams) wifiTrafficText.getLayoutParams();
        ConstraintLayout.LayoutParams fast_track_param     = (ConstraintLayout.LayoutParams) fast_track_img.getLayoutParams();
        ConstraintLayout.LayoutParams mobile_traffic_param    = (ConstraintLayout.LayoutParams) mobileTrafficText.getLayoutParams();
        ConstraintLayout.LayoutParams down_speed_param = (ConstraintLayout.LayoutParams) downSpeedText.getLayoutParams();
        ConstraintLayout.LayoutParams up_speed_param      = (ConstraintLayout.LayoutParams) upSpeedText.getLayoutParams();

        // The 40 px floor applies to screens under 480 px tall. For example, a 400 px height gives
        // 400 / 12 = 33, which is raised to 40.
        int margin = Math.max(displayMetrics.heightPixels / 12, 40);
        gps_location_param.setMargins(gps_location_param.leftMargin, gps_location_param.topMargin, gps_location_param.rightMargin, margin);
        gps_location_param.height = gps_location_param.width = Math.min(displayMetrics.widthPixels / 12, displayMetrics.heightPixels / 12);
        gps_location_img.requestLayout();

        wifi_traffic_param.setMargins(wifi_traffic_param.leftMargin, wifi_traffic_param.topMargin, wifi_traffic_param.rightMargin, margin / 2);
        wifiTrafficText.requestLayout();

        fast_track_param.setMargins(fast_track_param.leftMargin, fast_track_param.topMargin, fast_track_param.rightMargin, margin);
        fast_track_param.height = fast_track_param.width = Math.min(displayMetrics.widthPixels / 12, displayMetrics.heightPixels / 12);
        fast_track_img.requestLayout();

        mobile_traffic_param.setMargins(mobile_traffic_param.leftMargin, mobile_traffic_param.topMargin, mobile_traffic_param.rightMargin, margin / 2);
        mobileTrafficText.requestLayout();

        down_speed_param.setMargins(down_speed_param.leftMargin, down_speed_param.topMargin, down_speed_param.rightMargin, displayMetrics.heightPixels / 24);
        downSpeedText.requestLayout();

        up_speed_param.setMargins(up_speed_param.leftMargin, displayMetrics.heightPixels / 24, up_speed_param.rightMargin, up_speed_param.bottomMargin);
        upSpeedText.requestLayout();

        // The network icons keep a 76:58 width-to-height ratio. With margin 160, the height is 106
        // and the width is 106 * 76 / 58 = 138 after integer division, and each speed flag is 53
        // px square.
        int wifi_icon_size = margin * 2 / 3;

        ConstraintLayout.LayoutParams wifi_icon_param = (ConstraintLayout.LayoutParams) wifiIcon.getLayoutParams();
        wifi_icon_param.height = wifi_icon_size;
        wifi_icon_param.width = wifi_icon_size * 76 / 58;
        wifiIcon.requestLayout();

        ConstraintLayout.LayoutParams mobile_icon_param = (ConstraintLayout.LayoutParams) mobileIcon.getLayoutParams();
        mobile_icon_param.height = wifi_icon_size;
        mobile_icon_param.width = wifi_icon_size * 76 / 58;
        mobileIcon.requestLayout();

        ImageView down_speed_flag            = findViewById(R.id.down_speed_flag);
        ConstraintLayout.LayoutParams down_speed_flag_param = (ConstraintLayout.LayoutParams) down_speed_flag.getLayoutParams();
        down_speed_flag_param.height = wifi_icon_size / 2;
        down_speed_flag_param.width = wifi_icon_size / 2;
        down_speed_flag.requestLayout();

        ImageView up_speed_flag                   = findViewById(R.id.up_speed_flag);
        ConstraintLayout.LayoutParams up_speed_flag_param = (ConstraintLayout.LayoutParams) up_speed_flag.getLayoutParams();
        up_speed_flag_param.height                 = wifi_icon_size / 2;
        up_speed_flag_param.width                = wifi_icon_size / 2;
        up_speed_flag.requestLayout();

        // standardSize is the dial radius. On a 1080 by 1920 screen it is min(180, 320) = 180,
        // which gives 360 px plus 2 dp for the status and circle views and 120 px for the connect
        // button.
        int standardSize = Math.min(displayMetrics.widthPixels / 6, displayMetrics.heightPixels / 6);
        statusView.setProgressRadius(standardSize);
        circleView.setProgressRadius(standardSize);

        ConstraintLayout.LayoutParams sv_param = (ConstraintLayout.LayoutParams) statusView.getLayoutParams();
        sv_param.width = standardSize * 2 + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, displayMetrics);
        sv_param.height = standardSize * 2 + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, displayMetrics);
        statusView.requestLayout();

        ConstraintLayout.LayoutParams circle_param = (ConstraintLayout.LayoutParams) circleView.getLayoutParams();
        circle_param.width = standardSize * 2 + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, displayMetrics);
        circle_param.height = standardSize * 2 + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, displayMetrics);

        circleView.requestLayout();

        ConstraintLayout.LayoutParams cb_param = (ConstraintLayout.LayoutParams) connectButton.getLayoutParams();
        cb_param.height = standardSize * 2 / 3;
        cb_param.width = standardSize * 2 / 3;
        connectButton.requestLayout();

        // On screens 480 px tall or less, the text is shrunk by a few pixels and the drawer header
        // is removed.
        if (displayMetrics.heightPixels <= 480) {
            // getTextSize returns pixels, so the sizes are set back in pixels. Each call subtracts
            // again, so running initData twice shrinks the text twice.
            wifiTrafficText.setTextSize(TypedValue.COMPLEX_UNIT_PX, wifiTrafficText.getTextSize() - 2);
            mobileTrafficText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mobileTrafficText.getTextSize() - 2);
            downSpeedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, downSpeedText.getTextSize() - 4);
            upSpeedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, upSpeedText.getTextSize() - 4);

            // Removes the first drawer header to free vertical space on short screens.
            View v = navigationView.getHeaderView(0);
            navigationView.removeHeaderView(v);
            navigationView.requestLayout();
        }
    }

    @Override
    public Handler getHandler() {
        // This is the handler that senders post state and traffic messages to. MessageHandler
        // below decodes them.
        return messageHandler;
    }

    @Override
    public void onErrorInfo(int errorInfo_code, String errorInfo_content) {
        // Only content that contains "401" is acted on. Content that also contains "password"
        // forces a logout, and any other 401 goes through invalid-token handling. The numeric code
        // is not consulted, and all other content is ignored.
        runOnUiThread(new Runnable() {
            public void run() {
                if (!TextUtils.isEmpty(errorInfo_content) && errorInfo_content.contains("401")) {  /* unauthorized */
                    if (!errorInfo_content.contains("password")) {
                        handleInvalidToken(false);
                    } else {
                        forceLogout();
                    }
                }
            }
        });
    }

    @Override
    public String getHeartbeatUrl() {
        return heartbeatUrl;
    }

    @Override
    public Integer getHeartbeatInterval() {
        return heartbeatInterval;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. With the drawer closed, the first press only warns and
        // sets connectPending, and a later press while it is still set disconnects and exits the
        // service.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else if (!connectPending) {
            PromptDialogs.showWarningDialog(this, R.string.msg_press_more_quit);
            connectPending = true;
        } else {
            disconnect(ConnectionState.DISCONNECTION, true);
            VpnServiceHelper.exit();
        }
    }

    @Override
    public IpRuleConfig getConfig() {
        // Returns the same filterStore that onMessage fills and that onUserInfo hashes to decide
        // whether a stored filter can be reused.
        return filterStore;
    }

    @Override
    public void onMessage(String filterVersion, int content_code, String filterTables, String trafficUrl) {
        // The whole result is ignored while isUpgradeConnected is set.
        runOnUiThread(new Runnable() {
            public void run() {
                if (isUpgradeConnected)
                    return;

                // An empty or null table always disconnects. In this branch and in the failure
                // branches below, forceUpgradeFlag decides the follow-up: when true an error
                // dialog is shown, when false onForceUpgrade runs instead.
                if (filterTables == null || filterTables.length() <= 0) {
                    disconnect(ConnectionState.DISCONNECTION, false);
                    if (forceUpgradeFlag) {
                        // The HTTP-style code is inserted into the message as a decimal string,
                        // for example 500 becomes "500".
                        String str_error_code = String.format("%d", content_code);
                        String str_error_msg = getResources().getString(R.string.msg_fetching_filter_error, str_error_code);
                        PromptDialogs.showErrorDialogMessage(MainActivity.this, str_error_msg);
                    } else {
                        onForceUpgrade();
                    }
                    return;
                }

                if (content_code == 200) {
                    // On a successful parse, the version and the md5 of the raw table text are
                    // stored so that onUserInfo can skip the next download. After that, rttManager
                    // is bound and the connection proceeds.
                    boolean parseValid = filterStore.parse(filterTables);
                    if (parseValid) {
                        AppUtils.saveSetting("FILTERVERSION", filterVersion);
                        AppUtils.saveSetting("MD5SALT", AppUtils.md5(filterTables));
                        saveFilterConfig(filterStore.rawJson);
                        rttManager.bind();
                    } else {
                        disconnect(ConnectionState.DISCONNECTION, false);
                        if (forceUpgradeFlag) {
                            String str_msg = getResources().getString(R.string.error_invalid_filter);
                            String str_error_msg = getResources().getString(R.string.msg_fetching_filter_error, str_msg);
                            PromptDialogs.showErrorDialogMessage(MainActivity.this, str_error_msg);
                        } else {
                            onForceUpgrade();
                        }
                    }
                } else if (filterTables.contains("401")) {  /* unauthorized */
                    // A non-200 body that mentions 401 follows the same rule as onErrorInfo:
                    // "password" forces a logout, and otherwise the token is treated as invalid.
                    // No disconnect is issued here.
                    if (!filterTables.contains("password")) {
                        handleInvalidToken(false);
                    } else {
                        forceLogout();
                    }
                } else {
                    // Any other non-200 code disconnects and reports the code, or upgrades,
                    // depending on forceUpgradeFlag.
                    disconnect(ConnectionState.DISCONNECTION, false);
                    if (forceUpgradeFlag) {
                        String str_error_code = String.format("%d", content_code);
                        String str_error_msg = getResources().getString(R.string.msg_fetching_filter_error, str_error_code);
                        PromptDialogs.showErrorDialogMessage(MainActivity.this, str_error_msg);
                    } else {
                        onForceUpgrade();
                    }
                }
            }
        });
    }

    @Override
    public void onUserInfo(int errorCode,
                           Integer customerId,
                           String commServerAddr,
                           Integer cpeId,
                           Integer orchid,
                           String errorMessage,
                           String trafficUrl,
                           String heartbeatUrl,
                           Integer heartbeatInterval,
                           String filterKey,
                           Integer version,
                           String sn,
                           JSONArray addresses,
                           JSONArray fastAddrs,
                           boolean errorInfo_content) {
        // Only errorCode 0 proceeds toward connecting. Each other code disconnects, except 502,
        // which re-authenticates instead.
        runOnUiThread(new Runnable() {
            public void run() {
                if (errorCode == 0) {
                    if (isUpgradeConnected)
                        return;

                    Logger.notice(getString(R.string.fetching_certificate));
                    String userEmail;
                    // The user shown in the welcome log is the third-party user when outer auth is
                    // active, and the stored username otherwise.
                    if (AppUtils.isOuterAuth())
                        userEmail = AppUtils.getSetting("THIRD_PARTY_USER", "");
                    else
                        userEmail = AppUtils.getSetting("USERNAME", "");

                    String userCustomerID = AppUtils.getSetting("CUSTOMERID", "");

                    Logger.info(getString(R.string.welcome_customerid, userEmail, userCustomerID, sn.toUpperCase()));

                    // All four ids are required. If any is null, the add-user failure path is
                    // taken and no file is written.
                    if (customerId != null && commServerAddr != null && cpeId != null && orchid != null) {
                        MainActivity.this.heartbeatInterval = heartbeatInterval;
                        MainActivity.this.heartbeatUrl = heartbeatUrl;

                        AppUtils.saveSetting("CPEID", "" + String.valueOf(cpeId));

                        try {
                            // Overwrites cpeagent.conf in the app files directory with key=value
                            // lines in this order: orchid, cpeid, customerid, commaddr, then one
                            // bakcommaddr line for each backup address.
                            String filePathStr = getFilesDir().getAbsolutePath() + "/cpeagent.conf";

                            FileWriter fw = new FileWriter(filePathStr);
                            String lineSeparator = System.getProperty("line.separator");
                            String cpeStr = "orchid=" + String.valueOf(orchid) + lineSeparator;

                            fw.write(cpeStr);
                            cpeStr = "cpeid=" + String.valueOf(cpeId) + lineSeparator;
                            fw.write(cpeStr);
                            cpeStr = "customerid=" + String.valueOf(customerId) + lineSeparator;
                            fw.write(cpeStr);

                            // Emptied before the primary host is added, so the list holds only
                            // hosts from this response: the primary, each backup and each fast
                            // address.
                            pendingPackageNames.clear();

                            cpeStr = "commaddr=" + commServerAddr + lineSeparator;
                            fw.write(cpeStr);
                            String commServerHost = AppUtils.getHost(commServerAddr);
                            pendingPackageNames.add(commServerHost);

                            if (addresses != null && addresses.length() > 0) {
                                for (int i = 0; i < addresses.length(); i++) {
                                    String addrAddrStr = addresses.get(i).toString();
                                    cpeStr = "bakcommaddr=" + addrAddrStr + lineSeparator;
                                    fw.write(cpeStr);
                                    String addrAddress = AppUtils.getHost(addrAddrStr);
                                    pendingPackageNames.add(addrAddress);
                                }
                            }

                            // Fast addresses are not written to the file. Only their hosts are
                            // collected.
                            if (fastAddrs != null && fastAddrs.length() > 0) {
                                for (int i = 0; i < fastAddrs.length(); i++) {
                                    String fastAddrStr = fastAddrs.get(i).toString();
                                    String ourAddress = AppUtils.getHost(fastAddrStr);
                                    pendingPackageNames.add(ourAddress);
                                }
                            }

                            fw.flush();
                            fw.close();

                            Logger.info(getString(R.string.welcome_setting_route));
                            // The stored filter is reused only when the hash of the current
                            // filterStore content equals the saved MD5SALT and the expected
                            // version path equals the saved FILTERVERSION. An empty hash or an
                            // empty or null path never counts as a match.
                            String hash_content = AppUtils.md5(filterStore.rawJson);
                            String old_md5 = AppUtils.getSetting("MD5SALT", "");

                            String old_filterVersion;
                            if (filterKey != null && version != null) {
                                // The expected version path is "/<filterKey>/<version>" when both
                                // are present; otherwise it comes from trafficUrl.
                                old_filterVersion = "/" + filterKey + "/" + String.valueOf(version);
                            } else {
                                old_filterVersion = extractBasePath(trafficUrl);
                            }

                            String re_version = AppUtils.getSetting("FILTERVERSION", "");

                            // For example, with filterKey "k" and version 3 the expected path is
                            // "/k/3". A stored FILTERVERSION of "/k/3" together with a matching
                            // hash skips the download.
                            if (!hash_content.isEmpty() && hash_content.equals(old_md5)
                                    && old_filterVersion != null && !old_filterVersion.isEmpty()
                                    && old_filterVersion.equals(re_version)) {
                                Logger.info(getString(R.string.welcome_certificate_ready));
                                // The upgrade flag is checked again here, so nothing is bound once
                                // an upgrade connection has taken over.
                                if (isUpgradeConnected)
                                    return;

                                rttManager.bind();
                            } else {
                                Logger.info(getString(R.string.welcome_fetching_filter));
                                // Without a match, the filter is fetched using the expected
                                // version path and trafficUrl, with this activity passed as the
                                // receiver.
                                apiClient.downloadFilter(old_filterVersion, trafficUrl, MainActivity.this);
                            }
                        } catch (IOException | JSONException | ClassCastException e1) {
                            disconnect(ConnectionState.DISCONNECTION, false);
                            if (forceUpgradeFlag) {
                                Logger.error(e1.getMessage());
                                Logger.error(String.valueOf(addresses));
                                PromptDialogs.showErrorDialog(MainActivity.this, R.string.error_certificate_broken);
                            } else {
                                onForceUpgrade();
                            }
                        }
                    } else {
                        disconnect(ConnectionState.DISCONNECTION, false);
                        if (forceUpgradeFlag) {
                            PromptDialogs.showErrorDialog(MainActivity.this, R.string.msg_add_user_fail);
                        } else {
                            onForceUpgrade();
                        }
                    }
                } else if (errorCode == ErrorCode.UNKNOWNHOST.getValue()) {
                    disconnect(ConnectionState.DISCONNECTION, false);
                    if (forceUpgradeFlag) {
                        PromptDialogs.showErrorDialog(MainActivity.this, R.string.error_host_can_not_resolve);
                    } else {
                        onForceUpgrade();
                    }
                } else if (errorCode == ErrorCode.CONNECTERROR.getValue()) {
                    disconnect(ConnectionState.DISCONNECTION, false);
                    if (forceUpgradeFlag) {
                        PromptDialogs.showErrorDialog(MainActivity.this, R.string.error_cannot_connect_user_register);
                    } else {
                        onForceUpgrade();
                    }
                } else if (errorCode == ErrorCode.JSONERROR.getValue()) {
                    disconnect(ConnectionState.DISCONNECTION, false);
                    if (forceUpgradeFlag) {
                        PromptDialogs.showErrorDialog(MainActivity.this, R.string.msg_add_user_fail);
                    } else {
                        onForceUpgrade();
                    }
                } else if (errorCode == ErrorCode.TIMEOUT.getValue()) {
                    disconnect(ConnectionState.DISCONNECTION, false);
                    if (forceUpgradeFlag) {
                        PromptDialogs.showErrorDialog(MainActivity.this, R.string.error_request_timeout);
                    } else {
                        onForceUpgrade();
                    }
                } else if (errorCode == 502) { /* re-authenticate now */
                    // The stored auth URL and customer id are used, and the local customerId
                    // shadows the callback parameter. This path does not disconnect first.
                    String mAuthUrl = AppUtils.getSetting("AUTHURL", "");
                    String customerId = AppUtils.getSetting("CUSTOMERID", "");
                    apiClient.handleServerError(customerId, mAuthUrl, MainActivity.this);
                } else {
                    disconnect(ConnectionState.DISCONNECTION, false);
                    // With no message text, the code alone is formatted into the generic tunnel
                    // error, with an empty second argument.
                    if (errorMessage == null || errorMessage.length() == 0) {
                        if (forceUpgradeFlag) {
                            String str_error_format = getResources().getString(R.string.error_tunnel_disconnected_message);
                            String str_error_msg = String.format(str_error_format, errorCode, "");
                            PromptDialogs.showErrorDialogMessage(MainActivity.this, str_error_msg);
                        } else {
                            onForceUpgrade();
                        }
                    } else {
                        // A message containing "401" is handled as an auth failure, like
                        // onErrorInfo. Any other text is shown as it is when forceUpgradeFlag is
                        // set.
                        if (errorMessage.contains("401")) {  /* unauthorized */
                            if (!errorMessage.contains("password")) {
                                handleInvalidToken(false);
                            } else {
                                forceLogout();
                            }
                        } else {
                            if (forceUpgradeFlag) {
                                PromptDialogs.showErrorDialogMessage(MainActivity.this, errorMessage);
                            } else {
                                onForceUpgrade();
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_main;
    }

    /**
     * Holds the activity only weakly, so queued messages do not keep a destroyed activity alive.
     * Messages that arrive after it has been collected are dropped.
     */
    public static class MessageHandler extends Handler {
        public final WeakReference<MainActivity> serviceReference;

        public MessageHandler(MainActivity reference) {
            super();
            serviceReference = new WeakReference<>(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity mainActivity = serviceReference.get();

            if (mainActivity == null)
                return;

            // values below 8192 carry a connection state
            if (msg.what < 8192) {
                mainActivity.disconnect(ConnectionState.fromInt(msg.what), true);
            } else if (EventCode.FLOWS.getValue().equals(msg.what) && ConnectionState.CONNECTION.equals(mainActivity.vpnState)) {
                // Bundle.getDouble returns 0.0 for a missing key, so an event without speeds
                // displays zero.
                Double downByte = msg.getData().getDouble("down");
                Double upByte = msg.getData().getDouble("up");

                mainActivity.downSpeedText.setText(AppUtils.formatSpeed(downByte));
                mainActivity.upSpeedText.setText(AppUtils.formatSpeed(upByte));

                // A status of 1 means low quality: it warns and sets showNoticeFlag. A negative
                // status means the heartbeat failed and disconnects. 0 or any other positive
                // value, arriving while the flag is set, logs a success and dismisses the warning
                // once.
                long expire = msg.getData().getLong("status");
                if (expire == 1) {
                    mainActivity.showNoticeFlag = true;
                    PromptDialogs.showWarningDialog(mainActivity, R.string.msg_low_quality_connection);
                } else if (expire < 0) {
                    Logger.info(mainActivity.getString(R.string.msg_heartbeat_falled, expire));
                    mainActivity.disconnect(ConnectionState.DISCONNECTION, true);
                    mainActivity.showNoticeFlag = false;
                } else if (mainActivity.showNoticeFlag) {
                    Logger.notice(mainActivity.getString(R.string.msg_heartbeat_success));
                    mainActivity.showNoticeFlag = false;
                    PromptDialogs.dismissCurrentDialog();
                }

                // The event's downByte is added to the total for the current network. Any other
                // network type adds to neither total.
                NetworkType networkType = NetworkTypeHelper.getNetworkType(mainActivity.getApplicationContext());
                if (NetworkType.WIFI.equals(networkType)) {
                    mainActivity.wifiBytes += msg.getData().getDouble("downByte");
                    mainActivity.wifiTrafficText.setText(AppUtils.formatBytes(mainActivity.wifiBytes));
                } else if (NetworkType.MOBILE.equals(networkType)) {
                    mainActivity.mobileBytes += msg.getData().getDouble("downByte");
                    mainActivity.mobileTrafficText.setText(AppUtils.formatBytes(mainActivity.mobileBytes));
                }
                // If the VPN is reported down while the screen still shows connected, the screen
                // is torn down as well.
                if (!NetworkTypeHelper.vpnConnected && mainActivity.vpnState.equals(ConnectionState.CONNECTION))
                    mainActivity.disconnect(ConnectionState.DISCONNECTION, true);
            } else if (EventCode.ALL_DNS_FAIL.getValue().equals(msg.what)) {
                PromptDialogs.showWarningDialog(mainActivity, R.string.error_dns_can_not_resolve);
            } else if (EventCode.INVALID_TOKEN.getValue().equals(msg.what)) {
                mainActivity.disconnect(ConnectionState.DISCONNECTION, false);
                mainActivity.handleInvalidToken(false);
            } else if (EventCode.INVALID_TOKEN_CHANGE_PASSWORD.getValue().equals(msg.what)) {
                mainActivity.disconnect(ConnectionState.DISCONNECTION, false);
                mainActivity.forceLogout();
            } else if (EventCode.HEART_BEAT_DISCONNECT.getValue().equals(msg.what)) {
                // msg.obj must be non-null here. An empty text selects the temporary-disconnect
                // message, and any other text selects the tunnel-disconnect one.
                if (TextUtils.isEmpty(msg.obj.toString())) {
                    PromptDialogs.showErrorDialog(mainActivity, R.string.error_temporary_disconnected);
                } else {
                    PromptDialogs.showErrorDialog(mainActivity, R.string.error_tunnel_disconnected);
                }
                mainActivity.disconnect(ConnectionState.DISCONNECTION, true);
            } else if (EventCode.HEART_BEAT_RECONNECT.getValue().equals(msg.what)) {
                if (TextUtils.isEmpty(msg.obj.toString())) {
                    PromptDialogs.showWarningDialog(mainActivity, R.string.msg_connection_reload_temporarily);
                } else {
                    PromptDialogs.showWarningDialog(mainActivity, R.string.msg_connection_reload);
                }

                // Disconnects first, then after 1 000 ms sets forceUpgradeFlag and calls
                // prepareVpn to connect again. The delayed runnable holds a strong reference to
                // the activity until it runs.
                mainActivity.disconnect(ConnectionState.DISCONNECTION, true);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mainActivity.forceUpgradeFlag = true;
                        mainActivity.prepareVpn();
                    }
                }, 1000);
            }
        }
    }
}
