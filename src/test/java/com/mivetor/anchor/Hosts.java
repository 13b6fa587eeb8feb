package com.mivetor.anchor;

import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

import backend.BackendServer;
import backend.SpeedTestServer;

import com.mivetor.anchor.utils.CertificatePinner;

import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The servers the app talks to, on this machine, for end-to-end tests. One harness for all of them:
 * <ul>
 * <li>{@code Hosts.start()}: once per JVM (later calls, from any test class or Robolectric sandbox, do
 * nothing): starts Prosody (stubs/xmpp/xmpp.sh), Kamailio (stubs/sip/sip.sh) and coturn (stubs/stun/stun.sh)
 * unless they already run, and the back-end stand-in (stubs/server, in this JVM, port 5291) whose new accounts
 * become XMPP, SIP and TURN users (user name = phone number, password = the account's password, which is also
 * the app's TURN credential); then writes the trust store that pom.xml names (javax.net.ssl.trustStore) from
 * the servers' certificates, so the app trusts them through the platform's own checks; the connectivity check's
 * speed-test stand-in (stubs/server, in this JVM, port 443) starts too. Every app's start does this part first
 * (startServers, from TestCeerusApplication), as the TLS provider keeps the first trust it reads, and has the bytes
 * the speed-test stand-in sends counted as the device's received bytes (ShadowTrafficStats). The servers this JVM
 * started are stopped when it ends; others are left running. The key server's address is the back end's, and its
 * key and the speed-test stand-in's are added to the app's certificate pins (pinServerKeys). Each call also
 * pauses Robolectric's Choreographer (the app's spinning progress views would keep the looper busy for ever;
 * frames then run as waitFor or idleFor move the looper's clock).</li>
 * <li>{@code Hosts.newNumber()}: a phone number without an account.</li>
 * <li>{@code Hosts.newAccount(password)}: a verified account with a new number (returned), for tests that
 * don't test sign-up.</li>
 * <li>{@code Hosts.smsCode(phone)}: the last SMS code the back end "sent" to the number.</li>
 * <li>{@code Hosts.setPaying(user, paying)}: billing answers "unpaid" for everyone unless a test says so here.</li>
 * <li>{@code Hosts.backend(method, args...)}: any other method of BackendServer (see its header), by name.</li>
 * <li>{@code Hosts.waitFor(what, seconds, condition)}: polls the condition while the main looper runs (100 ms
 * of the looper's clock per round), for work on the app's background threads; fails the test on timeout.</li>
 * </ul>
 * Host names come from stubs/hosts (-Djdk.net.hosts.file in pom.xml). The scripts need the Debian packages
 * prosody, kamailio, kamailio-tls-modules, coturn, openssl (and python3 for stun.sh), as .ci/run installs them.
 */
public final class Hosts {

    /** The running back end, kept JVM-wide: each Robolectric sandbox loads this class anew. */
    private static final String BACKEND = "anchor.hosts.backend";
    private static final String SPEED_TEST = "anchor.hosts.speedTest";
    private static final String KMS_PIN = "anchor.hosts.kmsPin";
    /** The system property that holds the speed-test stand-in's pin. */
    static final String SPEED_TEST_PIN = "anchor.hosts.speedTestPin";
    private static final File BASE = new File(System.getProperty("user.dir"));
    private static final AtomicLong numbers = new AtomicLong(System.currentTimeMillis() % 100000000L * 10);

    private Hosts() {
    }

    public static void start() {
        // The app's spinning CircularProgressViews would keep the looper busy for ever otherwise.
        ShadowChoreographer.setPaused(true);
        startServers();
        pinServerKeys();
    }

    /**
     * The servers and the trust store, once per JVM; every app's start calls this (TestCeerusApplication), and its
     * sandbox's TrafficStats then counts the bytes the speed-test stand-in sends as received, as a device counts them.
     */
    public static void startServers() {
        synchronized (System.getProperties()) {
            if (System.getProperties().get(BACKEND) == null) {
                startOnce();
            }
        }
        LongConsumer received = total -> ShadowTrafficStats.setTotalRxBytes((int) total);
        call(System.getProperties().get(SPEED_TEST), "setSentListener", received);
    }

    private static void startOnce() {
        try {
            startScript("xmpp", 5222);
            startScript("sip", 5061);
            startScript("stun", 3478);

            // The trust store comes first: the TLS provider keeps the default trust it first reads.
            SpeedTestServer speedTest = new SpeedTestServer(
                    new File(new File(trustStore()).getAbsoluteFile().getParentFile(), "speedtest-standin.p12").getPath());
            writeTrustStore(speedTest.getCertificate());

            Map<String, String> endpoints = new HashMap<>();
            endpoints.put("xmpp_domain", read(runDir("xmpp", "XMPP_RUN"), "domain", "localhost"));
            endpoints.put("sip", read(runDir("sip", "SIP_RUN"), "domain", "127.0.0.1"));
            // The key server's address: KeyManager only needs a TLS connection there, pinned (see pinServerKeys).
            endpoints.put("kms", "https://127.0.0.1:5291/kms");
            BackendServer server = new BackendServer(endpoints, (user, password, domain) -> {
                script("xmpp", "register", user, password);
                script("sip", "adduser", user, password);
                script("stun", "adduser", user, password);
            });
            // Another test JVM on this machine (a parallel build) may hold the ports: its turn comes first.
            for (int wait = 0; ; wait++) {
                try {
                    if (server.getPort() < 0) {
                        server.start(5291);
                    }
                    speedTest.start(443);
                    break;
                } catch (BindException e) {
                    if (wait == 0) {
                        System.out.println("hosts: port 5291 or 443 is taken, waiting up to 10 minutes for it");
                    } else if (wait > 600) {
                        throw e;
                    }
                    Thread.sleep(1000);
                }
            }
            System.getProperties().put(SPEED_TEST, speedTest);
            System.getProperties().put(BACKEND, server);
        } catch (Exception e) {
            throw new IllegalStateException("hosts: " + e.getMessage(), e);
        }
    }

    /**
     * KeyManager and the connectivity check test the key server's and the speed-test server's certificates against
     * CertificatePinner's public-key pins, which name the product's own servers. As the trust store does for
     * certificates, this adds the stand-ins' keys (the back end's, which serves the key server's address, and the
     * speed-test stand-in's) to the pins of this sandbox; the check itself stays as it is.
     */
    private static void pinServerKeys() {
        List<String> pins = ReflectionHelpers.getStaticField(CertificatePinner.class, "pinnedHashes");
        for (String pin : new String[]{System.getProperty(KMS_PIN), System.getProperty(SPEED_TEST_PIN)}) {
            if (!pins.contains(pin)) {
                pins.add(pin);
            }
        }
    }

    public static String newNumber() {
        return "+4915" + numbers.incrementAndGet();
    }

    public static String newAccount(String password) {
        String number = newNumber();
        backend("addAccount", number, password);
        return number;
    }

    public static String smsCode(String phone) {
        return (String) backend("lastSmsCode", phone);
    }

    public static void setPaying(String user, boolean paying) {
        backend("setPaying", user, paying);
    }

    /** Calls a public method of the running BackendServer by its name and number of arguments. */
    public static Object backend(String method, Object... args) {
        start();
        return call(System.getProperties().get(BACKEND), method, args);
    }

    /** A public method by its name and number of arguments, of a server that an earlier sandbox may have loaded. */
    private static Object call(Object server, String method, Object... args) {
        for (Method m : server.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(server, args);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException(method + ": " + e.getCause(), e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(server.getClass().getSimpleName() + " has no " + method + " with " + args.length + " argument(s)");
    }

    public static void waitFor(String what, int seconds, BooleanSupplier condition) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("waited " + seconds + " s for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError("interrupted waiting for " + what);
            }
        }
    }

    // ------------------------------------------------------------------ servers

    private static File runDir(String name, String variable) {
        String dir = System.getenv(variable);
        return new File(dir != null && !dir.isEmpty() ? dir : "/tmp/anchor-" + name);
    }

    private static String read(File dir, String file, String fallback) throws IOException {
        File f = new File(dir, file);
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim() : fallback;
    }

    /** Starts a server by its script unless its port is already open. */
    private static void startScript(String name, int port) throws Exception {
        if (!portOpen(port)) {
            script(name, "start");
            // what this JVM started it stops when it ends (the tests, the README's start)
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    script(name, "stop");
                } catch (Exception e) {
                    System.err.println(e);
                }
            }));
        }
    }

    private static boolean portOpen(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 300);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** stubs/NAME/NAME.sh with the arguments; fails unless it exits 0 within a minute. */
    private static void script(String name, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add("bash");
        command.add(new File(BASE, "stubs/" + name + "/" + name + ".sh").getPath());
        for (String a : args) {
            command.add(a);
        }
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
            throw new IOException(name + ".sh " + String.join(" ", args) + " failed: " + out);
        }
    }

    /**
     * The servers' certificates into the trust store the JVM was told to use. The back end's key store is made
     * here (by its own Tls class), next to the trust store, so that its certificate is known before it starts.
     */
    private static String trustStore() {
        String path = System.getProperty("javax.net.ssl.trustStore");
        if (path == null) {
            throw new IllegalStateException("javax.net.ssl.trustStore is not set (pom.xml, Surefire's argLine)");
        }
        return path;
    }

    private static void writeTrustStore(Certificate speedTest) throws Exception {
        String path = trustStore();
        File keys = new File(new File(path).getAbsoluteFile().getParentFile(), "backend-standin.p12");
        keys.getParentFile().mkdirs();
        System.setProperty("backend.keystore", keys.getPath());
        Constructor<?> tls = Class.forName("backend.Tls").getDeclaredConstructor(String.class);
        tls.setAccessible(true);
        Object identity = tls.newInstance(keys.getPath());
        Field certificate = identity.getClass().getDeclaredField("certificate");
        certificate.setAccessible(true);

        File xmpp = runDir("xmpp", "XMPP_RUN");
        File[] pem = {new File(xmpp, "certs/" + read(xmpp, "domain", "localhost") + ".crt"),
                new File(runDir("sip", "SIP_RUN"), "certs/sip.crt")};
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        Certificate backend = (Certificate) certificate.get(identity);
        store.setCertificateEntry("backend", backend);
        store.setCertificateEntry("speedtest", speedTest);
        System.setProperty(KMS_PIN, pin(backend));
        System.setProperty(SPEED_TEST_PIN, pin(speedTest));
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        for (File f : pem) {
            try (InputStream in = new FileInputStream(f)) {
                store.setCertificateEntry(f.getParentFile().getParentFile().getName() + "-" + f.getName(),
                        factory.generateCertificate(in));
            }
        }
        String password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit");
        try (OutputStream out = new FileOutputStream(path)) {
            store.store(out, password.toCharArray());
        }
    }

    /** The certificate's key as CertificatePinner pins it: Base64 of the SHA-256 of the encoded key. */
    private static String pin(Certificate certificate) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(certificate.getPublicKey().getEncoded()));
    }
}
