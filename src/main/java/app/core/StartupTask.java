package app.core;

import com.dalraria.BaseMainActivity;

/**
 * Start-up work of the main screen, off the UI thread: a diagnosis that failed to upload
 * earlier is uploaded again.
 */
public class StartupTask implements Runnable {
    public final BaseMainActivity activity;

    /**
     * The activity is only passed on to uploadDiagnosisIfFailed; the task keeps no other state.
     */
    public StartupTask(BaseMainActivity baseMainActivity) {
        this.activity = baseMainActivity;
    }

    @Override
    public void run() {
        BaseMainActivity.uploadDiagnosisIfFailed(activity);
    }
}
