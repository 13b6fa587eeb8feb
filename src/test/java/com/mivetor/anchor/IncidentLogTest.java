package com.mivetor.anchor;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.mivetor.anchor.connection.ConnectionService;
import com.mivetor.anchor.security.KeyManager;
import com.mivetor.anchor.security.exception.MikeySakkeException;
import com.mivetor.anchor.views.IncidentLogActivity;
import com.mivetor.anchor.views.sqrActivities.LoginActivity;
import com.mivetor.anchor.views.sqrActivities.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IncidentLogTest {

    /** KeyManager's failed identity checks land in the incident log, newest first; a tap shows the details. */
    @Test
    public void failedIdentityChecksAreListedNewestFirst() {
        SignedIn.as("+4915100000020");
        KeyManager keys = new KeyManager();
        for (String peer : new String[]{"+4915100000021", "+4915100000022"}) {
            try {
                // "A" is not Base64: the message can't be read, so the peer's identity is not validated.
                keys.validateMikeyMessage(KeyManager.WrapperType.TEXT, "A", peer, false);
                fail();
            } catch (MikeySakkeException expected) {
            }
        }

        IncidentLogActivity log = open(2);
        RecyclerView list = log.findViewById(R.id.incident_log_recycler);
        assertEquals(2, list.getAdapter().getItemCount());
        TextView firstMessage = list.getChildAt(0).findViewById(R.id.incidentLogMessage);
        assertTrue(firstMessage.getText().toString().contains("+4915100000022"));

        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment details = (DialogFragment) log.getSupportFragmentManager().findFragmentByTag("ConfirmationDF");
        assertEquals("Failed to validate user's identity ",
                ((TextView) details.getDialog().findViewById(R.id.d_confirmation_tv_title)).getText().toString());
        String message = ((TextView) details.getDialog().findViewById(R.id.d_confirmation_tv_message)).getText().toString();
        assertTrue(message, message.contains("+4915100000022") && message.matches("(?s).*\\[\\d\\d:\\d\\d:\\d\\d \\d\\d/\\d\\d/\\d\\d\\]"));
    }

    /**
     * A user's first log-in on the login screen makes the user's key material, which the incident log
     * records naming the user; after signing out, the next log-in of the same user on this device loads
     * that material (no new key) and registers for calls again.
     */
    @Test
    public void keyMaterialIsMadeAtTheFirstLogInOnly() {
        Hosts.start();
        Calls.forgetSipStack();
        String user = Hosts.newAccount(SignedIn.PASSWORD);
        LoginActivity login = Screens.start();
        LogInTest.typeNumberAndPassword(login, user, SignedIn.PASSWORD);
        ServiceController<ConnectionService> service = LogInTest.acceptTermsAndConnect(login);
        Hosts.waitFor("the log-in", 60, login::isFinishing);
        List<String> first = messages(open(1));
        assertEquals(Arrays.asList("A new key material has been generated for [" + user + "@users.example]"), first);

        RootActivity root = SignedIn.settingsTab();
        Screens.tap(root, R.id.toolbarSignOut);
        Screens.tap(((DialogFragment) root.getSupportFragmentManager().findFragmentByTag("ConfirmationDF")).getDialog()
                .findViewById(R.id.d_confirmation_tv_yes));
        LoginActivity again = Screens.next(root, LoginActivity.class);
        service.destroy();   // Android's part: the sign-out stopped the account's service
        LogInTest.typeNumberAndPassword(again, user, SignedIn.PASSWORD);
        Robolectric.buildService(ConnectionService.class, Screens.service(ConnectionService.class)).create().startCommand(0, 1);
        Hosts.waitFor("the second log-in", 60, () -> again.isFinishing() && Calls.callManager().isRegistered());
        assertEquals(first, messages(open(1)));
    }

    /** The incident log screen, laid out once it shows at least the given number of rows. */
    private static IncidentLogActivity open(int rows) {
        IncidentLogActivity log = Robolectric.buildActivity(IncidentLogActivity.class).setup().get();
        RecyclerView list = log.findViewById(R.id.incident_log_recycler);
        for (int i = 0; i < 50 && list.getChildCount() < rows; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
        }
        return log;
    }

    private static List<String> messages(IncidentLogActivity log) {
        RecyclerView list = log.findViewById(R.id.incident_log_recycler);
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            messages.add(((TextView) list.getChildAt(i).findViewById(R.id.incidentLogMessage)).getText().toString());
        }
        return messages;
    }
}
