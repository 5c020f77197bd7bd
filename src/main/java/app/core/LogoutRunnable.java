/*
 * Shows, on activity, a prompt that the password must change and acts on how it is closed. A
 * confirmed close starts ChangePasswordActivity from mainActivity. Any other close disconnects,
 * turns the login state off and ends the session. The dialog is built and shown inside run, so the
 * caller chooses the thread it runs on.
 */
package app.core;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.TextView;

import app.diagnosis.Logger;
import app.dialog.InfoDialog;
import app.model.ConnectionState;
import app.util.AppUtils;

import com.dalraria.BaseMainActivity;
import com.dalraria.ChangePasswordActivity;
import com.dalraria.R;

/**
 * Tells the user that the password must be changed. OK opens the password change; cancel or
 * close logs out as the drawer's log out does.
 */
public class LogoutRunnable implements Runnable {
    public final BaseMainActivity activity;
    public final BaseMainActivity mainActivity;

    public LogoutRunnable(BaseMainActivity activity, BaseMainActivity mainActivity) {
        this.activity = activity;
        this.mainActivity = mainActivity;
    }

    @Override
    public void run() {
        InfoDialog dialog = new InfoDialog(activity);
        ((TextView) dialog.findViewById(R.id.textPrompt)).setText(R.string.main_password_must_change);
        // Kept in infoDialog, so it is dismissed with the activity.
        activity.infoDialog = dialog;
        // The listener is set before show, so every way of closing the dialog goes through this
        // one choice.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (((InfoDialog) dialogInterface).confirmed) {
                    Intent intent = new Intent();
                    intent.setClass(mainActivity.getApplicationContext(), ChangePasswordActivity.class);
                    mainActivity.startActivity(intent);
                } else {
                    // The logout steps run in this order: disconnect with DISCONNECTION, mark the
                    // login state off, then end the session.
                    mainActivity.disconnect(ConnectionState.DISCONNECTION, true);
                    mainActivity.updateLoginState(false);
                    AppUtils.endSession(false);
                }
            }
        });
        try {
            // If the activity's window token is no longer valid, show throws; the error is only
            // logged, with its message.
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            Logger.error(activity.getString(R.string.status_window_manager_error) + e.getMessage());
        }
    }
}
