/*
 * Stand-in for the app's back end (api.backend.example:5291 and messaging.example:5291), which
 * can't be had here. One in-memory HTTPS server on the JDK's com.sun.net.httpserver that serves
 * every path the app's REST classes call (unnamed.MantisApi, LobsterApi, SonarApi, StellatusApi,
 * PlanktonApi, CeerusContactsApi, GroupApiClient) plus the sign-up and token calls the missing
 * BackupManager/Reauthorizer are to make. Both host names are served on the one port.
 *
 * Bodies: requests are JSON objects (a JSON string holding the object text and form bodies are
 * taken too); JSON answers are double-encoded like the real service: the body is a JSON string
 * whose text is the object, e.g. "{\"token\":\"...\"}". Tokens go in the body ("token"), or in the
 * query for stellatus. An unknown or missing token is answered 401.
 *
 * Account (paths of this stand-in; the app's code names none):
 *   POST /api/account/v1/checkPhoneNumber {phoneNumber} -> 200 {result:"0" free | "1" business
 *        number prepared by its company, waiting for a password | "2" taken, free:"true"|"false"}
 *   POST /api/account/v1/createPersonalAccount {firstName, lastName, phoneNumber, password, email,
 *        company?} -> 200 {created:"true"} | 409 taken | 400 phone/password missing | 500 the
 *        XMPP account could not be made. Sends the SMS code (logged to stdout).
 *   POST /api/account/v1/createBusinessAccount {phoneNumber, password, company?, firstName?,
 *        lastName?, email?} -> same answers; also sets the password of a prepared business number.
 *   POST /api/account/v1/verifySms {phoneNumber, code} -> 200 {verified:"true"} | 403
 *        {verified:"false"} | 404 no such account
 *   POST /api/account/v1/token {username, password} -> 200 {token} | 401 wrong user or password |
 *        403 SMS code not yet verified
 * App paths:
 *   POST /api/mantis/v1/register {token, deviceId, deviceType, appVersion} -> 200 | 426 appVersion
 *        below the minimum (0 unless set)
 *   POST /api/mantis/v1/notify {token, notificationType, usernames[], timestamp, groupId,
 *        groupName} -> 200 {queued:"n"}; queued per user for the push stand-in
 *   POST /api/mantis/v1/logout {token, deviceId, deviceType} -> 200
 *   POST /api/lobster/v1 {token} -> 200 {paymentSuccessful:"0"} (or "1" after setPaying(user,true))
 *   POST /api/lobster/v1/voucher {voucherCode} -> 403 {voucherAccepted:"0"} (no voucher accepted)
 *   POST /api/sonar/v1 {token} -> 200 {turn, kms, sip, xmpp}: "Running" | "Not running" (TCP probe)
 *   POST /api/plankton/v1/endpoints {token} -> 200 {turn, kms, sip, xmpp, xmpp_domain, gateway,
 *        certificate_id}
 *   POST /api/stellatus/v1/backup?token=T multipart/form-data part "backup" -> 200 | 400 no part
 *   GET  /api/stellatus/v1/restore?token=T -> 200 raw bytes | 404
 *   GET  /api/stellatus/v1/exists?token=T -> 200 | 404
 *   POST /api/tetra/v1/create {token, groupId, members[]} -> 200 | 409 exists
 *   POST /api/tetra/v1/invite {token, groupId, usernames[]} -> 200 | 403 not owner | 404
 *   POST /api/tetra/v1/kick {token, groupId, username} -> 200 | 403 not owner | 404
 *   POST /api/tetra/v1/leave {token, groupId} -> 200 (the owner leaving ends the group) | 404
 *   POST /api/tetra/v1/members {token, groupId} -> 200 {groupMembers[]} (owner included) | 403 | 404
 *   POST /api/tetra/v1/owner {token, groupId} -> 200 {isGroupOwner:"true"|"false"} | 404
 *   POST /api/tetra/v1/joined {token} -> 200 {joinedGroups[]}
 *   POST /api/turtle {token, numbers[]} -> 200 {ceerusNumbers[]}: the numbers that have accounts
 * Key server address (when backend.kms points here, as the tests' harness does):
 *   GET  /kms -> 200: the address answers, which is all the connectivity check asks of it
 *        (KeyManager.isUrlReachable)
 * Push stand-in (this server's own):
 *   GET  /standin/push/<user> -> 200 plain JSON array of queued notifications, then empties it
 *
 * System properties: backend.port (5291), backend.bind (127.0.0.1), backend.keystore (PKCS12 file
 * to reuse or create; else a temporary one), backend.certOut (write the certificate there: DER if
 * it ends in .der, else PEM), backend.onAccount (command run for each new account, e.g.
 * "prosodyctl register %user% %domain% %password%"), backend.xmpp, backend.xmpp_domain,
 * backend.sip, backend.turn, backend.kms, backend.gateway, backend.certificate_id and the probe
 * ports backend.xmpp.port (5222), backend.sip.port (5061), backend.turn.port (3478).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class BackendServer {

    /** Called once for each account made, so it can become a user of the XMPP server. */
    public interface AccountListener {
        void accountCreated(String username, String password, String xmppDomain) throws Exception;
    }

    private static final class Account {
        String username, firstName, lastName, company, email;
        boolean business, verified, paying;
        byte[] salt, hash;      // null hash: a business number prepared without a password
        String smsCode;
        final Map<String, String> devices = new LinkedHashMap<>(); // push device id -> type
    }

    private static final class Group {
        String owner;
        final LinkedHashSet<String> members = new LinkedHashSet<>();
    }

    /** Ends a request with a status and a JSON object (wrapped like every JSON answer). */
    private static final class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final Map<String, Object> body;

        Refusal(int status, Map<String, Object> body) {
            super(String.valueOf(body));
            this.status = status;
            this.body = body;
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] bytes;

        Reply(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }
    }

    private static final String[] ENDPOINT_KEYS = {"turn", "kms", "sip", "xmpp", "xmpp_domain", "gateway", "certificate_id"};

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();         // token -> username
    private final Map<String, byte[]> backups = new HashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> pushes = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();      // last code per phone
    private final Map<String, String> statusOverrides = new HashMap<>();
    private final Map<String, String> config = new HashMap<>();
    private final AccountListener accountListener;
    private final SecureRandom random = new SecureRandom();
    private int minAppVersion = 0;

    private HttpsServer server;
    private ExecutorService pool;
    private Tls tls;

    /** Everything from system properties, with 127.0.0.1 defaults. */
    public BackendServer() {
        this(null, null);
    }

    /**
     * @param endpoints overrides for the keys of plankton's answer (turn, kms, sip, xmpp,
     *                  xmpp_domain, gateway, certificate_id) and the probe ports (xmpp.port,
     *                  sip.port, turn.port); missing keys come from "backend.KEY" system
     *                  properties, then from the defaults. May be null.
     * @param listener  run for each new account; null uses backend.onAccount, else does nothing.
     */
    public BackendServer(Map<String, String> endpoints, AccountListener listener) {
        String[][] defaults = {{"turn", "127.0.0.1"}, {"kms", "https://127.0.0.1:5293/kms"},
                {"sip", "127.0.0.1"}, {"xmpp", "127.0.0.1"}, {"xmpp_domain", "localhost"},
                {"gateway", "127.0.0.1"}, {"certificate_id", "0"},
                {"xmpp.port", "5222"}, {"sip.port", "5061"}, {"turn.port", "3478"}};
        for (String[] d : defaults) {
            String v = endpoints != null ? endpoints.get(d[0]) : null;
            config.put(d[0], v != null ? v : System.getProperty("backend." + d[0], d[1]));
        }
        String command = System.getProperty("backend.onAccount");
        if (listener != null) {
            accountListener = listener;
        } else if (command != null && !command.trim().isEmpty()) {
            accountListener = (user, password, domain) -> runCommand(command, user, password, domain);
        } else {
            accountListener = (user, password, domain) -> { };
        }
    }

    // ---------------------------------------------------------------- start / stop

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backend.port", 5291);
        BackendServer b = new BackendServer();
        b.start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(b::stop));
    }

    /** Starts on the given port (0 = any free port) and returns the port bound. */
    public synchronized int start(int port) throws Exception {
        if (server != null) throw new IllegalStateException("already started");
        tls = new Tls(System.getProperty("backend.keystore"));
        String certOut = System.getProperty("backend.certOut");
        if (certOut != null && !certOut.isEmpty()) writeCertificate(new File(certOut));
        server = HttpsServer.create(new InetSocketAddress(System.getProperty("backend.bind", "127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls.sslContext()));
        server.createContext("/", this::handle);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.start();
        log("listening on https://" + server.getAddress().getHostString() + ":" + getPort()
                + " (xmpp domain " + config.get("xmpp_domain") + ")");
        return getPort();
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        pool.shutdownNow();
        server = null;
        log("stopped");
    }

    public synchronized int getPort() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    /** The server's self-signed certificate (after start). */
    public X509Certificate getCertificate() {
        return tls.certificate;
    }

    public void writeCertificate(File out) throws Exception {
        tls.writeCertificate(out);
        log("certificate written to " + out.getAbsolutePath());
    }

    // ---------------------------------------------------------------- Java API for tests

    /** Billing answers unpaid for everyone; only this makes a user paying. */
    public synchronized void setPaying(String user, boolean paying) {
        account(user).paying = paying;
    }

    /** The last SMS code sent to this phone number, or null. */
    public synchronized String lastSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** Makes a verified personal account (the account listener runs as for a sign-up). */
    public void addAccount(String user, String password) throws Exception {
        Map<String, Object> p = new HashMap<>();
        p.put("phoneNumber", user);
        p.put("password", password);
        try {
            createAccount(p, false, false);
        } catch (Refusal r) {
            throw new IllegalStateException("addAccount " + user + ": " + r.status + " " + r.body);
        }
        synchronized (this) {
            accounts.get(user).verified = true;
        }
    }

    /** A business number prepared by its company: checkPhoneNumber answers 1 until a password is set. */
    public synchronized void addBusinessNumber(String phone, String company) {
        if (accounts.containsKey(phone)) throw new IllegalStateException(phone + " exists");
        Account a = new Account();
        a.username = phone;
        a.company = company;
        a.business = true;
        accounts.put(phone, a);
    }

    public synchronized boolean hasAccount(String user) {
        return accounts.containsKey(user);
    }

    /** Drops every token of the user, so the app's next call gets 401 and reauthorizes. */
    public synchronized void revokeTokens(String user) {
        tokens.values().removeIf(user::equals);
    }

    /** Fixes a sonar status ("Running", "Not running", ...); null goes back to probing. */
    public synchronized void setServiceStatus(String service, String status) {
        if (status == null) statusOverrides.remove(service);
        else statusOverrides.put(service, status);
    }

    /** Mantis register answers 426 below this app version. */
    public synchronized void setMinAppVersion(int version) {
        minAppVersion = version;
    }

    /** Takes (and removes) the notifications queued for a user. */
    public synchronized List<Map<String, Object>> takePushes(String user) {
        List<Map<String, Object>> q = pushes.remove(user);
        return q != null ? q : new ArrayList<>();
    }

    /** The push device ids registered for a user. */
    public synchronized Set<String> pushDevices(String user) {
        Account a = accounts.get(user);
        return a == null ? Collections.emptySet() : new LinkedHashSet<>(a.devices.keySet());
    }

    public synchronized byte[] backupOf(String user) {
        return backups.get(user);
    }

    /** Members of a group, owner included, or null if there is no such group. */
    public synchronized List<String> groupMembers(String groupId) {
        Group g = groups.get(groupId);
        return g == null ? null : new ArrayList<>(g.members);
    }

    public synchronized String groupOwner(String groupId) {
        Group g = groups.get(groupId);
        return g == null ? null : g.owner;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            reply = route(method, path, ex.getRequestURI().getRawQuery(), type, body);
        } catch (Refusal r) {
            reply = json(r.status, r.body);
        } catch (Exception e) {
            e.printStackTrace();
            reply = json(500, map("error", String.valueOf(e)));
        }
        log(method + " " + path + " -> " + reply.status);
        if (reply.type != null) ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.bytes.length == 0 ? -1 : reply.bytes.length);
        if (reply.bytes.length > 0) ex.getResponseBody().write(reply.bytes);
        ex.close();
    }

    private Reply route(String method, String path, String query, String type, byte[] body) throws Exception {
        if (path.startsWith("/standin/push/")) {
            need("GET", method);
            // The path is decoded already (getPath), so "%2B49..." is "+49..." here; a second decode would make the "+" a space.
            String user = path.substring("/standin/push/".length());
            return new Reply(200, "application/json", Json.write(takePushes(user)).getBytes(StandardCharsets.UTF_8));
        }
        if (path.equals("/kms")) {
            need("GET", method);
            return json(200, map("kms", "reachable"));
        }
        if (path.equals("/api/stellatus/v1/backup")) {
            need("POST", method);
            return backup(params(query, null, null), type, body);
        }
        if (path.equals("/api/stellatus/v1/restore") || path.equals("/api/stellatus/v1/exists")) {
            need("GET", method);
            byte[] data;
            synchronized (this) {
                data = backups.get(user(params(query, null, null)));
            }
            if (data == null) throw new Refusal(404, map("error", "no backup"));
            return path.endsWith("exists") ? json(200, map("exists", "true"))
                    : new Reply(200, "application/octet-stream", data);
        }
        need("POST", method);
        Map<String, Object> p = params(query, type, body);
        switch (path) {
            case "/api/account/v1/checkPhoneNumber": return checkPhoneNumber(p);
            case "/api/account/v1/createPersonalAccount": return createAccount(p, false, true);
            case "/api/account/v1/createBusinessAccount": return createAccount(p, true, true);
            case "/api/account/v1/verifySms": return verifySms(p);
            case "/api/account/v1/token": return token(p);
            case "/api/mantis/v1/register": return mantisRegister(p);
            case "/api/mantis/v1/notify": return mantisNotify(p);
            case "/api/mantis/v1/logout": return mantisLogout(p);
            case "/api/lobster/v1": return lobster(p);
            case "/api/lobster/v1/voucher":
                throw new Refusal(403, map("voucherAccepted", "0", "error", "no voucher is accepted"));
            case "/api/sonar/v1": return sonar(p);
            case "/api/plankton/v1/endpoints": return plankton(p);
            case "/api/turtle": return turtle(p);
            default:
                if (path.startsWith("/api/tetra/v1/")) return tetra(path.substring("/api/tetra/v1/".length()), p);
                throw new Refusal(404, map("error", "unknown path " + path));
        }
    }

    private static void need(String wanted, String method) throws Refusal {
        if (!wanted.equals(method)) throw new Refusal(405, map("error", "use " + wanted));
    }

    /** Query parameters, then the body: a JSON object, a JSON string holding one, or a form. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> params(String query, String type, byte[] body) throws Refusal {
        Map<String, Object> p = new HashMap<>(form(query));
        if (body == null || body.length == 0) return p;
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            p.putAll(form(text));
            return p;
        }
        if (text.isEmpty()) return p;
        try {
            Object v = Json.parse(text);
            if (v instanceof String) v = Json.parse((String) v);
            if (!(v instanceof Map)) throw new IllegalArgumentException("JSON object expected");
            p.putAll((Map<String, Object>) v);
            return p;
        } catch (IllegalArgumentException e) {
            throw new Refusal(400, map("error", e.getMessage()));
        }
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** A JSON answer, double-encoded the way the app reads it. */
    private static Reply json(int status, Map<String, Object> body) {
        return new Reply(status, "application/json", Json.write(Json.write(body)).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k + 1 < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    /** The first non-empty value among the given keys, or null. */
    private static String str(Map<String, Object> p, String... keys) {
        for (String k : keys) {
            Object v = p.get(k);
            if (v != null && !String.valueOf(v).trim().isEmpty()) return String.valueOf(v).trim();
        }
        return null;
    }

    private static String required(Map<String, Object> p, String... keys) throws Refusal {
        String v = str(p, keys);
        if (v == null) throw new Refusal(400, map("error", "missing " + keys[0]));
        return v;
    }

    private static List<String> list(Map<String, Object> p, String key) throws Refusal {
        Object v = p.get(key);
        if (!(v instanceof List)) throw new Refusal(400, map("error", "missing array " + key));
        List<String> out = new ArrayList<>();
        for (Object o : (List<?>) v) if (o != null) out.add(String.valueOf(o));
        return out;
    }

    /** The user the request's token belongs to; 401 for a missing or unknown token. */
    private synchronized String user(Map<String, Object> p) throws Refusal {
        String token = str(p, "token");
        String user = token == null ? null : tokens.get(token);
        if (user == null || !accounts.containsKey(user)) throw new Refusal(401, map("error", "invalid token"));
        return user;
    }

    private Account account(String user) {
        Account a = accounts.get(user);
        if (a == null) throw new IllegalArgumentException("no account " + user);
        return a;
    }

    private static void log(String s) {
        System.out.println("[backend] " + s);
    }

    // ---------------------------------------------------------------- accounts

    private synchronized Reply checkPhoneNumber(Map<String, Object> p) throws Refusal {
        String phone = required(p, "phoneNumber", "phone", "username", "number");
        Account a = accounts.get(phone);
        int result = a == null ? 0 : (a.business && a.hash == null ? 1 : 2);
        return json(200, map("result", String.valueOf(result), "free", String.valueOf(a == null)));
    }

    /** Stores the account, runs the account listener, then (for a sign-up) sends the SMS code. */
    private Reply createAccount(Map<String, Object> p, boolean business, boolean sendSms) throws Exception {
        String phone = required(p, "phoneNumber", "phone", "username");
        String password = required(p, "password");
        Account a;
        synchronized (this) {
            a = accounts.get(phone);
            if (a != null && !(business && a.business && a.hash == null)) {
                throw new Refusal(409, map("created", "false", "error", "number taken"));
            }
            if (a == null) {
                a = new Account();
                a.username = phone;
                a.business = business;
                accounts.put(phone, a);
            }
            a.firstName = str(p, "firstName");
            a.lastName = str(p, "lastName");
            a.email = str(p, "email");
            if (str(p, "company", "companyName") != null) a.company = str(p, "company", "companyName");
            a.salt = new byte[16];
            random.nextBytes(a.salt);
            a.hash = hash(password, a.salt);
        }
        try {
            accountListener.accountCreated(phone, password, config.get("xmpp_domain"));
        } catch (Exception e) {
            synchronized (this) {
                if (a.business && a.company != null && accounts.get(phone) == a) {
                    a.hash = null; // back to a prepared business number
                } else {
                    accounts.remove(phone);
                }
            }
            log("account listener failed for " + phone + ": " + e);
            throw new Refusal(500, map("created", "false", "error", "XMPP account not made"));
        }
        if (sendSms) {
            synchronized (this) {
                a.smsCode = String.format("%06d", random.nextInt(1000000));
                smsCodes.put(phone, a.smsCode);
            }
            log("SMS to " + phone + ": your code is " + a.smsCode);
        }
        log((business ? "business" : "personal") + " account " + phone + " created");
        return json(200, map("created", "true"));
    }

    private synchronized Reply verifySms(Map<String, Object> p) throws Refusal {
        String phone = required(p, "phoneNumber", "phone", "username");
        String code = required(p, "code", "smsCode");
        Account a = accounts.get(phone);
        if (a == null || a.hash == null) throw new Refusal(404, map("verified", "false", "error", "no such account"));
        if (a.smsCode == null || !a.smsCode.equals(code)) throw new Refusal(403, map("verified", "false"));
        a.smsCode = null;
        a.verified = true;
        return json(200, map("verified", "true"));
    }

    private synchronized Reply token(Map<String, Object> p) throws Exception {
        String user = required(p, "username", "phoneNumber", "phone", "user");
        String password = required(p, "password");
        Account a = accounts.get(user);
        if (a == null || a.hash == null || !MessageDigest.isEqual(a.hash, hash(password, a.salt))) {
            throw new Refusal(401, map("error", "wrong username or password"));
        }
        if (!a.verified) throw new Refusal(403, map("error", "phone number not verified"));
        byte[] t = new byte[16];
        random.nextBytes(t);
        StringBuilder token = new StringBuilder();
        for (byte b : t) token.append(String.format("%02x", b));
        tokens.put(token.toString(), user);
        return json(200, map("token", token.toString()));
    }

    private static byte[] hash(String password, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    }

    /** backend.onAccount: the words of the command with %user%, %password%, %domain% filled in. */
    private static void runCommand(String command, String user, String password, String domain) throws Exception {
        List<String> words = new ArrayList<>();
        for (String w : command.trim().split("\\s+")) {
            words.add(w.replace("%user%", user).replace("%password%", password).replace("%domain%", domain));
        }
        Process proc = new ProcessBuilder(words).redirectErrorStream(true).start();
        String out = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (!proc.waitFor(60, TimeUnit.SECONDS)) {
            proc.destroyForcibly();
            throw new IOException("account command timed out");
        }
        if (!out.isEmpty()) log("account command: " + out);
        if (proc.exitValue() != 0) throw new IOException("account command exited " + proc.exitValue());
    }

    // ---------------------------------------------------------------- mantis, lobster, sonar, plankton

    private synchronized Reply mantisRegister(Map<String, Object> p) throws Refusal {
        String user = user(p);
        String device = required(p, "deviceId");
        int version;
        try {
            version = (int) Double.parseDouble(required(p, "appVersion"));
        } catch (NumberFormatException e) {
            throw new Refusal(400, map("error", "bad appVersion"));
        }
        if (version < minAppVersion) throw new Refusal(426, map("error", "upgrade required"));
        String kind = str(p, "deviceType");
        account(user).devices.put(device, kind != null ? kind : "");
        return json(200, map("registered", "true"));
    }

    private synchronized Reply mantisNotify(Map<String, Object> p) throws Refusal {
        String sender = user(p);
        String kind = required(p, "notificationType");
        int queued = 0;
        for (String to : list(p, "usernames")) {
            if (!accounts.containsKey(to)) continue;
            Map<String, Object> n = map("from", sender, "notificationType", kind,
                    "timestamp", p.containsKey("timestamp") ? p.get("timestamp") : System.currentTimeMillis(),
                    "groupId", str(p, "groupId") != null ? str(p, "groupId") : "",
                    "groupName", str(p, "groupName") != null ? str(p, "groupName") : "",
                    "devices", new ArrayList<>(accounts.get(to).devices.keySet()));
            pushes.computeIfAbsent(to, k -> new ArrayList<>()).add(n);
            queued++;
        }
        return json(200, map("queued", String.valueOf(queued)));
    }

    private synchronized Reply mantisLogout(Map<String, Object> p) throws Refusal {
        String user = user(p);
        account(user).devices.remove(required(p, "deviceId"));
        return json(200, map("loggedOut", "true"));
    }

    private synchronized Reply lobster(Map<String, Object> p) throws Refusal {
        return json(200, map("paymentSuccessful", account(user(p)).paying ? "1" : "0"));
    }

    private Reply sonar(Map<String, Object> p) throws Refusal {
        user(p);
        Map<String, Object> out = new LinkedHashMap<>();
        for (String service : new String[]{"turn", "kms", "sip", "xmpp"}) {
            String fixed;
            synchronized (this) {
                fixed = statusOverrides.get(service);
            }
            out.put(service, fixed != null ? fixed : probe(service) ? "Running" : "Not running");
        }
        return json(200, out);
    }

    /** Whether the service's host accepts a TCP connection on its port. */
    private boolean probe(String service) {
        String where = config.get(service);
        String host = where;
        int port = service.equals("kms") ? 443 : Integer.parseInt(config.get(service + ".port"));
        try {
            if (where.contains("://")) {
                URI u = URI.create(where);
                host = u.getHost();
                if (u.getPort() > 0) port = u.getPort();
            } else if (where.indexOf(':') > 0 && where.indexOf(':') == where.lastIndexOf(':')) {
                host = where.substring(0, where.indexOf(':'));
                port = Integer.parseInt(where.substring(where.indexOf(':') + 1));
            }
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(host, port), 300);
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    private Reply plankton(Map<String, Object> p) throws Refusal {
        user(p);
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : ENDPOINT_KEYS) out.put(k, config.get(k));
        return json(200, out);
    }

    // ---------------------------------------------------------------- stellatus

    private Reply backup(Map<String, Object> query, String type, byte[] body) throws Refusal {
        String user = user(query);
        byte[] data = multipartPart(type, body, "backup");
        if (data == null) throw new Refusal(400, map("error", "multipart part \"backup\" missing"));
        synchronized (this) {
            backups.put(user, data);
        }
        return json(200, map("stored", String.valueOf(data.length)));
    }

    /** The bytes of the named part of a multipart/form-data body, or null. */
    private static byte[] multipartPart(String type, byte[] body, String name) {
        if (type == null || !type.toLowerCase().startsWith("multipart/")) return null;
        int b = type.indexOf("boundary=");
        if (b < 0) return null;
        String boundary = type.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int headStart = pos + delim.length;
            if (headStart + 2 <= body.length && body[headStart] == '-' && body[headStart + 1] == '-') return null;
            int headEnd = indexOf(body, blank, headStart);
            if (headEnd < 0) return null;
            int dataEnd = indexOf(body, next, headEnd + 4);
            if (dataEnd < 0) return null;
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.ISO_8859_1);
            if (head.toLowerCase().contains("name=\"" + name.toLowerCase() + "\"")) {
                return Arrays.copyOfRange(body, headEnd + 4, dataEnd);
            }
            pos = dataEnd + 2;
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- tetra, turtle

    private synchronized Reply tetra(String op, Map<String, Object> p) throws Refusal {
        String user = user(p);
        if (op.equals("joined")) {
            List<String> joined = new ArrayList<>();
            for (Map.Entry<String, Group> e : groups.entrySet()) {
                if (e.getValue().members.contains(user)) joined.add(e.getKey());
            }
            return json(200, map("joinedGroups", joined));
        }
        String id = required(p, "groupId");
        Group g = groups.get(id);
        if (op.equals("create")) {
            if (g != null) throw new Refusal(409, map("error", "group exists"));
            g = new Group();
            g.owner = user;
            g.members.add(user);
            g.members.addAll(list(p, "members"));
            groups.put(id, g);
            return json(200, map("groupId", id));
        }
        if (g == null) throw new Refusal(404, map("error", "no such group"));
        switch (op) {
            case "owner":
                return json(200, map("isGroupOwner", String.valueOf(user.equals(g.owner))));
            case "members":
                if (!g.members.contains(user)) throw new Refusal(403, map("error", "not a member"));
                return json(200, map("groupMembers", new ArrayList<>(g.members)));
            case "invite":
                if (!user.equals(g.owner)) throw new Refusal(403, map("error", "not the owner"));
                g.members.addAll(list(p, "usernames"));
                return json(200, map("groupMembers", new ArrayList<>(g.members)));
            case "kick": {
                if (!user.equals(g.owner)) throw new Refusal(403, map("error", "not the owner"));
                String member = required(p, "username");
                if (member.equals(g.owner) || !g.members.remove(member)) {
                    throw new Refusal(404, map("error", "not a member: " + member));
                }
                return json(200, map("groupMembers", new ArrayList<>(g.members)));
            }
            case "leave":
                if (!g.members.remove(user)) throw new Refusal(404, map("error", "not a member"));
                if (user.equals(g.owner)) groups.remove(id); // the owner leaving ends the group
                return json(200, map("left", "true"));
            default:
                throw new Refusal(404, map("error", "unknown path /api/tetra/v1/" + op));
        }
    }

    private synchronized Reply turtle(Map<String, Object> p) throws Refusal {
        user(p);
        List<String> members = new ArrayList<>();
        for (String n : list(p, "numbers")) {
            Account a = accounts.get(n);
            if (a != null && a.hash != null) members.add(n);
        }
        return json(200, map("ceerusNumbers", members));
    }
}
