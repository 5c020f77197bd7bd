/*
 * Shows log lines in a list grouped under header rows, starting from Logger's cached lines and
 * switching to the file logs when the button is pressed. populateLines rebuilds a flat list of
 * header and body entries in reverse order, recording each header text in seenTags. LogAdapter
 * reads both collections, drawing an entry found in seenTags as a disabled header and every other
 * entry as a log row coloured by level. After the list changes, the adapter must be told with
 * notifyDataSetChanged.
 */
package com.dalraria;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.diagnosis.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class LogActivity extends BaseActivity {
    /**
     * Flat list shared with the adapter, holding header texts and body lines interleaved.
     */
    public final List<String> logLines = new ArrayList<>();
    /**
     * Tags already given a header; the adapter also uses this set to tell headers from bodies.
     */
    public final Set<String> seenTags = new HashSet<>();
    public final LogAdapter logAdapter = new LogAdapter();

    public static void setLogLines(LogActivity logActivity, List<String> logList) {
        logActivity.populateLines(logList);
    }

    /**
     * Walks the input from last to first, splitting each line at its first space into a tag and a
     * body; null lines and lines with no space are skipped. The first time a tag turns up it is
     * added as a header before its body. For ["A x", "A y", "B z"] the result is [B, z, A, y, x].
     */
    public final void populateLines(List<String> lines) {
        // Both collections are cleared so a reload replaces the old entries instead of appending.
        this.logLines.clear();
        this.seenTags.clear();
        ListIterator<String> it = lines.listIterator(lines.size());
        while (it.hasPrevious()) {
            String line = it.previous();
            if (line != null) {
                String[] parts = line.split(" ", 2);
                if (parts.length == 2) {
                    String tag = parts[0];
                    if (this.seenTags.add(tag)) {
                        this.logLines.add(tag.trim());
                    }
                    this.logLines.add(parts[1].trim());
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        Button clearButton = findViewById(R.id.clearLog);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button greys out and disables itself, so the file logs are loaded once.
                clearButton.setTextColor(getResources().getColor(R.color.disabled_text));
                clearButton.setEnabled(false);
                List<String> fileLogs = Logger.getFileLogs();
                // The list is rebuilt from the file logs, then the adapter is told, since it reads
                // logLines directly.
                LogActivity.setLogLines(LogActivity.this, fileLogs);
                LogActivity.this.logAdapter.notifyDataSetChanged();
            }
        });
        ListView logListView = findViewById(R.id.logView);
        // Filled before the adapter is attached, so the first layout already sees the cached
        // lines.
        populateLines(Logger.getCachedLogs());
        logListView.setAdapter(logAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    public class LogAdapter extends BaseAdapter {
        private LogAdapter() {
        }

        @Override
        public int getCount() {
            return logLines.size();
        }

        @Override
        public Object getItem(int position) {
            return logLines.get(position);
        }

        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows cannot be selected; body rows keep the default.
            if (!seenTags.contains(logLines.get(position))) {
                return super.isEnabled(position);
            }
            return false;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            if (seenTags.contains(logLines.get(position))) {
                // Header and item views are inflated fresh on every call; the recycled view
                // argument is not reused.
                View dateHeader = LayoutInflater.from(getApplicationContext()).inflate(R.layout.date_header, null);
                TextView tv = dateHeader.findViewById(R.id.dateHeader);
                tv.setText(logLines.get(position));
                // -13287342 is the ARGB int 0xFF354052.
                tv.setTextColor(-13287342);
                return dateHeader;
            }
            String logLine = logLines.get(position);
            // A malformed line gets an empty row: a line needs at least three space-separated
            // fields (time, level, text).
            if (logLine == null) {
                return new View(getApplicationContext());
            }
            // A limit of 3 keeps spaces inside the message: "t1 WARN disk is full" gives time t1,
            // level WARN and text "disk is full".
            String[] fields = logLine.split(" ", 3);
            if (fields.length != 3) {
                return new View(getApplicationContext());
            }
            String timestamp = fields[0];
            String logLevel = fields[1];
            String logText = fields[2];
            View logItem = LayoutInflater.from(getApplicationContext()).inflate(R.layout.log_item, null);
            TextView textView = logItem.findViewById(R.id.lineText);
            ImageView imageView = logItem.findViewById(R.id.icon);
            // The level is matched by substring, checked in the order ERROR, WARN, NOTICE; any
            // other level gets the default colour and no icon is set.
            if (logLevel.contains("ERROR")) {
                int errorColor = -43691;
                textView.setTextColor(errorColor);
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.error_icon, null));
            } else if (logLevel.contains("WARN")) {
                int warnColor = -19425;
                textView.setTextColor(warnColor);
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.warn_icon, null));
            } else if (logLevel.contains("NOTICE")) {
                int noticeColor = -9520026;
                textView.setTextColor(noticeColor);
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.notice_icon, null));
            } else {
                textView.setTextColor(-13287342);
            }
            textView.setText(logText);
            TextView tv2 = logItem.findViewById(R.id.lineTime);
            tv2.setText(timestamp);
            return logItem;
        }
    }
}
