/*
 * Binds to a Service and, once it connects, builds that service's background machinery: a
 * management server on a filesystem local socket, a dp probe thread, a heartbeat thread and a
 * connectivity receiver tied to the probe. Everything created in onServiceConnected is stored on
 * the RttService instance, and unbind reads it back from there to tear it down. The same
 * ServiceContext is handed to the service and to each task. The bound and connected flags track
 * whether a bind request is pending and whether the service is live, and onServiceDisconnected
 * clears the service reference.
 */
package app.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;
import android.os.IBinder;

import app.model.ConnectionState;
import app.diagnosis.Logger;
import net.alletec.DpProbeTask;
import net.alletec.HeartbeatTask;
import net.alletec.SocketServer;

import com.dalraria.NetChangeReceiver;
import com.dalraria.R;
import com.dalraria.service.RttService;

import java.io.IOException;

public class ServiceBinder implements ServiceConnection {

    public final Context context;
    public final Class<? extends Service> serviceClass;
    public final ServiceContext listener;
    public RttService rttService;
    public ServiceBinder(Context context, Class<? extends Service> serviceClass, ServiceContext listener) {
        this.context = context;
        this.serviceClass = serviceClass;
        this.listener = listener;
    }
    /**
     * True from bind until onServiceConnected arrives, so repeated bind calls issue only one
     * bindService request.
     */
    public boolean bound = false;
    /**
     * True while a connected service exists; unbind performs teardown and unbindService only in
     * that state.
     */
    public boolean connected = false;
    public void bind() {
        if(!bound) {
            bound = true;
            context.bindService(new Intent(context, serviceClass), this, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Clears bound first; the sockets, dp process, receiver and heartbeat are torn down only when
     * connected, and otherwise only a debug line is logged.
     */
    public void unbind() {
        bound = false;

        if (connected) {
            RttService service = rttService;
            if (service != null) {
                SocketServer management = service.management;
                if (management != null) {
                    // running is cleared before the sockets are closed; each close failure is
                    // logged and does not stop the rest of the teardown.
                    management.running = false;
                    Logger.info(management.service.getString(R.string.ui_service_closing_management_socket));
                    // Resets the static sampling time shared by every SocketServer.
                    SocketServer.lastSamplingTime = 0L;
                    LocalSocket localSocket = management.localSocket;
                    if (localSocket != null) {
                        try {
                            localSocket.close();
                        } catch (Exception e) {
                            Logger.error(e.getMessage());
                        }
                    }
                    LocalServerSocket serverSocket = management.serverSocket;
                    if (serverSocket != null) {
                        try {
                            serverSocket.close();
                        } catch (Exception e) {
                            Logger.error(e.getMessage());
                        }
                    }
                }
                DpProbeTask dpProbe = service.dpProbe;
                if (dpProbe != null) {
                    try {
                        Logger.info(dpProbe.rttService.getString(R.string.ui_service_stopping_dp));
                        // Since Android Q the dp binary is shipped as a native library
                        String dpPath = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                                ? dpProbe.rttService.getApplicationInfo().nativeLibraryDir + "/libdp.so"
                                : dpProbe.rttService.getFilesDir().getAbsolutePath() + "/dp";
                        Runtime.getRuntime().exec(dpPath + " -D quit");
                    } catch (Exception e) {
                        Logger.error(dpProbe.rttService.getString(R.string.ui_service_dp_quit_failed) + e.getMessage());
                    }
                }
                // The receiver is registered only when setup in onServiceConnected succeeded.
                if (service.netChangeReceiver != null) {
                    service.unregisterReceiver(service.netChangeReceiver);
                    // Nulling the field keeps a second unbind from calling unregisterReceiver
                    // again, which throws IllegalArgumentException for a receiver that is no
                    // longer registered.
                    service.netChangeReceiver = null;
                }
                Thread heartbeatThread = service.heartbeatThread;
                if (heartbeatThread != null) {
                    heartbeatThread.interrupt();
                }
                rttService.stopForeground(true);
            }
            context.unbindService(this);
            Logger.info(context.getString(R.string.ui_service_unbound));
            connected = false;
        } else {
            Logger.debug("unbound service");
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder iBinder) {
        // The bind request has been answered; from here connected, not bound, records the live
        // state.
        bound = false;
        connected = true;
        RttService.LocalBinder binder = (RttService.LocalBinder) iBinder;
        rttService = binder.getService();
        // The service receives the same listener that every task below gets.
        rttService.serviceContext = listener;
        Logger.info(rttService.getString(R.string.ui_service_bound));

        boolean success = true;

        rttService.management = new SocketServer(rttService, listener);
        String localSocketAddr = rttService.management.service.getFilesDir().getAbsolutePath() + "/mgmtsocket";
        rttService.management.localSocket = new LocalSocket();
        // cnt-- > 0 allows at most 8 attempts; each failed attempt sleeps 300 ms, so up to about
        // 2.4 s is spent before giving up.
        int cnt = 8; //try max 8 times
        while (cnt-- > 0 && !rttService.management.localSocket.isBound()) {
            try {
                rttService.management.localSocket.bind(new LocalSocketAddress(localSocketAddr, LocalSocketAddress.Namespace.FILESYSTEM));
            } catch (IOException e) {
                Logger.error(rttService.management.service.getString(R.string.ui_service_failed_to_bind_management_socket) + e.getMessage());
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ie) {}
            }
        }

        try {
            // Wraps the local socket's descriptor; if this throws, success becomes false and none
            // of the threads or the receiver are created.
            rttService.management.serverSocket = new LocalServerSocket(rttService.management.localSocket.getFileDescriptor());
            rttService.management.running = true;
            Logger.info(rttService.management.service.getString(R.string.ui_service_local_socket_sucessfully_bound_to_fs));
        } catch (Exception e) {
            success = false;
            Logger.error(rttService.management.service.getString(R.string.ui_service_failed_to_init_daemon_socket) + e.getMessage());
        }

        if (success) {
            Thread thread = new Thread(rttService.management);
            thread.setName("localSocket");
            thread.start();

            rttService.dpProbe = new DpProbeTask(rttService, listener);
            Thread dpThread = new Thread(rttService.dpProbe);
            dpThread.setName("dp");
            dpThread.start();

            // The heartbeat thread is stored on the service so that unbind can interrupt it.
            HeartbeatTask ht = new HeartbeatTask(listener,rttService.getApplicationContext());

            rttService.heartbeatThread = new Thread(ht);
            rttService.heartbeatThread.setName("heartbeat");

            // The receiver wraps the dp probe and is registered last, so unbind's null check on
            // netChangeReceiver tells whether this success path ran.
            rttService.netChangeReceiver = new NetChangeReceiver(rttService.dpProbe);
            rttService.registerReceiver(rttService.netChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        if (!success) {
            // On failure the service is moved to DISCONNECTING instead of starting any tasks.
            rttService.setState(ConnectionState.DISCONNECTING);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Only the local state is cleared and nothing set up in onServiceConnected is torn down
        // here; a later unbind sees connected as false and skips teardown.
        connected = false;
        rttService = null;
        Logger.info(context.getString(R.string.ui_service_bind_disconnect));
    }
}
