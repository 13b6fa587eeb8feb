package com.mivetor.anchor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mivetor.anchor.connection.ConnectionManager;
import com.mivetor.anchor.connection.ConnectionService;
import com.mivetor.anchor.messagingPresence.MessagingFacade;
import com.mivetor.anchor.messagingPresence.XmppManager;
import com.mivetor.anchor.views.GroupSetupActivity;
import com.mivetor.anchor.views.MessageRecipientSelectionActivity;
import com.mivetor.anchor.views.adapters.ChatListAdapter;
import com.mivetor.anchor.views.sqrActivities.ChatRoomActivity;
import com.mivetor.anchor.views.sqrActivities.GroupChatActivity;
import com.mivetor.anchor.views.sqrActivities.RootActivity;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.ContactManager;
import unnamed.ContactPrefs;
import unnamed.MessagingController;
import unnamed.SettingsStore;

import static org.robolectric.Shadows.shadowOf;
import static com.mivetor.anchor.Screens.idle;
import static com.mivetor.anchor.Screens.tap;

/**
 * Chat tests' session: the app's user logged in to the servers with some contacts, and the other users as
 * {@link XmppPeer}s.
 */
final class Chat {

    static final String PASSWORD = SignedIn.PASSWORD;

    private static final Map<String, List<Map<String, Object>>> PUSHES = new HashMap<>();
    private static final List<ActivityController<?>> SCREENS = new ArrayList<>();

    private Chat() {
    }

    /** Logs the user in (stored account, ConnectionService) with the given contacts (name, number, ...). */
    static void logIn(String user, String... contacts) {
        SignedIn.as(user);
        Context context = RuntimeEnvironment.getApplication();
        ContactManager contactManager = SignedIn.get("contactManager");
        ArrayList<String> numbers = new ArrayList<>();
        for (int i = 0; i < contacts.length; i += 2) {
            contactManager.addContact(context, contacts[i], contacts[i + 1], null);
            numbers.add(contacts[i + 1]);
        }
        new ContactPrefs(context, user).savePreferredContacts(numbers);
        contactManager.connect(user);
        MessagingFacade facade = facade();
        facade.setContactList(numbers);
        // as LoginActivity starts it once the password is typed
        Intent login = new Intent(context, ConnectionService.class);
        login.putExtra("username", user);
        login.putExtra("password", PASSWORD);
        Robolectric.buildService(ConnectionService.class, login).create().startCommand(0, 1);
        Hosts.waitFor("log-in", 60, () -> ReflectionHelpers.getField(facade, "chatManager") != null
                && ConnectionManager.getState() == ConnectionManager.ConnectionState.CONNECTED);
        String domain = ((SettingsStore) SignedIn.get("settings")).getXmppDomain();
        Hosts.waitFor("roster", 30, () -> numbers.stream().allMatch(n -> facade.isInRoster(n, domain)));
    }

    /** Ends the test's session: its screens are left (paused, destroyed) and the user logs out of the servers. */
    static void end() {
        for (int i = SCREENS.size() - 1; i >= 0; i--) {
            ActivityController<?> screen = SCREENS.get(i);
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        SCREENS.clear();
        ((ConnectionManager) SignedIn.get("connectionManager")).disconnect();
        idle();
    }

    /** The user leaves the screen (back): it is paused, stopped and destroyed. */
    static void leave(Activity activity) {
        for (ActivityController<?> screen : SCREENS) {
            if (screen.get() == activity) {
                screen.pause().stop().destroy();
            }
        }
        idle();
    }

    /** Back from a screen started for a result: it closes and the screen under it gets its result. */
    static void back(Activity from, Activity to) {
        if (!from.isFinishing()) {
            from.onBackPressed();
        }
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        leave(from);
    }

    /** Starts the activity for the intent, as Android does, and keeps it to be ended by end(). */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        SCREENS.add(controller);
        T activity = controller.setup().get();
        idle();
        return activity;
    }

    /** The root screen after the log-in, on its Messages tab. */
    static RootActivity messagesTab() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RootActivity.class);
        intent.putExtra("NO_PIN", true);
        RootActivity root = start(RootActivity.class, intent);
        while (shadowOf(root).getNextStartedActivity() != null) {
            // the log-in's leftovers (PIN screen ...) are not followed
        }
        ((ViewPager) root.findViewById(R.id.pager)).setCurrentItem(2, false);
        idle();
        return root;
    }

    /** Messages tab → new message → Personal → the first contact: the chat with them, tutorial tapped away. */
    static ChatRoomActivity newChat(RootActivity root) {
        tap(root.findViewById(R.id.toolbarNewMessage));
        tap(dialogView(root, "NewMessageDF", R.id.d_new_message_tv_personal));
        MessageRecipientSelectionActivity pick = next(root, MessageRecipientSelectionActivity.class);
        RecyclerView contacts = pick.findViewById(R.id.a_mrs_rv);
        Hosts.waitFor("the contacts", 10, () -> contacts.getChildCount() > 0);
        contacts.getChildAt(0).performClick();
        ChatRoomActivity room = next(pick, ChatRoomActivity.class);
        dismissTutorial(room);
        return room;
    }

    /**
     * Messages tab → new message → Group → the name → the contacts with these names → Done: the group chat
     * that opens (its id is its extra "GroupChatId").
     */
    static GroupChatActivity createGroup(RootActivity root, String name, String... members) {
        tap(root.findViewById(R.id.toolbarNewMessage));
        tap(dialogView(root, "NewMessageDF", R.id.d_new_message_tv_group));
        ((EditText) dialogView(root, "CreateGroupChatDF", R.id.d_cgc_et)).setText(name);
        tap(dialogView(root, "CreateGroupChatDF", R.id.d_cgc_tv_confirm));
        GroupSetupActivity setup = next(root, GroupSetupActivity.class);
        for (String member : members) {
            pick(setup, member);
        }
        tap(setup.findViewById(R.id.toolbarDone));
        Hosts.waitFor("the group made", 30, () -> setup.isFinishing());
        GroupChatActivity chat = next(setup, GroupChatActivity.class);
        dismissTutorial(chat);
        return chat;
    }

    /** Taps the contact with the name in a contact picker (GroupSetupActivity). */
    static void pick(Activity picker, String name) {
        RecyclerView list = picker.findViewById(R.id.a_gs_rv);
        Hosts.waitFor(name + " in the list", 10, () -> rowNamed(list, name) != null);
        rowNamed(list, name).performClick();
        idle();
    }

    private static View rowNamed(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.l_csc_tv_name))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The XMPP domain of the server (stubs/xmpp/xmpp.sh writes it into its run directory). */
    static String domain() {
        String dir = System.getenv("XMPP_RUN");
        try {
            return new String(Files.readAllBytes(Paths.get(dir != null && !dir.isEmpty() ? dir : "/tmp/anchor-xmpp", "domain")),
                    StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return "localhost";
        }
    }

    /** Types the text into the chat's box and taps send. */
    static void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.chatRoomMessage)).setText(text);
        tap(chat.findViewById(R.id.chatRoomSend));
    }

    /** The chat's message list, once it shows something. */
    static ChatListAdapter messages(Activity chat) {
        RecyclerView list = chat.findViewById(R.id.chatRoomMessageBoard);
        Hosts.waitFor("the messages", 10, () -> list.getAdapter() != null);
        return (ChatListAdapter) list.getAdapter();
    }

    /** The row of the chat's message at the position. */
    static View row(Activity chat, int position) {
        RecyclerView list = chat.findViewById(R.id.chatRoomMessageBoard);
        Hosts.waitFor("message row " + position, 10, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The app's connection to the XMPP server breaks (its socket is closed under it). */
    static void breakConnection() throws Exception {
        Object session = ReflectionHelpers.getField(facade(), "sessionManager");
        XMPPTCPConnection connection = ((XmppManager) session).getConnection();
        ((Socket) ReflectionHelpers.getField(connection, "socket")).close();
    }

    /** The activity the given one started last, of the given class, set up. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, not " + intent);
        }
        return start(type, intent);
    }

    /** A view of the dialog fragment shown under the tag. */
    static View dialogView(FragmentActivity activity, String tag, int id) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (dialog == null || dialog.getDialog() == null) {
            throw new AssertionError("no dialog " + tag);
        }
        return dialog.getDialog().findViewById(id);
    }

    /** Taps away the first-time tutorial layer, if the screen shows one. */
    static void dismissTutorial(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content.getChildCount() > 1) {
            content.getChildAt(content.getChildCount() - 1).performClick();
            idle();
        }
    }

    static int rows(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** Every push the back end queued for the user so far. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> pushes(String user) {
        List<Map<String, Object>> all = PUSHES.computeIfAbsent(user, k -> new ArrayList<>());
        all.addAll((List<Map<String, Object>>) Hosts.backend("takePushes", user));
        return all;
    }

    static XmppPeer peer(String user) throws Exception {
        return new XmppPeer(user, PASSWORD, domain());
    }

    static MessagingFacade facade() {
        MessagingController controller = SignedIn.get("messagingController");
        try {
            Field f = MessagingController.class.getDeclaredField("messagingFacade");
            f.setAccessible(true);
            return (MessagingFacade) f.get(controller);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
