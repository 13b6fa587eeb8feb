package com.mivetor.anchor;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.mivetor.anchor.utils.CertificatePinner;
import com.mivetor.anchor.views.ConnectivityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import static com.mivetor.anchor.Screens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {

    /**
     * The internet check downloads its test image from connectivity-test.example, here a server on
     * this machine (stubs/hosts) whose certificate the device trusts but whose key is none of the
     * pinned ones (Hosts writes the trust store): every download stops at the pin check, before the request, the quality stays
     * unknown through the 10 retries, and the screen shows the check failed and the later checks not
     * run. The details dialog and the support e-mail work from there.
     */
    @Test
    public void internetCheckShowsThePinFailure() throws Exception {
        Hosts.start();
        KeyStore identity = LocalTls.speedTestIdentity();
        AtomicInteger handshakes = new AtomicInteger();
        AtomicInteger requests = new AtomicInteger();
        ExecutorService threads = Executors.newCachedThreadPool();
        try (SSLServerSocket server = LocalTls.server(identity, 443)) {
            threads.submit(() -> {
                while (!server.isClosed()) {
                    SSLSocket peer = (SSLSocket) server.accept();
                    threads.submit(() -> {
                        try (SSLSocket s = peer; InputStream in = s.getInputStream()) {
                            s.startHandshake();
                            handshakes.incrementAndGet();
                            if (in.read() != -1) {
                                requests.incrementAndGet();
                            }
                        }
                        return null;
                    });
                }
                return null;
            });

            ConnectivityActivity screen = Robolectric.buildActivity(ConnectivityActivity.class).setup().get();
            Hosts.waitFor("the internet check", 120,
                    () -> screen.findViewById(R.id.internetConnectionCheckImage).getVisibility() == View.VISIBLE);

            assertEquals(11, handshakes.get());
            assertEquals(0, requests.get());
            // What stopped each download: the connection is trusted, its key is not pinned.
            HttpsURLConnection probe = (HttpsURLConnection) new URL("https://connectivity-test.example/img/security-bg-fixed-01.jpg").openConnection();
            probe.connect();
            try {
                CertificatePinner.verifyConnectionPins(probe);
                fail();
            } catch (SSLPeerUnverifiedException expected) {
                assertTrue(expected.getMessage().startsWith("Certificate pinning failure"));
            }
            probe.disconnect();
            assertEquals(screen.getString(R.string.unableToRegister), text(screen, R.id.internetConnectionCheckText));
            assertEquals(screen.getString(R.string.unableToRegister), text(screen, R.id.ceerusServicesCheckText));
            assertEquals(screen.getString(R.string.unableToRegister), text(screen, R.id.networkCompatibilityCheckText));

            assertEquals(screen.getString(R.string.networkQualityUnknown), details(screen, R.id.internetConnectionCheckText));

            screen.findViewById(R.id.contactSupport).performClick();
            Intent chooser = shadowOf(screen).getNextStartedActivity();
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertArrayEquals(new String[]{screen.getString(R.string.ceerusSupportEmail)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        } finally {
            threads.shutdownNow();
        }
    }

    /**
     * The services and network checks, which the screen runs only after a passed internet check (it
     * can't pass here, see above: the screen's own next step, checkServices, is called). For a
     * signed-in account registered for calls the back end reports its services running, the key
     * server's address answers and the SIP heartbeat goes out, so the screen shows them online and
     * goes on to the STUN tests against the TURN server, whose NAT answer it shows.
     */
    @Test
    public void servicesAndNetworkCompatibility() throws Exception {
        Calls.logIn();
        ConnectivityActivity screen = Robolectric.buildActivity(ConnectivityActivity.class).setup().get();
        Hosts.waitFor("the internet check", 120,
                () -> screen.findViewById(R.id.internetConnectionCheckImage).getVisibility() == View.VISIBLE);

        Method checkServices = ConnectivityActivity.class.getDeclaredMethod("checkServices");
        checkServices.setAccessible(true);
        checkServices.invoke(screen);
        Hosts.waitFor("the services check", 60,
                () -> screen.findViewById(R.id.ceerusServicesCheckImage).getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.online), text(screen, R.id.ceerusServicesCheckText));
        assertEquals("The following services are reported online: KMS: yes. SIP: yes. TURN: yes. XMPP: yes. "
                + "Additionally, the KMS server was successfully reached, and the SIP server was successfully reached.",
                details(screen, R.id.ceerusServicesCheckText));

        Hosts.waitFor("the network check", 120,
                () -> screen.findViewById(R.id.networkCompatibilityCheckImage).getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.good), text(screen, R.id.networkCompatibilityCheckText));
        assertEquals("Your network has open access to the internet.", details(screen, R.id.networkCompatibilityCheckText));
    }

    /** Taps the row's text and reads the details dialog it opens. */
    private static String details(ConnectivityActivity screen, int id) {
        screen.findViewById(id).performClick();
        Hosts.waitFor("the details", 5, () -> screen.getSupportFragmentManager().findFragmentByTag("ConfirmationDF") != null
                && ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("ConfirmationDF")).getDialog() != null);
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("ConfirmationDF");
        String message = ((TextView) dialog.getDialog().findViewById(R.id.d_confirmation_tv_message)).getText().toString();
        dialog.dismissAllowingStateLoss();
        Hosts.waitFor("the details closed", 5, () -> screen.getSupportFragmentManager().findFragmentByTag("ConfirmationDF") == null);
        return message;
    }
}
