/*
 * Checks what LogActivity lists. Lines logged through Logger in this run appear newest first under
 * a date header, each row with its time, a colour per level and an icon. The clear-log button
 * rebuilds the list from the log file, grouped by day. row() renders one row through the adapter
 * and sums it up as a string, so one assertion compares it.
 */
package com.dalraria;

import static com.dalraria.Ui.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.diagnosis.Logger;
import app.util.AppUtils;

import host.Screens;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LogActivityTest {

    @Rule
    public final Ui.StandIns standIns = new Ui.StandIns();

    /** The row of the line with this text: its time, its text's colour and its icon's drawable. */
    private static String row(LogActivity log, String text) {
        // Takes the first line ending in the text and asks the adapter for a fresh view at its
        // position. The result joins the time's length, the text colour as hex ARGB and the icon's
        // resource id, or null with no drawable, e.g. 8 ffff5555 for an error.
        int position = log.logLines.indexOf(log.logLines.stream().filter(l -> l.endsWith(text)).findFirst().get());
        View view = log.logAdapter.getView(position, null, (ListView) log.findViewById(R.id.logView));
        ImageView icon = view.findViewById(R.id.icon);
        Integer drawable = icon.getDrawable() == null ? null : shadowOf(icon.getDrawable()).getCreatedFromResId();
        return ((TextView) view.findViewById(R.id.lineTime)).getText().length() + " "
                + Integer.toHexString(((TextView) view.findViewById(R.id.lineText)).getCurrentTextColor()) + " " + drawable;
    }

    @Test
    public void aLineWithoutTextShowsAsAnEmptyRow() throws Exception {
        // A blank line of a command's output, logged as it comes.
        Logger.error(" ");
        LogActivity log = Robolectric.buildActivity(LogActivity.class).setup().get();
        Screens.shoot("log-blank-line", log);
        // The list shows two children: the date header and the blank line.
        assertEquals(2, ((ListView) log.findViewById(R.id.logView)).getChildCount());
    }

    @Test
    public void theLogShowsTodaysEntriesByLevelAndItsButtonReloadsTheFileByDay() throws Exception {
        // Locale.CHINESE fixes the digits of the yyyy-MM-dd headers the list uses.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);
        String today = day.format(new Date());
        // Yesterday is 24 hours back, so its date header differs from today's.
        String yesterday = day.format(new Date(System.currentTimeMillis() - 24 * 3600 * 1000));
        // Yesterday's run left its lines in the file.
        Logger.appendToLogFile(yesterday + " 09:00:00 [WARN] Yesterday's warning");
        Logger.appendToLogFile(yesterday + " 09:00:01 [DEBUG] Yesterday's detail");
        AppUtils.saveSetting("KEY_SKIP_VERSION", "1.2.0");
        ActivityController<MainActivity> main = Ui.signIn("1001", "alice", "alice-pw");
        Logger.warn("Today's warning");
        Logger.notice("Today's notice");
        Logger.error("Today's error");

        main.get().navigationView.getMenu().performIdentifierAction(R.id.nav_log, 0);
        LogActivity log = open(LogActivity.class);
        // Newest first, under today's header; only what this run logged.
        assertEquals(today, log.logLines.get(0));
        assertTrue(log.logLines.get(1).endsWith("[ERROR] Today's error"));
        // Yesterday's lines are in the file but not in the list shown at first.
        assertFalse(log.logLines.contains(yesterday));
        // Position 0, the date header, is not selectable.
        assertFalse(log.logAdapter.isEnabled(0));
        // A time of 8 characters such as 09:00:00; error, warning and notice each get their own
        // colour and icon.
        assertEquals("8 ffff5555 " + R.drawable.error_icon, row(log, "Today's error"));
        assertEquals("8 ffffb41f " + R.drawable.warn_icon, row(log, "Today's warning"));
        assertEquals("8 ff6ebc66 " + R.drawable.notice_icon, row(log, "Today's notice"));
        // The line logged at sign-in when version 1.0.0 is applied keeps the plain colour and has
        // no icon.
        assertEquals("8 ff354052 null", row(log, main.get().getString(R.string.str_apply_new_set, "1.0.0")));
        Screens.shoot("log", log);

        View button = log.findViewById(R.id.clearLog);
        // The button disables itself and the list is rebuilt from the file: yesterday's header
        // comes after today's, with only its WARN line below it, and no DEBUG line anywhere.
        button.performClick();
        assertFalse(button.isEnabled());
        int yesterdayHeader = log.logLines.indexOf(yesterday);
        assertTrue(yesterdayHeader > log.logLines.indexOf(today));
        assertTrue(log.logLines.get(yesterdayHeader + 1).endsWith("[WARN] Yesterday's warning"));
        // Header plus one line puts yesterday's group at the end of the list.
        assertEquals(yesterdayHeader + 2, log.logLines.size());
        assertNull(log.logLines.stream().filter(l -> l.contains("[DEBUG]")).findFirst().orElse(null));
        Screens.shoot("log-from-file", log);
    }
}
