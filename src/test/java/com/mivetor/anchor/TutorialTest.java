/*
 * Signs in a user and moves the root screen's pager through its three tabs. After each tab
 * appears, the test checks that the tab's tutorial overlay shows, that the settings mark that
 * tutorial as done, and that a tap removes it. It then opens a one-to-one chat and a group chat to
 * check that the shared chat room tutorial shows only in the first. The overlay helper locates an
 * overlay through its tap-to-continue hint and confirms it by the title shown next to that hint.
 */
package com.mivetor.anchor;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivetor.anchor.views.helpers.TutorialOverlay.TutorialType;
import com.mivetor.anchor.views.sqrActivities.ChatRoomActivity;
import com.mivetor.anchor.views.sqrActivities.GroupChatActivity;
import com.mivetor.anchor.views.sqrActivities.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import unnamed.Contact;
import unnamed.SettingsStore;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.mivetor.anchor.Screens.idle;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    /**
     * The same user both signs in and is the key under which the settings record each tutorial
     * step.
     */
    private static final String USER = "+4915100000030";

    /**
     * Each tab's tutorial shows the first time the tab is shown, is recorded in the settings as seen
     * by this user, and a tap takes it away; a later visit shows none. The one-to-one and the group
     * chat share the chat room tutorial.
     */
    @Test
    public void eachTutorialShowsOnce() {
        SignedIn.as(USER);
        SettingsStore settings = SignedIn.get("settings");
        RootActivity root = SignedIn.root();
        ViewPager pager = root.findViewById(R.id.pager);
        // titles and types are both indexed by pager page, so their order must follow the tabs'
        // order, 0 to 2.
        int[] titles = {R.string.tutorial_contacts_title, R.string.tutorial_call_history_title, R.string.tutorial_messages_title};
        TutorialType[] types = {TutorialType.TUTORIAL_CONTACTS, TutorialType.TUTORIAL_CALL_HISTORY, TutorialType.TUTORIAL_MESSAGES};
        for (int page = 0; page < 3; page++) {
            // Passing false switches pages without a scroll animation, and the idle that follows
            // lets the tab's overlay appear before it is checked.
            pager.setCurrentItem(page, false);
            idle(1000);
            View overlay = overlay(root, root.getString(titles[page]));
            assertNotNull("tutorial of tab " + page, overlay);
            // The step is already recorded while the overlay still shows, so it is recorded when
            // shown, not when dismissed.
            assertTrue(settings.hasSetupStepDone(types[page], USER));
            overlay.performClick();
            idle(1000);
            assertNull(overlay(root, root.getString(titles[page])));
        }
        // Going back to the first tab must show nothing, because its step is now recorded as done.
        pager.setCurrentItem(0, false);
        idle(1000);
        assertNull(overlay(root, root.getString(titles[0])));

        Intent chat = new Intent(root, ChatRoomActivity.class);
        // The chat is addressed by the contact's number, under the NUMBER field's name as the
        // extra key.
        chat.putExtra(Contact.ContactField.NUMBER.toString(), "+4915000000001");
        Activity room = Robolectric.buildActivity(ChatRoomActivity.class, chat).setup().get();
        idle(1000);
        View overlay = overlay(room, room.getString(R.string.tutorial_chat_room_title));
        assertNotNull(overlay);
        assertTrue(settings.hasSetupStepDone(TutorialType.TUTORIAL_CHAT_ROOM, USER));
        // Dismissing it leaves TUTORIAL_CHAT_ROOM recorded for the user, which the group chat
        // below must respect.
        overlay.performClick();

        Intent group = new Intent(root, GroupChatActivity.class);
        group.putExtra("GroupChatId", "group1");
        Activity groupChat = Robolectric.buildActivity(GroupChatActivity.class, group).setup().get();
        idle(1000);
        // Having seen the chat room tutorial in the one-to-one chat, the user gets none in the
        // group chat.
        assertNull(overlay(groupChat, groupChat.getString(R.string.tutorial_chat_room_title)));
    }

    /** The shown tutorial layer (found by its hint) if its title is the given one, else null. */
    private static View overlay(Activity activity, String title) {
        ArrayList<View> hints = new ArrayList<>();
        // Every view in the window whose text matches the tap-to-continue hint is collected; an
        // empty list means no overlay is showing.
        activity.getWindow().getDecorView().findViewsWithText(hints, activity.getString(R.string.tutorial_tap_to_continue),
                View.FIND_VIEWS_WITH_TEXT);
        if (hints.isEmpty()) {
            return null;
        }
        // This relies on a fixed nesting: the hint's parent is a panel whose first child is the
        // title TextView and whose own parent is the overlay. Only the first hint found is
        // checked.
        ViewGroup panel = (ViewGroup) hints.get(0).getParent();
        // For example, if the contacts overlay is showing and the call history title is asked for,
        // the hint is found but the titles differ, so null is returned.
        return title.equals(((TextView) panel.getChildAt(0)).getText().toString()) ? (View) panel.getParent() : null;
    }
}
