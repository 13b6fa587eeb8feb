package com.mivetor.anchor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/** TLS peers on this machine for tests: new self-signed certificates (by the JDK's keytool) and servers using them. */
final class LocalTls {

    static final char[] PASSWORD = "changeit".toCharArray();

    private LocalTls() {
    }

    /** A key store holding a new key pair "peer" with a self-signed certificate for cn (and the SAN, e.g. "dns:x.example", if not null). */
    static KeyStore selfSigned(String cn, String san) throws Exception {
        File file = File.createTempFile("peer", ".p12");
        file.delete();
        file.deleteOnExit();
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "peer", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=" + cn, "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", new String(PASSWORD)));
        if (san != null) {
            command.add("-ext");
            command.add("SAN=" + san);
        }
        Process keytool = new ProcessBuilder(command).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, PASSWORD);
        }
        return keys;
    }

    /** A TLS server socket with that identity on 127.0.0.1:port (0: any free port). */
    static SSLServerSocket server(KeyStore keys, int port) throws Exception {
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        return (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(port, 50, java.net.InetAddress.getByName("127.0.0.1"));
    }
}
