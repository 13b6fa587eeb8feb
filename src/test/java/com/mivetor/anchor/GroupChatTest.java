/*
 * Runs end-to-end group-chat scenarios between the app, signed in as alice, and three other
 * accounts driven as XMPP clients. All four accounts are created on the test hosts before each
 * test. Chat.logIn signs alice in with Bob, Carol and Dave given by name and number. peer() opens
 * a client for one of them and records it so logOut closes it before Chat.end. Each test checks
 * three places: the app's screens, what the peer clients receive from the room, and the back end's
 * group records and push lists read through Hosts.backend and Chat.pushes. Pushes reach the app
 * only when deliverPushes replays them into its push service.
 */
package com.mivetor.anchor;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.mivetor.anchor.events.GcmReceiverService;
import com.mivetor.anchor.views.GroupSetupActivity;
import com.mivetor.anchor.views.adapters.ChatListAdapter;
import com.mivetor.anchor.views.sqrActivities.GroupChatActivity;
import com.mivetor.anchor.views.sqrActivities.GroupChatSettingsActivity;
import com.mivetor.anchor.views.sqrActivities.RootActivity;

import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import unnamed.GroupStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Group chats of the app's user with Bob, Carol and Dave (other clients). */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    /**
     * alice is the app's own user; bob, carol and dave are only ever driven as peer clients.
     */
    private String alice;
    private String bob;
    private String carol;
    private String dave;
    /**
     * Clients opened through peer(), all closed after each test so none stays connected into the
     * next.
     */
    private final List<XmppPeer> peers = new ArrayList<>();

    @Before
    public void accounts() {
        // The hosts are started before any account is made. Every test gets four new accounts, so
        // rooms and pushes from one test cannot match another's.
        Hosts.start();
        alice = Hosts.newAccount(Chat.PASSWORD);
        bob = Hosts.newAccount(Chat.PASSWORD);
        carol = Hosts.newAccount(Chat.PASSWORD);
        dave = Hosts.newAccount(Chat.PASSWORD);
    }

    @After
    public void logOut() {
        // Peer clients are closed before Chat.end ends the app's side.
        for (XmppPeer peer : peers) {
            peer.close();
        }
        Chat.end();
    }

    /**
     * Opening peers through this method rather than Chat.peer directly is what puts them on the
     * list logOut closes.
     */
    private XmppPeer peer(String user) throws Exception {
        XmppPeer peer = Chat.peer(user);
        peers.add(peer);
        return peer;
    }

    private void logIn() {
        // The names given here are the ones the group screens later pick members by, such as
        // Chat.pick(setup, "Bob").
        Chat.logIn(alice, "Bob", bob, "Carol", carol, "Dave", dave);
    }

    /**
     * A name under three characters is refused, one contact is not enough; Team with Bob and Carol makes a
     * members-only persistent room at conference.<domain>, registered with the back end, whose members join
     * and are told (system message, ADDED_TO_GROUP), and the group chat opens.
     */
    @Test
    public void createAGroup() throws Exception {
        logIn();
        // Bob and Carol are online as clients before the group exists; the test later waits for
        // both to be joined in the room.
        XmppPeer b = peer(bob);
        XmppPeer c = peer(carol);
        RootActivity root = Chat.messagesTab();
        Screens.tap(root.findViewById(R.id.toolbarNewMessage));
        Screens.tap(Chat.dialogView(root, "NewMessageDF", R.id.d_new_message_tv_group));
        ((EditText) Chat.dialogView(root, "CreateGroupChatDF", R.id.d_cgc_et)).setText(" ab ");
        // " ab " is refused although it is four characters long, so the name is trimmed to "ab"
        // and checked against the three-character minimum; the dialog stays open and shows its
        // error.
        Screens.tap(Chat.dialogView(root, "CreateGroupChatDF", R.id.d_cgc_tv_confirm));
        assertEquals(View.VISIBLE, Chat.dialogView(root, "CreateGroupChatDF", R.id.d_cgc_tv_error).getVisibility());
        ((EditText) Chat.dialogView(root, "CreateGroupChatDF", R.id.d_cgc_et)).setText("Team");
        Screens.tap(Chat.dialogView(root, "CreateGroupChatDF", R.id.d_cgc_tv_confirm));
        GroupSetupActivity setup = Chat.next(root, GroupSetupActivity.class);
        assertEquals("Team", Chat.text(setup, R.id.toolbarSubTitle));

        // With only Bob picked, Done is refused with the not-enough-users toast; a second pick is
        // needed.
        Chat.pick(setup, "Bob");
        Screens.tap(setup.findViewById(R.id.toolbarDone));
        assertEquals(setup.getString(R.string.groupSetupNotEnoughUsers), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        Chat.pick(setup, "Carol");
        Screens.tap(setup.findViewById(R.id.toolbarDone));
        // The setup screen finishing is the sign the group was made, and it is the screen that
        // then starts the group chat.
        Hosts.waitFor("the group made", 30, setup::isFinishing);
        GroupChatActivity chat = Chat.next(setup, GroupChatActivity.class);
        String group = chat.getIntent().getStringExtra("GroupChatId");
        // The room id lives on the conference subdomain of the test domain; the id itself is the
        // failure message.
        assertTrue(group, group.endsWith("@conference." + Chat.domain()));
        assertEquals("Team", Chat.text(chat, R.id.toolbarTitle));

        Hosts.waitFor("Bob and Carol in the room", 20, () -> b.room(group).isJoined() && c.room(group).isJoined());
        // Room info is read through Bob's connection with Smack's MUC manager; the room must be
        // members-only and persistent.
        RoomInfo info = MultiUserChatManager.getInstanceFor(b.connection).getRoomInfo(group);
        assertTrue(info.isMembersOnly());
        assertTrue(info.isPersistent());
        // The back end holds alice as owner and all three numbers as members; comparing as sets
        // ignores member order.
        assertEquals(alice, Hosts.backend("groupOwner", group));
        assertEquals(new HashSet<>(Arrays.asList(alice, bob, carol)), new HashSet<>((List<?>) Hosts.backend("groupMembers", group)));
        // Bob must get, from the room, a type 4 message whose text lists the added members joined
        // by a comma, Bob then Carol in pick order.
        Hosts.waitFor("Bob told he joined", 20, () -> b.received.stream()
                .anyMatch(r -> r.from.equals(group) && r.messageType == 4 && r.text.equals(bob + "," + carol)));
        ChatListAdapter messages = Chat.messages(chat);
        // The app's own chat shows a message of that same type as its only item before any text is
        // sent.
        Hosts.waitFor("the joined message shown", 10, () -> messages.getItemCount() == 1 && messages.getItem(0).getMessageType() == 4);
        for (String member : Arrays.asList(bob, carol)) {
            // Each added member must have an ADDED_TO_GROUP push for this group id in the back
            // end's push list.
            Hosts.waitFor("ADDED_TO_GROUP for " + member, 10, () -> pushed(member, "ADDED_TO_GROUP", group));
        }
    }

    /**
     * In the group: Alice's text reaches both members, Bob's text and typing show in her chat; once she
     * has left it, Bob's next text is notified and listed, and the chat opens with the whole history.
     */
    @Test
    public void talkInAGroup() throws Exception {
        logIn();
        XmppPeer b = peer(bob);
        XmppPeer c = peer(carol);
        RootActivity root = Chat.messagesTab();
        GroupChatActivity chat = Chat.createGroup(root, "Team", "Bob", "Carol");
        String group = chat.getIntent().getStringExtra("GroupChatId");
        Hosts.waitFor("Bob and Carol in the room", 20, () -> b.room(group).isJoined() && c.room(group).isJoined());

        Chat.send(chat, "Hello team");
        // Each member gets the text as a groupchat message from the room, and a GROUP_MESSAGE push
        // for Bob must also be recorded.
        Hosts.waitFor("both read it", 20, () -> b.got("groupchat", group, "Hello team") && c.got("groupchat", group, "Hello team"));
        Hosts.waitFor("GROUP_MESSAGE for Bob", 10, () -> pushed(bob, "GROUP_MESSAGE", group));

        // Bob's recipients are the other members, Alice and Carol, passed to sendGroup alongside
        // the room.
        List<String> members = Arrays.asList(alice, carol);
        b.sendGroup(group, members, "Hi all", null);
        ChatListAdapter messages = Chat.messages(chat);
        // Three items, with Bob's text last at index 2 after the joined message and Alice's text.
        Hosts.waitFor("Bob's text shown", 20, () -> messages.getItemCount() == 3 && messages.getItem(2).getContent().equals("Hi all"));
        b.typingInRoom(group, true);
        // Typing shows as the sender's contact name followed by the typing string in the subtitle;
        // stopping hides the subtitle.
        Hosts.waitFor("Bob typing", 10, () -> Chat.text(chat, R.id.toolbarSubTitle).equals("Bob " + chat.getString(R.string.userIsTyping)));
        b.typingInRoom(group, false);
        Hosts.waitFor("typing gone", 10, () -> chat.findViewById(R.id.toolbarSubTitle).getVisibility() != View.VISIBLE);

        // Once alice has left the chat screen, Bob's next text must raise a notification tagged
        // with the group id and id 0, and update the Messages list.
        Chat.leave(chat);
        b.sendGroup(group, members, "Later", null);
        NotificationManager notifications = (NotificationManager) root.getSystemService(Context.NOTIFICATION_SERVICE);
        Hosts.waitFor("the notification", 20, () -> shadowOf(notifications).getNotification(group, 0) != null);
        RecyclerView list = root.findViewById(R.id.messagesListView);
        Hosts.waitFor("the group's row", 10, () -> list.getChildCount() == 1
                && Chat.text(list.getChildAt(0), R.id.l_mc_tv_last_message).contains("Later"));
        // The row keeps the group name and counts one unread message, the one sent while she was
        // away.
        assertEquals("Team", Chat.text(list.getChildAt(0), R.id.l_mc_tv_name));
        assertEquals("1", Chat.text(list.getChildAt(0), R.id.l_mc_tv_new_messages_count));

        list.getChildAt(0).performClick();
        GroupChatActivity again = Chat.next(root, GroupChatActivity.class);
        ChatListAdapter history = Chat.messages(again);
        // Four items: the three earlier ones plus "Later". Opening the chat must also clear the
        // group's notification.
        Hosts.waitFor("the history", 10, () -> history.getItemCount() == 4);
        assertEquals("Later", history.getItem(3).getContent());
        Hosts.waitFor("the notification gone", 10, () -> shadowOf(notifications).getNotification(group, 0) == null);
    }

    /**
     * Group settings, as the owner: the members with kick icons; rename, add Dave, kick Carol and leave, each
     * seen by the members and pushed through the back end.
     */
    @Test
    public void renameAddKickAndLeave() throws Exception {
        logIn();
        XmppPeer b = peer(bob);
        XmppPeer c = peer(carol);
        XmppPeer d = peer(dave);
        RootActivity root = Chat.messagesTab();
        GroupChatActivity chat = Chat.createGroup(root, "Team", "Bob", "Carol");
        String group = chat.getIntent().getStringExtra("GroupChatId");
        Hosts.waitFor("Bob and Carol in the room", 20, () -> b.room(group).isJoined() && c.room(group).isJoined());

        ((Toolbar) chat.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        GroupChatSettingsActivity settings = Chat.next(chat, GroupChatSettingsActivity.class);
        RecyclerView members = settings.findViewById(R.id.a_gcs_members);
        // Two rows for a three-member group: the list shows the other members, Bob and Carol. As
        // owner, each row has a visible kick icon.
        Hosts.waitFor("two members", 10, () -> members.getChildCount() == 2);
        assertEquals(View.VISIBLE, members.getChildAt(0).findViewById(R.id.l_gcc_iv_kick).getVisibility());

        // rename
        ((Toolbar) settings.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_edit, 0);
        // Idling lets the rename dialog show before its field is looked up.
        Screens.idle();
        ((EditText) Chat.dialogView(settings, "CreateGroupChatDF", R.id.d_cgc_et)).setText("Team Blue");
        Screens.tap(Chat.dialogView(settings, "CreateGroupChatDF", R.id.d_cgc_tv_confirm));
        // The rename must reach Bob's room as its subject and Carol as a type 6 message carrying
        // the new name; the settings title follows.
        Hosts.waitFor("the new subject at Bob", 20, () -> "Team Blue".equals(b.room(group).getSubject()));
        Hosts.waitFor("the rename message at Carol", 20, () -> c.received.stream()
                .anyMatch(r -> r.from.equals(group) && r.messageType == 6 && r.text.equals("Team Blue")));
        assertEquals("Team Blue", Chat.text(settings, R.id.toolbarTitle));
        Hosts.waitFor("GROUP_SUBJECT_CHANGED for Bob", 10, () -> pushed(bob, "GROUP_SUBJECT_CHANGED", group));

        // add Dave
        Screens.tap(settings.findViewById(R.id.a_gcs_tv_add_members));
        // Adding members reuses the group setup screen. Robolectric does not return its result to
        // settings on its own, so receiveResult hands over the result intent.
        GroupSetupActivity invite = Chat.next(settings, GroupSetupActivity.class);
        Chat.pick(invite, "Dave");
        Screens.tap(invite.findViewById(R.id.toolbarDone));
        Intent invited = shadowOf(invite).getResultIntent();
        assertEquals(GroupSetupActivity.RESULT_OK, shadowOf(invite).getResultCode());
        shadowOf(settings).receiveResult(invite.getIntent(), GroupSetupActivity.RESULT_OK, invited);
        // Dave joins and the list grows to three rows; the back end lists him and records his
        // ADDED_TO_GROUP push.
        Hosts.waitFor("Dave in the room", 20, () -> d.room(group).isJoined());
        Hosts.waitFor("three members", 10, () -> members.getChildCount() == 3);
        assertTrue(((List<?>) Hosts.backend("groupMembers", group)).contains(dave));
        Hosts.waitFor("ADDED_TO_GROUP for Dave", 10, () -> pushed(dave, "ADDED_TO_GROUP", group));

        // kick Carol
        View carolsRow = null;
        // Carol's row is found by its number text, so row order is not relied on.
        for (int i = 0; i < members.getChildCount(); i++) {
            if (carol.equals(Chat.text(members.getChildAt(i), R.id.l_gcc_tv_number))) {
                carolsRow = members.getChildAt(i);
            }
        }
        // Clicking a member's row asks for confirmation, and Yes kicks that member.
        carolsRow.findViewById(R.id.l_gcc_rl_root).performClick();
        Screens.idle();
        Screens.tap(Chat.dialogView(settings, "ConfirmationDF", R.id.d_confirmation_tv_yes));
        Hosts.waitFor("Carol out of the room", 20, () -> !c.room(group).isJoined());
        Hosts.waitFor("two members again", 10, () -> members.getChildCount() == 2);
        assertFalse(((List<?>) Hosts.backend("groupMembers", group)).contains(carol));
        Hosts.waitFor("KICKED_FROM_GROUP for Carol", 10, () -> pushed(carol, "KICKED_FROM_GROUP", group));
        // Bob gets a type 5 message naming Carol.
        Hosts.waitFor("Bob told Carol was kicked", 10, () -> b.received.stream()
                .anyMatch(r -> r.from.equals(group) && r.messageType == 5 && r.text.equals(carol)));
        // The count stays at one, so the kick that followed did not repeat Dave's ADDED_TO_GROUP
        // push.
        assertEquals("Dave told once that he was added", 1,
                Chat.pushes(dave).stream().filter(p -> "ADDED_TO_GROUP".equals(p.get("notificationType"))).count());

        // back to the chat, settings again, leave: both screens close
        Chat.back(settings, chat);
        ((Toolbar) chat.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        GroupChatSettingsActivity again = Chat.next(chat, GroupChatSettingsActivity.class);
        // Leaving is done from a second settings screen opened from the chat. After Yes it
        // finishes with result code 3, and handing that result back through Chat.back must leave
        // the chat finishing too.
        Screens.tap(again.findViewById(R.id.a_gcs_tv_leave_group));
        Screens.tap(Chat.dialogView(again, "ConfirmationDF", R.id.d_confirmation_tv_yes));
        Hosts.waitFor("the settings closed", 20, again::isFinishing);
        assertEquals(3, shadowOf(again).getResultCode());
        Chat.back(again, chat);
        assertTrue(chat.isFinishing());
        // Bob gets a type 3 message naming alice. The group must also be gone from the local group
        // store and from the Messages list.
        Hosts.waitFor("Bob told Alice left", 20, () -> b.received.stream()
                .anyMatch(r -> r.from.equals(group) && r.messageType == 3 && r.text.equals(alice)));
        Hosts.waitFor("USER_LEFT_GROUP for Bob", 10, () -> pushed(bob, "USER_LEFT_GROUP", group));
        assertFalse(((GroupStore) SignedIn.get("groupStore")).containsGroup(group));
        RecyclerView list = root.findViewById(R.id.messagesListView);
        Hosts.waitFor("the group gone from the list", 10, () -> Chat.rows(list) == 0);
    }

    /**
     * Bob made a group with Alice while she was away: at log-in she joins it again with its history and
     * lists it, as a member who may not kick or add; Bob's ADDED_TO_GROUP and KICKED_FROM_GROUP pushes show
     * as notices.
     */
    @Test
    public void rejoinedAtLogInAndNotified() throws Exception {
        // Bob makes the room and posts to it before alice logs in, so all she sees comes from the
        // log-in itself.
        XmppPeer b = peer(bob);
        // A random room id on the same conference domain the app uses, so it clashes with no other
        // group.
        String group = UUID.randomUUID() + "@conference." + Chat.domain();
        // Alice and Carol are the named members; "Bob's" is the room name the app must show.
        b.createRoom(group, Arrays.asList(alice, carol), "Bob's");
        b.sendGroup(group, Arrays.asList(alice, carol), "Welcome", null);

        logIn();
        GroupStore groups = SignedIn.get("groupStore");
        // The group is joined during log-in with no chat screen open; the store holding it is the
        // sign.
        Hosts.waitFor("the group joined", 20, () -> groups.containsGroup(group));
        RootActivity root = Chat.messagesTab();
        RecyclerView list = root.findViewById(R.id.messagesListView);
        Hosts.waitFor("the group's row", 20, () -> list.getChildCount() == 1
                && Chat.text(list.getChildAt(0), R.id.l_mc_tv_last_message).contains("Welcome"));
        assertEquals("Bob's", Chat.text(list.getChildAt(0), R.id.l_mc_tv_name));

        // not the owner: no kick icons, no adding
        list.getChildAt(0).performClick();
        GroupChatActivity chat = Chat.next(root, GroupChatActivity.class);
        Chat.dismissTutorial(chat);
        // The rejoin brings back the history, with Bob's "Welcome" as the first item.
        assertEquals("Welcome", Chat.messages(chat).getItem(0).getContent());
        ((Toolbar) chat.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        GroupChatSettingsActivity settings = Chat.next(chat, GroupChatSettingsActivity.class);
        RecyclerView members = settings.findViewById(R.id.a_gcs_members);
        Hosts.waitFor("the members", 10, () -> members.getChildCount() == 2);
        // As a plain member, alice sees no kick icons and no entry for adding members.
        assertEquals(View.GONE, members.getChildAt(0).findViewById(R.id.l_gcc_iv_kick).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.a_gcs_tv_add_members).getVisibility());
        Chat.back(settings, chat);
        Chat.leave(chat);

        NotificationManager notifications = (NotificationManager) root.getSystemService(Context.NOTIFICATION_SERVICE);
        // Bob's client calls the notify endpoint itself, which leaves an ADDED_TO_GROUP push for
        // alice waiting for deliverPushes.
        b.rest("/api/mantis/v1/notify", new JSONObject().put("notificationType", "ADDED_TO_GROUP")
                .put("usernames", new JSONArray(Arrays.asList(alice))).put("groupId", group).put("groupName", "Bob's"));
        deliverPushes();
        Hosts.waitFor("the added notice", 10, () -> shadowOf(notifications).getNotification(group, 0) != null);
        assertEquals(root.getString(R.string.push_message_added_to_group),
                shadowOf(shadowOf(notifications).getNotification(group, 0)).getContentText().toString());

        // The kick is made in the room, recorded on the back end and then pushed, and the app must
        // drop the group from its store before the push is replayed.
        b.room(group).kickParticipant(alice, "Kicked");
        b.rest("/api/tetra/v1/kick", new JSONObject().put("groupId", group).put("username", alice));
        b.rest("/api/mantis/v1/notify", new JSONObject().put("notificationType", "KICKED_FROM_GROUP")
                .put("usernames", new JSONArray(Arrays.asList(alice))).put("groupId", group).put("groupName", "Bob's"));
        Hosts.waitFor("the group dropped", 20, () -> !groups.containsGroup(group));
        deliverPushes();
        // The same notification slot, tag group id and id 0, must now hold the kicked text in
        // place of the added notice.
        Hosts.waitFor("the kicked notice", 10, () -> shadowOf(notifications).getNotification(group, 0) != null
                && root.getString(R.string.push_message_kicked_from_group).equals(
                shadowOf(shadowOf(notifications).getNotification(group, 0)).getContentText().toString()));
    }

    /** Alice's pushes, from the back end to the app's push handler, as the push service delivers them. */
    private void deliverPushes() {
        // Every recorded push for alice is turned into intent extras, each value as a string, and
        // handled at once by a newly built GcmReceiverService.
        for (Map<String, Object> push : Chat.pushes(alice)) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), GcmReceiverService.class);
            for (Map.Entry<String, Object> e : push.entrySet()) {
                intent.putExtra(e.getKey(), String.valueOf(e.getValue()));
            }
            Robolectric.buildIntentService(GcmReceiverService.class, intent).create().handleIntent();
        }
        Chat.pushes(alice).clear();
    }

    /**
     * True when any push recorded for the user has both this kind and this group id; pushes for
     * other groups do not count.
     */
    private boolean pushed(String user, String kind, String group) {
        return Chat.pushes(user).stream().anyMatch(p -> kind.equals(p.get("notificationType")) && group.equals(p.get("groupId")));
    }
}
