/*
 * Stand-in for the app's back end (api.backend.example / messaging.example) and its speed-test
 * server (connectivity-test.example), which can't be had here. Part of the local test servers in
 * this folder; see BackendServer and SpeedTestServer.
 */
package backend;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The server's own TLS identity: a self-signed RSA certificate made by the JDK's keytool, naming
 * both back-end hosts plus localhost and 127.0.0.1 (or the names given), so a client that trusts
 * this one certificate passes the normal chain and host-name checks.
 */
final class Tls {
    static final String ALIAS = "backend";
    static final char[] PASSWORD = "backend-standin".toCharArray();
    static final String SAN = "dns:api.backend.example,dns:messaging.example,dns:localhost,ip:127.0.0.1";

    final KeyStore keyStore;
    final X509Certificate certificate;

    /**
     * Loads the PKCS12 key store at {@code path} if it exists, else creates it there. With a null
     * path a fresh key store is made in a temporary file that is deleted on exit.
     */
    Tls(String path) throws Exception {
        this(path, "CN=api.backend.example, O=Back-end stand-in", SAN);
    }

    /** The same for a server of other names: its subject (dname) and keytool's SAN list. */
    Tls(String path, String dname, String san) throws Exception {
        File file;
        if (path != null && !path.isEmpty()) {
            file = new File(path);
        } else {
            file = File.createTempFile("backend-standin", ".p12");
            file.deleteOnExit();
            file.delete(); // keytool refuses to write into an existing empty file
        }
        if (!file.exists()) generate(file, dname, san);
        keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, PASSWORD);
        }
        certificate = (X509Certificate) keyStore.getCertificate(ALIAS);
    }

    private static void generate(File file, String dname, String san) throws IOException, InterruptedException {
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process p = new ProcessBuilder(List.of(keytool, "-genkeypair", "-alias", ALIAS,
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", dname,
                "-ext", "SAN=" + san,
                "-keystore", file.getPath(), "-storetype", "PKCS12",
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD)))
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0 || !file.exists()) throw new IOException("keytool failed: " + out);
    }

    SSLContext sslContext() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** Writes the certificate as DER when the name ends in ".der", else as PEM. */
    void writeCertificate(File out) throws Exception {
        byte[] der = certificate.getEncoded();
        if (out.getName().toLowerCase().endsWith(".der")) {
            Files.write(out.toPath(), der);
        } else {
            String pem = "-----BEGIN CERTIFICATE-----\n"
                    + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der)
                    + "\n-----END CERTIFICATE-----\n";
            Files.write(out.toPath(), pem.getBytes(StandardCharsets.US_ASCII));
        }
    }
}
