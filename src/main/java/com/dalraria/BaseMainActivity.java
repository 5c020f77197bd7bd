/*
 * Base screen for a VPN client that runs the connection lifecycle and session handling for its
 * subclasses. A connect starts in toggleConnection or onForceUpgrade and goes through prepareVpn
 * and the system VPN permission result in onActivityResult. It then hands a derived connect URL to
 * a background registrar. Disconnects go through disconnect, which may notify the server and
 * always reports the new state to the subclass. onResume handles logout and password intent
 * extras, checks the health of an open connection, and schedules update and notice checks from
 * saved preferences.
 */
package com.dalraria;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.util.AppUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.dialog.ConfirmDialog;
import app.dialog.InfoDialog;
import app.core.LogoutRunnable;
import app.core.OtpRecoveryListener;
import app.core.RecoveryCodeDialog;
import app.core.StartupTask;
import app.callback.AbstractStateListener;
import app.callback.AuthResultCallback;
import app.callback.ErrorListener;
import app.callback.MessageListener;
import app.callback.StateListener;
import app.callback.UserInfoCallback;
import app.chooser.BaseUpdateDialog;
import app.diagnosis.ApiContext;
import app.diagnosis.OrchRegistrar;
import app.diagnosis.DiagnosisManager;
import app.diagnosis.DisconnectTask;
import app.diagnosis.Logger;
import app.diagnosis.NetworkTypeHelper;
import app.diagnosis.PromptDialogs;
import app.diagnosis.UpgradeNoticeFetcher;
import app.ui.model.IpRuleConfig;
import app.model.ConnectionState;
import net.alletec.SocketServer;
import app.service.ServiceBinder;
import app.service.ServiceContext;

import com.dalraria.service.RttService;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

/**
 * Subclasses supply the layout and the abstract hooks declared at the end. This class calls those
 * hooks from onCreate, onResume and disconnect, and passes itself to background tasks, dialogs and
 * the service binder as their callback and context.
 */
public abstract class BaseMainActivity
	extends
	BaseActivity
	implements
	ServiceContext,
	NavigationView.OnNavigationItemSelectedListener,
	UserInfoCallback,
	AuthResultCallback,
	MessageListener,
	ErrorListener {

	/**
	 * This class sets it to DISCONNECTION in onCreate and otherwise only reads it, in
	 * toggleConnection, disconnect and onResume. It is volatile so reads on other threads see the
	 * latest write.
	 */
	public volatile ConnectionState vpnState;
	/**
	 * onDestroy removes all pending callbacks from it and sets it to null.
	 */
	public Handler timeoutHandler;
	public Handler uiHandler;

	public NavigationView navigationView;

	/**
	 * Created in onCreate and shared by the connect registrar, the update check and the notice
	 * fetcher.
	 */
	public ApiContext apiClient;
	/**
	 * The screen holds its session listener, so the weak reference below stays set while the
	 * screen lives.
	 */
	public final SessionListener sessionListener = new SessionListener();
	public volatile WeakReference<SessionListener> sessionListenerRef = new WeakReference<>(
		sessionListener);

	/**
	 * Set only while the dialog exists, because its dismiss listener resets it to null, so
	 * forceLogout dismisses only a dialog that is still open.
	 */
	public ConfirmDialog resultDialog;
	/**
	 * Like resultDialog, its dismiss listener nulls it, so forceLogout sees only a live dialog.
	 */
	public InfoDialog logoutDialog;
	/**
	 * Dismissed and released in onDestroy.
	 */
	public BaseUpdateDialog pendingDialog;

	/**
	 * Filled in onCreate from the saved filterConfig.conf contents.
	 */
	public final IpRuleConfig filterStore = new IpRuleConfig();

	/**
	 * Routes two session events. A required password change goes through the guarded forceLogout.
	 * An invalid token goes to handleInvalidToken(false), which logs a warning and passes true to
	 * updateLoginState.
	 */
	public class SessionListener
		extends
		AbstractStateListener {

		SessionListener() {}

		@Override
		public void onPasswordChangeRequired() {
			forceLogout();
		}

		@Override
		public void onTokenInvalid() {
			handleInvalidToken(false);
		}
	}

	/**
	 * prepareVpn resets it to false, and a confirmed connect result dialog sets it to that
	 * dialog's success flag.
	 */
	public boolean isUpgradeConnected = false;

	/**
	 * This class only clears it, once per disconnect call.
	 */
	public boolean connectPending = false;

	/**
	 * Guard shared by forceLogout and handleInvalidToken. The first caller sets it, and later
	 * calls from either path do nothing until onDestroy clears it.
	 */
	public volatile boolean forceLogoutInProgress = false;

	/**
	 * Cleared by the first connect from toggleConnection, so the reconnect message is logged only
	 * from the second attempt on.
	 */
	public Boolean firstConnect = true;

	/**
	 * onForceUpgrade sets it and toggleConnection clears it, so it tells whether the current
	 * connect attempt came from the forced path.
	 */
	public volatile boolean forceUpgradeFlag = false;

	/**
	 * When true, onResume shows the duplicate-login warning, but only for a connection that passed
	 * its health checks.
	 */
	public Boolean showNoticeFlag = false;

	/**
	 * Set through setForceUpgrade, which the local broadcast receiver below calls.
	 */
	public boolean forceUpgrade = false;

	public List<String> pendingPackageNames = new ArrayList<>();

	/**
	 * Bound to RttService in onCreate with this screen as context, and unbound at the end of
	 * onDestroy.
	 */
	public ServiceBinder rttManager;

	/**
	 * Registered with the local broadcast manager in onCreate for the same action string it checks
	 * here, and unregistered in onDestroy.
	 */
	public BroadcastReceiver forceUpgradeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("ForceUpgradePopAction")) {
				Logger.debug("received the message of forced upgrade exit");
				setForceUpgrade(true);
			}
		}
	};

	/**
	 * Uploads only when the saved DIAGNOSIS_FAIL setting is exactly "1". The IsMobileUpload
	 * setting, which defaults to "0", becomes the boolean passed along. The method is static so
	 * the delayed thread in showConnectResultDialog can call it with the activity passed in.
	 */
	public static void uploadDiagnosisIfFailed(BaseMainActivity base) {
		String prepareFailed = AppUtils.getSetting("DIAGNOSIS_FAIL", "");
		if (prepareFailed != null && prepareFailed
			.equals("1")) {
			boolean IsPrepareUpload = "1"
				.equals(AppUtils.getSetting("IsMobileUpload", "0"));
			DiagnosisManager.start(base.getApplicationContext(), false,
				IsPrepareUpload,
				base.sessionListenerRef.get());
		}
	}

	/**
	 * Moves to DISCONNECTION without asking the server to disconnect.
	 */
	@Override
	public void onSessionExpired() {
		disconnect(ConnectionState.DISCONNECTION, false);
	}

	/**
	 * Only the first call acts. It dismisses any open result or logout dialog, then posts the
	 * logout runnable to the UI thread.
	 */
	public void forceLogout() {
		if (!forceLogoutInProgress) {
			forceLogoutInProgress = true;
			Dialog confirmDlg = resultDialog;
			if (confirmDlg != null) {
				confirmDlg.dismiss();
			}

			Dialog infoDlg = logoutDialog;
			if (infoDlg != null) {
				infoDlg.dismiss();
			}

			runOnUiThread(new LogoutRunnable(this, this));
		}
	}

	/**
	 * Shows a centered dialog 85% of the screen width wide and three fifths of that high. For
	 * example, a 1080-pixel screen gives 918 by 550 pixels. A missing window token is only logged,
	 * and the dismiss listener is still attached.
	 */
	public void showConnectResultDialog(final boolean success) {
		resultDialog = new ConfirmDialog(this);
		Window dialogWindow = resultDialog.getWindow();
		if (dialogWindow != null) {
			WindowManager.LayoutParams dialogParams = dialogWindow
				.getAttributes();
			DisplayMetrics dm = getResources().getDisplayMetrics();
			dialogParams.width = (int) (dm.widthPixels * 0.85);
			dialogParams.height = dialogParams.width
				* 3 / 5;
			dialogWindow.setGravity(Gravity.CENTER);
			dialogWindow.setAttributes(dialogParams);
		}
		try {
			resultDialog.show();
		} catch (WindowManager.BadTokenException e) {
			Logger.error(
				getString(R.string.status_window_manager_error) + e
					.getMessage());
		}

		// Only a confirmed dismissal acts. It stores success, disconnects with a server call, and
		// then, on a new thread, waits 3000 ms without blocking the UI before uploading diagnosis
		// data if the last run failed. Any dismissal clears resultDialog.
		resultDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				ConfirmDialog dlg = (ConfirmDialog) dialog;
				if (dlg.confirmed) {
					isUpgradeConnected = success;
					if (success) {
						Logger.info(getString(R.string.conn_upgrade_warn));
					} else {
						Logger
							.info(getString(R.string.multi_company_conn_cancel));
					}
					Logger.info(getString(R.string.str_disconnect_hint));
					disconnect(ConnectionState.DISCONNECTION, true);
					Logger.info(getString(R.string.upgrade_exit));
					Thread uploadThread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(3000L);
							} catch (InterruptedException e) {
								Logger.error(e.getMessage());
							}

							uploadDiagnosisIfFailed(BaseMainActivity.this);
						}
					});
					uploadThread.start();
				}
				resultDialog = null;
			}
		});
	}

	/**
	 * Uses the same sizing as the connect result dialog. A confirmed dismissal disconnects with a
	 * server call, passes false to updateLoginState and ends the session. Any dismissal clears
	 * logoutDialog.
	 */
	public void loadLogoutDialog() {
		logoutDialog = new InfoDialog(this);

		Window dialogWindow = logoutDialog.getWindow();
		if (dialogWindow != null) {
			WindowManager.LayoutParams dialogParams = dialogWindow
				.getAttributes();
			DisplayMetrics dm = getResources().getDisplayMetrics();
			dialogParams.width = (int) (dm.widthPixels * 0.85);
			dialogParams.height = dialogParams.width
				* 3 / 5;
			dialogWindow.setGravity(Gravity.CENTER);
			dialogWindow.setAttributes(dialogParams);
		}
		try {
			logoutDialog.show();
		} catch (WindowManager.BadTokenException e) {
			Logger.error(
				getString(R.string.status_window_manager_error) + e
					.getMessage());
		}
		logoutDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (((InfoDialog) dialog).confirmed) {
					disconnect(ConnectionState.DISCONNECTION, true);
					updateLoginState(false);
					AppUtils.endSession(false);
				}
				logoutDialog = null;
			}
		});
	}

	/**
	 * True also moves to DISCONNECTION without a server call; false only clears the flag.
	 */
	public void setForceUpgrade(boolean upgrade) {
		if (upgrade) {
			forceUpgrade = true;
			disconnect(ConnectionState.DISCONNECTION, false);
		} else {
			forceUpgrade = false;
		}
	}

	/**
	 * Returns an empty string when the version name is null or empty, or when the lookup throws
	 * before assigning it.
	 */
	public String getAppVersionName() {
		String verName = "";
		try {
			verName = this.getPackageManager()
				.getPackageInfo(this.getPackageName(), 0)
				.versionName;
			if (verName == null || verName.length() <= 0) {
				return "";
			}
		} catch (Exception e) {
			Logger.error(e.getMessage());
		}

		return verName;
	}

	/**
	 * Shares the logout guard with forceLogout. Passing true gives false to updateLoginState.
	 * Passing false, as SessionListener and onResume do, logs a password-change warning and gives
	 * true. Both branches end the session with false.
	 */
	public void handleInvalidToken(boolean invalidToken) {
		if (!forceLogoutInProgress) {
			forceLogoutInProgress = true;
			if (invalidToken) {
				updateLoginState(false);
			} else {
				Logger.info(getString(R.string.change_pass_warn));
				updateLoginState(true);
			}
			AppUtils.endSession(false);
		}
	}

	/**
	 * 截取URL中最后一个/之前、再向上两级目录之间的路径片段
	 * @param currentUrl URL字符串
	 * @return 路径片段，无法截取时返回空字符串
	 */
	public String extractBasePath(String currentUrl) {
		if (currentUrl == null || currentUrl.isEmpty()) {
			return "";
		}

		// 查找最后一个/的位置（用于分离URL的基本部分和路径部分）
		int lastSlashIndex = currentUrl.lastIndexOf("/");
		String urlWithoutPath = "";
		if (lastSlashIndex != -1) {
			urlWithoutPath = currentUrl.substring(0, lastSlashIndex);
		}

		// 再向上移除两级目录
		int positionToRemoveFrom = 0;
		// For example, with "/x/a/b/c" the last slash is at index 6, and the loop trims "/x/a/b"
		// to "/x/a" and then to "/x", leaving positionToRemoveFrom at 2, so the result is "/a/b".
		// With fewer than three slashes, the second search gives -1 and the method returns an
		// empty string.
		for (int i = 0; i < 2; i++) {
			positionToRemoveFrom = urlWithoutPath
				.lastIndexOf("/");
			if (positionToRemoveFrom != -1) {
				urlWithoutPath = urlWithoutPath
					.substring(0, positionToRemoveFrom);
			}
		}

		// 如果找到了所需的位置，返回两者之间的路径片段
		if (lastSlashIndex != -1
			&& positionToRemoveFrom != -1
			&& lastSlashIndex > positionToRemoveFrom) {
			return currentUrl
				.substring(positionToRemoveFrom, lastSlashIndex);
		}

		return "";
	}

	/**
	 * Starts the same permission and connect path as a user connect, but leaves firstConnect
	 * untouched and marks the attempt as forced.
	 */
	public void onForceUpgrade() {
		forceUpgradeFlag = true;
		Logger.info(getString(R.string.upgrade_info));
		prepareVpn();
	}

	/**
	 * Replaces the whole file with the content encoded in the platform default charset, and
	 * failures are only logged. onCreate reads the file back line by line without separators.
	 */
	public void saveFilterConfig(String content) {
		File filterFile = new File(getFilesDir().getAbsolutePath()
			+ "/filterConfig.conf");
		try {
			if (!filterFile.exists()) {
				if (!filterFile.createNewFile()) {
					Logger.error(getString(R.string.create_file_error));
					return;
				}
			}
			FileOutputStream fos = new FileOutputStream(filterFile);
			byte[] contentBytes = content.getBytes();
			fos.write(contentBytes,
				0, contentBytes.length);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			Logger.error(
				getString(R.string.str_notify_opt_wizard)
					+ e.getMessage());
		}
	}

	/**
	 * Every call clears connectPending and ends by reporting state to onVpnStateChanged. The
	 * server hears about it only when the current state is CONNECTION, the target is DISCONNECTION
	 * and callDisconnect is true. That request runs on a new thread with the saved customer id,
	 * token and device serial.
	 */
	public void disconnect(final ConnectionState state, boolean callDisconnect) {
		connectPending = false;
		if (ConnectionState.CONNECTION.equals(vpnState)
			&& ConnectionState.DISCONNECTION
			.equals(state) && callDisconnect) {
			HashMap<String, String> preferences = (HashMap<String, String>) AppUtils.getSavedParams();
			String customerId = "";
			String authUrl = "";
			String token = "";
			if (preferences.containsKey("CUSTOMERID")) {
				customerId = preferences.get("CUSTOMERID");
			}
			if (preferences.containsKey("AUTHURL")) {
				authUrl = preferences.get("AUTHURL");
			}
			if (preferences.containsKey("TOKEN")) {
				token = preferences.get("TOKEN");
			}

			// 将最后一级路径替换为/disconnect
			int lastSlashIndex = authUrl.lastIndexOf("/");
			// For example, an AUTHURL of "a/b/auth" becomes "a/b/disconnect", and a value with no
			// slash is used unchanged.
			String disconnectUrl = lastSlashIndex != -1
				? authUrl.substring(0, lastSlashIndex) + "/disconnect"
				: authUrl;

			ApiContext disconnectClient = new ApiContext(this);
			Integer id = Integer.parseInt(customerId);
			StateListener listener = sessionListenerRef.get();
			String uuid = AppUtils.getDeviceSerial(disconnectClient.context);
			new Thread(new DisconnectTask(disconnectClient,
				disconnectUrl,
				token,
				uuid,
				id,
				this,
				listener)).start();
		}
		onVpnStateChanged(state);
	}

	/**
	 * VpnService.prepare returns an intent only when the user still has to grant VPN permission.
	 * Otherwise the result handler runs at once with RESULT_OK. Request code 0 is used, and
	 * onActivityResult does not check it.
	 */
	public void prepareVpn() {
		isUpgradeConnected = false;
		Intent dialogIntent = VpnService.prepare(getApplicationContext());
		if (dialogIntent != null) {
			startActivityForResult(dialogIntent, 0);
		} else {
			onActivityResult(0, Activity.RESULT_OK, null);
		}
	}

	/**
	 * From DISCONNECTION it starts a connect. CONNECTION and CONNECTING both call disconnect with
	 * callDisconnect true, which reaches the server only from CONNECTION. Any other state does
	 * nothing.
	 */
	public void toggleConnection() {

		if (vpnState == ConnectionState.DISCONNECTION) {
			if (!firstConnect) {
				Logger.info(getString(R.string.reconnect_info));
			}
			firstConnect = false;
			forceUpgradeFlag = false;
			prepareVpn();
		} else if (vpnState == ConnectionState.CONNECTION) {
			disconnect(ConnectionState.DISCONNECTION, true);
			Logger.info(getString(R.string.upgrade_exit));
		} else if (vpnState == ConnectionState.CONNECTING) {
			disconnect(ConnectionState.DISCONNECTION, true);
			Logger.info(getString(R.string.upgrade_exit));
		}
	}

	/**
	 * Any result other than RESULT_OK, such as the user declining the permission prompt, leaves
	 * everything as it was.
	 */
	@Override
	public void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);

		if (result == RESULT_OK) {
			// Reports CONNECTING. The server call in disconnect cannot fire here because the
			// target state is not DISCONNECTION.
			disconnect(ConnectionState.CONNECTING, true);

			HashMap<String, String> preferences = (HashMap<String, String>) AppUtils.getSavedParams();
			String accessToken = "";
			String authUrl = "";
			if (preferences.containsKey("TOKEN")) {
				accessToken = preferences.get("TOKEN");
			}
			if (preferences.containsKey("AUTHURL")) {
				authUrl = preferences.get("AUTHURL");
			}

			if (authUrl == null || "".equals(accessToken) || "".equals(authUrl)) {
				PromptDialogs.showErrorDialog(this, R.string.auth_url_error);
				// 重置VPN状态
				disconnect(ConnectionState.DISCONNECTION, true);
			} else {
				// 将最后一级路径替换为/connect
				int lastSlashIndex = authUrl.lastIndexOf("/");
				// Uses the same derivation as disconnect, so "a/b/auth" becomes "a/b/connect". The
				// registrar runs on a new thread with the shared client and the app version name.
				String connectUrl = lastSlashIndex != -1
					? authUrl.substring(0, lastSlashIndex) + "/connect"
					: authUrl;
				String verNumber = getAppVersionName();
				StateListener listener = sessionListenerRef.get();
				new Thread(new OrchRegistrar(apiClient,
					connectUrl,
					accessToken,
					verNumber,
					listener,
					this)).start();
			}
		}
	}

	/**
	 * Order matters here. The layout is set before the init hooks, vpnState is DISCONNECTION
	 * before any subclass hook reads it, and the force-upgrade receiver is registered before
	 * startup work begins.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Subclasses opt in through useTransparentStatusBar, so by default this block is skipped.
		// The color string is a fixed ARGB value.
		if (useTransparentStatusBar()) {
			int color = Color.parseColor("#FF354052");

			Window window = getWindow();
			View decorView = window.getDecorView();
			int option = decorView.getSystemUiVisibility();

			// 允许绘制系统栏背景
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

			// 清除半透明状态栏标志
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

			// 设置状态栏颜色
			window.setStatusBarColor(color);

			// 根据sdk版本设置状态栏图标颜色
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// 去除LIGHT_STATUS_BAR标志，状态栏使用浅色图标
				option &= (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			}
			decorView.setSystemUiVisibility(option);
		}
		
		setContentView(getLayoutResId());

		String apkVersion = getString(R.string.str_apply_new_set, getAppVersionName());
		Logger.info(apkVersion);

		apiClient = new ApiContext(this);
		vpnState = ConnectionState.DISCONNECTION;
		rttManager = new ServiceBinder(getApplicationContext(),
			RttService.class, this);

		IntentFilter filter = new IntentFilter();
		filter.addAction("ForceUpgradePopAction");

		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
		manager.registerReceiver(forceUpgradeReceiver, filter);

		initViews();
		initNavigation();
		initData();

		// Startup work runs on its own thread, so it may still be running while the drawer and
		// filter setup below proceed.
		StartupTask startupTask = new StartupTask(this);
		new Thread(startupTask).start();

		initDrawer();

		File file = new File(getFilesDir().getAbsolutePath()
			+ "/filterConfig.conf");
		// Lines are appended without separators, so line breaks written by saveFilterConfig never
		// reach parse. A missing or empty file leaves filterStore unchanged.
		StringBuilder filterData = new StringBuilder();
		if (file.exists()) {
			try {
				Scanner sc = new Scanner(file);
				while (sc.hasNextLine()) {
					filterData.append(sc.nextLine());
				}
				sc.close();
			} catch (FileNotFoundException e) {
				// existence already checked, ignore
			}

			if (filterData.length() > 0) {
				filterStore.parse(filterData.toString());
			}
		}

		// A stored recovery code is shown once, because the setting is cleared right after the
		// dialog opens. Only the dialog width is set, and loadMainScreen is not called in this
		// branch; the dismiss listener receives the code instead.
		String recoveryCode = AppUtils.getSetting("OTP_RECOVERY_CODE", "");
		if (!recoveryCode.isEmpty()) {
			RecoveryCodeDialog dialog = new RecoveryCodeDialog(this,
				recoveryCode);

			Window dialogWindow = dialog.getWindow();
			if (dialogWindow != null) {
				WindowManager.LayoutParams dialogParams = dialogWindow
					.getAttributes();
				DisplayMetrics dm = getResources().getDisplayMetrics();
				dialogParams.width = (int) (dm.widthPixels * 0.85);
				dialogWindow.setGravity(Gravity.CENTER);
				dialogWindow.setAttributes(dialogParams);
			}

			if (!isFinishing()) {
				try {
					dialog.show();
				} catch (WindowManager.BadTokenException e) {
					Logger.error(
						getString(R.string.str_diagnosis_failed_info, e
							.getMessage()));
				}
			}

			dialog.setOnDismissListener(new OtpRecoveryListener(this, recoveryCode));
			AppUtils.saveSetting("OTP_RECOVERY_CODE", "");
		} else {
			loadMainScreen();
		}
	}

	/**
	 * Stops pending handler work, resets the logout guard, dismisses the pending dialog and
	 * unregisters the receiver before the platform teardown. The RTT binding is released last.
	 */
	@Override
	public void onDestroy() {
		if (timeoutHandler != null) {
			timeoutHandler.removeCallbacksAndMessages(null);
			timeoutHandler = null;
		}

		forceLogoutInProgress = false;

		if (pendingDialog != null) {
			pendingDialog.dismiss();
			pendingDialog = null;
		}

		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
		manager.unregisterReceiver(forceUpgradeReceiver);

		super.onDestroy();
		rttManager.unbind();
	}

	/**
	 * Replaces the stored intent so the extras checks in onResume see the newest one.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		BaseActivity.isActive = true;

		// Extras are checked in a fixed order and only the first match acts, after which onResume
		// returns before the health and update checks. ForceUpgrade and ChangePass both end the
		// session and open the login screen with ChangePass set to "1". InvalidToken and
		// ShowChangePassDlg stay on this screen and go through the guarded logout paths.
		Intent intent = getIntent();
		boolean intentHandled = false;
		if (intent != null && intent.hasExtra("ForceUpgrade")) {
			disconnect(ConnectionState.DISCONNECTION, false);
			String loginTime = getString(R.string.login_time_info);
			Logger.info(loginTime);
			AppUtils.endSession(true);
			Intent it = new Intent();
			it.putExtra("ChangePass", "1");
			it.setClass(getApplicationContext(), LoginActivity.class);
			startActivity(it);
			finish();
			intentHandled = true;
		} else if (intent != null
			&& intent.hasExtra("InvalidToken")) {
			disconnect(ConnectionState.DISCONNECTION, false);
			handleInvalidToken(false);
			intentHandled = true;
		} else if (intent != null
			&& intent.hasExtra("ChangePass")) {
			disconnect(ConnectionState.DISCONNECTION, false);
			String loginTime = getString(R.string.login_time_info);
			Logger.info(loginTime);
			AppUtils.endSession(true);
			Intent it = new Intent();
			it.putExtra("ChangePass", "1");
			it.setClass(getApplicationContext(), LoginActivity.class);
			startActivity(it);
			finish();
			intentHandled = true;
		} else if (intent != null
			&& intent.hasExtra("ShowChangePassDlg")) {
			disconnect(ConnectionState.DISCONNECTION, false);
			forceLogout();
			intentHandled = true;
		}
		if (intentHandled) {
			return;
		}

		refreshStatus();

		boolean connectionValid = true;
		long timeStamp = System.currentTimeMillis();

		if (vpnState.equals(ConnectionState.CONNECTION)) {
			String conTimestamp = AppUtils.getSetting("CON_TIMESTAMP", "");
			// CON_TIMESTAMP is compared in milliseconds. For example, 130000 ms after it these
			// checks run, while 60000 ms after it they are skipped.
			if (!conTimestamp.equals("")
				&& timeStamp - Long.parseLong(conTimestamp)
				> 120000L) {
				// 连接超过2分钟时，检查网络类型回调和RTT服务是否仍在运行，
				// 任一无效则主动断开VPN
				boolean serviceRunning = true;
				boolean networkTypeResolved = NetworkTypeHelper.vpnConnected;

				// If the activity manager or its list is unavailable, serviceRunning stays true
				// and only the network check can disconnect.
				ActivityManager am = (ActivityManager) getSystemService(
					Context.ACTIVITY_SERVICE);
				if (am != null) {
					List<ActivityManager.RunningServiceInfo> list = am
						.getRunningServices(
							Integer.MAX_VALUE);
					if (list != null) {
						serviceRunning = false;
						for (ActivityManager.RunningServiceInfo si : list) {
							if (RttService.class.getName().equals(
								si.service.getClassName())) {
								serviceRunning = true;
								break;
							}
						}
					}
				}

				// When both checks fail, the network reason takes precedence, so only one reason
				// is logged.
				if (!networkTypeResolved) {
					String content = getString(R.string.network_risk_info);
					Logger.info(content);
					disconnect(ConnectionState.DISCONNECTION, true);
					String exit = getString(R.string.upgrade_exit);
					Logger.info(exit);
					connectionValid = false;
				} else if (!serviceRunning) {
					String content = getString(
						R.string.rtt_service_check_failed_info);
					Logger.info(content);
					disconnect(ConnectionState.DISCONNECTION, true);
					String exit = getString(R.string.upgrade_exit);
					Logger.info(exit);
					connectionValid = false;
				}
			}

			if (connectionValid) {
				// A lastSamplingTime of 0 means no probe has been recorded and is not treated as a
				// timeout. Otherwise more than 240000 ms (4 minutes) since the last probe
				// disconnects.
				long unavailableTime = timeStamp - SocketServer.lastSamplingTime;
				// For example, with the last probe at 1000000 and now at 1250000, the gap of
				// 250000 ms disconnects.
				if (SocketServer.lastSamplingTime != 0
					&& unavailableTime
					> 240000L) {
					String content = getString(
						R.string.connecting_timeout_info);
					Logger.info(content);
					disconnect(ConnectionState.DISCONNECTION, true);
					String exit = getString(R.string.upgrade_exit);
					Logger.info(exit);
					connectionValid = false;
				}
			}

			if (connectionValid && showNoticeFlag) {
				PromptDialogs.showWarningDialogIfEnabled(this, R.string.duplicated_login_detected);
			}
		} else if (vpnState.equals(ConnectionState.DISCONNECTION)) {
			// From DISCONNECTION this only re-reports the state; no server call happens because
			// the current state is not CONNECTION. CONNECTING skips every check here.
			disconnect(ConnectionState.DISCONNECTION, true);
		}
		
		// 连接不可用时，不再检查orch升级
		if (!connectionValid) {
			return;
		}

		// The update check needs a customer id, an auth URL and a version, plus an interval of 0
		// or a gap since LAST_TIME_STAMP longer than the interval in minutes. For example,
		// UPDATE_INTERVAL 30 needs more than 1800000 ms. Missing keys leave both values at 0, so
		// the check runs on every resume. The minute product is int arithmetic, exact up to 35791
		// minutes.
		HashMap<String, String> preferences = (HashMap<String, String>) AppUtils.getSavedParams();
		String customerId = "";
		String basePath = "";
		String versionName = "";
		int updateInterval = 0;
		long lastTimeStamp = 0;

		if (preferences.containsKey("CUSTOMERID")) {
			customerId = preferences.get("CUSTOMERID");
		}
		if (preferences.containsKey("AUTHURL")) {
			basePath = preferences.get("AUTHURL");
		}

		versionName = getAppVersionName();

		if (preferences.containsKey("UPDATE_INTERVAL")) {
			String updateIntervalStr = preferences.get("UPDATE_INTERVAL");
			updateInterval = Integer.parseInt(updateIntervalStr);
		}
		if (preferences.containsKey("LAST_TIME_STAMP")) {
			String lastTimeStampStr = preferences.get("LAST_TIME_STAMP");
			lastTimeStamp = Long.parseLong(lastTimeStampStr);
		}

		if (!TextUtils.isEmpty(customerId) && !TextUtils.isEmpty(basePath)
			&& !TextUtils.isEmpty(versionName)
			&& (updateInterval == 0 || timeStamp
			  - lastTimeStamp > updateInterval * 60 * 1000)) {
			apiClient.checkUpdate(customerId,
				versionName,
					basePath,
					this,
					null);
		}

		// 除了默认的自动查询升级外，额外按NOTICE_TIME间隔查询Orch升级提示
		int noticeTime = 0;
		// Follows the same rule with NOTICE_TIME and LAST_NOTICE_TIME, but no version is required.
		// A missing LAST_NOTICE_TIME stays 0, so any positive interval already counts as passed.
		long lastNoticeTime = 0;
		if (preferences.containsKey("NOTICE_TIME")) {
			String noticeTimeStr = preferences.get("NOTICE_TIME");
			noticeTime = Integer.parseInt(noticeTimeStr);
		}

		if (preferences.containsKey("LAST_NOTICE_TIME")) {
			String lastNoticeTimeStr = preferences
				.get("LAST_NOTICE_TIME");
			lastNoticeTime = Long.parseLong(lastNoticeTimeStr);
		}

		// The formatted times feed only the debug lines below.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
		/**格式化输出**/
		String timeStampStr = sdf.format(new Date(timeStamp));

		String lastNoticeTimeStr = sdf.format(new Date(lastNoticeTime));

		Logger.debug("noticeTime :"  + noticeTime);
		Logger.debug("timeStampStr :"  + timeStampStr);
		Logger.debug("lastNoticeTimeStr :"  + lastNoticeTimeStr);
		Logger.debug("timeStamp - lastNoticeTime :"  + (timeStamp - lastNoticeTime)/ 60 / 1000);

		if (!TextUtils.isEmpty(customerId) && !TextUtils.isEmpty(basePath) && (noticeTime == 0 || timeStamp - lastNoticeTime > noticeTime * 60 * 1000)) {
			Logger.debug("focus check orch upgrade notice");
			new Thread(new UpgradeNoticeFetcher(apiClient, basePath, customerId, this)).start();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		BaseActivity.isActive = false;
	}

	public abstract void loadMainScreen();

	/**
	 * Called at the end of every disconnect call, including the CONNECTING report from
	 * onActivityResult, so subclasses see each transition this class makes.
	 */
	public abstract void onVpnStateChanged(ConnectionState state);

	/**
	 * Receives false from the confirmed logout dialog and from handleInvalidToken(true), and true
	 * from handleInvalidToken(false).
	 */
	public abstract void updateLoginState(boolean invalidInfo);

	public abstract int getLayoutResId();

	public abstract void initViews();

	public abstract void refreshStatus();

	public abstract void initData();

	public abstract void initDrawer();

	public abstract void initNavigation();

	/**
	 * Override to return true to apply the status bar styling at the start of onCreate.
	 */
	public boolean useTransparentStatusBar() {
		return false;
	}
}
