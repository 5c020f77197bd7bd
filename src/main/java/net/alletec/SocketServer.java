/*
 * Runs a local-socket control channel between the VPN service and a peer that drives the tunnel.
 * run() accepts connections on serverSocket while running is true and starts one ClientHandler
 * thread per connection; each handler polls its stream, parses JSON config messages and plain-text
 * protect and traffic lines, and answers through the static helpers. The interface address and DNS
 * list come in earlier messages and sit in fields that sendTunFd reads when the enable message
 * arrives, so they must come first. Results reach the host's Handler as Messages carrying
 * connection state, traffic rates or event codes. running starts false, so the caller must set it
 * and serverSocket before run().
 */
package net.alletec;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.system.Os;

import app.util.AppUtils;

import app.model.ConfigType;
import app.model.ConnectionState;
import app.model.EventCode;
import app.diagnosis.Logger;
import app.service.ServiceContext;
import app.ui.model.IpRuleConfig;

import com.dalraria.R;
import com.dalraria.service.RttService;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Socket server that processes information exchanged with the port.
 */
public class SocketServer implements Runnable {

    /**
     * Time of the last traffic sample
     */
    public static Long lastSamplingTime = 0L;
    public final ServiceContext host;
    public final RttService service;
    // IP set passed when the VPN is established
    public final List<String> whiteIpSet;
    public final List<String> includeList;
    public final List<String> excludeList;
    public final List<String> blackIpSet;
    /**
     * An appListMode of -1 selects blacklist mode; any other value is whitelist mode.
     */
    public final boolean isBlackListMode;
    /**
     * Filled by DNS config messages; each message appends, so a repeated message adds its entries
     * again.
     */
    public final List<String> dnsList = new ArrayList<>();
    /**
     * volatile because handler threads clear it while the accept thread and other handlers read
     * it; clearing it ends every loop.
     */
    public volatile boolean running = false;
    /**
     * Null until an interface-address message arrives, with any "/prefix" removed; while null,
     * sendTunFd fails.
     */
    public String vpnIntfIp;
    /**
     * Descriptors received with protect commands, queued so each command consumes one, oldest
     * first.
     */
    public LinkedList<FileDescriptor> pendingFds = new LinkedList<>();
    public LocalSocket localSocket;
    public LocalServerSocket serverSocket;
    // receive the last downlink flow statistics
    public Long lastDownTrafficReceived = 0L;
    // receive the last uplink flow statistics
    public Long lastUpTrafficReceived = 0L;

    /**
     * Constructor
     *
     * @param host client associated with it
     */
    public SocketServer(RttService service, ServiceContext host) {
        // The lists are kept as the config's own list objects, not copies, so they reflect that
        // config.
        this.service = service;
        this.host = host;
        IpRuleConfig config = host.getConfig();
        // includeList takes the black domain list and excludeList the white one; sendTunFd picks
        // one of them by mode.
        this.includeList = config.blackDomainList;
        this.excludeList = config.whiteDomainList;
        this.whiteIpSet = config.whiteIpSet;
        blackIpSet = config.blackIpSet;
        isBlackListMode = (config.appListMode == -1);
    }

    /**
     * Load array list
     *
     * @param object json object
     * @param tag    key of the array
     * @param given  list to fill
     */
    public static void loadStringArray(SocketServer server, JSONObject object, String tag, List<String> given) {
        // Appends each array element to given in order. A null given does nothing; a missing key
        // or a value of the wrong type is logged with the tag, and elements added before the error
        // stay in the list.
        if (given != null) {
            try {
                JSONArray array = object.getJSONArray(tag);
                for (int i = 0; i < array.length(); i++) {
                    given.add(array.getString(i));
                }
            } catch (JSONException | ClassCastException e) {
                Logger.error(e.getMessage() + tag);
            }
        }
    }

    /**
     * Make tun fd
     *
     * @param server Socket communications are associated with this object
     * @param socket Socket that allows access to filedescriptors from the same process.
     */
    public static boolean sendTunFd(SocketServer server, LocalSocket socket) {
        // Blacklist mode passes includeList alone; whitelist mode puts this app's package first,
        // then excludeList.
        List<String> applist = new ArrayList<>();
        if (server.isBlackListMode) {
            applist.addAll(server.includeList);
        } else {
            applist.add(server.host.getPackageName());
            applist.addAll(server.excludeList);
        }
        // ret becomes true only after the descriptor is written, so every early exit reports
        // failure to the caller.
        boolean ret = false;
        // vpn establish
        if (server.running) {
            List<String> dns = new ArrayList<>();
            // With no DNS config entries a single fallback server is used.
            if (server.dnsList.isEmpty()) {
                dns.add("8.8.8.8");
            } else {
                dns.addAll(server.dnsList);
            }
            // check vpn ip Address
            if (server.vpnIntfIp == null) {
                Logger.error(server.service.getString(R.string.vpn_ip_error));
            } else if (server.running) {
                String ipAddress = server.vpnIntfIp;
                ParcelFileDescriptor pfd = server.service.establishVpn(applist, !server.isBlackListMode, dns, null, server.whiteIpSet, ipAddress);
                if (null != pfd) {
                    if (server.running) {
                        int tunFd = pfd.getFd();
                        try {
                            // The raw int from the ParcelFileDescriptor is put into a fresh
                            // FileDescriptor through the hidden setInt$ method, so LocalSocket can
                            // attach it as ancillary data.
                            Method setintField = FileDescriptor.class.getDeclaredMethod("setInt$", int.class);
                            FileDescriptor fd2send = new FileDescriptor();
                            setintField.invoke(fd2send, tunFd);
                            socket.setFileDescriptorsForSend(new FileDescriptor[]{fd2send});
                            Logger.info(server.service.getString(R.string.send_fd));
                            // The descriptor travels with this text write, and the write's success
                            // becomes the return value.
                            ret = server.writeToSocket("tun fd sent", socket);
                            // Cleared so later writes on this socket do not carry the descriptor
                            // again.
                            socket.setFileDescriptorsForSend(null);
                        } catch (Exception e) {
                            Logger.error(e.getMessage());
                        }
                    }
                    // dp holds its own copy once it is sent; this one is closed in any case.
                    try {
                        pfd.close();
                    } catch (IOException e) {
                        Logger.error(e.getMessage());
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Notify Connection State
     */
    public static void notifyConnectionState(SocketServer server, ConnectionState status) {
        // Sends only the state's int as the message code, with no data; without a host or Handler
        // nothing is sent.
        ServiceContext host = server.host;
        if (host != null) {
            Handler handler = host.getHandler();
            if (handler != null) {
                Message msg = new Message();
                msg.what = status.getInt();
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Analytical flow
     *
     * @param rawTraffic Flow statistics information
     */
    public static void parseTrafficStats(SocketServer server, String rawTraffic) {
        // Expects three whitespace-separated name:value tokens, e.g. "TrafficUp:2000
        // TrafficDown:9000 s:0". The two names only need to appear somewhere in the text; values
        // are taken by position, up first, down second, status third.
        if (!rawTraffic.isEmpty() && rawTraffic.contains("TrafficUp") && rawTraffic.contains("TrafficDown")) {
            String[] triple = rawTraffic.split("\\s+");
            // Any other token count, or a token without exactly one colon, is ignored.
            if (3 == triple.length) {
                String[] upTraffic = triple[0].split(":");
                String[] downTraffic = triple[1].split(":");
                String[] status = triple[2].split(":");

                if (2 == upTraffic.length &&
                        2 == downTraffic.length) {
                    // The current moment is currently in the downward flow.
                    Long currDownTraffic = Long.parseLong(downTraffic[1].trim());
                    // Current uplink traffic
                    Long currUpTraffic = Long.parseLong(upTraffic[1].trim());
                    Long currStatus = Long.parseLong(status[1].trim());
                    Long currentTime = System.currentTimeMillis();
                    // Status 1 sends zero rates with status 1 and skips the rate maths, but the
                    // counters are still recorded below.
                    if (1 == currStatus) {
                        server.sendTrafficStats(0L, 0L, 0L, 1L);
                    } else {
                        // Incoming and outgoing traffic is not empty
                        if (0 != server.lastDownTrafficReceived &&
                                currDownTraffic >= server.lastDownTrafficReceived) {
                            if (0 != server.lastUpTrafficReceived &&
                                    currUpTraffic >= server.lastUpTrafficReceived) {
                                // Rate = byte delta * 1000 / elapsed ms * 8, in bits per second:
                                // 5000 more bytes in 500 ms gives 5000 * 1000 / 500 * 8 = 80000.
                                // The division runs before the * 8, so it truncates. downByte is
                                // the raw byte delta.
                                if (0 != lastSamplingTime &&
                                        currentTime >= lastSamplingTime) {
                                    // Calculate rates
                                    server.sendTrafficStats(
                                            (currDownTraffic - server.lastDownTrafficReceived) * 1000L /
                                                    (currentTime - lastSamplingTime) * 8L,
                                            (currUpTraffic - server.lastUpTrafficReceived) * 1000L /
                                                    (currentTime - lastSamplingTime) * 8L,
                                            currDownTraffic - server.lastDownTrafficReceived,
                                            0L);
                                }
                            }
                        }
                    }
                    // Record the incoming and outgoing streams.
                    server.lastDownTrafficReceived = currDownTraffic;
                    server.lastUpTrafficReceived = currUpTraffic;
                    // lastSamplingTime is static and so shared by every SocketServer, while the
                    // two byte counters belong to each instance.
                    lastSamplingTime = currentTime;
                }
            }
        }
    }


    /**
     * Send information to the client
     */
    public final boolean writeToSocket(String message, LocalSocket gen) {
        // Returns true only when both write and flush finish without an exception; getBytes uses
        // the platform's default charset.
        boolean result = false;
        try {
            if (gen.getOutputStream() != null) {
                gen.getOutputStream().write(message.getBytes());
                gen.getOutputStream().flush();
                result = true;
            }
        } catch (Exception e) {
            Logger.error(service.getString(R.string.socket_error) + e.getMessage());
        }
        return result;
    }

    /**
     * Send downlink and uplink traffic to the external program
     *
     * @param down     Downlink rate
     * @param up       Uplink rate
     * @param downByte Send downlink byte size
     * @param status   status flag
     */
    public final void sendTrafficStats(long down, long up, long downByte, long status) {
        // Rates and byte count are sent as doubles and status as a long under the FLOWS code;
        // without a host or Handler nothing is sent.
        ServiceContext host = this.host;
        if (host != null) {
            Handler handler = host.getHandler();
            if (handler != null) {
                Bundle bundle = new Bundle();
                bundle.putDouble("up", up);
                bundle.putDouble("down", down);
                bundle.putDouble("downByte", downByte);
                bundle.putLong("status", status);

                Message msg = new Message();
                msg.setData(bundle);
                msg.what = EventCode.FLOWS.getValue();
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Send messages
     *
     * @param code messages code
     */
    public void sendMessageCode(EventCode code) {
        ServiceContext host = this.host;
        if (host != null) {
            Handler handler = host.getHandler();
            if (handler != null) {
                Message msg = new Message();
                msg.what = code.getValue();
                handler.sendMessage(msg);
            }
        }
    }

    @Override
    public void run() {
        try {
            while (running) {
                // accept blocks; closing serverSocket from outside makes it throw, and the error
                // is logged only while running is still true, so a stop that clears running first
                // stays quiet.
                LocalSocket socket = serverSocket.accept();
                if (socket == null) {
                    continue;
                } else {
                    // Each connection gets its own thread with no upper limit.
                    new Thread(new ClientHandler(socket)).start();
                }
            }
        } catch (Exception e) {
            if (running) {
                Logger.error(service.getString(R.string.socket_exception) + e.getMessage());
            }
        }
    }

    /**
     * Handles one client connection
     */
    public class ClientHandler implements Runnable {
        public LocalSocket socket;

        public ClientHandler(LocalSocket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                // One 100 KB buffer per connection; a message longer than one read arrives split
                // over several reads.
                byte[] data = new byte[100 * 1024];
                InputStream inputStream = socket.getInputStream();
                FileDescriptor[] fdList = null;
                boolean isParseIpRule = false;
                while (running) {
                    // available() is polled, with a one-second sleep when empty, so input waits up
                    // to a second and a cleared running flag is seen within about a second.
                    if (inputStream.available() > 0) {
                        int size = inputStream.read(data);
                        String returnString = new String(data, 0, size, StandardCharsets.UTF_8);
                        // JSON config is parsed only until the enable message has been handled;
                        // after that isParseIpRule stays true and text containing "type" is no
                        // longer parsed.
                        if (returnString.contains("type") && !isParseIpRule) {
                            // Several JSON objects may arrive in one read
                            String[] responses = returnString.split("\\}.\\{");

                            // Splitting "{\"type\":3}\n{\"type\":1}" at "}\n{" gives "{\"type\":3"
                            // and "\"type\":1}"; the checks below put the missing braces back.
                            for (String app : responses) {
                                app = app.trim();
                                if (!app.startsWith("{")) {
                                    app = "{" + app;
                                }
                                if (!app.endsWith("}")) {
                                    app = app + "}";
                                }
                                // Parse the JSON object
                                JSONObject message = (JSONObject) new JSONTokener(app).nextValue();
                                // An unknown type is logged and skipped; a missing "type" key
                                // throws, which ends this handler through the outer catch.
                                ConfigType configType = ConfigType.fromInteger(message.getInt("type"));
                                if (null == configType) {
                                    Logger.error(service.getString(R.string.unknow_app_config_message) + app);
                                } else {
                                    switch (configType) {
                                        // On failure running is cleared, which stops this loop,
                                        // the accept loop and every other handler; on success the
                                        // connect time is saved and the service's heartbeat thread
                                        // is started.
                                        case ENABLE_DALRARIA:
                                            // send the tun fd
                                            if (running) {
                                                boolean isSuccess = sendTunFd(SocketServer.this, socket);
                                                if (!isSuccess) {
                                                    running = false;
                                                    Logger.error(service.getString(R.string.send_tunfd_fail));
                                                    notifyConnectionState(SocketServer.this, ConnectionState.DISCONNECTION);
                                                } else {
                                                    Logger.notice(service.getString(R.string.connection_succeeded));
                                                    notifyConnectionState(SocketServer.this, ConnectionState.CONNECTION);
                                                    AppUtils.saveSetting("CON_TIMESTAMP", String.valueOf(System.currentTimeMillis()));
                                                    Thread workerThread = service.heartbeatThread;
                                                    if (workerThread != null) {
                                                        workerThread.start();
                                                    }
                                                }
                                                // Set after either outcome, so the enable message is
                                                // acted on once per connection.
                                                isParseIpRule = true;
                                            }
                                            break;
                                        case INTERFACE_IP:
                                            // VPN interface address
                                            vpnIntfIp = message.getString("vpnIntfIp");
                                            // delete CIDR
                                            int index = vpnIntfIp.indexOf("/");
                                            if (index != -1) {
                                                vpnIntfIp = vpnIntfIp.substring(0, index);
                                            }
                                            Logger.info(service.getString(R.string.vpn_ip, vpnIntfIp));
                                            break;
                                        case DISABLE_DALRARIA:
                                            Logger.info(service.getString(R.string.invalid_token));
                                            sendMessageCode(EventCode.INVALID_TOKEN);
                                            break;
                                        case DNS_CONFIG:
                                            loadStringArray(SocketServer.this, message, "dnsList", dnsList);
                                            break;
                                    }
                                }
                            }
                        }
                        // Checked on every read, including one that also held JSON config.
                        if (returnString.contains("protect")) {
                            try {
                                Logger.debug("Receive protect cmd from mgnt socket");
                                // The descriptors arrive as ancillary data on the read just done;
                                // they are queued so each protect command uses the oldest one.
                                fdList = socket.getAncillaryFileDescriptors();
                            } catch (IOException e) {
                                e.printStackTrace();
                                Logger.error(e.getMessage());
                            }
                            if (fdList != null) {
                                Collections.addAll(pendingFds, fdList);
                            }
                            FileDescriptor fdPending = pendingFds.pollFirst();
                            // The reverse of setInt$: reads the raw int so it can be handed to
                            // service.protect.
                            Method getIntMethod = FileDescriptor.class.getDeclaredMethod("getInt$");
                            int value = (Integer) getIntMethod.invoke(fdPending);
                            // A failed protect clears running and reports disconnection, which
                            // ends all loops.
                            if (!service.protect(value)) {
                                running = false;
                                Logger.debug("Can not Protect FileDescriptor");
                                notifyConnectionState(SocketServer.this, ConnectionState.DISCONNECTION);
                            } else {
                                Logger.debug("Protect the socket");
                            }
                            // This process's copy of the received descriptor is no longer needed.
                            Os.close(fdPending);
                        } else if (returnString.contains("TrafficUp")) {
                            parseTrafficStats(SocketServer.this, returnString);
                        }
                    } else {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ignore) {
                        }
                    }
                }
                inputStream.close();
            } catch (Exception e) {
                // Errors are logged only while running is true, so errors caused by shutdown are
                // not logged.
                if (running) {
                    Logger.debug(service.getString(R.string.open_vpn_socket_exception) + e.getMessage());
                }
            } finally {
                try {
                    // The finally block closes the socket however the loop ended.
                    socket.close();
                } catch (IOException e) {
                    if (running) {
                        Logger.error("Socket close exception: " + e.getMessage());
                    }
                }
            }
        }
    }
}
