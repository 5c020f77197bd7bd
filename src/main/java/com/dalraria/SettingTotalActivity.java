/*
 * Settings menu screen with an up arrow and no title in the toolbar, and three rows that each open
 * another activity through openOnClick. The password row is hidden unless the saved setting
 * "allowChangePass" is exactly "1".
 */
package com.dalraria;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.util.AppUtils;

/**
 * The drawer's settings: one row each for the diagnosis, the password change (only when the
 * login said the account may change it) and the dispatch test.
 */
public class SettingTotalActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_total);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        openOnClick(R.id.setting_diagnosis, DiagnosisActivity.class);
        openOnClick(R.id.setting_change_password, ChangePasswordActivity.class);
        openOnClick(R.id.setting_dispatch, DispatchActivity.class);
        // A missing setting defaults to "", so the row is hidden. Its listener stays attached, but
        // a GONE view takes no taps.
        if (!"1".equals(AppUtils.getSetting("allowChangePass", ""))) {
            findViewById(R.id.setting_change_password).setVisibility(View.GONE);
        }
    }

    /**
     * screen is final so the anonymous listener can capture it. Each tap starts a new instance of
     * that activity from this activity; the application context only names the class.
     */
    private void openOnClick(int rowId, final Class<?> screen) {
        findViewById(rowId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), screen);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Every item is reported as handled, so the superclass menu handling is never reached.
        return true;
    }
}
