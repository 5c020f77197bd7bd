/*
 * Serves as the base activity for the app's screens. It forces the default font scale on its
 * resources and dismisses and drops its three dialog references on destroy. It handles an expired
 * session by showing an error dialog on the UI thread, then calling the onSessionExpired hook,
 * which subclasses can override.
 */
package com.dalraria;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.appcompat.app.AppCompatActivity;

import app.dialog.AppConfig;
import app.dialog.InfoDialog;
import app.dialog.StatusDialog;
import app.dialog.UpgradeDialog;
import app.callback.StateMarker;
import app.diagnosis.Logger;
import app.diagnosis.PromptDialogs;

public class BaseActivity extends AppCompatActivity implements StateMarker {
    /**
     * These dialogs are held here so onDestroy can dismiss any that are still showing.
     */
    public UpgradeDialog forceDialog;
    public StatusDialog progressDialog;
    public InfoDialog infoDialog;
    public static boolean isActive = true;

    /**
     * Logs the expiry and opens the main screen of the current build flavour with ChangePass set
     * to 1; self is finished unless currActivity is a BaseMainActivity.
     */
    public static void returnToLogin(BaseActivity self, Activity currActivity) {
        Logger.info(self.getString(R.string.app_session_expired_status));
        Intent logoutIntent = new Intent();
        if (AppConfig.isAppex) {
            logoutIntent.setClass(self.getApplicationContext(), AppexMainActivity.class);
        } else {
            logoutIntent.setClass(self.getApplicationContext(), MainActivity.class);
        }
        logoutIntent.putExtra("ChangePass", "1");
        self.startActivity(logoutIntent);
        if (!(currActivity instanceof BaseMainActivity)) {
            self.finish();
        }
    }

    public void handleSessionExpired() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skipped when the activity is already finishing, so no dialog is shown on a
                // closing window.
                if (!isFinishing()) {
                    PromptDialogs.showErrorDialogMessage(BaseActivity.this, getResources().getString(R.string.app_session_expired_general_error));
                    onSessionExpired();
                }
            }
        });
    }

    /**
     * Empty hook, run right after the expiry dialog is shown.
     */
    public void onSessionExpired() {
    }

    //Resets the configuration to the default one whenever the font scale is not the normal one.
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        if (configuration.fontScale != 1) {//1 - Default normal font scale
            Configuration newConfiguration = new Configuration();
            newConfiguration.setToDefaults();//Set it to default
            resources.updateConfiguration(newConfiguration, resources.getDisplayMetrics());
        }
        return resources;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        // getResources is called only for its side effect of resetting a non-default font scale.
        if (newConfiguration.fontScale != 1)//1 - Default normal font scale
            getResources();
    }

    @Override
    public void onDestroy() {
        // Each showing dialog is dismissed before destruction so it does not outlive its window;
        // nulling then drops the reference.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        this.progressDialog = null;
        if (this.infoDialog != null && this.infoDialog.isShowing()) {
            this.infoDialog.dismiss();
        }
        this.infoDialog = null;
        if (this.forceDialog != null && this.forceDialog.isShowing()) {
            this.forceDialog.dismiss();
        }
        this.forceDialog = null;
        super.onDestroy();
    }
}
