/*
 * Sends the user on to a main screen once the change-password dialog is dismissed. A fresh intent
 * is aimed at one of two main activities, tagged with a marker extra and started. The password
 * activity is then finished.
 */
package app.dialog;

import android.content.DialogInterface;
import android.content.Intent;

import com.dalraria.AppexMainActivity;
import com.dalraria.ChangePasswordActivity;
import com.dalraria.MainActivity;

public class ChangePassDismissListener implements DialogInterface.OnDismissListener {
    public final ChangePasswordActivity activity;

    public ChangePassDismissListener(ChangePasswordActivity changePasswordActivity) {
        this.activity = changePasswordActivity;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        Intent intent = new Intent();
        // The AppConfig.isAppex flag picks the target activity, and both targets get the same
        // extra.
        if (AppConfig.isAppex) {
            intent.setClass(activity.getApplicationContext(), AppexMainActivity.class);
        } else {
            intent.setClass(activity.getApplicationContext(), MainActivity.class);
        }
        // The extra "ChangePass" with value "1" is the only data passed to the started activity.
        intent.putExtra("ChangePass", "1");
        activity.startActivity(intent);
        // Finishing after the start takes the password screen off the back stack, so Back does not
        // return to it.
        activity.finish();
    }
}
