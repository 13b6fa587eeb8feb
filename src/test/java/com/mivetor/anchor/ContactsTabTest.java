package com.mivetor.anchor;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivetor.anchor.views.sqrActivities.RootActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.ContactManager;
import unnamed.ContactPrefs;
import unnamed.SettingsStore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static com.mivetor.anchor.Screens.idle;

@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {

    private static final String USER = "+4915100000020";
    private static final String ANN = "+4915000000101";
    private static final String BOB = "+4915000000102";

    @Before
    public void setUp() {
        freshStart();
    }

    /**
     * Frames are paused, or the app's spinning CircularProgressViews would keep the looper busy for
     * ever.
     */
    static void freshStart() {
        ShadowChoreographer.setPaused(true);
    }

    /** The tab lists the picked contacts only, by name, each with its photo or initials, name, number and (no roster) "invite". */
    @Test
    public void listsPickedContacts() {
        SignedIn.as(USER);
        AddressBook.add("Carl Dune", "+4915000000103", null);
        AddressBook.add("Bob Stone", BOB, null);
        AddressBook.add("Ann Lee", ANN, AddressBook.jpeg(Color.RED));
        pick(ANN, BOB);

        RootActivity root = SignedIn.root();
        List<String> rows = rows(root);
        assertEquals(Arrays.asList("photo|Ann Lee|" + ANN + "|invite", "BS|Bob Stone|" + BOB + "|invite"), rows);
        ImageView photo = row(root, 0).findViewById(R.id.l_cc_iv_image);
        Hosts.waitFor("Ann's photo from the phone", 10, () -> photo.getDrawable() != null
                && shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.ic_va_contact_default);
    }

    /** Typing in the search box narrows the list by name or number; the close icon clears it. */
    @Test
    public void searchAndClear() {
        RootActivity root = annAndBob();

        EditText search = root.findViewById(R.id.f_contacts_et_search);
        search.requestFocus();
        search.setText("sto");
        idle();
        assertEquals(Arrays.asList("BS|Bob Stone|" + BOB + "|invite"), rows(root));
        search.setText("0101");
        idle();
        assertEquals(Arrays.asList("AL|Ann Lee|" + ANN + "|invite"), rows(root));

        root.findViewById(R.id.f_contacts_rl_ic_search_close).performClick();
        idle();
        assertEquals("", search.getText().toString());
        assertEquals(2, rows(root).size());
    }

    /** A left swipe asks Yes/No; No keeps the row, Yes deletes the phone contact and its row. */
    @Test
    public void swipeToDelete() {
        RootActivity root = annAndBob();

        swipeLeft(root, 0);
        View row = row(root, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.l_cc_ll_delete).getVisibility());
        row.findViewById(R.id.l_cc_b_delete_no).performClick();
        idle();
        assertEquals(View.GONE, row(root, 0).findViewById(R.id.l_cc_ll_delete).getVisibility());
        assertEquals(2, AddressBook.rows().size());

        swipeLeft(root, 0);
        row(root, 0).findViewById(R.id.l_cc_b_delete_yes).performClick();
        idle();
        assertEquals(Arrays.asList("Bob Stone|" + BOB + "|false"), AddressBook.rows());
        assertEquals(Arrays.asList("BS|Bob Stone|" + BOB + "|invite"), rows(root));
    }

    /** Yes on a contact already deleted from the phone elsewhere: a failure message, and the row stays. */
    @Test
    public void swipeDeleteOfContactGoneFromPhone() {
        RootActivity root = annAndBob();
        AddressBook.delete(ANN);

        swipeLeft(root, 0);
        row(root, 0).findViewById(R.id.l_cc_b_delete_yes).performClick();
        idle();
        assertEquals(root.getString(R.string.a_contact_details_d_delete_failure), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("AL|Ann Lee|" + ANN + "|invite", "BS|Bob Stone|" + BOB + "|invite"), rows(root));
    }

    /** The "invite" label of a non-member asks, then opens the SMS app with the invitation for that number. */
    @Test
    public void inviteNonMemberBySms() {
        RootActivity root = annAndBob();

        row(root, 1).findViewById(R.id.l_cc_tv_invite).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) root.getSupportFragmentManager().findFragmentByTag("InviteUserDF");
        Screens.tap(dialog.getDialog().findViewById(R.id.d_invite_user_tv_ok));
        idle();
        Intent sms = shadowOf(root).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:" + BOB, sms.getDataString());
        assertEquals(root.getString(R.string.inviteMessage), sms.getStringExtra("sms_body"));
    }

    /** Signed in, Ann and Bob in the phone and picked: the Contacts tab showing them. */
    private static RootActivity annAndBob() {
        SignedIn.as(USER);
        AddressBook.add("Ann Lee", ANN, null);
        AddressBook.add("Bob Stone", BOB, null);
        pick(ANN, BOB);
        RootActivity root = SignedIn.root();
        assertEquals(2, rows(root).size());
        return root;
    }

    static void swipeLeft(RootActivity root, int position) {
        Screens.swipeLeft(list(root), row(root, position));
    }

    /** The numbers the signed-in user picked (what ContactSelectionActivity saves), then a reload as after Done. */
    static void pick(String... numbers) {
        String user = ((SettingsStore) SignedIn.get("settings")).getUsername();
        new ContactPrefs(RuntimeEnvironment.getApplication(), user).savePreferredContacts(new ArrayList<>(Arrays.asList(numbers)));
        ((ContactManager) SignedIn.get("contactManager")).reload();
    }

    /** Each shown row as "photo or initials|name|number|invite or member". */
    static List<String> rows(RootActivity root) {
        Hosts.waitFor("the contacts list", 10, () -> list(root).getAdapter() != null);
        idle();
        RecyclerView list = list(root);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder == null) {
                rows.add("(not laid out)");
                continue;
            }
            View row = holder.itemView;
            TextView initials = row.findViewById(R.id.l_cc_tv_initials);
            String picture = row.findViewById(R.id.l_cc_iv_image).getVisibility() == View.VISIBLE ? "photo" : initials.getText().toString();
            rows.add(picture + "|" + text(row, R.id.l_cc_tv_name) + "|" + text(row, R.id.l_cc_tv_number) + "|"
                    + (row.findViewById(R.id.l_cc_tv_invite).getVisibility() == View.VISIBLE ? "invite" : "member"));
        }
        return rows;
    }

    /** The row shown at the adapter position. */
    static View row(RootActivity root, int position) {
        return list(root).findViewHolderForAdapterPosition(position).itemView;
    }

    static RecyclerView list(RootActivity root) {
        return root.findViewById(R.id.contactsListView);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
