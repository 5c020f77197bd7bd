package com.dalraria.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import androidx.core.app.NotificationCompat;

import app.diagnosis.Logger;
import app.model.ConnectionState;
import app.service.ServiceContext;
import net.alletec.DpProbeTask;
import net.alletec.SocketServer;

import com.dalraria.NetChangeReceiver;
import com.dalraria.R;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

/**
 * The VPN service. ServiceBinder binds it and fills in its parts; SocketServer builds the tunnel
 * through establishVpn when dp asks for it.
 */
public class RttService extends VpnService {
    private static final String CHANNEL_ID = "rtt_service";
    private static final int NOTIFICATION_ID = 1;

    public ServiceContext serviceContext;
    public SocketServer management;
    public DpProbeTask dpProbe;
    public NetChangeReceiver netChangeReceiver;
    // Created by ServiceBinder, started by SocketServer once the tunnel is up.
    public Thread heartbeatThread;

    public class LocalBinder extends Binder {
        public RttService getService() {
            return RttService.this;
        }
    }

    private final LocalBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with the VpnService action; the app binds with the plain intent.
        if (intent != null && SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return binder;
    }

    /**
     * Posts the state's code to the UI handler, as SocketServer does.
     */
    public void setState(ConnectionState state) {
        // Does nothing before ServiceBinder sets serviceContext or while it has no handler.
        if (serviceContext != null) {
            Handler handler = serviceContext.getHandler();
            if (handler != null) {
                Message msg = new Message();
                msg.what = state.getInt();
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Builds the tunnel interface. With excludeApps the listed packages bypass the tunnel,
     * otherwise only they use it. Each route is "a.b.c.d/n"; with none everything is routed.
     * SocketServer passes null for excludedRoutes. Returns null when the tunnel can't be built.
     */
    public ParcelFileDescriptor establishVpn(List<String> apps, boolean excludeApps, List<String> dnsServers,
                                             List<String> excludedRoutes, List<String> routes, String address) {
        try {
            Builder builder = new Builder();
            builder.setSession(getString(R.string.app_name));
            // A /32 prefix: the interface owns just this single address.
            builder.addAddress(InetAddress.getByName(address), 32);
            // A name that cannot be resolved throws UnknownHostException, which is caught below,
            // so the whole tunnel fails and null is returned.
            for (String dns : dnsServers) {
                builder.addDnsServer(InetAddress.getByName(dns));
            }
            if (routes == null || routes.isEmpty()) {
                builder.addRoute(InetAddress.getByName("0.0.0.0"), 0);
            } else {
                for (String route : routes) {
                    String[] parts = route.split("/");
                    // Without a prefix the route is one host (/32). A non-numeric prefix throws
                    // NumberFormatException, caught below as a RuntimeException.
                    builder.addRoute(InetAddress.getByName(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1]) : 32);
                }
            }
            for (String app : apps) {
                // An unknown package is only logged and the remaining apps still apply. The
                // builder refuses a mix of allowed and disallowed apps, so one mode covers all.
                try {
                    if (excludeApps) {
                        builder.addDisallowedApplication(app);
                    } else {
                        builder.addAllowedApplication(app);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.warn(getString(R.string.vpn_app_not_found, app));
                }
            }
            // establish returns null when VPN permission has not been granted; no notification is
            // shown then.
            ParcelFileDescriptor pfd = builder.establish();
            if (pfd != null) {
                showNotification();
            }
            return pfd;
        } catch (IOException | RuntimeException e) {
            Logger.error(getString(R.string.vpn_establish_error) + e.getMessage());
            return null;
        }
    }

    /**
     * Keeps the service in the foreground while the tunnel is up; ServiceBinder's unbind ends it.
     */
    private void showNotification() {
        // Notification channels exist only from Android O on. Before that, the channel id is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.vpn_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Must follow establish so that the ongoing notification appears only while a tunnel
        // exists.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.vpn_notification_text))
                .setOngoing(true)
                .build());
    }

    /**
     * Called by DpProbeTask once the DNS servers are probed, before dp starts with them.
     */
    public void onDnsServersChecked() {
        Logger.info(getString(R.string.rtt_dns_checked));
    }

    /**
     * Called by NetChangeReceiver before dp's DNS relay moves to the new servers. The tunnel and
     * the service stay up.
     */
    public void stop() {
        Logger.info(getString(R.string.rtt_dns_relay_stopped));
    }
}
