/*
 * A Runnable that shows a warning dialog, not a toast, with the login error string on the login
 * activity.
 */
package app.dialog;

import app.diagnosis.PromptDialogs;

import com.dalraria.LoginActivity;
import com.dalraria.R;

public class ShowToastTask implements Runnable {
    public final LoginActivity activity;
    public ShowToastTask(LoginActivity loginActivity) {
        this.activity = loginActivity;
    }

    @Override
    public void run() {
        PromptDialogs.showWarningDialog(this.activity, R.string.toast_login_error);
    }
}
