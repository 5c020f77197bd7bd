package net.alletec;

import android.os.Build;
import android.os.Handler;
import android.os.Message;

import app.util.AppUtils;

import app.diagnosis.DnsResolver;
import app.diagnosis.Logger;
import app.model.EventCode;
import app.service.ServiceContext;

import com.dalraria.R;
import com.dalraria.service.RttService;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

//invoke the dp binary
public class DpProbeTask implements Runnable {
    public final RttService rttService;
    public final ServiceContext serviceContext;
    public int mtu = 0;

    public DpProbeTask(RttService service, ServiceContext serviceContext) {
        this.rttService = service;
        this.serviceContext = serviceContext;
    }

    /**
     * Returns the comma-separated list reordered so that servers which answered come first and
     * unreachable ones come last. Each server is probed in turn and can take up to 3 seconds, so N
     * servers can take up to 3N seconds.
     */
    public final String pickDnsServers(String dnsArray) {
        String[] dnsList = dnsArray.split(",");
        String[] domains = {"www.java.com", "www.bing.com", "pool.ntp.org", "www.bing.com", "www.office.com", "www.weather.com", "www.whois.com", "www.github.com", "www.apache.org"};

        // Only a string made of commas alone splits into no entries. An empty string still gives
        // one empty entry, which is then probed.
        if (dnsList.length == 0) {
            return dnsArray;
        }

        ArrayList<String> servers = new ArrayList<>();
        ArrayList<String> badServers = new ArrayList<>();

        Random rand = new Random();
        for (String dnsServer : dnsList) {
            // The latch has a count of one, so the first lookup that answers releases it and any
            // later count-downs change nothing.
            CountDownLatch doneLatch = new CountDownLatch(1);

            for (int i = 0; i < 3; i++) { // lookup 3 times.
                // The index is always between 0 and 7.
                int idx = rand.nextInt(8);
                DnsLookupTask task = new DnsLookupTask(domains[idx], dnsServer, doneLatch);
                new Thread(task).start();
            }

            try {
                // This is true as soon as any of the three lookups answers within 3000 ms. Lookup
                // threads that are still running keep running after the timeout.
                boolean destReachable = doneLatch.await(3000, TimeUnit.MILLISECONDS);
                if (destReachable) {
                    servers.add(dnsServer);
                } else {
                    // unreachable servers are considered as bad servers.
                    badServers.add(dnsServer);
                }
            } catch (InterruptedException e) {
                // An interrupted server is kept, unprobed, and the interrupt stays set.
                Logger.error("getAvailDnsServer" + e.getMessage());
                servers.add(dnsServer);
                Thread.currentThread().interrupt();
            }
        }

        if (!badServers.isEmpty()) {
            Logger.warn(rttService.getApplicationContext().getString(R.string.error_bad_dns_servers, badServers.toString()));
            // This event is sent only when every entry failed.
            if (badServers.size() == dnsList.length) {
                sendStatus(EventCode.ALL_DNS_FAIL);
            }
        }
        //add the bad servers at last
        servers.addAll(badServers);

        StringBuilder news= new StringBuilder();
        for(String server: servers){
            news.append(server).append(",");
        }
        String finalDnsServers;
        // This strips the trailing comma, so "a,b," becomes "a,b".
        if(news.charAt(news.length()-1)==','){
             finalDnsServers = news.substring(0, news.length() - 1);
        }else{
            finalDnsServers = news.toString();
        }
        Logger.info(rttService.getString(R.string.msg_final_dns_servers,finalDnsServers));
        return finalDnsServers;
    }

    /**
     * Sends the event code with an empty payload. Nothing is sent when there is no service context
     * or handler.
     */
    public void sendStatus(EventCode evt) {
        if (serviceContext != null) {
            Handler rttMonHandler = serviceContext.getHandler();
            if (rttMonHandler != null) {
                Message msg = new Message();
                msg.obj = "";
                msg.what = evt.getValue();
                rttMonHandler.sendMessage(msg);
            }
        }
    }

    @Override
    public void run() {
        // Builds the command line for the dp binary, runs it and logs its output until it ends.
        // Any exception is only logged.
        try {
            Logger.info(rttService.getString(R.string.msg_probing_started));
            String[] dnsServers = DnsResolver.getDnsServers(rttService.getApplicationContext());
            Map<String, String> properties = AppUtils.getSavedParams();
            String lwToken = "";
            if (properties.containsKey("TOKEN")) {
                lwToken = properties.get("TOKEN");
            }

            String sn ="";
            if (properties.containsKey("SN")) {
                sn = properties.get("SN");
            }

            String cmdPath="";
            // On Android Q and later the binary is loaded from the native library directory. On
            // older versions it is loaded from the app files directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                //from Android Q on, the binary is taken from the native library directory
                cmdPath=(rttService.getApplicationInfo().nativeLibraryDir+"/"+"libdp.so");
            }else{
                cmdPath=rttService.getFilesDir().getAbsolutePath()+"/dp";
            }

            // The finished options look like " -p <filesDir> -t Dp -T <token> -S <sn> -m <mtu> -r
            // a,b".
            String baseCmd = " -p " + rttService.getFilesDir().getAbsolutePath() +" -t "+"Dp";
            baseCmd += " -T " + lwToken+" -S "+sn;
            String dnsArray = "";
            for (String dns : dnsServers) {
                dnsArray += dns + ",";
            }

            if (dnsArray.endsWith(",")) {
                dnsArray = dnsArray.substring(0, dnsArray.length() - 1);
            }
            mtu = AppUtils.getActiveMtu(rttService.getApplicationContext(), true);
            baseCmd += " -m " + mtu;
            Logger.info(rttService.getString(R.string.msg_system_dns_servers,dnsArray));
            // The reordered list, with reachable servers first, is what gets passed with -r.
            dnsArray = pickDnsServers(dnsArray);

            if (rttService != null) {
                rttService.onDnsServersChecked();
            }

            baseCmd += " -r " + dnsArray;

            // the token is masked in the log
            Logger.debug(cmdPath+baseCmd.replace(" -T " + lwToken + " ", " -T *** "));
            // build the process and run that command. The line is split at each single space, so
            // an empty token or serial stays an argument of its own; standard error is merged into
            // standard output, so that neither pipe fills while the other is read.
            Process p = new ProcessBuilder((cmdPath + baseCmd).split(" ")).redirectErrorStream(true).start();

            // print output and error stream.
            InputStream in = p.getErrorStream();
            InputStreamReader inputStreamReader = new InputStreamReader(p.getInputStream());

            InputStreamReader reader = new InputStreamReader(in);
            BufferedReader br = new BufferedReader(reader);
            BufferedReader br1 = new BufferedReader(inputStreamReader);

            String lineStr;
            // Both streams are logged at error level; standard error holds nothing of its own
            // once merged.
            while ((lineStr = br1.readLine()) != null) {
                Logger.error(lineStr);
            }
            while ((lineStr = br.readLine()) != null) {
                Logger.error(lineStr);
            }
            Logger.info(rttService.getString(R.string.msg_process_probing_completed));
            // The process is waited on only after both streams have been drained.
            p.waitFor();
            br.close();
            br1.close();
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }
}
