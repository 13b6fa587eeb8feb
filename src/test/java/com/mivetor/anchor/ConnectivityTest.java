package com.mivetor.anchor;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.mivetor.anchor.utils.CertificatePinner;
import com.mivetor.anchor.views.ConnectivityActivity;
import com.mivetor.anchor.views.sqrActivities.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import unnamed.NetworkQuality;
import unnamed.QualityMonitor;

import static com.mivetor.anchor.Screens.string;
import static com.mivetor.anchor.Screens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {

    /**
     * From the settings tab of an account signed in and registered for calls, the screen runs its checks in
     * turn by itself: the internet row shows the grade QualityMonitor computed from the test image's download
     * (the speed-test stand-in), then the back end reports the services running, the key server's address
     * answers and the SIP heartbeat goes out, so the services row shows them online, and then the network row
     * shows the NAT answer of the STUN tests against the TURN server.
     */
    @Test
    public void checksRunInTurnFromTheSettingsTab() {
        Calls.logIn();
        RootActivity root = SignedIn.settingsTab();
        Screens.tap(root, R.id.f_settings_tv_connectivity);
        ConnectivityActivity screen = Screens.next(root, ConnectivityActivity.class);

        Hosts.waitFor("the internet check", 60,
                () -> screen.findViewById(R.id.internetConnectionCheckImage).getVisibility() == View.VISIBLE);
        NetworkQuality quality = QualityMonitor.getInstance().getQuality();
        assertNotEquals(NetworkQuality.UNKNOWN, quality);
        boolean slow = quality == NetworkQuality.POOR || quality == NetworkQuality.MODERATE;
        assertEquals(string(slow ? R.string.internetConnectionSlow : R.string.good), text(screen, R.id.internetConnectionCheckText));
        int[] grades = {R.string.networkQualityPoor, R.string.networkQualityModerate, R.string.networkQualityGood, R.string.networkQualityExcellent};
        assertEquals(string(grades[quality.ordinal()]), details(screen, R.id.internetConnectionCheckText));

        Hosts.waitFor("the services check", 60,
                () -> screen.findViewById(R.id.ceerusServicesCheckImage).getVisibility() == View.VISIBLE);
        assertEquals(string(R.string.online), text(screen, R.id.ceerusServicesCheckText));
        assertEquals("The following services are reported online: KMS: yes. SIP: yes. TURN: yes. XMPP: yes. "
                + "Additionally, the KMS server was successfully reached, and the SIP server was successfully reached.",
                details(screen, R.id.ceerusServicesCheckText));

        Hosts.waitFor("the network check", 120,
                () -> screen.findViewById(R.id.networkCompatibilityCheckImage).getVisibility() == View.VISIBLE);
        assertEquals(string(R.string.good), text(screen, R.id.networkCompatibilityCheckText));
        assertEquals("Your network has open access to the internet.", details(screen, R.id.networkCompatibilityCheckText));
    }

    /**
     * A speed-test server whose key is not pinned: every download stops at the pin check, the quality stays
     * unknown through the retries, and the screen shows the check failed and the later checks not run. The
     * support e-mail works from there.
     */
    @Test
    public void unpinnedSpeedTestServerFailsTheInternetCheck() {
        Hosts.start();
        List<String> pins = ReflectionHelpers.getStaticField(CertificatePinner.class, "pinnedHashes");
        pins.remove(System.getProperty(Hosts.SPEED_TEST_PIN));
        ConnectivityActivity screen = Robolectric.buildActivity(ConnectivityActivity.class).setup().get();
        Hosts.waitFor("the internet check", 60,
                () -> screen.findViewById(R.id.internetConnectionCheckImage).getVisibility() == View.VISIBLE);

        for (int row : new int[]{R.id.internetConnectionCheckText, R.id.ceerusServicesCheckText, R.id.networkCompatibilityCheckText}) {
            assertEquals(string(R.string.unableToRegister), text(screen, row));
        }
        assertEquals(string(R.string.networkQualityUnknown), details(screen, R.id.internetConnectionCheckText));

        screen.findViewById(R.id.contactSupport).performClick();
        Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{string(R.string.ceerusSupportEmail)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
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
