package com.mivetor.anchor;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.mivetor.anchor.connection.ConnectionManager;
import com.mivetor.anchor.connection.ConnectionService;
import com.mivetor.anchor.views.ContactSelectionActivity;
import com.mivetor.anchor.views.GroupSetupActivity;
import com.mivetor.anchor.views.contactdetails.ContactDetailsActivity;
import com.mivetor.anchor.views.sqrActivities.CallActivity;
import com.mivetor.anchor.views.sqrActivities.ChatRoomActivity;
import com.mivetor.anchor.views.sqrActivities.RootActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.Contact;
import unnamed.ContactPrefs;

import static com.mivetor.anchor.Screens.idle;
import static com.mivetor.anchor.ContactsTabTest.row;
import static com.mivetor.anchor.ContactsTabTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The contacts jobs with the servers (Hosts): from the app's start through the log-in, membership
 * from the XMPP roster and the back end's turtle call, the subscription check before calls. The
 * log-in is the one LoginActivity makes once the password is typed.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsLogInTest {

    @Before
    public void setUp() {
        ContactsTabTest.freshStart();
        Hosts.start();
    }

    /**
     * First log-in: the picker offers the phone's contacts; all picked, the Contacts tab lists
     * them, members (accounts) first once the roster is synced, the non-member with "invite"; the
     * action menus start calls, video calls, chats, group chats and details with the right extras.
     */
    @Test
    public void firstLogInPicksContactsAndTheTabActsOnThem() {
        String user = Hosts.newAccount(SignedIn.PASSWORD);
        String yan = Hosts.newAccount("Yan-Pass-1");
        String zed = Hosts.newAccount("Zed-Pass-1");
        String amy = Hosts.newNumber();
        AddressBook.add("Zed Member", zed, null);
        AddressBook.add("Amy Outside", amy, null);
        AddressBook.add("Yan Member", yan, null);

        logIn(user);
        // what LoginActivity.onLoginSucceeded opens when nothing is picked yet
        Intent picker = new Intent(RuntimeEnvironment.getApplication(), ContactSelectionActivity.class);
        ContactSelectionActivity select = Robolectric.buildActivity(ContactSelectionActivity.class, picker).setup().get();
        Hosts.waitFor("the contacts to pick from", 10,
                () -> ((RecyclerView) select.findViewById(R.id.a_contact_selection_rv)).getAdapter() != null);
        idle();
        select.findViewById(R.id.a_contact_selection_rl_select_deselect_all).performClick();
        idle();
        select.findViewById(R.id.a_contact_selection_tv_done).performClick();
        Hosts.waitFor("the picked contacts saved", 20, () -> shadowOf(select).peekNextStartedActivity() != null);

        RootActivity root = Robolectric.buildActivity(RootActivity.class, shadowOf(select).getNextStartedActivity()).setup().get();
        idle();
        List<String> expected = Arrays.asList("YM|Yan Member|" + yan + "|member", "ZM|Zed Member|" + zed + "|member",
                "AO|Amy Outside|" + amy + "|invite");
        Hosts.waitFor("members first", 60, () -> rows(root).equals(expected));
        while (shadowOf(root).getNextStartedActivity() != null) {
            // what the start left queued (PIN screen, tutorial) is not followed here
        }

        // billing answers "unpaid" until the user pays: no call, the subscription message instead
        row(root, 1).performClick();
        idle();
        root.findViewById(R.id.fabCallContacts).performClick();
        Hosts.waitFor("the subscription check", 20, () -> root.getSupportFragmentManager().findFragmentByTag("ConfirmationDF") != null);
        assertEquals(null, shadowOf(root).getNextStartedActivity());
        ContactDetailsTest.tap(root, "ConfirmationDF", R.id.d_confirmation_tv_no);
        Hosts.setPaying(user, true);

        Intent call = action(root, 1, R.id.fabCallContacts);
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(CallActivity.CallDirection.OUTGOING.toString(), call.getStringExtra("callState"));
        assertEquals(zed, call.getStringExtra(Contact.ContactField.NUMBER.toString()));
        Intent video = action(root, 0, R.id.fabVideoContacts);
        assertEquals(yan, video.getStringExtra(Contact.ContactField.NUMBER.toString()));
        assertEquals(CallActivity.CallMode.VIDEO.toString(), video.getStringExtra("callMode"));
        Intent chat = action(root, 0, R.id.fabMessageContacts);
        assertEquals(ChatRoomActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Yan Member", chat.getStringExtra(Contact.ContactField.NAME.toString()));
        assertEquals(yan, chat.getStringExtra(Contact.ContactField.NUMBER.toString()));
        Intent details = action(root, 0, R.id.fabDetailsContacts);
        assertEquals(ContactDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(yan, details.getStringExtra(Contact.ContactField.NUMBER.toString()));
        ContactDetailsActivity shown = Robolectric.buildActivity(ContactDetailsActivity.class, details).setup().get();
        idle();
        Intent voice = button(shown, R.id.a_contact_details_fab_voice_call);
        assertEquals(CallActivity.class.getName(), voice.getComponent().getClassName());
        assertEquals(yan, voice.getStringExtra(Contact.ContactField.NUMBER.toString()));
        assertEquals(false, voice.hasExtra("nonSubscriber") || voice.hasExtra("callMode"));
        assertEquals(CallActivity.CallMode.VIDEO.toString(), button(shown, R.id.a_contact_details_fab_video_call).getStringExtra("callMode"));

        action(root, 1, R.id.fabGroupChatContacts);
        DialogFragment name = (DialogFragment) root.getSupportFragmentManager().findFragmentByTag("CreateGroupChatDF");
        ((EditText) name.getDialog().findViewById(R.id.d_cgc_et)).setText("Climbers");
        Screens.tap(name.getDialog().findViewById(R.id.d_cgc_tv_confirm));
        idle();
        Intent group = shadowOf(root).getNextStartedActivity();
        assertEquals(GroupSetupActivity.class.getName(), group.getComponent().getClassName());
        assertEquals(1, group.getIntExtra("GroupType", 0));
        assertEquals("Climbers", group.getStringExtra("GroupName"));
        assertEquals(zed, group.getStringExtra("SelectedUserNumber"));

        Intent outside = action(root, 2, R.id.fabCallNonSubscriberContacts);
        assertEquals(amy, outside.getStringExtra(Contact.ContactField.NUMBER.toString()));
        assertTrue(outside.getBooleanExtra("nonSubscriber", false));
    }

    /** Taps a button of the details screen; returns the screen it starts. */
    private static Intent button(ContactDetailsActivity details, int button) {
        details.findViewById(button).performClick();
        Hosts.waitFor("the call", 20, () -> shadowOf(details).peekNextStartedActivity() != null);
        return shadowOf(details).getNextStartedActivity();
    }

    /** Taps the row, then the action in the menu it opens; returns the screen the action starts. */
    private static Intent action(RootActivity root, int position, int button) {
        row(root, position).performClick();
        idle();
        root.findViewById(button).performClick();
        Hosts.waitFor("the action", 20, () -> shadowOf(root).peekNextStartedActivity() != null
                || root.getSupportFragmentManager().findFragmentByTag("CreateGroupChatDF") != null);
        idle();
        return shadowOf(root).getNextStartedActivity();
    }

    /**
     * The log-in as LoginActivity makes it once the password is typed (ConnectionService with the
     * user's number and password), on this device's first log-in: nothing picked yet.
     */
    private static void logIn(String user) {
        SignedIn.as(user);
        new ContactPrefs(RuntimeEnvironment.getApplication(), user).savePreferredContacts(new ArrayList<>());
        Intent login = new Intent(RuntimeEnvironment.getApplication(), ConnectionService.class);
        login.putExtra("username", user);
        login.putExtra("password", SignedIn.PASSWORD);
        Robolectric.buildService(ConnectionService.class, login).create().startCommand(0, 1);
        Hosts.waitFor("log-in", 60, () -> ConnectionManager.getState() == ConnectionManager.ConnectionState.CONNECTED);
    }
}
