/*
 * Runs a diagnosis on a background thread. When asked, it captures device and network data into a
 * diagnosis folder under the app's external files directory. It then zips that folder and uploads
 * the zip to a URL built from the stored auth URL. start builds a DiagnosisTask, stores it in the
 * static task field and starts a thread for it. The task checks cancelled between capture steps,
 * and every early exit goes through stop, which tells the listener nothing was uploaded.
 * diagnosisRunning and task are static state shared by all runs.
 */
package app.diagnosis;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.util.Pair;

import app.dialog.DiagnosisResultNotifier;
import app.callback.StateListener;
import app.util.AppUtils;

import com.dalraria.BaseActivity;
import com.dalraria.CustomApplication;
import com.dalraria.R;
import com.dalraria.service.RttService;

import org.apache.http.HttpStatus;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DiagnosisManager {

  /**
   * Cleared on every exit path of run(), but set only when start has a listener and collectLog.
   */
  public static boolean diagnosisRunning = false;

  /**
   * Each start replaces this field, while an earlier thread keeps its own reference. Setting
   * cancelled through task therefore reaches only the latest run.
   */
  @SuppressLint("StaticFieldLeak")
  public static DiagnosisTask task;

  public static class DiagnosisTask implements Runnable {

    /**
     * Cancel flag
     */
    public volatile boolean cancelled = false;

    public boolean collectLog;
    public boolean uploadEnabled;
    public Context appContext;
    /**
     * The task does not keep the listener alive. Once the listener is collected, get() returns
     * null, notifications are skipped and the upload receives null.
     */
    public WeakReference<StateListener> listenerRef;

    public DiagnosisTask(Context context, boolean collectLog, boolean uploadEnabled, StateListener listener) {
      this.appContext = context;
      this.collectLog = collectLog;
      this.uploadEnabled = uploadEnabled;
      this.listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void run() {
      boolean isNetworkReachable = false;

      // When collectLog is false the whole capture is skipped, and the run goes straight to
      // zipping whatever the diagnosis folder already holds.
      if ( collectLog )
      {
        boolean isRttServiceRunning, vpnConnected;
        Context context = this.appContext;

        // To prevent multi calling
        synchronized (DiagnosisManager.class)
        {
          createDiagnosisDirectory(context);

          // Enable packet capture
          Utils.sendCommand("set_appex_pcapEnable/engine=0 1", this.appContext);
          Utils.sendCommand("set_dp_pcap/1", this.appContext);

          // Collect diagnostics data
          Utils.getDiagnosticsFile(this.appContext);

          /*** Executing a diagnosis data capture ***/

          // 1. Get Rtt dispatching file from device
          if ( !cancelled )
          {
            vpnConnected = NetworkTypeHelper.vpnConnected;
            isRttServiceRunning = isRttServiceRunning(context);
            if ( vpnConnected && isRttServiceRunning )
            {
              Logger.info(context.getString(R.string.cap_to_pcap_file));
              Utils.downloadFileFromDevice(this.appContext, "dispatchStart.log");
            }
          }

          // 2. Get dispatching rate file from device
          if ( !cancelled ) {
            Logger.info(context.getString(R.string.dispatch_rate));
            Utils.cpCurrentInfoToLog(context);
          }

          // 3. Dump logcat & ui log
          if ( !cancelled ) {
            Logger.info(context.getString(R.string.diagnosis_data_capture));

            Logger.dumpLogcat();
            Logger.copyUiLog();
          }

          // 4. Check network reachability
          if ( !cancelled ) {
            Logger.info(context.getString(R.string.network_status));
            isNetworkReachable = NetworkDiagnosis.isNetworkReachable(this.appContext);
          }

          // 5. Get Rtt dispatching file from device again
          if ( !cancelled )
          {
            // VPN and service state are read again rather than reused from step 1, because they
            // can change while steps 2 to 4 run.
            vpnConnected = NetworkTypeHelper.vpnConnected;
            isRttServiceRunning = isRttServiceRunning(context);
            if ( vpnConnected && isRttServiceRunning )
            {
              Logger.info(context.getString(R.string.cap_to_pcap_file));
              Utils.downloadFileFromDevice(this.appContext, "dispatchEnd.log");
            }
          }

          // Runs even when cancelled, still inside the lock, so the capture is finished on every
          // path through this block.
          Utils.finishCapture(context);
        } // end-of-lock
      }

      // isNetworkReachable stays false unless step 4 ran. When collectLog is false, only a cancel
      // set before this line stops the run.
      if (cancelled) {
        Logger.info(this.appContext.getString(R.string.canceled));
        stop(isNetworkReachable);
        return;
      }

      // ZIP
      String zipPath = this.appContext.getExternalFilesDir(null) + "/android_diagnosis.zip";
      String sourceFolder = this.appContext.getExternalFilesDir(null) + "/diagnosis/";
      try {
        Utils.compressDirectories(sourceFolder, zipPath);
      } catch (Exception e) {
        // Without a complete zip there is nothing to upload.
        Logger.error(e.getMessage());
        stop(isNetworkReachable);
        return;
      }

      // Upload URL is derived from the auth URL
      String authUrl = AppUtils.getSetting("AUTHURL", "");
      if (authUrl.equals(""))
      {
        Logger.error(this.appContext.getString(R.string.login_error));
        stop(isNetworkReachable);
        return;
      }

      // For an auth URL of a/b/auth, the base is a/b and the upload URL is a/b/log/url. An auth
      // URL with no slash ends the run.
      int idx = authUrl.lastIndexOf("/");
      if (idx == -1)
      {
        stop(isNetworkReachable);
        return;
      }

      String baseUrl = authUrl.substring(0, idx);
      String uploadUrl = baseUrl + "/log/url";
      String token = AppUtils.getSetting("TOKEN", "");
      if (token.equals("")) {
        Logger.error(this.appContext.getString(R.string.login_info_wrong));
        stop(isNetworkReachable);
        return;
      }

      String cpeStrID = AppUtils.getSetting("CPEID", "");
      // Stays -1 when CPEID is unset. A non-numeric value makes parseInt throw a
      // NumberFormatException out of run.
      int cpeID = -1;
      if (!cpeStrID.equals(""))
      {
        cpeID = Integer.parseInt(cpeStrID);
      }

      String customerStrID = AppUtils.getSetting("CUSTOMERID", "");
      File file = new File(zipPath);

      // A missing zip is only logged. The upload is still tried, with length 0, because
      // File.length returns 0 for a missing file.
      if (!file.exists()) {
        Logger.error(this.appContext.getString(R.string.android_diag_not_found));
      }

      long fileLength = file.length();
      // The name uses local time to the second, so two uploads in the same second get the same
      // name.
      String fileName = "android_diagnosis_"
          + (new SimpleDateFormat("yyyyMMdd_HHmmss")).format(new Date()) +
          ".zip";

      ApiContext apiContext = new ApiContext(this.appContext);
      Pair<Boolean, Integer> response = apiContext.uploadLog(
          uploadUrl,
          token,
          customerStrID,
          cpeID,
          fileName,
          fileLength,
          zipPath,
          uploadEnabled,
          listenerRef.get());

      // first is the success flag. On failure, DIAGNOSIS_FAIL is set to 1 and the uploadEnabled
      // flag of this run is saved.
      if ( !response.first ) {
        AppUtils.saveSetting("DIAGNOSIS_FAIL", "1");
        Utils.saveUploadEnabled(uploadEnabled);
      }

      StateListener listener = listenerRef.get();
      if(listener != null) {
        listener.onConnectionChanged(isNetworkReachable, response.first);
        // Requires appContext to be the CustomApplication instance and the current activity to be
        // a BaseActivity. Otherwise the casts throw.
        Activity activity = ((CustomApplication) this.appContext).currentActivity;
        if (activity != null) {
          BaseActivity baseActivity = (BaseActivity) activity;
          // second is the HTTP status. A 502 goes to handleServerError. Any other status, success
          // included, posts the result notifier to the UI thread, since run is on a worker thread.
          if (response.second == HttpStatus.SC_BAD_GATEWAY) {
            apiContext.handleServerError(customerStrID, uploadUrl, baseActivity);
          } else {
            baseActivity.runOnUiThread(new DiagnosisResultNotifier(baseActivity, activity, isNetworkReachable, response.first));
          }
        }
      }

      // Only the path that reaches the upload clears the flag here. The early exits clear it in
      // stop.
      diagnosisRunning = false;
    }

    /**
     * Ends a diagnosis that stops before its upload; the listener hears that nothing was uploaded.
     */
    private void stop(boolean isNetworkReachable) {
      diagnosisRunning = false;
      StateListener listener = listenerRef.get();
      if (listener != null)
        listener.onConnectionChanged(isNetworkReachable, false);
    }

  }

  public static void start(Context context, boolean collectLog, boolean uploadEnabled, StateListener listener) {
    // Set on the caller's thread before the thread starts, so a check right after start sees true.
    // With a null listener or collectLog false, the flag keeps its previous value.
    if (listener != null && collectLog)
      diagnosisRunning = true;

    task = new DiagnosisTask(context, collectLog, uploadEnabled, listener);
    new Thread(task).start();
  }

  public static void createDiagnosisDirectory(Context appContext) {
    // mkdir creates only the last level of the path. A failure is only logged, and the capture
    // steps go on.
    String folderName = appContext.getExternalFilesDir(null) + "/diagnosis/";
    File folder = new File(folderName);

    if (!folder.exists()) {
      if (!folder.mkdir()) {
        Logger.error(appContext.getString(R.string.diagnosis_data_folder_failed));
      }
    }
  }

  /**
  * Whether RttService is running; assumed running when the state cannot be read
  */
  public static boolean isRttServiceRunning(Context context) {
    ActivityManager mgr = (ActivityManager) context
        .getSystemService(Context.ACTIVITY_SERVICE);

    if (mgr == null)
      return true;

    // Asks for Integer.MAX_VALUE entries so no running service is cut off, then compares each
    // service's class name with RttService.
    List<ActivityManager.RunningServiceInfo> rs = mgr.getRunningServices(Integer.MAX_VALUE);

    if (rs == null)
      return true;

    for (ActivityManager.RunningServiceInfo info : rs) {
      if (RttService.class.getName().equals(info.service.getClassName())) {
        return true;
      }
    }

    return false;
  }

}
