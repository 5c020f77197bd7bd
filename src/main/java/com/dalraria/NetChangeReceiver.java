/*
 * Reacts to connectivity broadcasts by refreshing shared network state and re-running a native
 * helper through DpProbeTask when the DNS servers or the MTU change. Each broadcast refreshes
 * NetworkTypeHelper's cached type and VPN flag and logs a changed type. Then, unless there is no
 * network, it compares the DNS list with DnsResolver's previous one and the MTU with the probe's
 * stored value. Each difference starts its own thread that waits three seconds and runs the helper
 * binary with a -D option, logging its output. A failed DNS reset is reported to the probe as
 * EventCode.INVALID_TOKEN.
 */
package com.dalraria;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import app.util.AppUtils;

import app.model.EventCode;
import app.model.NetworkType;
import net.alletec.DpProbeTask;
import app.diagnosis.DnsResolver;
import app.diagnosis.Logger;
import app.diagnosis.NetworkTypeHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

public class NetChangeReceiver extends BroadcastReceiver {
    /**
     * May be null; then only the shared state is refreshed and logged, and no helper is run.
     */
    public final DpProbeTask dpProbe;

    public NetChangeReceiver(DpProbeTask dpProbeTask) {
        this.dpProbe = dpProbeTask;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Only CONNECTIVITY_ACTION is handled, matched case-insensitively; other broadcasts and a
        // null action do nothing.
        if(intent.getAction() != null && (intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION))) {
            // The previous type is read before cachedType is overwritten, so the comparison below
            // is old against new.
            NetworkType cachedNetworkType = NetworkTypeHelper.getNetworkType(context);
            NetworkTypeHelper.cachedType = NetworkTypeHelper.queryNetworkType(context);

            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(connManager != null) {
                NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_VPN);
                // With no VPN network info, vpnConnected keeps its last value.
                if(info != null) {
                    NetworkTypeHelper.vpnConnected = info.isConnectedOrConnecting();
                }
            }

            // A log line is written only when the new type is known and differs from the old one;
            // ordinals 0, 1 and 3 each have their own message, and any other ordinal logs nothing.
            if((NetworkTypeHelper.cachedType != null) && (NetworkTypeHelper.cachedType != cachedNetworkType)) {
                switch(NetworkTypeHelper.cachedType.ordinal()) {
                    case 0: {
                        Logger.info(context.getString(R.string.net_change_wifi));
                        break;
                    }
                    case 1: {
                        Logger.info(context.getString(R.string.net_change_cellular));
                        break;
                    }
                    case 3: {
                        Logger.info(context.getString(R.string.net_change_no_internet));
                        break;
                    }
                }
            }

            // Read again after the refresh; a null type or NONE ends the handling, so DNS and MTU
            // are left alone while offline.
            NetworkType preferredType = NetworkTypeHelper.getNetworkType(context);
            if(preferredType == null) {
                return;
            }

            if(preferredType == NetworkType.NONE) {
                return;
            }

            // The previous list is taken first, then the current servers are fetched for
            // comparison.
            String[] current = DnsResolver.cachedDns;
            String[] dnsServers = DnsResolver.getDnsServers(context);
            String dnsList = "";
            // Joins the servers with commas and drops the trailing one, so ["a", "b"] gives "a,b".
            for(String ep: dnsServers) {
                dnsList = dnsList + ep + ",";
            }
            if(dnsList.endsWith(",")) {
                dnsList = dnsList.substring(0, dnsList.length() - 1);
            }

            // With no previous list nothing is compared, so no DNS reset happens. Arrays.equals is
            // order-sensitive, so the same servers in a new order count as a change.
            if (current != null) {
                if(!Arrays.equals(current, dnsServers)) {
                    Logger.info(context.getString(R.string.net_change_dns, dnsList));
                    if (this.dpProbe != null) {
                        final String dnsServerStr = dnsList;
                        new Thread() {
                            @Override
                            public void run() {
                                DpProbeTask dpProbeTask = NetChangeReceiver.this.dpProbe;
                                boolean success = false;
                                int attempts = 1;
                                String errorMsg = "";
                                try {
                                    // Android Q and later run the helper from the native library
                                    // directory as libdp.so; earlier versions run dp from the
                                    // app's files directory.
                                    String dpBinary = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                                            context.getApplicationInfo().nativeLibraryDir + "/libdp.so" :
                                            context.getFilesDir().getAbsolutePath() + "/dp");
                                    String selectedServers = dpProbeTask.pickDnsServers(dnsServerStr);
                                    // The probe's rttService, when present, is stopped before the
                                    // helper runs.
                                    if (dpProbeTask.rttService != null) {
                                        dpProbeTask.rttService.stop();
                                    }
                                    // The command is split on single spaces, so the binary path
                                    // and the picked server string must contain none.
                                    String dpArgs = " -D dnsRelay=" + selectedServers;
                                    // With attempts set to 1 the loop runs once; each attempt
                                    // first waits 3 seconds, and a zero exit code ends the loop as
                                    // a success.
                                    for (int i = 1; i <= attempts; ++i) {
                                        Thread.sleep(3000);
                                        // Standard error is merged into standard output, so
                                        // that neither pipe fills while the other is read.
                                        Process process = new ProcessBuilder((dpBinary + dpArgs).split(" ")).redirectErrorStream(true).start();
                                        InputStreamReader stdin = new InputStreamReader(process.getInputStream());
                                        InputStreamReader stderr = new InputStreamReader(process.getErrorStream());
                                        BufferedReader eReader = new BufferedReader(stderr);
                                        BufferedReader reader = new BufferedReader(stdin);
                                        while ((errorMsg = reader.readLine()) != null) {
                                            Logger.error(errorMsg);
                                        }
                                        while ((errorMsg = eReader.readLine()) != null) {
                                            Logger.error(errorMsg);
                                        }
                                        process.waitFor();
                                        success = process.exitValue() == 0;
                                        process.destroy();
                                        if (success) {
                                            break;
                                        }
                                    }
                                } catch (Exception e) {
                                    // Any exception, including an interrupted sleep, leaves
                                    // success false and so also sends the status below.
                                    Logger.error("Reset DNS exception:" + e.getMessage());
                                }
                                if (!success) {
                                    // A non-zero exit or an exception is reported to the probe as
                                    // EventCode.INVALID_TOKEN.
                                    dpProbeTask.sendStatus(EventCode.INVALID_TOKEN);
                                }
                            }
                        }.start();
                    }
                }
            }

            // The MTU check needs the probe, so without one the handling ends after the DNS step.
            if(this.dpProbe == null) {
                return;
            }

            // An MTU of 0 turns MTU tracking off.
            if(this.dpProbe.mtu != 0) {
                // current MTU of the active network
                final int newMtu = AppUtils.getActiveMtu(context, false);
                // Only a change starts a thread: with a stored MTU of 1500 and a new one of 1400,
                // the helper runs with -D mtu=1400.
                if(this.dpProbe.mtu != newMtu) {
                    new Thread() {
                        @Override
                        public void run() {
                            DpProbeTask dpProbeTask = NetChangeReceiver.this.dpProbe;

                            // rttService is used as the Context for the message, so the probe must
                            // have one at this point.
                            Logger.info(dpProbeTask.rttService.getString(R.string.reset_mtu));

                            try {
                                String dpBinary = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                                        context.getApplicationInfo().nativeLibraryDir + "/libdp.so" :
                                        context.getFilesDir().getAbsolutePath() + "/dp");
                                // The new MTU is stored before the helper runs, so a later
                                // broadcast with the same MTU starts nothing, whether or not this
                                // run succeeds.
                                dpProbeTask.mtu = newMtu;
                                String dpArgs = " -D mtu=" + dpProbeTask.mtu;
                                Thread.sleep(3000);
                                // Standard error is merged into standard output, as above.
                                Process process = new ProcessBuilder((dpBinary + dpArgs).split(" ")).redirectErrorStream(true).start();
                                InputStreamReader stdin = new InputStreamReader(process.getInputStream());
                                InputStreamReader stderr = new InputStreamReader(process.getErrorStream());
                                BufferedReader eReader = new BufferedReader(stderr);
                                BufferedReader reader = new BufferedReader(stdin);
                                String errorMsg = "";
                                while ((errorMsg = reader.readLine()) != null) {
                                    Logger.error(errorMsg);
                                }
                                while ((errorMsg = eReader.readLine()) != null) {
                                    Logger.error(errorMsg);
                                }
                                // The exit code is not checked here; only exceptions are logged.
                                process.waitFor();
                                process.destroy();
                            } catch (Exception e) {
                                Logger.error("Reset MTU exception:" + e.getMessage());
                            }
                        }
                    }.start();
                }
            }
        }
    }
}
