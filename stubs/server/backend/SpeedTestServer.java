/*
 * Stand-in for the connectivity check's speed-test server (connectivity-test.example), which can't
 * be had here. An HTTPS server on the JDK's com.sun.net.httpserver that serves the test image
 * ConnectivityActivity downloads, a plain JPEG made when it starts:
 *   GET /img/security-bg-fixed-01.jpg -> 200 image/jpeg; any other path -> 404
 * It counts the bytes of the image it sends and tells a listener the running total as it sends
 * them (the tests' harness hands that total to the app as the bytes the device received).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.cert.X509Certificate;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongConsumer;

import javax.imageio.ImageIO;

public final class SpeedTestServer {

    static final String PATH = "/img/security-bg-fixed-01.jpg";
    private static final int CHUNK = 16 * 1024;

    private final Tls tls;
    private final AtomicLong sent = new AtomicLong();
    private volatile LongConsumer sentListener = total -> { };
    private byte[] image;

    /** The identity in the PKCS12 key store at keystore (made there if missing), for connectivity-test.example. */
    public SpeedTestServer(String keystore) throws Exception {
        tls = new Tls(keystore, "CN=connectivity-test.example, O=Speed-test stand-in", "dns:connectivity-test.example");
    }

    /** The server's self-signed certificate. */
    public X509Certificate getCertificate() {
        return tls.certificate;
    }

    /** Told the total of image bytes sent so far, after each part of a download. */
    public void setSentListener(LongConsumer listener) {
        sentListener = listener;
    }

    /** Makes the image and starts on 127.0.0.1:port (until the JVM ends). */
    public void start(int port) throws Exception {
        // 800x600 of random grey: a photograph's size, as JPEG compresses noise little
        BufferedImage picture = new BufferedImage(800, 600, BufferedImage.TYPE_BYTE_GRAY);
        byte[] pixels = new byte[800 * 600];
        new Random(1).nextBytes(pixels);
        picture.getRaster().setDataElements(0, 0, 800, 600, pixels);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(picture, "jpg", jpeg);
        image = jpeg.toByteArray();

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls.sslContext()));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("[speedtest] listening on https://127.0.0.1:" + port + PATH + " (" + image.length + " bytes)");
    }

    private void handle(HttpExchange ex) throws IOException {
        try (HttpExchange exchange = ex) {
            if (!exchange.getRequestMethod().equals("GET") || !exchange.getRequestURI().getPath().equals(PATH)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            exchange.sendResponseHeaders(200, image.length);
            OutputStream out = exchange.getResponseBody();
            for (int at = 0; at < image.length; at += CHUNK) {
                int n = Math.min(CHUNK, image.length - at);
                out.write(image, at, n);
                out.flush();
                sentListener.accept(sent.addAndGet(n));
            }
        }
    }
}
