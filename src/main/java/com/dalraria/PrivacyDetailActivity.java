/*
 * Displays a single legal text under its own toolbar: onCreate picks the title and body string
 * resources from the intent's "type" extra, and the toolbar's up arrow finishes the screen.
 */
package com.dalraria;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

/**
 * Shows the privacy policy (extra "type" = "policy") or the user agreement ("agreement").
 */
public class PrivacyDetailActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_detail);
        setSupportActionBar(findViewById(R.id.privacy_toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        TextView text = findViewById(R.id.privacy_detail_text);
        // Any other value, including a missing extra (null), falls to the agreement; calling
        // equals on the constant keeps a null extra from throwing.
        if ("policy".equals(getIntent().getStringExtra("type"))) {
            setTitle(R.string.privacy_policy_title);
            text.setText(R.string.privacy_policy_text);
        } else {
            setTitle(R.string.privacy_agreement_title);
            text.setText(R.string.privacy_agreement_text);
        }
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
