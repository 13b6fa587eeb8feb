package com.mivetor.anchor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.mivetor.anchor.security.TrustManagerProvider;
import com.mivetor.anchor.views.MemorizingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CertificateDecisionTest {

    private final ExecutorService threads = Executors.newCachedThreadPool();

    /**
     * A TLS peer whose certificate nobody vouches for: the connection waits while the app asks
     * (MemorizingActivity); "Don't trust it" fails the handshake, "Trust it once" lets this
     * connection and the later ones of this run through, "Trust it" keeps the certificate, so a
     * fresh trust manager (as after a restart) connects without asking.
     */
    @Test
    public void theAnswerDecidesTheConnection() throws Exception {
        try (SSLServerSocket once = server("once"); SSLServerSocket always = server("always")) {
            Future<Boolean> rejected = connect(once);
            answer(DialogInterface.BUTTON_NEGATIVE);
            assertFalse(rejected.get(60, TimeUnit.SECONDS));

            Future<Boolean> onceOnly = connect(once);
            answer(DialogInterface.BUTTON_NEUTRAL);
            assertTrue(onceOnly.get(60, TimeUnit.SECONDS));
            assertTrue(connect(once).get(60, TimeUnit.SECONDS));
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

            Future<Boolean> kept = connect(always);
            answer(DialogInterface.BUTTON_POSITIVE);
            assertTrue(kept.get(60, TimeUnit.SECONDS));
            assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "certificateDecisions.keystore").exists());
            assertTrue(connect(always).get(60, TimeUnit.SECONDS));
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
        threads.shutdownNow();
    }

    /** Waits for the question, checks it names the peer, and answers it. */
    private static void answer(int button) throws InterruptedException {
        Intent ask = null;
        for (int i = 0; i < 300 && ask == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("the app asks", ask);
        assertEquals(MemorizingActivity.class.getName(), ask.getComponent().getClassName());
        Robolectric.buildActivity(MemorizingActivity.class, ask).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("CN=peer.example"));
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }


    /** Connects as the app's XMPP connection does: TLS with the trust managers of TrustManagerProvider. */
    private Future<Boolean> connect(SSLServerSocket server) throws Exception {
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManagerProvider().getTrustManagers(), new SecureRandom());
        threads.submit(() -> {
            try (SSLSocket peer = (SSLSocket) server.accept()) {
                peer.startHandshake();
            } catch (Exception ignored) {
            }
            return null;
        });
        return threads.submit(() -> {
            try (SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket("127.0.0.1", server.getLocalPort())) {
                socket.startHandshake();
                return true;
            } catch (Exception refused) {
                return false;
            }
        });
    }

    /** A TLS server on a free port with a new self-signed certificate. */
    private static SSLServerSocket server(String name) throws Exception {
        return LocalTls.server(LocalTls.selfSigned("peer.example, O=" + name, null), 0);
    }
}
