package com.mivetor.anchor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.mivetor.anchor.connection.ConnectionService;
import com.mivetor.anchor.sip.CallManager;
import com.mivetor.anchor.views.sqrActivities.CallActivity;
import com.mivetor.anchor.views.sqrActivities.RootActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sip.PeerUnavailableException;
import javax.sip.SipFactory;

import unnamed.AudioFrameListener;
import unnamed.AudioLevelListener;
import unnamed.CallController;
import unnamed.Contact;
import unnamed.ContactManager;
import unnamed.ContactPrefs;

import static org.robolectric.Shadows.shadowOf;
import static com.mivetor.anchor.Screens.idle;

/**
 * Call tests' session: a new account signed in on this device and logged in to the servers the
 * way the app restores a stored account (ConnectionService), which ends with the SIP registration;
 * the other party of a call is a {@link SipPeer}.
 */
final class Calls {

    private static ServiceController<ConnectionService> service;

    private Calls() {
    }

    /**
     * jain-sip keeps its stacks by name for the whole JVM, and a stack takes one listener: the SIP
     * stack an earlier app instance of this JVM (an earlier test) left would refuse this one's. It
     * is stopped and forgotten, so the app makes its own.
     */
    static void forgetSipStack() {
        try {
            Properties properties = new Properties();
            properties.setProperty("javax.sip.STACK_NAME", "anchorsip");
            SipFactory factory = SipFactory.getInstance();
            factory.createSipStack(properties).stop();
            factory.resetFactory();
        } catch (PeerUnavailableException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Android's part when the app stops the account's service: it is destroyed. */
    static void stopConnectionService() {
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        if (stopped == null || !stopped.getComponent().getClassName().equals(ConnectionService.class.getName())) {
            throw new AssertionError("the account's service was not stopped: " + stopped);
        }
        service.destroy();
    }

    /** A tap on the screen's button (ButterKnife takes one tap per turn of the main looper). */
    static void press(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle(100);
    }

    /** Taps the row of the Contacts tab at the position: its action menu opens. */
    static void tapContact(RootActivity root, int position) {
        RecyclerView list = root.findViewById(R.id.contactsListView);
        Hosts.waitFor("the contacts list", 10, () -> list.getAdapter() != null && list.getAdapter().getItemCount() > position);
        idle(500);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(500);
    }

    /**
     * Waits for the subscription check's answer on the root screen: the payment-required dialog
     * (unpaid: true, the dialog is closed) or a started call screen (false).
     */
    static boolean paymentRequired(RootActivity root) {
        Hosts.waitFor("the payment check", 10, () -> root.getSupportFragmentManager().findFragmentByTag("ConfirmationDF") != null
                || shadowOf(root).peekNextStartedActivity() != null);
        DialogFragment dialog = (DialogFragment) root.getSupportFragmentManager().findFragmentByTag("ConfirmationDF");
        if (dialog == null) {
            return false;
        }
        if (!((TextView) dialog.getDialog().findViewById(R.id.d_confirmation_tv_title)).getText().toString()
                .equals(root.getString(R.string.subscriptionExpiredTitle))) {
            throw new AssertionError("not the payment dialog");
        }
        dialog.dismiss();
        idle(100);
        return true;
    }

    /** The call screen for an outgoing call to number, as the tabs open it. */
    static CallActivity dial(String number) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallActivity.class);
        intent.putExtra("callState", CallActivity.CallDirection.OUTGOING.toString());
        intent.putExtra(Contact.ContactField.NUMBER.toString(), number);
        return Robolectric.buildActivity(CallActivity.class, intent).setup().get();
    }

    /** A new account, signed in and registered for calls, with the given contacts (name, number, ...). */
    static String logIn(String... contacts) {
        Hosts.start();
        String user = Hosts.newAccount(SignedIn.PASSWORD);
        forgetSipStack();
        SignedIn.as(user);
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<String> numbers = new ArrayList<>();
        for (int i = 0; i < contacts.length; i += 2) {
            AddressBook.add(contacts[i], contacts[i + 1], null);
            numbers.add(contacts[i + 1]);
        }
        if (!numbers.isEmpty()) {
            new ContactPrefs(context, user).savePreferredContacts(numbers);
            ((ContactManager) SignedIn.get("contactManager")).reload();
        }
        service = Robolectric.buildService(ConnectionService.class).create().startCommand(0, 1);
        Hosts.waitFor("SIP registration", 90, () -> callManager().isRegistered());
        return user;
    }

    /** A peer with an account of its own, registered at the SIP server. */
    static SipPeer peer() throws Exception {
        return peer(Hosts.newNumber());
    }

    /** A peer with an account for the given number. */
    static SipPeer peer(String number) throws Exception {
        Hosts.start();
        Hosts.backend("addAccount", number, "peer-pass");
        SipPeer peer = new SipPeer(number, "peer-pass");
        peer.register();
        return peer;
    }

    /** The activity that from started last (the application's last one when from is null), of the given class, set up. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = from != null ? shadowOf(from).getNextStartedActivity()
                : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Counts the audio frames the call screen is given as they are played: its call listener is
     * wrapped, so it still gets every call event.
     */
    static AtomicInteger countPlayedFrames(CallActivity screen) {
        AtomicInteger played = new AtomicInteger();
        Object wrapper = Proxy.newProxyInstance(Calls.class.getClassLoader(),
                new Class<?>[] {AudioLevelListener.class, AudioFrameListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onAudioFrame")) {
                        played.incrementAndGet();
                    }
                    return method.invoke(screen, args);
                });
        CallController calls = field(screen, CallActivity.class, "plHelper");
        calls.setCallListener((AudioLevelListener) wrapper);
        return played;
    }

    /** The camera of the call on the screen delivers preview frames (176x144, 4:2:0). */
    static void cameraFrames(CallActivity screen, int count) {
        Object calls = field(screen, CallActivity.class, "plHelper");
        Object video = field(field(calls, "mediaController"), "videoSession");
        Camera camera = field(video, "camera");
        for (int i = 0; i < count; i++) {
            shadowOf(camera).invokePreviewCallback(new byte[176 * 144 * 3 / 2]);
        }
    }

    /** The microphone hears a tone, in real time (Robolectric's default source answers at once, with silence). */
    static void microphone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++) {
                    audioData[offsetInShorts + i] = (short) (6000 * Math.sin(i * Math.PI / 20));
                }
                try {
                    Thread.sleep(sizeInShorts / 16);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInShorts;
            }
        });
    }

    static CallManager callManager() {
        return field(SignedIn.get("connectionManager"), "callManager");
    }

    static <T> T field(Object owner, String name) {
        return field(owner, owner.getClass(), name);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The SIP server's binding of the user ("" when it has none), asked over its control socket. */
    static String sipBinding(String user) {
        try {
            String run = System.getenv("SIP_RUN") != null ? System.getenv("SIP_RUN") : "/tmp/anchor-sip";
            Process p = new ProcessBuilder("kamcmd", "-s", "unix:" + new File(run, "kamailio_ctl"), "ul.lookup", "location", "s:" + user)
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor();
            return out.contains("Contact:") ? out : "";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
