/*
 * Every engine helper goes through sendCommand, which starts the native engine binary once per
 * command and collects what it prints. write then stores each result in the diagnosis folder of
 * the external files directory, overwriting older files; it does not create that folder, so a
 * missing folder only yields a log line. finishCapture stops packet capture before moving the
 * .pcap files, and compressDirectories zips the folder's files.
 */
package app.diagnosis;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import app.util.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The diagnosis capture's helpers: the engine's control commands and the files gathered into
 * <external files>/diagnosis/.
 */
public class Utils {

    /**
     * Runs the engine in control mode, {@code <dp> -D <cmd>}, and gives back what it printed.
     */
    public static String sendCommand(String cmd, Context context) {
        // From Android Q the binary is taken from the app's native library directory as libdp.so;
        // older releases run a copy named dp in the files directory.
        String dp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? context.getApplicationInfo().nativeLibraryDir + "/libdp.so"
                : context.getFilesDir().getAbsolutePath() + "/dp";
        StringBuilder out = new StringBuilder();
        try {
            // exec(String) splits the line on whitespace, so "set_appex_pcapEnable/engine=0 0"
            // reaches the engine as the arguments -D, set_appex_pcapEnable/engine=0 and 0.
            Process process = Runtime.getRuntime().exec(dp + " -D " + cmd);
            // Closing stdin at once gives the engine end of input, so a command that reads it does
            // not wait.
            process.getOutputStream().close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line).append('\n');
            }
            // Output is read to its end before waitFor, and the exit status is not checked, so a
            // failing command still returns whatever it printed.
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            Logger.error(cmd + ": " + e.getMessage());
        }
        // On an I/O error or interrupt, the text read so far is returned, possibly empty; no
        // exception reaches the caller.
        return out.toString();
    }

    /**
     * Writes the engine's tables and settings (engine.log) and the device's facts (device.log).
     */
    public static void getDiagnosticsFile(Context context) {
        StringBuilder engine = new StringBuilder();
        // Each enum constant's name is itself the command, and each output is headed by "NAME:" on
        // its own line, so a new constant adds a section with no other change.
        for (QueryCommand cmd : QueryCommand.values()) {
            engine.append(cmd.name()).append(":\n").append(sendCommand(cmd.name(), context));
        }
        for (AppexQueryCommand cmd : AppexQueryCommand.values()) {
            engine.append(cmd.name()).append(":\n").append(sendCommand(cmd.name(), context));
        }
        write(context, "engine.log", engine.toString());

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
        StringBuilder device = new StringBuilder();
        for (DeviceInfoKey key : DeviceInfoKey.values()) {
            device.append(key.name()).append('=').append(deviceInfo(key, context, memory)).append('\n');
        }
        write(context, "device.log", device.toString());
    }

    private static String deviceInfo(DeviceInfoKey key, Context context, ActivityManager.MemoryInfo memory) {
        switch (key) {
            case DEVICE_TYPE:
                return "android";
            case DEVICE_SYSTEM_NAME:
                return "Android " + Build.VERSION.RELEASE;
            case DEVICE_VERSION:
                return String.valueOf(Build.VERSION.SDK_INT);
            case DEVICE_MANUFACTURE:
                return Build.MANUFACTURER;
            case DEVICE_LANGUAGE:
                return Locale.getDefault().getLanguage();
            case DEVICE_TIME_ZONE:
                return TimeZone.getDefault().getID();
            case DEVICE_LOCAL_COUNTRY_CODE:
                return Locale.getDefault().getCountry();
            case DEVICE_CURRENT_DATE_TIME:
                // Local time in a fixed pattern with Locale.US, so the digits stay ASCII whatever
                // the device language.
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            case DEVICE_HARDWARE_MODEL:
                return Build.MODEL;
            case DEVICE_NUMBER_OF_PROCESSORS:
                return String.valueOf(Runtime.getRuntime().availableProcessors());
            case DEVICE_LOCALE:
                return Locale.getDefault().toString();
            case DEVICE_NETWORK_TYPE:
                return String.valueOf(NetworkTypeHelper.getNetworkType(context));
            case DEVICE_TOTAL_MEMORY:
                return String.valueOf(memory.totalMem);
            case DEVICE_FREE_MEMORY:
                return String.valueOf(memory.availMem);
            // Any key without its own case lands here: DEVICE_MAC_ADDRESS gives hardware
            // addresses, and every other key, including one added later, gives IPv4 addresses.
            default:
                return interfaceAddresses(key == DeviceInfoKey.DEVICE_MAC_ADDRESS);
        }
    }

    /** The IPv4 addresses, or the hardware addresses, of the device's interfaces. */
    private static String interfaceAddresses(boolean hardware) {
        // The result is one line of "name value " pairs with a trailing space; an interface with
        // several IPv4 addresses appears once per address.
        StringBuilder out = new StringBuilder();
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (hardware && intf.getHardwareAddress() != null) {
                    out.append(intf.getName()).append(' ');
                    for (byte b : intf.getHardwareAddress()) {
                        // Bytes print as two hex digits with no separator, and a negative byte
                        // such as -1 prints as ff, so a six-byte address gives twelve digits.
                        out.append(String.format(Locale.US, "%02x", b));
                    }
                    out.append(' ');
                }
                for (InetAddress address : Collections.list(intf.getInetAddresses())) {
                    // Only non-loopback IPv4 addresses are kept; in hardware mode this loop
                    // appends nothing.
                    if (!hardware && address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        out.append(intf.getName()).append(' ').append(address.getHostAddress()).append(' ');
                    }
                }
            }
        } catch (IOException e) {
            Logger.error(e.getMessage());
        }
        return out.toString();
    }

    /**
     * Fetches one of the engine's files (such as the dispatch table at the start and the end of
     * the capture) into the diagnosis folder.
     */
    public static void downloadFileFromDevice(Context context, String fileName) {
        // Because the output is read line by line, the saved copy ends every line, the last one
        // included, with a bare \n.
        write(context, fileName, sendCommand("get_dp_file/" + fileName, context));
    }

    /**
     * Puts the engine's current dispatch rates into the log, which the diagnosis collects.
     */
    public static void cpCurrentInfoToLog(Context context) {
        Logger.info(sendCommand(QueryCommand.get_ltt_stats.name(), context));
    }

    /**
     * Switches the packet capture off and moves the engine's capture files into the diagnosis
     * folder.
     */
    public static void finishCapture(Context context) {
        sendCommand("set_appex_pcapEnable/engine=0 0", context);
        sendCommand("set_dp_pcap/0", context);
        // listFiles gives null when the files directory cannot be listed; then nothing is moved.
        File[] captures = context.getFilesDir().listFiles();
        if (captures == null) {
            return;
        }
        for (File capture : captures) {
            if (capture.getName().endsWith(".pcap")
                    && !capture.renameTo(new File(context.getExternalFilesDir(null) + "/diagnosis/" + capture.getName()))) {
                Logger.error(capture.getName());
            }
        }
    }

    /**
     * Zips the files of srcDir into zipPath.
     */
    public static void compressDirectories(String srcDir, String zipPath) throws Exception {
        File[] files = new File(srcDir).listFiles();
        // The archive is created before the null check, so a missing or unreadable srcDir still
        // leaves an empty zip at zipPath.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
            if (files == null) {
                return;
            }
            byte[] buffer = new byte[8192];
            for (File file : files) {
                // Only top-level regular files are stored, under their bare names, so subfolders
                // are skipped and the archive is flat; read and write errors propagate to the
                // caller.
                if (!file.isFile()) {
                    continue;
                }
                zip.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        zip.write(buffer, 0, n);
                    }
                }
                zip.closeEntry();
            }
        }
    }

    /**
     * Remembers whether the failed upload was the user's own, for the retry.
     */
    public static void saveUploadEnabled(boolean uploadEnabled) {
        AppUtils.saveSetting("IsMobileUpload", uploadEnabled ? "1" : "0");
    }

    private static void write(Context context, String fileName, String text) {
        // The file is overwritten on each call, and a failure is logged with the file name rather
        // than thrown.
        try (FileWriter writer = new FileWriter(context.getExternalFilesDir(null) + "/diagnosis/" + fileName)) {
            writer.write(text);
        } catch (IOException e) {
            Logger.error(fileName + ": " + e.getMessage());
        }
    }
}
