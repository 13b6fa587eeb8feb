/*
 * Robolectric tests that drive the app's SIP calling against the SIP and back-end servers on this
 * machine, with a SipPeer as the other party. Each test logs a fresh account in through
 * Calls.logIn, which starts ConnectionService and returns only once the app is registered. The
 * test then works the screens and polls with Hosts.waitFor until the servers, the peer or the UI
 * reach the expected state. Private app state is read by reflection through Calls.field. The peer
 * field is shared with closePeer, so a peer is closed even when an assertion fails.
 */
package com.mivetor.anchor;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.mivetor.anchor.connection.ConnectionManager;
import com.mivetor.anchor.views.sqrActivities.CallActivity;
import com.mivetor.anchor.views.sqrActivities.RootActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import unnamed.CallHistoryEntry2;
import unnamed.CallLogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Calls between the app's user, logged in to the servers on this machine, and a SIP phone of
 * another user ({@link SipPeer}): registration, outgoing and incoming calls with their media, the
 * in-call controls and the answers that end a call early.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

    /**
     * Set only by tests that need a second party; the registration test leaves it null.
     */
    private SipPeer peer;

    @After
    public void closePeer() {
        // The null check covers tests that never created a peer.
        if (peer != null) {
            peer.close();
        }
    }

    /** Log-in registers at the SIP server (after the STUN discovery of the ports); log-out unregisters. */
    @Test
    public void registersAtLogInAndUnregistersAtLogOut() throws Exception {
        String user = Calls.logIn();

        String binding = Calls.sipBinding(user);
        // The bound contact must carry the SIP port that the STUN discovery chose, read from the
        // call manager's private stunTests field.
        int sipPort = ((com.mivetor.anchor.network.StunTests) Calls.field(Calls.callManager(), "stunTests")).getSipPort();
        assertTrue(binding, binding.contains("Address: sip:" + user + "@127.0.0.1:" + sipPort + ";transport=tls"));
        // Expires is cut out of the binding text with a regex; the lower bound allows for seconds
        // that pass between registering and this query.
        int expires = Integer.parseInt(binding.replaceAll("(?s).*Expires: (\\d+).*", "$1"));
        assertTrue("expires " + expires, expires > 1700 && expires <= 1800);
        assertTrue(binding, binding.contains("Reg-Id: 1"));
        Object sip = Calls.field(Calls.callManager(), "sipManager");
        // Registration must leave both the refresh timer and the heartbeat thread running.
        assertTrue("refresh timer", Calls.field(sip, "refreshTimer") != null);
        assertTrue("heartbeat", ((Thread) Calls.field(sip, "heartbeatThread")).isAlive());
        // The refresh the timer runs at 90 % of the 1800 s: the same registration (Call-ID) again, answered.
        String callId = binding.replaceAll("(?s).*Call-ID: (\\S+).*", "$1");
        // The task is a non-public inner class whose constructor takes its SipManager; running it
        // directly avoids waiting the 1620 s the timer would.
        java.lang.reflect.Constructor<?> refresh = Class.forName("com.mivetor.anchor.sip.SipManager$RegistrationRefreshTask").getDeclaredConstructor(sip.getClass());
        refresh.setAccessible(true);
        ((Runnable) refresh.newInstance(sip)).run();
        // The refresh is seen once the binding's CSeq rises above 2.
        Hosts.waitFor("the refreshed binding", 10, () -> Integer.parseInt(Calls.sipBinding(user).replaceAll("(?s).*CSeq: (\\d+).*", "$1")) > 2);
        // An unchanged Call-ID shows that the refresh renewed the old registration and did not
        // create a new one.
        assertTrue(Calls.sipBinding(user).contains("Call-ID: " + callId));

        RootActivity root = SignedIn.settingsTab();
        // Signing out opens a confirmation dialog tagged ConfirmationDF, which must be answered
        // yes before anything is sent.
        root.findViewById(R.id.toolbarSignOut).performClick();
        Screens.idle(500);
        DialogFragment confirm = (DialogFragment) root.getSupportFragmentManager().findFragmentByTag("ConfirmationDF");
        Screens.tap(confirm.getDialog().findViewById(R.id.d_confirmation_tv_yes));
        Screens.idle(500);
        // Throws unless the app asked Android to stop ConnectionService, then destroys it, since
        // Robolectric does not destroy it on its own.
        Calls.stopConnectionService();
        // Unregistration is asynchronous; an empty binding means the server dropped the contact.
        Hosts.waitFor("unregistered", 20, () -> Calls.sipBinding(user).isEmpty());
        assertEquals(ConnectionManager.ConnectionState.DISCONNECTED, ConnectionManager.getState());
    }

    /**
     * From the Contacts tab: the subscription is checked first (unpaid: the payment message), then
     * the call rings at the peer, is answered, frames pass both ways, the controls work, the
     * peer's video shows, the end button hangs up, and the call is logged.
     */
    @Test
    public void outgoingCallFromContacts() throws Exception {
        peer = Calls.peer();
        // Contacts come as name and number pairs, so row 0 of the Contacts tab is the peer.
        String user = Calls.logIn("Pat Peer", peer.user);
        // Replaces the silent instant microphone with a tone paced in real time, so audio frames
        // actually flow.
        Calls.microphone();
        RootActivity root = SignedIn.root();

        Calls.tapContact(root, 0);
        root.findViewById(R.id.fabCallNonSubscriberContacts).performClick();
        // The new account is unpaid, so the first attempt must stop at the payment dialog;
        // paymentRequired also closes that dialog.
        assertTrue("unpaid: payment required", Calls.paymentRequired(root));

        Hosts.setPaying(user, true);
        // The menu is gone after the dialog, so the contact is tapped again once the account is
        // paying.
        Calls.tapContact(root, 0);
        root.findViewById(R.id.fabCallNonSubscriberContacts).performClick();
        assertFalse(Calls.paymentRequired(root));
        CallActivity call = Calls.next(root, CallActivity.class);
        // Must be wired before media starts, or the first played frames go uncounted.
        AtomicInteger played = Calls.countPlayedFrames(call);
        TextView status = call.findViewById(R.id.callStatus);

        peer.awaitInvite();
        peer.ring();
        // remoteRinging is private to CallActivity and becomes true after the peer's ringing
        // response.
        Hosts.waitFor("ringing", 10, () -> Calls.<Boolean>field(call, CallActivity.class, "remoteRinging"));
        peer.answer();
        Hosts.waitFor("established", 20, () -> status.getText().toString().equals(call.getString(R.string.established)));
        assertEquals(View.VISIBLE, call.findViewById(R.id.timer).getVisibility());

        // More than 20 frames on each side proves the peer received audio and the screen played
        // audio.
        Hosts.waitFor("frames both ways", 30, () -> peer.audioFramesIn.get() > 20 && played.get() > 20);

        AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
        // Each control toggles: the left button mutes and unmutes, the middle one turns on the
        // speaker and the right one turns on the camera.
        Calls.press(call, R.id.leftButton);
        assertTrue("muted", audio.isMicrophoneMute());
        Calls.press(call, R.id.leftButton);
        assertFalse("unmuted", audio.isMicrophoneMute());
        Calls.press(call, R.id.middleButton);
        assertTrue("speaker", audio.isSpeakerphoneOn());
        Calls.press(call, R.id.rightButton);
        assertTrue("own camera on", Calls.callManager().isCameraEnabled());
        // Each fake preview frame is 176*144*3/2 = 38016 bytes; the peer must count exactly 3.
        Calls.cameraFrames(call, 3);
        Hosts.waitFor("our video at the peer", 10, () -> peer.videoFramesIn.get() == 3);

        peer.cameraOn = true;
        // The contact name is hidden only when the peer's video is shown.
        Hosts.waitFor("the peer's video", 20, () -> call.findViewById(R.id.contactName).getVisibility() == View.INVISIBLE);
        peer.cameraOn = false;
        Calls.press(call, R.id.rightButton);
        assertFalse("own camera off", Calls.callManager().isCameraEnabled());

        Calls.press(call, R.id.endButton);
        // The end button must send BYE to the peer before the screen closes.
        peer.expect("BYE");
        Hosts.waitFor("the call screen to close", 10, call::isFinishing);

        CallLogger log = SignedIn.get("callLogger");
        Hosts.waitFor("the call in the log", 10, () -> log.getEntries().size() == 1);
        CallHistoryEntry2 entry = log.getEntries().get(0);
        assertEquals(CallHistoryEntry2.EventType.OUTGOING_CALL, entry.getEventType());
        assertEquals(peer.user, entry.getRemoteContact().getNumber());
        ((ViewPager) root.findViewById(R.id.pager)).setCurrentItem(1, false);
        // Pager item 1 holds the list that CallHistoryTest.rows reads; its first row joins the
        // name and the outgoing label with "|", followed by "(".
        assertTrue(CallHistoryTest.rows(root).get(0).startsWith("Pat Peer|" + root.getString(R.string.call_type_outgoing) + " ("));
    }

    /** The peer calls: the screen rings, answers with video, media flows, the peer hangs up. */
    @Test
    public void incomingCallAnsweredWithVideo() throws Exception {
        peer = Calls.peer();
        // No contacts are given, so the incoming screen shows the caller's bare number.
        String user = Calls.logIn();
        Calls.microphone();

        peer.call(user);
        Hosts.waitFor("the call screen", 20, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // A null source takes the activity the application started, since the call came from the
        // network.
        CallActivity call = Calls.next(null, CallActivity.class);
        AtomicInteger played = Calls.countPlayedFrames(call);
        TextView status = call.findViewById(R.id.callStatus);
        // The app must answer the INVITE with 180 before it shows the incoming state.
        peer.expect("180");
        Screens.idle(100);
        assertEquals(call.getString(R.string.incoming), status.getText().toString());
        assertTrue("vibrates", shadowOf((Vibrator) call.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals(peer.user, ((TextView) call.findViewById(R.id.contactNumber)).getText().toString());

        Calls.press(call, R.id.rightButton);
        peer.awaitAnswer();
        Hosts.waitFor("established", 20, () -> status.getText().toString().equals(call.getString(R.string.established)));
        assertTrue("own camera on", Calls.callManager().isCameraEnabled());
        Hosts.waitFor("frames both ways", 30, () -> peer.audioFramesIn.get() > 20 && played.get() > 20);

        // A hang-up from the peer alone must close the screen and log the call as incoming.
        peer.hangUp();
        Hosts.waitFor("the call screen to close", 10, call::isFinishing);
        CallLogger log = SignedIn.get("callLogger");
        Hosts.waitFor("the call in the log", 10, () -> log.getEntries().size() == 1);
        assertEquals(CallHistoryEntry2.EventType.INCOMING_CALL, log.getEntries().get(0).getEventType());
    }

    /** Forbidden, busy, declined, unanswered and unknown callees, and a rejected incoming call, each end with the screen's message. */
    @Test
    public void refusedCallsShowTheScreensMessages() throws Exception {
        peer = Calls.peer();
        String user = Calls.logIn("Pat Peer", peer.user);
        Context app = RuntimeEnvironment.getApplication();

        CallActivity forbidden = Calls.dial(peer.user);
        peer.awaitInvite();
        // A 403 before any ringing produces a toast without the contact's name.
        peer.refuse(403);
        Hosts.waitFor("the call screen to close", 20, forbidden::isFinishing);
        assertEquals(app.getString(R.string.unauthorisedCall), ShadowToast.getTextOfLatestToast());

        // The two arrays run in parallel: 486 maps to busy, 603 to rejected and 408 to timeout,
        // and each toast is prefixed with the contact's name.
        int[] codes = {486, 603, 408};
        int[] messages = {R.string.userXBusyReceived, R.string.userXRejectedCall, R.string.userXTimeout};
        for (int i = 0; i < codes.length; i++) {
            CallActivity call = Calls.dial(peer.user);
            peer.awaitInvite();
            peer.ring();
            peer.refuse(codes[i]);
            Hosts.waitFor("the call screen to close", 20, call::isFinishing);
            assertEquals("Pat Peer " + app.getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }

        // A new number has no account, so the server itself refuses the call and no peer takes
        // part.
        CallActivity unknown = Calls.dial(Hosts.newNumber());
        Hosts.waitFor("the call screen to close", 20, unknown::isFinishing);
        assertEquals(app.getString(R.string.noSuchRemoteUser), ShadowToast.getTextOfLatestToast());

        peer.call(user);
        Hosts.waitFor("the call screen", 20, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        CallActivity incoming = Calls.next(null, CallActivity.class);
        peer.expect("180");
        // Ending a call that is still ringing rejects it, so the peer must receive 603.
        Calls.press(incoming, R.id.endButton);
        peer.expect("603");
        assertTrue(incoming.isFinishing());
    }
}
