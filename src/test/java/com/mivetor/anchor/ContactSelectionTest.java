/*
 * Drives the contact picker screen under Robolectric against a faked address book of three phone
 * contacts and a signed-in user. It checks what the picker shows, what it saves through
 * ContactPrefs and which screen it starts next. Each test first seeds the saved picks, then opens
 * the screen with open(), which waits for the list adapter before rows are read. names() reads
 * each row as its name plus a trailing "*" when selected, so one list comparison asserts both
 * order and selection. The picks are stored under USER, so the signed-in user and prefs() must
 * agree.
 */
package com.mivetor.anchor;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivetor.anchor.views.ContactSelectionActivity;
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
import unnamed.ContactManager;
import unnamed.ContactPrefs;

import static com.mivetor.anchor.Screens.idle;
import static com.mivetor.anchor.ContactDetailsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactSelectionTest {

    /**
     * Distinct numbers for the signed-in user and the three address-book entries; the saved-pick
     * assertions compare against these exact strings.
     */
    private static final String USER = "+4915100000040";
    private static final String ANN = "+4915000000301";
    private static final String BOB = "+4915000000302";
    private static final String CARL = "+4915000000303";

    @Before
    public void setUp() {
        ContactsTabTest.freshStart();
        SignedIn.as(USER);
        // Added out of alphabetical order, so the expected Ann, Bob, Carl listing checks the
        // picker's own ordering rather than insertion order.
        AddressBook.add("Carl Dune", CARL, null);
        AddressBook.add("Ann Lee", ANN, null);
        AddressBook.add("Bob Stone", BOB, null);
    }

    /** After the first log-in (nothing picked yet) all phone contacts are offered; select all, search, pick two, Done: saved, loaded, on to the main screen. */
    @Test
    public void pickAfterFirstLogIn() {
        // An empty saved list is the first-log-in state: every phone contact is listed and none is
        // marked.
        prefs().savePreferredContacts(new ArrayList<>());
        ContactSelectionActivity picker = open(new Intent());
        assertEquals(Arrays.asList("Ann Lee", "Bob Stone", "Carl Dune"), names(picker));

        // Select-all is a toggle: the first click marks all three and switches its label to the
        // deselect text, and the second click clears them again.
        picker.findViewById(R.id.a_contact_selection_rl_select_deselect_all).performClick();
        // Idling after each click lets the rows rebind before names() reads their icons.
        idle();
        assertEquals(Arrays.asList("Ann Lee*", "Bob Stone*", "Carl Dune*"), names(picker));
        assertEquals(picker.getString(R.string.a_contact_selection_deselect_all), selectAllText(picker));
        picker.findViewById(R.id.a_contact_selection_rl_select_deselect_all).performClick();
        idle();
        assertEquals(Arrays.asList("Ann Lee", "Bob Stone", "Carl Dune"), names(picker));

        // Ann is selected before the search, so the full list shown afterwards proves a selection
        // made outside the filter survives it.
        tapRow(picker, 0);
        EditText search = picker.findViewById(R.id.a_contact_selection_et_search);
        search.setText("dun");
        idle();
        // The filter "dun" leaves only Carl, now at position 0, so the next tapRow(0) selects him
        // rather than Ann.
        assertEquals(Arrays.asList("Carl Dune"), names(picker));
        tapRow(picker, 0);
        picker.findViewById(R.id.a_contact_selection_rl_ic_search_close).performClick();
        idle();
        // Ann and Carl both carry "*": selections made in the filtered list and in the full list
        // are kept together.
        assertEquals(Arrays.asList("Ann Lee*", "Bob Stone", "Carl Dune*"), names(picker));

        picker.findViewById(R.id.a_contact_selection_tv_done).performClick();
        // Saving after Done is awaited by peeking, which leaves the started intent queued for
        // getNextStartedActivity below.
        Hosts.waitFor("the picked contacts saved", 10, () -> shadowOf(picker).peekNextStartedActivity() != null);
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(RootActivity.class.getName(), next.getComponent().getClassName());
        // The false default makes a missing NO_PIN extra fail the check.
        assertTrue(next.getBooleanExtra("NO_PIN", false));
        // Saved picks keep list order, Ann then Carl, while the stored system contacts hold all
        // three phone entries however many were picked.
        assertEquals(Arrays.asList(ANN, CARL), prefs().getPreferredContacts());
        assertEquals(3, prefs().getSystemContacts().size());
        List<String> loaded = new ArrayList<>();
        for (Contact c : ((ContactManager) SignedIn.get("contactManager")).getContacts()) {
            loaded.add(c.getNumber());
        }
        // The manager's order is not asserted, so the numbers are sorted first; only the two
        // picked contacts are loaded.
        loaded.sort(null);
        assertEquals(Arrays.asList(ANN, CARL), loaded);
    }

    /** From Settings, back after a change asks: No leaves the picked contacts as they were, Yes saves the change. */
    @Test
    public void backWithChangesAsksToSave() {
        prefs().savePreferredContacts(new ArrayList<>(Arrays.asList(ANN)));
        // startedFromSettings switches the picker to the Settings flow, where Back with an unsaved
        // change asks about saving.
        Intent fromSettings = new Intent().putExtra("startedFromSettings", true);

        ContactSelectionActivity picker = open(fromSettings);
        assertEquals(Arrays.asList("Ann Lee*", "Bob Stone", "Carl Dune"), names(picker));
        // Row 1 is Bob; selecting him is the unsaved change.
        tapRow(picker, 1);
        picker.onBackPressed();
        idle();
        // No finishes the screen without writing, so the saved list is still only Ann.
        tap(picker, "SaveChangesDF", R.id.d_save_changes_tv_no);
        assertTrue(picker.isFinishing());
        assertEquals(Arrays.asList(ANN), prefs().getPreferredContacts());

        // A fresh picker from the same saved state, with Bob again unmarked at row 1.
        ContactSelectionActivity again = open(fromSettings);
        tapRow(again, 1);
        again.onBackPressed();
        idle();
        tap(again, "SaveChangesDF", R.id.d_save_changes_tv_yes);
        // The test waits for the screen to finish and then expects the write to be there.
        Hosts.waitFor("the change saved", 10, again::isFinishing);
        assertEquals(Arrays.asList(ANN, BOB), prefs().getPreferredContacts());
        // Unlike Done after the first log-in, saving from Settings starts no further screen.
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /**
     * Merges the given extras into an explicit intent and runs the activity through create, start
     * and resume with setup(). The adapter appears only once contacts are loaded, so the wait (the
     * 10 passed to Hosts.waitFor) comes before the idle that lays out the rows.
     */
    private static ContactSelectionActivity open(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactSelectionActivity.class).putExtras(extras);
        ContactSelectionActivity picker = Robolectric.buildActivity(ContactSelectionActivity.class, intent).setup().get();
        Hosts.waitFor("the contacts to pick from", 10,
                () -> ((RecyclerView) picker.findViewById(R.id.a_contact_selection_rv)).getAdapter() != null);
        idle();
        return picker;
    }

    /** Each shown row's name, with "*" when it is selected. */
    private static List<String> names(ContactSelectionActivity picker) {
        RecyclerView list = picker.findViewById(R.id.a_contact_selection_rv);
        List<String> names = new ArrayList<>();
        // Expects every adapter row to be laid out: findViewHolderForAdapterPosition gives null
        // for a row that is not, and the itemView access would then throw.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // Selection is read from the icon's source resource. A row whose icon was made from
            // ic_va_deselect counts as selected, so Ann's row reads "Ann Lee*".
            boolean selected = shadowOf(((android.widget.ImageView) row.findViewById(R.id.l_csc_iv_select)).getDrawable())
                    .getCreatedFromResId() == R.drawable.ic_va_deselect;
            names.add(((TextView) row.findViewById(R.id.l_csc_tv_name)).getText() + (selected ? "*" : ""));
        }
        return names;
    }

    /**
     * Clicks the whole item view, which toggles that row's selection, then idles so the icon
     * updates before the next read.
     */
    private static void tapRow(ContactSelectionActivity picker, int position) {
        ((RecyclerView) picker.findViewById(R.id.a_contact_selection_rv)).findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private static String selectAllText(ContactSelectionActivity picker) {
        return ((TextView) picker.findViewById(R.id.a_contact_selection_tv_select_deselect_all)).getText().toString();
    }

    /**
     * A new ContactPrefs on each call reads what is stored for USER at that moment, so assertions
     * see what the screen wrote.
     */
    private static ContactPrefs prefs() {
        return new ContactPrefs(RuntimeEnvironment.getApplication(), USER);
    }
}
