/*
 * Drives the app's one-to-one chat under Robolectric against hosts started for each test, with the
 * contact's side played by an XmppPeer logged in as that contact. Before each test two new
 * accounts are made. Each test logs the app in as the first account, with the second saved as the
 * contact "Bob". It then acts on the Messages tab, a ChatRoomActivity or a conversation row, and
 * polls with Hosts.waitFor until the views, adapters, notifications or the peer's received stanzas
 * match. The peer field is shared: logIn connects it only if still null, a test may close and null
 * it to take the contact offline, and logOut closes what is left before Chat.end.
 */
package com.mivetor.anchor;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivetor.anchor.utils.FontProvider;
import com.mivetor.anchor.views.MessageRecipientSelectionActivity;
import com.mivetor.anchor.views.adapters.ChatListAdapter;
import com.mivetor.anchor.views.sqrActivities.ChatRoomActivity;
import com.mivetor.anchor.views.sqrActivities.RootActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import unnamed.ChatMessage;
import unnamed.MessagingController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One-to-one chat and the Messages tab, between the app's user and Bob (another client). */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Account id from Hosts.newAccount, used both to log the app in and as the sender the peer's
     * checks expect.
     */
    private String alice;
    /**
     * The contact's account id; it also forms the notification tag (bob + " MESSAGE") and is the
     * chat subtitle when nobody is typing.
     */
    private String bob;
    /**
     * Connection logged in as the contact, or null while the contact is meant to be offline; tests
     * may close, null or replace it.
     */
    private XmppPeer peer;

    /**
     * Making new accounts before every test keeps messages, rooms and pushes of one test out of
     * the next.
     */
    @Before
    public void accounts() {
        Hosts.start();
        alice = Hosts.newAccount(Chat.PASSWORD);
        bob = Hosts.newAccount(Chat.PASSWORD);
    }

    /** Alice logs in with Bob as her contact, and Bob is online. */
    private void logIn() throws Exception {
        // The display name "Bob" passed here is what the toolbar and row assertions compare
        // against.
        Chat.logIn(alice, "Bob", bob);
        // A test that must have the peer connected before log-in sets it first, and this check
        // then keeps a second connection from being opened.
        if (peer == null) {
            peer = Chat.peer(bob);
        }
    }

    @After
    public void logOut() {
        // Null when a test closed the peer without reconnecting, or failed before connecting it.
        if (peer != null) {
            peer.close();
        }
        // Runs whether or not a peer was open, so the app's session always ends.
        Chat.end();
    }

    /** Messages tab → new message → Personal → Bob → type and send: Bob reads it, the row turns delivered. */
    @Test
    public void sendFromTheMessagesTab() throws Exception {
        logIn();
        RootActivity root = Chat.messagesTab();
        Screens.tap(root.findViewById(R.id.toolbarNewMessage));
        // The new-message dialog is a fragment tagged "NewMessageDF"; its Personal entry leads to
        // the recipient picker.
        Screens.tap(Chat.dialogView(root, "NewMessageDF", R.id.d_new_message_tv_personal));
        MessageRecipientSelectionActivity pick = Chat.next(root, MessageRecipientSelectionActivity.class);
        RecyclerView contacts = pick.findViewById(R.id.a_mrs_rv);
        // Both the adapter count and the laid-out child count must be 1, so the click below lands
        // on a real view that is the contact's row.
        Hosts.waitFor("Bob in the list", 10, () -> Chat.rows(contacts) == 1 && contacts.getChildCount() == 1);
        contacts.getChildAt(0).performClick();
        ChatRoomActivity room = Chat.next(pick, ChatRoomActivity.class);
        assertEquals("Bob", Chat.text(room, R.id.toolbarTitle));
        Chat.dismissTutorial(room);

        // Both this wait and the receipt wait below need the peer online, which logIn ensures.
        Chat.send(room, "Hello Bob");
        Hosts.waitFor("Bob reads it", 20, () -> peer.got("chat", alice, "Hello Bob"));
        // After sending, the input field must be cleared to "".
        assertEquals("", Chat.text(room, R.id.chatRoomMessage));
        ChatListAdapter list = Chat.messages(room);
        // The row only counts as delivered once the peer's receipt comes back, so the wait checks
        // the flag and not just the count.
        Hosts.waitFor("the receipt", 20, () -> list.getItemCount() == 1 && list.getItem(0).isDelivered());
        assertTrue(list.getItem(0).isOutgoing());
        assertEquals("Hello Bob", list.getItem(0).getContent());
        // Besides the chat stanza, the hosts must have recorded a push for the contact whose
        // notificationType is MESSAGE and whose from is the app user.
        Hosts.waitFor("the MESSAGE push to Bob", 10, () -> Chat.pushes(bob).stream()
                .anyMatch(p -> "MESSAGE".equals(p.get("notificationType")) && alice.equals(p.get("from"))));
    }

    /**
     * Bob writes while no chat is open: a notification, and a bold row with name, text, time and unread count;
     * the notification opens the chat, which clears it and marks the row read.
     */
    @Test
    public void incomingMessageIsNotifiedListedAndOpened() throws Exception {
        logIn();
        RootActivity root = Chat.messagesTab();
        // The message is sent while the Messages tab is open and no chat room is, which is the
        // case that raises a notification.
        peer.send(alice, "Hi Alice");
        NotificationManager notifications = (NotificationManager) root.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are keyed by the sender's id plus " MESSAGE" with id 0; the same key is
        // read below and must vanish once the chat is opened.
        Hosts.waitFor("the notification", 20, () -> shadowOf(notifications).getNotification(bob + " MESSAGE", 0) != null);
        RecyclerView list = root.findViewById(R.id.messagesListView);
        Hosts.waitFor("Bob's row", 10, () -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("Bob", Chat.text(row, R.id.l_mc_tv_name));
        assertEquals("Hi Alice", Chat.text(row, R.id.l_mc_tv_last_message));
        // One incoming message gives an unread count of "1".
        assertEquals("1", Chat.text(row, R.id.l_mc_tv_new_messages_count));
        assertFalse(Chat.text(row, R.id.l_mc_tv_time).isEmpty());
        FontProvider fonts = FontProvider.getInstance(root);
        // assertSame checks the bold Typeface instance FontProvider hands out, not just a style
        // flag.
        assertSame(fonts.getBoldTypeface(), ((TextView) row.findViewById(R.id.l_mc_tv_name)).getTypeface());

        Notification notification = shadowOf(notifications).getNotification(bob + " MESSAGE", 0);
        // Starting the notification's saved Intent directly does what tapping the notification
        // would.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        ChatRoomActivity room = Chat.start(ChatRoomActivity.class, open);
        ChatListAdapter messages = Chat.messages(room);
        Hosts.waitFor("the history", 10, () -> messages.getItemCount() == 1);
        assertEquals("Hi Alice", messages.getItem(0).getContent());
        Hosts.waitFor("the notification gone", 10, () -> shadowOf(notifications).getNotification(bob + " MESSAGE", 0) == null);
        // The row may be rebound while this polls, so child 0 is null-checked before its font and
        // unread count are read.
        Hosts.waitFor("the row read", 10, () -> list.getChildAt(0) != null
                && ((TextView) list.getChildAt(0).findViewById(R.id.l_mc_tv_name)).getTypeface() != fonts.getBoldTypeface()
                && list.getChildAt(0).findViewById(R.id.l_mc_tv_new_messages_count).getVisibility() != View.VISIBLE);
    }

    /**
     * Bob is offline, so no receipt comes: long-press copies, a tap toggles the time, reopening shows the
     * history, and tapping the status icon sends again; Bob gets it when he is back and the rows turn delivered.
     */
    @Test
    public void historyCopyTimestampAndResend() throws Exception {
        logIn();
        // Closing and nulling the peer takes the contact offline, so no receipts arrive, and
        // logOut won't close it a second time.
        peer.close();
        peer = null;
        RootActivity root = Chat.messagesTab();
        ChatRoomActivity room = Chat.newChat(root);
        Chat.send(room, "first");
        Chat.send(room, "second");
        ChatListAdapter list = Chat.messages(room);
        Hosts.waitFor("both shown", 10, () -> list.getItemCount() == 2);
        // With the contact offline the first message stays undelivered.
        assertFalse(list.getItem(0).isDelivered());

        // A long press copies the row's text. idle runs the queued main-thread work before the
        // clipboard and toast are read.
        Chat.row(room, 0).performLongClick();
        Screens.idle();
        ClipboardManager clipboard = (ClipboardManager) room.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("first", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(room.getString(R.string.copiedToClipboard), ShadowToast.getTextOfLatestToast());

        // The time-and-receipt area starts hidden, and each tap toggles it: GONE, then VISIBLE,
        // then GONE again.
        assertEquals(View.GONE, Chat.row(room, 0).findViewById(R.id.messageLayoutMessageTimeAndReceipt).getVisibility());
        Chat.row(room, 0).performClick();
        Screens.idle();
        assertEquals(View.VISIBLE, Chat.row(room, 0).findViewById(R.id.messageLayoutMessageTimeAndReceipt).getVisibility());
        Chat.row(room, 0).performClick();
        Screens.idle();
        assertEquals(View.GONE, Chat.row(room, 0).findViewById(R.id.messageLayoutMessageTimeAndReceipt).getVisibility());

        // Leaving and reopening from the conversation list checks that the history is reloaded
        // rather than kept in the old room.
        Chat.leave(room);
        RecyclerView conversations = root.findViewById(R.id.messagesListView);
        Hosts.waitFor("Bob's row", 10, () -> conversations.getChildCount() == 1);
        conversations.getChildAt(0).performClick();
        ChatRoomActivity again = Chat.next(root, ChatRoomActivity.class);
        ChatListAdapter history = Chat.messages(again);
        Hosts.waitFor("the history", 10, () -> history.getItemCount() == 2);
        // Items are in send order, so index 1 holds the later text.
        assertEquals("second", history.getItem(1).getContent());

        // The resend is tapped on the first row while the contact is still offline.
        Chat.row(again, 0).findViewById(R.id.messageLayoutStatus).performClick();
        // Reconnecting lets the contact receive what was held. "first" must arrive exactly twice
        // (the send and the resend) and "second" at least once.
        peer = Chat.peer(bob);
        Hosts.waitFor("Bob gets both, the first twice", 20, () -> Collections.frequency(peer.texts("chat", alice), "first") == 2
                && peer.got("chat", alice, "second"));
        // Receipts are checked on the reopened room's adapter, for both rows.
        Hosts.waitFor("both delivered", 20, () -> history.getItem(0).isDelivered() && history.getItem(1).isDelivered());
    }

    /** Bob's typing shows in his row and in the open chat; Alice's typing reaches Bob as chat states. */
    @Test
    public void typingIsShownBothWays() throws Exception {
        logIn();
        // An incoming message is needed first so that a conversation row exists to show typing in.
        peer.send(alice, "Are you there?");
        RootActivity root = Chat.messagesTab();
        RecyclerView list = root.findViewById(R.id.messagesListView);
        Hosts.waitFor("Bob's row", 20, () -> list.getChildCount() == 1);
        peer.typing(alice, true);
        Hosts.waitFor("typing in the row", 10, () -> list.getChildAt(0).findViewById(R.id.l_mc_tv_typing).getVisibility() == View.VISIBLE);
        assertEquals(root.getString(R.string.typing), Chat.text(list.getChildAt(0), R.id.l_mc_tv_typing));
        peer.typing(alice, false);
        // When typing stops, the indicator must hide and the last-message text must be visible
        // again in its place.
        Hosts.waitFor("the last message again", 10, () -> list.getChildAt(0).findViewById(R.id.l_mc_tv_typing).getVisibility() != View.VISIBLE
                && list.getChildAt(0).findViewById(R.id.l_mc_tv_last_message).getVisibility() == View.VISIBLE);

        list.getChildAt(0).performClick();
        ChatRoomActivity room = Chat.next(root, ChatRoomActivity.class);
        Chat.dismissTutorial(room);
        peer.typing(alice, true);
        // In the open chat the toolbar subtitle swaps to the typing string, then goes back to the
        // contact's id.
        Hosts.waitFor("typing in the title", 10, () -> room.getString(R.string.userIsTyping).equals(Chat.text(room, R.id.toolbarSubTitle)));
        peer.typing(alice, false);
        Hosts.waitFor("the number again", 10, () -> bob.equals(Chat.text(room, R.id.toolbarSubTitle)));

        ((EditText) room.findViewById(R.id.chatRoomMessage)).setText("I am writ");
        // Only setting text in the input is enough for the app to send a "composing" chat state,
        // which the peer records under kind "state".
        Hosts.waitFor("Bob sees Alice typing", 10, () -> peer.got("state", alice, "composing"));
    }

    /** The connection to the server breaks: the chat's input turns off and nothing can be sent. */
    @Test
    public void inputIsOffWhileDisconnected() throws Exception {
        logIn();
        RootActivity root = Chat.messagesTab();
        ChatRoomActivity room = Chat.newChat(root);
        // Checked as enabled first, so the later wait proves the break is what turned it off.
        assertTrue(room.findViewById(R.id.chatRoomMessage).isEnabled());
        Chat.breakConnection();
        // Both the message field and the send button must turn off.
        Hosts.waitFor("the input off", 10, () -> !room.findViewById(R.id.chatRoomMessage).isEnabled()
                && !room.findViewById(R.id.chatRoomSend).isEnabled());
    }

    /** Bob wrote while Alice was logged out: she gets it at log-in, listed and notified. */
    @Test
    public void messageSentWhileLoggedOutArrivesAtLogIn() throws Exception {
        // The peer connects and sends before the app logs in, and logIn then keeps this
        // connection.
        peer = Chat.peer(bob);
        peer.send(alice, "While you were away");
        logIn();
        RootActivity root = Chat.messagesTab();
        RecyclerView list = root.findViewById(R.id.messagesListView);
        Hosts.waitFor("Bob's row", 20, () -> list.getChildCount() == 1);
        assertEquals("While you were away", Chat.text(list.getChildAt(0), R.id.l_mc_tv_last_message));
        NotificationManager notifications = (NotificationManager) root.getSystemService(Context.NOTIFICATION_SERVICE);
        // No wait is needed here, because the row wait above already let the log-in sync finish.
        assertNotNull(shadowOf(notifications).getNotification(bob + " MESSAGE", 0));
        // The app must send the peer a receipt for the message it got at log-in.
        Hosts.waitFor("Bob's receipt", 10, () -> peer.received.stream().anyMatch(r -> r.kind.equals("receipt")));
    }

    /** Long-press on a conversation asks first; Yes deletes it from the list and the store. */
    @Test
    public void deleteAConversationAfterConfirming() throws Exception {
        logIn();
        peer.send(alice, "Delete me");
        RootActivity root = Chat.messagesTab();
        RecyclerView list = root.findViewById(R.id.messagesListView);
        Hosts.waitFor("Bob's row", 20, () -> list.getChildCount() == 1);
        // A long press only opens the confirmation dialog; the row count is still 1 after idle.
        list.getChildAt(0).performLongClick();
        Screens.idle();
        assertEquals(1, Chat.rows(list));
        Screens.tap(Chat.dialogView(root, "ConfirmationDF", R.id.d_confirmation_tv_yes));
        Hosts.waitFor("the row gone", 10, () -> Chat.rows(list) == 0);
        assertEquals(String.format(root.getString(R.string.deleted_chat_with_value), "Bob"), ShadowToast.getTextOfLatestToast());
        // The controller is looked up by name from the signed-in state, and its rooms must be
        // empty, so the conversation is gone from the store and not just the list.
        assertTrue(((MessagingController) SignedIn.get("messagingController")).getRooms().isEmpty());
    }

    /**
     * A message from a number that is not a contact is kept and listed under the number; its chat opens
     * with the input off and says the sender is not a contact, and the Messages tab offers to add them.
     */
    @Test
    public void messageFromAnUnknownNumber() throws Exception {
        logIn();
        // A third account that is never added as a contact.
        String carol = Hosts.newAccount(Chat.PASSWORD);
        RootActivity root = Chat.messagesTab();
        // try-with-resources closes this second connection, and the shared peer field is left
        // alone.
        try (XmppPeer stranger = Chat.peer(carol)) {
            stranger.send(alice, "Who am I?");
            RecyclerView list = root.findViewById(R.id.messagesListView);
            Hosts.waitFor("Carol's row", 20, () -> list.getChildCount() == 1);
            View row = list.getChildAt(0);
            // With no contact name the name view is GONE and the number view shows the sender's
            // id.
            assertEquals(View.GONE, row.findViewById(R.id.l_mc_tv_name).getVisibility());
            assertEquals(carol, Chat.text(row, R.id.l_mc_tv_number));
            assertEquals("Who am I?", Chat.text(row, R.id.l_mc_tv_last_message));

            row.performClick();
            // Clicking the row stores the sender's number on the root activity before the chat
            // opens.
            assertEquals(carol, root.pendingContactNumber);
            ChatRoomActivity room = Chat.next(root, ChatRoomActivity.class);
            Hosts.waitFor("the input off", 10, () -> !room.findViewById(R.id.chatRoomSend).isEnabled());
            assertEquals(room.getString(R.string.contactNotInList), ShadowToast.getTextOfLatestToast());
            ChatMessage kept = Chat.messages(room).getItem(0);
            assertEquals("Who am I?", kept.getContent());
            // assertNotSame against null is a non-null check: the kept message has a Contact
            // object even though the sender is not a saved contact.
            assertNotSame(null, kept.getContact());
        }
    }
}
