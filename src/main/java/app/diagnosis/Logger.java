/*
 * Writes timestamped, level-tagged log lines to logcat and to an append-only file under the app's
 * external files folder, and for every level except debug also to an in-memory list. The file
 * paths stay null until init sets them, so it must run before the file methods. isRecentEntry
 * parses the date prefix that withTimestamp writes. trimLogFile, getFileLogs and getCachedLogs use
 * it to drop old entries. copyUiLog and dumpLogcat write snapshot files into a diagnosis folder
 * beside the log.
 */
package app.diagnosis;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.dialog.AppConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Logger {

    /**
     * Both patterns put the date before the first space, which is where isRecentEntry splits the
     * line. The Cn form puts the year first and the Us form puts it last. isRecentEntry picks its
     * field order from the same AppConfig.isUs flag, so lines written before that flag changes are
     * read with the other order.
     */
    public static SimpleDateFormat dateFormatCn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
    public static SimpleDateFormat dateFormatUs = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.US);
    // standard tag value
    private static final String TAG = "dalraria";
    // log file path
    public static String logFile;
    // logcat file path
    public static String logcatFile;
    // ui log file path
    public static String uiLogFile;
    // log cached in memory
    public static final List<String> recentLogs = Collections.synchronizedList(new ArrayList<>());

    /**
     * 加入时间前缀
     */
    public static String withTimestamp(String text) {
        Date now = new Date(System.currentTimeMillis());
        // The format is chosen on every call, so a change to AppConfig.isUs takes effect from the
        // next line written.
        SimpleDateFormat sdf = AppConfig.isUs ? dateFormatUs : dateFormatCn;
        // The two formats are shared by every thread that logs, and a SimpleDateFormat is not
        // thread-safe.
        synchronized (sdf) {
            return sdf.format(now) + " " + text;
        }
    }

    /**
     * 剪切超过60天的日志文件
     */
    public static void trimLogFile() {
        // Keeps the file only from its first line dated within 60 days. Lines are copied to
        // cachedLogs once a recent line has followed at least one old one. If the first line is
        // already recent, nothing is rewritten. If no line is recent, the file is recreated empty.
        List<String> cachedLogs = new LinkedList<>();
        if (logFile == null) {
            return;
        }
        File originFile = new File(logFile);
        if (!originFile.exists()) {
            return;
        }
        if (originFile.isDirectory() || !originFile.canRead()) {
            return;
        }

        // Once recent is set, later lines are kept without checking their dates, so undated lines
        // such as stack traces stay with their entry. Example: the lines old, old, recent, undated
        // set expired to true, and the last two lines are kept.
        boolean recent = false;
        boolean expired = false;
        try (BufferedReader br = new BufferedReader(new FileReader(originFile))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (!recent && !isRecentEntry(line, 60)) {
                    expired = true;
                } else {
                    recent = true;
                }
                if (recent && expired) {
                    cachedLogs.add(line);
                }
            }
        } catch (IOException e) {
            Logger.error("Failed to read log file: " + e.getMessage());
        }

        if (expired) {
            // The file is deleted and then written anew in append mode, which starts empty because
            // the file is gone. If the delete fails, the file is left unchanged.
            if (!originFile.delete()) {
                Logger.warn("Cannot clear log");
                return;
            }
            try {
                FileOutputStream fos = new FileOutputStream(logFile, true);
                OutputStreamWriter osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
                BufferedWriter bw = new BufferedWriter(osw);
                for (String line : cachedLogs) {
                    bw.write(line);
                    bw.newLine();
                }
                bw.close();
                osw.close();
            } catch (IOException ignore) {}
        }
    }

    /**
     * 从持久化文件中读取最近15天内的日志项
     */
    public static List<String> getFileLogs() {
        // Starts collecting at the first line dated within 15 days and then keeps only lines
        // tagged info, error, warn or notice, so debug lines and untagged continuation lines are
        // left out. A missing path, an unreadable file or a directory gives an empty list.
        List<String> logs = new LinkedList<>();
        File logFileRef = new File(logFile);
        if (!logFileRef.exists()) {
            return logs;
        }
        if (logFileRef.isDirectory() || !logFileRef.canRead()) {
            return logs;
        }
        boolean logOk = false;
        try (BufferedReader br = new BufferedReader(new FileReader(logFileRef))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (!logOk && isRecentEntry(line, 15)) {
                    logOk = true;
                }
                if (logOk && (line.contains("[INFO]") || line.contains("[ERROR]") || line.contains("[WARN]") || line.contains("[NOTICE]"))) {
                    logs.add(line);
                }
            }
        } catch (IOException e) {
            Logger.error("Failed to read log file: " + e.getMessage());
        }
        return logs;
    }

    /**
     * 获取缓存中最近15天内的日志
     */
    public static List<String> getCachedLogs() {
        // Works on a copy so that lines added meanwhile do not affect the loop. Everything from
        // the first entry within the last 15 days onward is returned, and the list is empty if
        // there is no such entry.
        List<String> memLogs = new LinkedList<>(recentLogs);
        List<String> logs = new LinkedList<>();
        boolean logOk = false;
        for (int i = 0; i < memLogs.size(); i++) {
            if (logOk) {
                logs.add(memLogs.get(i));
                continue;
            }
            if (isRecentEntry(memLogs.get(i), 15)) {
                logs.add(memLogs.get(i));
                logOk = true;
            }
        }
        return logs;
    }

    /**
     * 将日志文件复制为UI日志文件
     */
    public static void copyUiLog() {
        // Overwrites ui.log with a byte copy of the log file. A missing source file or diagnosis
        // folder raises an IOException, which is logged, and nothing is copied.
        File source = new File(logFile);
        File target = new File(uiLogFile);
        try {
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
                byte[] buf = new byte[1024];
                int count;
                while ((count = in.read(buf)) > 0) {
                    out.write(buf, 0, count);
                }
            }
        } catch (IOException e) {
            Logger.error("Copy UI log: " + e.getMessage());
        }
    }

    /**
     * 初始化
     */
    public static void init(Context context) {
        // All three paths hang off the app's external files folder. The two under diagnosis need
        // that folder to exist before they can be written.
        logFile = context.getExternalFilesDir(null) + "/log.text";
        logcatFile = context.getExternalFilesDir(null) + "/diagnosis/logcat.log";
        uiLogFile = context.getExternalFilesDir(null) + "/diagnosis/ui.log";
        recentLogs.clear();
    }

    /**
     * 导出logcat结果
     */
    public static void dumpLogcat() {
        // Replaces logcat.log by deleting the old file and creating an empty one, so a failed or
        // timed-out dump afterwards leaves it empty.
        File file = new File(logcatFile);
        if (file.exists() && !file.delete()) {
            warn("Can not clear logcat log");
        }
        if (!file.exists()) {
            try {
                if (!file.createNewFile()) {
                    error("Can not create logcat file");
                    return;
                }
            } catch (IOException e) {
                error(e.getMessage());
                return;
            }
        }
        // 读取logcat的标准输出和错误输出
        Callable<Object> logTask = new Callable<Object>() {
            @Override
            public Object call() {
                // All of standard output is read before standard error. On an exception, whatever
                // was read so far is returned.
                String output = "";
                try {
                    // With -d, logcat prints its current buffer and exits instead of following new
                    // output.
                    Process process = Runtime.getRuntime().exec("logcat -d");
                    InputStream errStream = process.getErrorStream();
                    InputStreamReader isr = new InputStreamReader(process.getInputStream());
                    InputStreamReader eisr = new InputStreamReader(errStream);
                    BufferedReader ebr = new BufferedReader(eisr);
                    BufferedReader br = new BufferedReader(isr);
                    String line;
                    while ((line = br.readLine()) != null) {
                        output = output + line + "\n";
                    }
                    while ((line = ebr.readLine()) != null) {
                        output = output + line + "\n";
                    }
                    ebr.close();
                    br.close();
                    return output;
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }
                return output;
            }
        };
        ExecutorService es = Executors.newFixedThreadPool(1);
        try {
            Future<Object> future = es.submit(logTask);
            // The pool takes no more tasks, so its thread ends with this one; on timeout the task
            // keeps running until logcat ends.
            es.shutdown();
            // Waits at most 60 seconds. A timeout, interrupt or task failure is logged, and
            // nothing is written to the file.
            String logInfo = (String) future.get(60, TimeUnit.SECONDS);
            // A FileOutputStream opened without append truncates the file, so it holds only this
            // dump.
            OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
            BufferedWriter bw = new BufferedWriter(osw);
            bw.write(logInfo);
            bw.flush();
            bw.close();
        } catch (IOException | ExecutionException | InterruptedException | TimeoutException e) {
            error(e.getMessage());
        }
    }

    /**
     * Debug lines go only to logcat and the file, not to recentLogs, so getCachedLogs never
     * returns them. Null or empty messages are dropped, as in every level method.
     */
    public static void debug(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        String text = withTimestamp("[DEBUG] " + msg);
        Log.d(TAG, text);
        appendToLogFile(text);
    }

    public static void info(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        String text = withTimestamp("[INFO] " + msg);
        Log.i(TAG, text);
        recentLogs.add(text);
        appendToLogFile(text);
    }

    public static void warn(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        String text = withTimestamp("[WARN] " + msg);
        Log.w(TAG, text);
        recentLogs.add(text);
        appendToLogFile(text);
    }

    public static void error(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        String text = withTimestamp("[ERROR] " + msg);
        Log.e(TAG, text);
        recentLogs.add(text);
        appendToLogFile(text);
    }

    public static void notice(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        String text = withTimestamp("[NOTICE] " + msg);
        // Notice lines use the warning priority in logcat, but their [NOTICE] tag still sets them
        // apart in the file.
        Log.w(TAG, text);
        recentLogs.add(text);
        appendToLogFile(text);
    }

    /**
     * Opens the file, appends one UTF-8 line and closes it on every call, so nothing stays
     * buffered between calls. Write failures are ignored.
     */
    public static void appendToLogFile(String msg) {
        try {
            FileOutputStream fos = new FileOutputStream(logFile, true);
            OutputStreamWriter osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
            BufferedWriter bw = new BufferedWriter(osw);
            bw.write(msg);
            bw.newLine();
            bw.close();
            osw.close();
        } catch (IOException ignore) {}
    }

    /**
     * 日志文件中的条目是否是最近多少天内的
     */
    public static boolean isRecentEntry(String logEntry, int days) {
        // Reads the text before the first space as a dash-separated date, using the current
        // format's field order. The entry passes only if that date is after the moment `days` days
        // ago. With days 15, an entry dated 14 days back passes and one dated 16 days back fails.
        // Null or empty input, no space, or a date without three parts gives false.
        int y, m, d;
        if (logEntry == null || logEntry.isEmpty()) {
            return false;
        }
        int idx = logEntry.indexOf(" ");
        if (idx == -1) {
            return false;
        }
        String datetime = logEntry.substring(0, idx).trim();
        if (datetime.isEmpty()) {
            return false;
        }
        String[] dparts = datetime.split("-");
        if (dparts.length != 3) {
            return false;
        }
        if (AppConfig.isUs) {
            m = Integer.parseInt(dparts[0]);
            d = Integer.parseInt(dparts[1]);
            y = Integer.parseInt(dparts[2]);
        } else {
            y = Integer.parseInt(dparts[0]);
            m = Integer.parseInt(dparts[1]);
            d = Integer.parseInt(dparts[2]);
        }
        // Rejects years before 2021 and months or days out of range. A day such as 31 in a 30-day
        // month passes this check, and the lenient Calendar rolls it into the next month.
        if (y < 2021 || m <= 0 || m > 12 || d <= 0 || d > 31) {
            return false;
        }
        Calendar logDate = Calendar.getInstance();
        // Calendar months are zero-based, hence m - 1. The time of day stays at the current time,
        // as it does for the cutoff, so the comparison works in effect by date.
        logDate.set(y, m - 1, d);
        Calendar cutoff = Calendar.getInstance();
        cutoff.add(Calendar.DAY_OF_MONTH, -days);
        return logDate.after(cutoff);
    }

}
