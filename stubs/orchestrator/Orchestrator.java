/*
 * Stand-in for the orchestrator server, its lookup service and its OAuth2 identity provider, which
 * are not rebuilt here. It answers the app's requests from the account table (accounts.json next
 * to this folder) and from the sessions it has issued. Tests start it in-process
 * (Orchestrator.start); on its own: java stubs/orchestrator/Orchestrator.java [port] [table]
 * and set the app's setting ORCHINFO_URL to <its url>/api/mobile/v1/orchinfo.
 */
package orchestrator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Orchestrator {

    /** The error code of a client too old to sign in; its text and flag are in the table's error resources. */
    static final int VERSION_LOW = 1120;
    static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    static final SecureRandom RANDOM = new SecureRandom();

    final HttpServer server;
    final Map<String, Object> table;
    /** token -> {customer, user}; middle token of a second factor -> {customer, user}; OAuth2 code -> grant. */
    final Map<String, Map<String, Object>> sessions = new HashMap<>();
    final Map<String, Map<String, Object>> pending = new HashMap<>();
    final Map<String, Map<String, Object>> grants = new HashMap<>();
    /** customer/user -> the last SMS code sent. */
    final Map<String, String> smsCodes = new HashMap<>();
    final Map<String, Integer> cpeIds = new HashMap<>();
    final List<String> downOrchs = new ArrayList<>();
    /** The diagnosis files uploaded, in order. */
    public final List<byte[]> uploads = new ArrayList<>();
    /** The orchestrator operations that came with a valid session, in order ("connect", "filter", ...). */
    public final List<String> ops = Collections.synchronizedList(new ArrayList<>());
    final List<ServerSocket> comms = new ArrayList<>();
    boolean held;

    public static void main(String[] args) throws IOException {
        Orchestrator o = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                Paths.get(args.length > 1 ? args[1] : "stubs/orchestrator/accounts.json"));
        System.out.println("Orchestrator stand-in at " + o.url() + "; ORCHINFO_URL=" + o.url() + "/api/mobile/v1/orchinfo");
    }

    /** Starts the stand-in on 127.0.0.1 (port 0: any free port) with the given account table. */
    public static Orchestrator start(int port, Path table) throws IOException {
        return new Orchestrator(port, (Map<String, Object>) parse(new String(Files.readAllBytes(table), StandardCharsets.UTF_8)));
    }

    Orchestrator(int port, Map<String, Object> table) throws IOException {
        this.table = table;
        for (Object id : ((Map<String, Object>) table.get("customers")).keySet()) {
            comm(customer((String) id));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        hold(false);
        server.stop(0);
        for (ServerSocket comm : comms) {
            try {
                comm.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /**
     * The customer's comm server, which the engine's keepalives reach: a line echo at the table's
     * "commServer" address (port 0: any free port), whose real address /connect then gives.
     */
    void comm(Map<String, Object> c) throws IOException {
        String address = str(c, "commServer");
        int colon = address.lastIndexOf(':');
        ServerSocket socket = new ServerSocket(Integer.parseInt(address.substring(colon + 1)), 50,
                InetAddress.getByName(address.substring(0, colon)));
        comms.add(socket);
        c.put("commServer", address.substring(0, colon + 1) + socket.getLocalPort());
        Thread echo = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket client = socket.accept()) {
                    byte[] line = new byte[1024];
                    int n = client.getInputStream().read(line);
                    boolean down;
                    synchronized (this) {
                        down = Boolean.TRUE.equals(c.get("commDown"));
                    }
                    if (n > 0 && !down) {
                        client.getOutputStream().write(line, 0, n);
                    }
                } catch (IOException e) {
                    // closed by stop, or the client went away
                }
            }
        }, "comm");
        echo.setDaemon(true);
        echo.start();
    }

    // ---- what a test may do or read out of band ----

    /** The SMS code last sent to the user. */
    public synchronized String smsCode(String customerId, String user) {
        return smsCodes.get(customerId + "/" + user);
    }

    /** Whether the token is a session the stand-in issued and has not ended. */
    public synchronized boolean signedIn(String token) {
        return sessions.containsKey(token);
    }

    /** Moves the customer to another orchestrator: the old one answers 502 for it. */
    public synchronized void moveCustomer(String customerId, String orch) {
        customer(customerId).put("orch", orch);
    }

    /** A down orchestrator answers 502 to everything. */
    public synchronized void setOrchDown(String orch, boolean down) {
        if (down) {
            downOrchs.add(orch);
        } else {
            downOrchs.remove(orch);
        }
    }

    public synchronized void setMinVersion(String customerId, String version) {
        customer(customerId).put("minVersion", version);
    }

    /** The version the version check offers. */
    public synchronized void setLatestVersion(String version) {
        table.put("latestVersion", version);
    }

    /** Every session issued so far is refused from now on, with this reason. */
    public synchronized void expireSessions(String reason) {
        for (Map<String, Object> session : sessions.values()) {
            session.put("expired", reason);
        }
    }

    /** Queues a heartbeat action (1 disconnect, 4 reconnect) for the customer's devices. */
    public synchronized void addHeartbeatAction(String customerId, int action, String reason) {
        actions(customer(customerId)).add(map("action", action, "reason_en", reason, "reason_zh", reason));
    }

    /** The customer's comm server stops answering the engine's keepalives, or answers again. */
    public synchronized void setCommDown(String customerId, boolean down) {
        customer(customerId).put("commDown", down);
    }

    /** The user's password changes elsewhere: the sessions issued before are refused, with a 401 that says so. */
    public synchronized void changePassword(String customerId, String user, String password) {
        user(customer(customerId), user).put("password", password);
    }

    /** Every session ends, as when tokens expire: the next request with one gets a 401. */
    public synchronized void endSessions() {
        sessions.clear();
    }

    /** The traffic filter that the customer's devices download from now on. */
    public synchronized void setFilter(String customerId, Object filter) {
        customer(customerId).put("filter", filter);
    }

    /** While held, every request waits for its answer until released. */
    public synchronized void hold(boolean on) {
        held = on;
        notifyAll();
    }

    /** The next connect or disconnect of the customer asks the app for its logs. */
    public synchronized void requestLogs(String customerId) {
        customer(customerId).put("wantLogs", true);
    }

    // ---- the server ----

    synchronized void handle(HttpExchange ex) throws IOException {
        try {
            while (held) {
                wait();
            }
            String path = ex.getRequestURI().getPath();
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            byte[] raw = readAll(ex.getRequestBody());
            String text = new String(raw, StandardCharsets.UTF_8);
            if (path.equals("/idp/authorize")) {
                authorize(ex, ex.getRequestMethod().equals("POST") ? text : ex.getRequestURI().getRawQuery());
                return;
            }
            if (path.equals("/errres")) {
                send(ex, 200, table.get("errorResources"));
                return;
            }
            Map<String, Object> body = text.startsWith("{") ? (Map<String, Object>) parse(text) : new HashMap<>();
            Map<String, Object> session = sessions.get(header(ex, "X-LW-AUTH-HEADER"));
            // A token counts only at the orchestrator that issued it, or that its customer moved to.
            if (session != null && !path.startsWith("/" + session.get("orch") + "/")
                    && !path.startsWith("/" + ((Map<String, Object>) session.get("customer")).get("orch") + "/")) {
                session = null;
            }
            Map<String, Object> c = session != null ? (Map<String, Object>) session.get("customer") : customer(str(body, "customerId"));
            if (path.equals("/api/mobile/v1/orchinfo")) {
                if (c == null) {
                    send(ex, 404, error(1404, "Customer " + str(body, "customerId") + " not found"));
                } else {
                    send(ex, 200, map("authUrl", base + "/" + c.get("orch") + "/api/mobile/v2/auth", "loginMode", c.get("loginMode")));
                }
                return;
            }
            String[] parts = path.split("/", 6);
            if (parts.length < 6 || !path.startsWith("/" + parts[1] + "/api/mobile/v2/")) {
                send(ex, 404, error(404, "No such address " + path));
                return;
            }
            String orch = parts[1];
            if (downOrchs.contains(orch) || c != null && !orch.equals(c.get("orch"))) {
                send(ex, 502, "Bad Gateway");
                return;
            }
            if (c == null) {
                send(ex, 401, error(401, "Token is invalid or customer unknown"));
                return;
            }
            orchestrator(ex, parts[5], base + "/" + orch + "/api/mobile/v2", base, c, session, body, raw);
        } catch (RuntimeException e) {
            send(ex, 500, error(500, String.valueOf(e)));
        } catch (InterruptedException e) {
            ex.close();
        }
    }

    void orchestrator(HttpExchange ex, String op, String orchBase, String base, Map<String, Object> c,
                      Map<String, Object> session, Map<String, Object> body, byte[] raw) throws IOException {
        String sn = header(ex, "sn");
        if (session != null && session.containsKey("expired") && !op.equals("auth")) {
            send(ex, 401, error(401, str(session, "expired")));
            return;
        }
        switch (op) {
            case "auth":
                auth(ex, base, c, session, body, sn);
                return;
            case "forgotpassword/mode":
                send(ex, 200, map("mode", Boolean.TRUE.equals(c.get("forgotPassword")) ? "ENABLE" : "DISABLE"));
                return;
            case "version": {
                String version = str(body, "version");
                boolean outdated = older(version, str(table, "latestVersion"));
                send(ex, 200, map("newVersion", outdated ? table.get("latestVersion") : "", "forceUpgrade", older(version, str(c, "minVersion")),
                        "description", table.get("releaseNotes"), "downloadUrl", table.get("downloadUrl"), "updateInterval", c.get("updateInterval")));
                return;
            }
            case "upgrade/notice": {
                Map<String, Object> reply = map("noticeTime", c.get("noticeTime"));
                if (c.get("notice") != null) {
                    reply.put("notice", c.get("notice"));
                }
                send(ex, 200, reply);
                return;
            }
            case "oauth2/config": {
                Map<String, Object> idp = (Map<String, Object>) c.get("identityProvider");
                if (idp == null) {
                    send(ex, 404, error(1404, "No third-party sign-in for this customer"));
                    return;
                }
                send(ex, 200, map("authorizeUrl", base + "/idp/authorize", "clientId", idp.get("clientId"), "identityProvider", idp.get("name"),
                        "pkceEnable", idp.get("pkce"), "authCodeConfig", map("responseCodeKey", "code", "responseErrorKey", "error",
                                "stateParam", map("state", "%state"))));
                return;
            }
            case "verification/send": {
                Map<String, Object> waiting = pending.get(str(body, "middleToken"));
                String name = waiting != null ? str(waiting, "user") : str(body, "username");
                if (str(user(c, name), "phone").isEmpty() || waiting == null && !str(body, "middleToken").isEmpty()) {
                    send(ex, 401, error(401, "No SMS sign-in waiting"));
                    return;
                }
                smsCodes.put(key(c, name), String.format("%04d", RANDOM.nextInt(10000)));
                send(ex, 200, map());
                return;
            }
            case "recoverOtpKey": {
                Map<String, Object> waiting = pending.get(str(body, "otpMiddleToken"));
                Map<String, Object> u = waiting == null ? map() : user(c, str(waiting, "user"));
                List<Object> codes = (List<Object>) u.get("recoveryCodes");
                if (codes == null || !codes.remove(str(body, "recoverCode"))) {
                    send(ex, 401, error(401, "Recovery code is not valid"));
                    return;
                }
                pending.remove(str(body, "otpMiddleToken"));
                u.put("otpSecret", randomText(BASE32, 16));
                u.put("otpEnrolled", false);
                send(ex, 200, map("accountName", waiting.get("user"), "otpKey", u.get("otpSecret"), "otpMiddleToken", waitFor(c, str(waiting, "user"))));
                return;
            }
            case "resetpassword": {
                String name = session != null ? str(session, "user") : str(body, "username");
                Map<String, Object> u = user(c, name);
                String old = str(body, "oldPassword");
                if (u.isEmpty() || !old.equals(str(u, "password")) && !old.equals(smsCodes.get(key(c, name)))) {
                    // With a session, the token is good: a wrong old password is a bad request.
                    send(ex, session == null ? 401 : 400, error(session == null ? 401 : 400, "The old password is wrong"));
                } else if (body.containsKey("confirmPassword") && !str(body, "confirmPassword").equals(str(body, "newPassword"))) {
                    send(ex, 400, error(400, "The new password and its confirmation differ"));
                } else {
                    u.put("password", str(body, "newPassword"));
                    send(ex, 200, map("result", "resetSuccess"));
                }
                return;
            }
        }
        if (session == null) {
            send(ex, 401, error(401, "Token is invalid"));
            return;
        }
        if (!str(session, "password").equals(str(user(c, str(session, "user")), "password"))) {
            send(ex, 401, error(401, "The password has changed; sign in with the new one"));
            return;
        }
        ops.add(op);
        switch (op) {
            case "signout":
                sessions.remove(header(ex, "X-LW-AUTH-HEADER"));
                send(ex, 200, map());
                return;
            case "connect": {
                Integer cpeId = cpeIds.computeIfAbsent(key(c, sn), k -> cpeIds.size() + 1);
                ex.getResponseHeaders().add("orch-logfile", String.valueOf(Boolean.TRUE.equals(c.remove("wantLogs"))));
                send(ex, 200, map("customerId", Long.parseLong(customerId(c)), "commuServerAddr", c.get("commServer"), "cpeId", cpeId,
                        "orchId", Integer.parseInt("0" + str(c, "orch").replaceAll("\\D", "")), "mobileTrafficDownloadUrl", orchBase + "/filter",
                        "heartbeatUrl", orchBase + "/heartbeat", "heartbeatInterval", c.get("heartbeatInterval"),
                        "siteTemplateId", c.get("siteTemplateId"), "mobileTrafficVersion", c.get("filterVersion"),
                        "orchDomains", List.of(base.substring(7))));
                return;
            }
            case "filter":
                send(ex, 200, c.get("filter"));
                return;
            case "disconnect":
                ex.getResponseHeaders().add("orch-logfile", String.valueOf(Boolean.TRUE.equals(c.remove("wantLogs"))));
                send(ex, 200, map());
                return;
            case "heartbeat": {
                List<Object> actions = new ArrayList<>(actions(c));
                actions(c).clear();
                send(ex, 200, map("actionDataList", actions));
                return;
            }
            case "log/url":
                send(ex, 200, map("uploadUrl", orchBase + "/log/upload/" + uploads.size()));
                return;
            default:
                if (op.startsWith("log/upload/") && ex.getRequestMethod().equals("PUT")) {
                    uploads.add(raw);
                    send(ex, 200, map());
                } else {
                    send(ex, 404, error(404, "No such address " + op));
                }
        }
    }

    /**
     * A login: an OAuth2 code exchange, the OTP or SMS step, a login with the session's token, or
     * a user name and password; then the second factor the user has, then the device binding.
     */
    void auth(HttpExchange ex, String base, Map<String, Object> c, Map<String, Object> session, Map<String, Object> body, String sn)
            throws IOException {
        if (older(str(body, "mobileVersion"), str(c, "minVersion"))) {
            send(ex, 403, map("code", VERSION_LOW, "message", "Client version too old", "parameters",
                    map("errorResourceVersion", table.get("errorResourceVersion"), "errorResourceDownloadUrl", base + "/errres")));
            return;
        }
        String code = str(body, "verifyCode");
        if (!str(body, "authorizationCode").isEmpty()) {
            Map<String, Object> grant = grants.remove(str(body, "authorizationCode"));
            Map<String, Object> idp = (Map<String, Object>) c.get("identityProvider");
            if (grant == null || grant.get("customer") != c || !str(grant, "redirectUri").equals(str(body, "redirectUri"))
                    || !str(grant, "challenge").isEmpty() && !str(grant, "challenge").equals(s256(str(body, "codeVerifier")))
                    || !str(idp, "name").equals(str(body, "identityProvider"))) {
                send(ex, 401, error(401, "The authorization code is not valid"));
                return;
            }
            secondFactor(ex, c, str(grant, "user"), sn);
        } else if (!str(body, "otpMiddleToken").isEmpty()) {
            Map<String, Object> waiting = pending.get(str(body, "otpMiddleToken"));
            Map<String, Object> u = waiting == null ? map() : user(c, str(waiting, "user"));
            if (!totpValid(str(u, "otpSecret"), code)) {
                send(ex, 401, error(401, waiting == null ? "The sign-in has expired" : "Wrong verification code"));
                return;
            }
            pending.remove(str(body, "otpMiddleToken"));
            List<Object> codes = null;
            if (!Boolean.TRUE.equals(u.get("otpEnrolled"))) {
                u.put("otpEnrolled", true);
                codes = new ArrayList<>();
                for (int n = 0; n < 4; n++) {
                    codes.add(randomText("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 16));
                }
                u.put("recoveryCodes", codes);
            }
            issue(ex, c, str(waiting, "user"), sn, codes);
        } else if (str(body, "password").isEmpty() || str(body, "password").equals("*****")) {
            if (session == null || session.containsKey("expired")) {
                send(ex, 401, error(401, "The session has expired"));
            } else {
                issue(ex, c, str(session, "user"), sn, null);
            }
        } else {
            String name = str(body, "username");
            Map<String, Object> u = user(c, name);
            if (u.isEmpty() || !str(u, "password").equals(str(body, "password"))) {
                send(ex, 401, error(401, "Wrong user name or password"));
            } else if (Boolean.TRUE.equals(u.get("locked"))) {
                send(ex, 403, error(1108, "The account is locked"));
            } else if (Boolean.TRUE.equals(u.get("passwordExpired"))) {
                send(ex, 403, error(1112, "The password has expired"));
            } else if (!code.isEmpty()) {
                if (code.equals(smsCodes.remove(key(c, name)))) {
                    issue(ex, c, name, sn, null);
                } else {
                    send(ex, 401, error(401, "Wrong verification code"));
                }
            } else {
                secondFactor(ex, c, name, sn);
            }
        }
    }

    void secondFactor(HttpExchange ex, Map<String, Object> c, String name, String sn) throws IOException {
        Map<String, Object> u = user(c, name);
        if (!str(u, "phone").isEmpty()) {
            send(ex, 200, map("phoneNumber", u.get("phone"), "middleToken", waitFor(c, name)));
        } else if (!str(u, "otpSecret").isEmpty()) {
            Map<String, Object> reply = map("otpMiddleToken", waitFor(c, name), "accountName", name);
            if (!Boolean.TRUE.equals(u.get("otpEnrolled"))) {
                reply.put("otpKey", u.get("otpSecret"));
            }
            send(ex, 200, reply);
        } else {
            issue(ex, c, name, sn, null);
        }
    }

    /** A session for the user, unless the account is bound to another device. */
    void issue(HttpExchange ex, Map<String, Object> c, String name, String sn, List<Object> newCodes) throws IOException {
        Map<String, Object> u = user(c, name);
        if (!str(u, "boundSn").isEmpty() && !str(u, "boundSn").equals(sn)) {
            StringBuilder codes = new StringBuilder();
            for (Object code : newCodes == null ? List.of() : newCodes) {
                codes.append("· ").append(code).append('\n');
            }
            send(ex, 401, map("code", 401, "message", "Device binding required", "parameters", map("bindingHint",
                    "The account " + name + " is bound to another device. Send this device's serial number to your administrator.",
                    "recoveryCode", codes.toString())));
            return;
        }
        String token = randomText(BASE32, 24);
        sessions.put(token, map("customer", c, "user", name, "password", u.get("password"), "orch", c.get("orch")));
        Map<String, Object> reply = map("X-LW-AUTH-HEADER", token, "accountName", name, "allowChangePass", !Boolean.FALSE.equals(u.get("allowChangePass")));
        if (newCodes != null) {
            reply.put("otpRecoverCode", newCodes);
        }
        send(ex, 200, reply);
    }

    /** The identity provider's sign-in page; the form sends the user back to the app with a code and the state. */
    void authorize(HttpExchange ex, String query) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        if (ex.getRequestMethod().equals("GET")) {
            StringBuilder page = new StringBuilder("<html><body><form method=\"post\" action=\"/idp/authorize\">");
            for (Map.Entry<String, String> e : q.entrySet()) {
                page.append("<input type=\"hidden\" name=\"").append(e.getKey()).append("\" value=\"").append(e.getValue()).append("\">");
            }
            page.append("User <input name=\"username\"> Password <input type=\"password\" name=\"password\"> <input type=\"submit\"></form></body></html>");
            ex.getResponseHeaders().add("content-type", "text/html; charset=utf-8");
            send(ex, 200, page.toString());
            return;
        }
        // The state goes back exactly as sent. OAuth2 form-encodes redirect parameters again, so a
        // state holding '&', '=' or '%' differs from what a real provider sends.
        String back = q.get("redirect_uri") + "?state=" + q.get("state");
        for (Object id : ((Map<String, Object>) table.get("customers")).keySet()) {
            Map<String, Object> c = customer((String) id);
            Map<String, Object> idp = (Map<String, Object>) c.get("identityProvider");
            if (idp != null && str(idp, "clientId").equals(q.get("client_id")) && q.get("password") != null
                    && q.get("password").equals(((Map<String, Object>) idp.get("users")).get(q.get("username")))) {
                String code = randomText(BASE32, 20);
                // Any code_challenge is kept and later checked as S256, because
                // code_challenge_method is not read. RFC 7636 treats a challenge sent without a
                // method as plain.
                grants.put(code, map("customer", c, "user", q.get("username"), "redirectUri", q.get("redirect_uri"),
                        "challenge", q.getOrDefault("code_challenge", "")));
                back += "&code=" + code;
            }
        }
        if (!back.contains("&code=")) {
            back += "&error=access_denied";
        }
        ex.getResponseHeaders().add("Location", back);
        send(ex, 302, "");
    }

    // ---- helpers ----

    Map<String, Object> customer(String id) {
        return (Map<String, Object>) ((Map<String, Object>) table.get("customers")).get(id);
    }

    String customerId(Map<String, Object> c) {
        for (Map.Entry<String, Object> e : ((Map<String, Object>) table.get("customers")).entrySet()) {
            if (e.getValue() == c) {
                return e.getKey();
            }
        }
        return "";
    }

    Map<String, Object> user(Map<String, Object> c, String name) {
        Object u = ((Map<String, Object>) c.get("users")).get(name);
        return u == null ? map() : (Map<String, Object>) u;
    }

    List<Object> actions(Map<String, Object> c) {
        return (List<Object>) c.computeIfAbsent("actions", k -> new ArrayList<>());
    }

    String key(Map<String, Object> c, String name) {
        return customerId(c) + "/" + name;
    }

    /** A new middle token under which the user's second factor is awaited. */
    String waitFor(Map<String, Object> c, String name) {
        String token = randomText(BASE32, 24);
        pending.put(token, map("customer", c, "user", name));
        return token;
    }

    static boolean older(String version, String than) {
        String[] a = version.split("\\.");
        String[] b = than.split("\\.");
        for (int n = 0; n < Math.max(a.length, b.length); n++) {
            int x = n < a.length && !a[n].isEmpty() ? Integer.parseInt(a[n]) : 0;
            int y = n < b.length && !b[n].isEmpty() ? Integer.parseInt(b[n]) : 0;
            if (x != y) {
                return x < y;
            }
        }
        return false;
    }

    static boolean totpValid(String secret, String code) {
        long now = System.currentTimeMillis();
        return !secret.isEmpty() && (code.equals(totp(secret, now)) || code.equals(totp(secret, now - 30000)) || code.equals(totp(secret, now + 30000)));
    }

    /** The RFC 6238 code (SHA-1, 30 s, 6 digits) of a base32 secret at the given time. */
    public static String totp(String secret, long millis) {
        try {
            ByteArrayOutputStream key = new ByteArrayOutputStream();
            int bits = 0;
            int value = 0;
            for (char ch : secret.toUpperCase().toCharArray()) {
                value = value << 5 | BASE32.indexOf(ch);
                bits += 5;
                if (bits >= 8) {
                    key.write(value >> (bits - 8) & 0xff);
                    bits -= 8;
                }
            }
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.toByteArray(), "HmacSHA1"));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(millis / 30000).array());
            int o = h[h.length - 1] & 0xf;
            int bin = (h[o] & 0x7f) << 24 | (h[o + 1] & 0xff) << 16 | (h[o + 2] & 0xff) << 8 | h[o + 3] & 0xff;
            return String.format("%06d", bin % 1000000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String s256(String verifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String randomText(String alphabet, int length) {
        StringBuilder out = new StringBuilder();
        for (int n = 0; n < length; n++) {
            out.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return out.toString();
    }

    static String header(HttpExchange ex, String name) {
        String value = ex.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    static String str(Map<String, Object> m, String k) {
        Object v = m == null ? null : m.get(k);
        return v == null ? "" : String.valueOf(v);
    }

    static Map<String, Object> error(int code, String message) {
        return map("code", code, "message", message, "parameters", null);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int n = 0; n < kv.length; n += 2) {
            m.put((String) kv[n], kv[n + 1]);
        }
        return m;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = (body instanceof String ? (String) body : json(body)).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- JSON ----

    static String json(Object v) {
        if (v instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                out.append(out.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return out.append('}').toString();
        }
        if (v instanceof List) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (List<?>) v) {
                out.append(out.length() > 1 ? "," : "").append(json(item));
            }
            return out.append(']').toString();
        }
        if (v instanceof String) {
            StringBuilder out = new StringBuilder("\"");
            for (char ch : ((String) v).toCharArray()) {
                if (ch == '"' || ch == '\\') {
                    out.append('\\').append(ch);
                } else if (ch < 0x20) {
                    out.append(String.format("\\u%04x", (int) ch));
                } else {
                    out.append(ch);
                }
            }
            return out.append('"').toString();
        }
        return String.valueOf(v);
    }

    static Object parse(String s) {
        int[] at = {0};
        return value(s, at);
    }

    /**
     * This parser is looser than JSON. Commas are skipped wherever they stand, and structure is
     * not checked, so a stray or missing comma passes. A '{' that never closes throws
     * StringIndexOutOfBoundsException.
     */
    static Object value(String s, int[] at) {
        while (Character.isWhitespace(s.charAt(at[0]))) {
            at[0]++;
        }
        char ch = s.charAt(at[0]);
        if (ch == '{' || ch == '[') {
            Map<String, Object> map = new LinkedHashMap<>();
            List<Object> list = new ArrayList<>();
            at[0]++;
            while (true) {
                while (Character.isWhitespace(s.charAt(at[0])) || s.charAt(at[0]) == ',') {
                    at[0]++;
                }
                if (s.charAt(at[0]) == '}' || s.charAt(at[0]) == ']') {
                    at[0]++;
                    return ch == '{' ? map : list;
                }
                Object item = value(s, at);
                if (ch == '[') {
                    list.add(item);
                    continue;
                }
                while (s.charAt(at[0]) != ':') {
                    at[0]++;
                }
                at[0]++;
                map.put((String) item, value(s, at));
            }
        }
        if (ch == '"') {
            StringBuilder out = new StringBuilder();
            while ((ch = s.charAt(++at[0])) != '"') {
                if (ch == '\\') {
                    ch = s.charAt(++at[0]);
                    if (ch == 'u') {
                        ch = (char) Integer.parseInt(s.substring(at[0] + 1, at[0] + 5), 16);
                        at[0] += 4;
                    } else {
                        ch = "\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(ch));
                    }
                }
                out.append(ch);
            }
            at[0]++;
            return out.toString();
        }
        int start = at[0];
        while (at[0] < s.length() && ",}] \n\r\t".indexOf(s.charAt(at[0])) < 0) {
            at[0]++;
        }
        String word = s.substring(start, at[0]);
        if (word.equals("true") || word.equals("false")) {
            return Boolean.valueOf(word);
        }
        if (word.equals("null")) {
            return null;
        }
        // A number without fraction or exponent becomes a Long, and anything else becomes a
        // Double. An integer beyond the long range throws NumberFormatException, though JSON
        // allows it.
        return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
    }
}
