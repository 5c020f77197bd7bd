package app.dialog;

import android.app.Activity;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import app.diagnosis.Logger;

import com.dalraria.BaseActivity;
import com.dalraria.R;

/**
 * Shows the result of a diagnosis upload on the screen in front: whether the log reached the
 * server and whether the network was reachable. The dialog is kept in the screen's
 * progressDialog, which its onDestroy dismisses.
 */
public class DiagnosisResultNotifier implements Runnable {
    public final BaseActivity baseActivity;
    public final Activity activity;
    public final boolean networkReachable;
    public final boolean uploaded;

    public DiagnosisResultNotifier(BaseActivity baseActivity, Activity activity, boolean networkReachable, boolean uploaded) {
        this.baseActivity = baseActivity;
        this.activity = activity;
        this.networkReachable = networkReachable;
        this.uploaded = uploaded;
    }

    @Override
    public void run() {
        // A finishing screen gets no dialog; showing on it would fail for lack of a window token.
        if (activity.isFinishing()) {
            return;
        }
        // StatusDialog takes uploaded before networkReachable, the reverse of this constructor.
        baseActivity.progressDialog = new StatusDialog(activity, uploaded, networkReachable);
        Window window = baseActivity.progressDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // 85% of the screen width, for example 918 px on a 1080 px screen.
            params.width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.85);
            window.setGravity(Gravity.CENTER);
            window.setAttributes(params);
        }
        try {
            baseActivity.progressDialog.show();
        } catch (WindowManager.BadTokenException e) {
            Logger.error(activity.getString(R.string.log_exception, e.getMessage()));
        }
    }
}
