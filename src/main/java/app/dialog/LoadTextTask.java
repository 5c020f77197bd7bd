/*
 * Fetches text for a named server off the UI thread and then shows it on the dispatch screen. The
 * work is done in run, and only the view updates are posted back to the main thread.
 */
package app.dialog;

import app.util.AppUtils;

import com.dalraria.DispatchActivity;

public class LoadTextTask implements Runnable {
    public final String serverName;
    public final DispatchActivity activity;
    public LoadTextTask(DispatchActivity dispatchActivity, String serverName) {
        this.activity = dispatchActivity;
        this.serverName = serverName;
    }

    @Override
    public void run() {
        // AppUtils.runDispatch runs on whichever thread calls run, so the task must be started off
        // the UI thread if that call blocks.
        final String text = AppUtils.runDispatch(serverName, activity.getApplicationContext());
        // The views are only touched inside runOnUiThread, because Android views may be changed
        // only from the main thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.resultView.setText(text);
                // The start button is enabled again only after the result text is shown.
                activity.startButton.setEnabled(true);
            }
        });
    }
}
