/*
 * Decides whether the network is reachable by pinging each host in pingHosts and opening a TCP
 * connection to each address in httpProbeUrls; one success of either kind is enough. Every probe
 * runs even after a success, so the call blocks until all have finished. The ping outputs are
 * gathered and written to diagnosis/ping.log, replacing any previous file.
 */
package app.diagnosis;

import android.content.Context;
import android.util.Pair;

import com.dalraria.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class NetworkDiagnosis {

    /**
     * Hosts are pinged in turn. The name entry also needs a DNS lookup, while the numeric
     * addresses do not.
     */
    public static String[] pingHosts = {"baidu.com", "8.8.8.8", "114.114.114.114"};
    /**
     * Only the host and port are used, so the scheme plays no part. Each entry needs an explicit
     * port, because getPort returns -1 otherwise and the connect step then fails, counting as
     * unreachable.
     */
    public static String[] httpProbeUrls = {
            "https://www.baidu.com:443",
            "http://www.taobao.com:80",
            "https://www.bing.com:443"};

    /**
     * 通过ping和TCP连接判断网络是否可达
     */
    public static boolean isNetworkReachable(Context context) {
        boolean result = false;
        StringBuilder pingLog = new StringBuilder();
        for (String host : pingHosts) {
            StringBuilder pingLine = new StringBuilder();
            Pair<Boolean, String> pingResult;
            try {
                Runtime runtime = Runtime.getRuntime();
                // Each host gets 3 probes. The host counts as reachable only when ping exits with
                // 0.
                // The setting dalraria.ping, if set, replaces the host (tests: this machine).
                Process p = runtime.exec("/system/bin/ping -c 3 " + System.getProperty("dalraria.ping", host));
                InputStream is = p.getErrorStream();
                InputStreamReader isr = new InputStreamReader(p.getInputStream());
                InputStreamReader eisr = new InputStreamReader(is);
                BufferedReader ebr = new BufferedReader(eisr);
                BufferedReader br = new BufferedReader(isr);
                String line;
                while ((line = br.readLine()) != null) {
                    pingLine.append(line).append("\n");
                }
                while ((line = ebr.readLine()) != null) {
                    pingLine.append(line).append("\n");
                }
                // waitFor is called after both streams are drained, and the exit status alone
                // decides reachability, not the printed text.
                boolean reachable = (p.waitFor() == 0);
                // Closes the process's streams.
                p.destroy();
                pingResult = new Pair<>(reachable, pingLine.toString());
            } catch (InterruptedException | IOException e) {
                Logger.error(e.getMessage());
                // A failed launch counts as unreachable and adds an empty block to the log.
                pingResult = new Pair<>(false, "");
            }
            if (pingResult.first) {
                result = true;
            }
            pingLog.append(pingResult.second).append("\n");
        }
        for (String host : httpProbeUrls) {
            boolean connected = false;
            try {
                // The setting dalraria.probe, if set, replaces the address (tests: this machine).
                URL url = new URL(System.getProperty("dalraria.probe", host));
                // The name is resolved first, and that lookup is not bound by the 2000 ms connect
                // timeout below.
                InetAddress address = InetAddress.getByName(url.getHost());
                String ip = address.getHostAddress();
                int port = url.getPort();
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress(ip, port), 2000);
                socket.close();
                connected = true;
            } catch (Exception ignore) {}
            if (connected) {
                result = true;
            }
        }
        // 测试日志另外输出到文件
        String fn = context.getExternalFilesDir(null) + "/diagnosis/ping.log";
        File fd = new File(fn);
        // If the old file cannot be deleted, it still exists, createOk stays false, and no new log
        // is written.
        if (fd.exists()) {
            final boolean r = fd.delete();
            if (!r) {
                Logger.error(context.getString(R.string.cannot_remove_log));
            }
        }
        boolean createOk = false;
        if (!fd.exists()) {
            try {
                createOk = fd.createNewFile();
            } catch (IOException e) {
                Logger.error(e.getMessage());
            }
        }
        if (createOk) {
            try (Writer osw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fd), StandardCharsets.UTF_8))) {
                osw.write(pingLog.toString());
                osw.flush();
            } catch (IOException e) {
                Logger.error(e.getMessage());
            }
        }
        return result;
    }

}
