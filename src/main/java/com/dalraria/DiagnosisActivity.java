/*
 * Runs a network diagnosis from a single button and reacts to its outcome through the
 * StateListener callbacks. A click shows a spinning icon, disables the button and calls
 * DiagnosisManager.start; onConnectionChanged stops the spinner and offers a retry. On creation
 * the activity registers itself by weak reference on any existing task and restores the busy look
 * if a diagnosis is in progress. When told a password change is required or the token is invalid,
 * it opens the main screen with a flag extra and finishes.
 */
package com.dalraria;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.dialog.AppConfig;
import app.callback.StateListener;
import app.diagnosis.DiagnosisManager;
import app.diagnosis.Logger;

import java.lang.ref.WeakReference;

public class DiagnosisActivity extends BaseActivity implements StateListener {
    public ImageView loadingIcon;
    public Button diagnoseButton;

    @Override
    public void onConnectionChanged(boolean userRequest, boolean success) {
        // The callback may arrive off the UI thread, so view changes are posted; both arguments
        // are ignored, and every outcome ends with the button offering a retry.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DiagnosisActivity.this.loadingIcon.clearAnimation();
                DiagnosisActivity.this.loadingIcon.setVisibility(View.INVISIBLE);
                DiagnosisActivity.this.diagnoseButton.setText(R.string.try_again);
                DiagnosisActivity.this.diagnoseButton.setEnabled(true);
            }
        });
    }

    @Override
    public void onPasswordChangeRequired() {
        Logger.info(this.getString(R.string.login_start));
        Intent intent = new Intent();
        // AppConfig.isAppex picks which main activity is opened; the string extra "1" flags the
        // request for the opened screen.
        if(AppConfig.isAppex) {
            intent.setClass(this.getApplicationContext(), AppexMainActivity.class);
        }
        else {
            intent.setClass(this.getApplicationContext(), MainActivity.class);
        }

        intent.putExtra("ShowChangePassDlg", "1");
        this.startActivity(intent);
        this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_diagnose);

        DiagnosisManager.DiagnosisTask task = DiagnosisManager.task;
        // A weak reference lets the task call back here without keeping a finished activity alive;
        // a task started from this screen gets the listener through start() instead.
        if(task != null) {
            task.listenerRef = new WeakReference<>(this);
        }

        this.setSupportActionBar(((Toolbar)this.findViewById(R.id.toolbar)));
        ActionBar actionBar = this.getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        Animation spin = AnimationUtils.loadAnimation(this, R.anim.spin);
        // A linear interpolator keeps the spin at a constant speed.
        spin.setInterpolator(new LinearInterpolator());
        this.loadingIcon = this.findViewById(R.id.loading_icon);
        if(AppConfig.isAppex) {
            this.loadingIcon.setImageResource(R.drawable.diagnose_reset_appex);
        }
        else {
            this.loadingIcon.setImageResource(R.drawable.diagnose_reset);
        }

        this.loadingIcon.setVisibility(View.INVISIBLE);
        this.diagnoseButton = this.findViewById(R.id.diagnose_button);
        this.diagnoseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DiagnosisActivity.this.diagnoseButton.setText("");
                DiagnosisActivity.this.diagnoseButton.setEnabled(false);
                DiagnosisActivity.this.loadingIcon.setVisibility(View.VISIBLE);
                DiagnosisActivity.this.loadingIcon.startAnimation(spin);
                // The application context is passed to the manager rather than this activity's
                // own, while the activity is still the listener.
                DiagnosisManager.start(DiagnosisActivity.this.getApplicationContext(), true, true, DiagnosisActivity.this);
            }
        });
        // When the activity is recreated during a running diagnosis, the busy state is restored so
        // the button cannot start a second one.
        if(DiagnosisManager.diagnosisRunning) {
            this.diagnoseButton.setText("");
            this.diagnoseButton.setEnabled(false);
            this.loadingIcon.setVisibility(View.VISIBLE);
            this.loadingIcon.startAnimation(spin);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }

        return true;
    }

    @Override
    public void onTokenInvalid() {
        Intent intent = new Intent();
        if(AppConfig.isAppex) {
            intent.setClass(this.getApplicationContext(), AppexMainActivity.class);
        }
        else {
            intent.setClass(this.getApplicationContext(), MainActivity.class);
        }

        // Same hand-off as onPasswordChangeRequired, but with the InvalidToken extra and no log
        // entry.
        intent.putExtra("InvalidToken", "1");
        this.startActivity(intent);
        this.finish();
    }
}
