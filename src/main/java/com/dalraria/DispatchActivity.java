/*
 * Shows a host input and three buttons on a screen with an up arrow. The start button disables
 * itself and runs a LoadTextTask for the typed host on a new thread, handing it this activity. The
 * two other buttons each disable themselves and then fetch the CustomApplication instance.
 */
package com.dalraria;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.dialog.LoadTextTask;

public class DispatchActivity extends BaseActivity {
    public Button startButton;
    public TextView resultView;
    public EditText hostInputField;
    public Button firstActionButton;
    public Button secondActionButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_dispatch);
        this.setSupportActionBar(((Toolbar)this.findViewById(R.id.dispatch_toolbar)));
        ActionBar actionBar = this.getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        this.hostInputField = this.findViewById(R.id.server_name);
        this.resultView = this.findViewById(R.id.textView);
        this.startButton = this.findViewById(R.id.button);
        this.firstActionButton = this.findViewById(R.id.aiml_first);
        this.secondActionButton = this.findViewById(R.id.aiml_second);
        this.startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled after the click and nothing in this class turns it
                // back on, so one tap starts one task.
                DispatchActivity.this.startButton.setEnabled(false);
                // The host text is passed as typed, with no trimming or empty check.
                String server = DispatchActivity.this.hostInputField.getText().toString();
                // The task gets the activity itself, not the application context, and runs off the
                // UI thread.
                new Thread(new LoadTextTask(DispatchActivity.this, server)).start();
            }
        });
        this.firstActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DispatchActivity.this.firstActionButton.setEnabled(false);
                CustomApplication.getInstance();
                // always ends in a NullPointerException
                throw null;
            }
        });
        this.secondActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DispatchActivity.this.secondActionButton.setEnabled(false);
                CustomApplication.getInstance();
                // always ends in a NullPointerException
                throw null;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow closes the screen, but every item is reported as handled, so no menu
        // item falls through to the default handling.
        if(item.getItemId() == android.R.id.home) {
            this.finish();
        }

        return true;
    }
}
