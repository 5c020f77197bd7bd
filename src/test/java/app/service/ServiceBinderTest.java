package app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.diagnosis.Logger;
import app.model.ConnectionState;
import app.model.EventCode;
import app.ui.model.IpRuleConfig;
import app.util.AppCompatDelegateImpl;
import com.dalraria.service.RttService;
import com.sun.net.httpserver.HttpServer;
import host.DnsStandIn;
import host.EngineInstall;
import host.ShadowVpnServiceBuilder;
import net.alletec.SocketServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceBinderTest {
    private static final Random random = new Random();
    // The probe's resolver when the system names none: a loopback address of this run.
    private static final String DNS = loopback();

    private final BlockingQueue<Message> messages = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> heartbeats = new LinkedBlockingQueue<>();
    private Context app;
    private ServerSocket comm;
    private HttpServer orchestrator;
    private ServiceBinder binder;

    private static String loopback() {
        return "127." + (100 + random.nextInt(100)) + "." + random.nextInt(256) + "." + (1 + random.nextInt(254));
    }

    @Before
    public void setUp() throws Exception {
        System.setProperty("dalraria.dns", DNS);
        app = RuntimeEnvironment.getApplication();
        EngineInstall.install(app);
        // What LoginActivity copies from the assets and MainActivity writes after /connect.
        try (InputStream in = app.getAssets().open("engine.conf")) {
            Files.copy(in, new File(app.getFilesDir(), "engine.conf").toPath());
        }
        comm = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Files.write(new File(app.getFilesDir(), "cpeagent.conf").toPath(),
                ("orchid=1\ncpeid=2\ncustomerid=3\ncommaddr=127.0.0.1:" + comm.getLocalPort() + "\n").getBytes(StandardCharsets.UTF_8));
        new Thread(() -> {
            // The comm server answers each keepalive with the same bytes.
            while (!comm.isClosed()) {
                try (Socket socket = comm.accept()) {
                    byte[] line = new byte[100];
                    socket.getOutputStream().write(line, 0, socket.getInputStream().read(line));
                } catch (Exception ignored) {
                }
            }
        }).start();
        orchestrator = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        orchestrator.createContext("/heartbeat", exchange -> {
            heartbeats.add(exchange.getRequestHeaders().getFirst("X-LW-AUTH-HEADER"));
            byte[] body = "{\"actionDataList\":[]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        orchestrator.start();
        AppCompatDelegateImpl.i.E1("TOKEN", "token1");
        AppCompatDelegateImpl.i.E1("SN", "SN1");

        // Keeps what the service posts to the UI.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                return messages.add(Message.obtain(msg));
            }
        };
        String heartbeatUrl = "http://127.0.0.1:" + orchestrator.getAddress().getPort() + "/heartbeat";
        ServiceContext serviceContext = new ServiceContext() {
            public IpRuleConfig getConfig() {
                return new IpRuleConfig();
            }

            public String getUserToken() {
                return heartbeatUrl;
            }

            public String getPackageName() {
                return app.getPackageName();
            }

            public Integer getNotificationId() {
                return 1;
            }

            public Handler getHandler() {
                return handler;
            }
        };
        // The system's part of bindService: the service and its binder.
        RttService service = Robolectric.buildService(RttService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, RttService.class), service.onBind(new Intent(app, RttService.class)));
        binder = new ServiceBinder(app, RttService.class, serviceContext);
    }

    @After
    public void tearDown() {
        ProcessHandle engine = engine();
        if (engine != null) {
            engine.destroy();
        }
        orchestrator.stop(0);
        try {
            comm.close();
        } catch (Exception ignored) {
        }
    }

    @Test
    public void bindRunsTheEngineThroughTheTunnelAndUnbindQuitsIt() throws Exception {
        try (DnsStandIn dns = new DnsStandIn(DNS)) {
            setNetwork(null, 1500);
            binder.bind();
            shadowOf(Looper.getMainLooper()).idle();

            await(m -> m.what == ConnectionState.CONNECTION.getInt());
            ProcessHandle engine = engine();
            assertNotNull(engine);
            List<String> args = Arrays.asList(engine.info().arguments().get());
            assertEquals(Arrays.asList("-p", app.getFilesDir().getAbsolutePath(), "-t", "Dp", "-T", "token1", "-S", "SN1",
                    "-m", "1500", "-r", DNS), args.subList(args.size() - 12, args.size()));
            assertEquals("10.8.0.2/32", ShadowVpnServiceBuilder.lastConfig.addresses.get(0).toString());
            assertEquals(Arrays.asList("10.8.0.1"), ShadowVpnServiceBuilder.lastConfig.dnsServers);
            assertEquals("token1", heartbeats.poll(10, TimeUnit.SECONDS));

            // Each report after the first counts the keepalive exchanges of "keepalive SN1\n" since.
            Message flows = await(m -> m.what == EventCode.FLOWS.getValue() && m.getData().getLong("status") == 0);
            double downByte = flows.getData().getDouble("downByte");
            assertTrue(downByte > 0 && downByte % 14 == 0);
            assertTrue(flows.getData().getDouble("down") > 0);
            assertNotEquals(0L, (long) SocketServer.lastSamplingTime);
            comm.close();
            await(m -> m.what == EventCode.FLOWS.getValue() && m.getData().getLong("status") == 1);

            binder.unbind();
            engine.onExit().get(20, TimeUnit.SECONDS);
            awaitLog("quit: ok");
            assertEquals(0L, (long) SocketServer.lastSamplingTime);
        }
    }

    @Test
    public void netChangeHandsTheNewDnsAndMtuToTheEngine() throws Exception {
        String newDns = loopback();
        try (DnsStandIn dns = new DnsStandIn(DNS); DnsStandIn dns2 = new DnsStandIn(newDns)) {
            setNetwork(DNS, 1500);
            binder.bind();
            shadowOf(Looper.getMainLooper()).idle();
            await(m -> m.what == ConnectionState.CONNECTION.getInt());

            setNetwork(newDns, 1400);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            awaitLog("dnsRelay=" + newDns + ": ok");
            awaitLog("mtu=1400: ok");
            binder.unbind();
        }
        for (Message m : messages) {
            assertNotEquals((int) EventCode.INVALID_TOKEN.getValue(), m.what);
        }
    }

    @Test
    public void noAnsweringDnsServerIsReported() throws Exception {
        binder.bind();
        shadowOf(Looper.getMainLooper()).idle();
        await(m -> m.what == EventCode.ALL_DNS_FAIL.getValue());
        binder.unbind();
    }

    private void setNetwork(String dns, int mtu) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties link = new LinkProperties();
        if (dns != null) {
            link.addDnsServer(InetAddress.getByName(dns));
        }
        link.setMtu(mtu);
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
    }

    private Message await(Predicate<Message> wanted) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        Message m;
        while ((m = messages.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (wanted.test(m)) {
                return m;
            }
        }
        throw new AssertionError("message not posted");
    }

    private void awaitLog(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (Logger.recentLogs.stream().noneMatch(line -> line.endsWith(text))) {
            assertTrue(text + " not logged", System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
    }

    private ProcessHandle engine() {
        String dp = app.getApplicationInfo().nativeLibraryDir + "/libdp.so";
        return ProcessHandle.allProcesses()
                .filter(p -> Arrays.asList(p.info().arguments().orElse(new String[0])).contains(dp)
                        && Arrays.asList(p.info().arguments().orElse(new String[0])).contains("-p"))
                .findFirst().orElse(null);
    }
}
