/*
 * Tests the contact details screen under Robolectric, reading results from AddressBook. Each test
 * starts from ContactsTabTest.freshStart, signs in, adds two phone contacts and picks both, then
 * opens ContactDetailsActivity with the same name and number extras the Contacts tab passes.
 * Actions go through the toolbar menu (menu), dialog fragments looked up by tag (tap) and the
 * EditText fields (field), each followed by idle so queued main-thread work runs before anything
 * is asserted. Results are read from AddressBook.rows() as "name|number|flag" strings, where the
 * flag turns true once a saved photo is in place, and from toasts and the activity's finishing
 * state and result.
 */
package com.mivetor.anchor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.mivetor.anchor.views.contactdetails.ContactDetailsActivity;
import com.mivetor.anchor.views.sqrActivities.ChatRoomActivity;
import com.mivetor.anchor.views.sqrActivities.RootActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import unnamed.Contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.mivetor.anchor.Screens.idle;

@RunWith(RobolectricTestRunner.class)
public class ContactDetailsTest {

    private static final String USER = "+4915100000030";
    /**
     * Rows are compared against these exact strings, so the constants and the expected rows must
     * change together.
     */
    private static final String ANN = "+4915000000201";
    private static final String BOB = "+4915000000202";

    /**
     * Each test begins from the Contacts tab's fresh state, so contacts added by one test don't
     * leak into the next.
     */
    @Before
    public void setUp() {
        ContactsTabTest.freshStart();
    }

    /** Details show the contact; edit, a new name and number and a photo from the gallery, save: the phone contact has them, the photo as a JPEG. */
    @Test
    public void editAndSaveWithPhotoFromGallery() {
        // The returned id is used at the end to read the saved photo.
        long id = signedInWithAnnAndBob();
        ContactDetailsActivity details = open("Ann Lee", ANN);
        assertEquals("Ann Lee", field(details, R.id.a_contact_details_et_name_value).getText().toString());
        assertEquals(ANN, field(details, R.id.a_contact_details_et_phone_value).getText().toString());

        // Edit mode has to be entered before the fields accept new values.
        menu(details, R.id.action_edit);
        field(details, R.id.a_contact_details_et_name_value).setText("Ann Lee-Smith");
        field(details, R.id.a_contact_details_et_phone_value).setText("+4915000000209");
        Intent pick = editPhoto(details, R.id.d_edit_photo_tv_pick);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        byte[] blue = AddressBook.jpeg(Color.BLUE);
        // Registering bytes for the URI lets the activity read a real JPEG from the content
        // resolver when it handles the picked result.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(blue));
        // The gallery result is delivered by hand, since Robolectric runs no gallery app.
        shadowOf(details).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));

        menu(details, R.id.action_save);
        // Saving finishes the activity, so isFinishing marks the end of the save.
        Hosts.waitFor("the contact saved", 20, details::isFinishing);
        assertEquals(details.getString(R.string.a_contact_details_changes_saved), ShadowToast.getTextOfLatestToast());
        // The edited contact has the new name and number with its flag now true, and the other
        // contact is unchanged.
        assertEquals(Arrays.asList("Ann Lee-Smith|+4915000000209|true", "Bob Stone|" + BOB + "|false"), AddressBook.rows());
        assertTrue(AddressBook.isJpeg(AddressBook.photo(id)));
    }

    /** An empty name is refused with a message and nothing is saved. */
    @Test
    public void emptyNameIsRefused() {
        signedInWithAnnAndBob();
        ContactDetailsActivity details = open("Ann Lee", ANN);
        menu(details, R.id.action_edit);
        // A name of only spaces counts as empty.
        field(details, R.id.a_contact_details_et_name_value).setText("   ");
        menu(details, R.id.action_save);
        idle();
        assertEquals(details.getString(R.string.error_contact_details_empty_name), ShadowToast.getTextOfLatestToast());
        // On a refused save the screen stays open, still in edit mode, and the stored row keeps
        // its old name.
        assertFalse(details.isFinishing());
        assertTrue(field(details, R.id.a_contact_details_et_name_value).isEnabled());
        assertEquals("Ann Lee|" + ANN + "|false", AddressBook.rows().get(0));
    }

    /** Back with unsaved changes asks; Cancel stays, Confirm leaves without saving. */
    @Test
    public void backWithChangesAsksToDiscard() {
        signedInWithAnnAndBob();
        ContactDetailsActivity details = open("Ann Lee", ANN);
        menu(details, R.id.action_edit);
        field(details, R.id.a_contact_details_et_name_value).setText("Anna");
        // Back with unsaved edits opens ConfirmationDF. No keeps the screen, and a second back
        // asks again.
        details.onBackPressed();
        idle();
        tap(details, "ConfirmationDF", R.id.d_confirmation_tv_no);
        assertFalse(details.isFinishing());
        details.onBackPressed();
        idle();
        tap(details, "ConfirmationDF", R.id.d_confirmation_tv_yes);
        assertTrue(details.isFinishing());
        // Confirming leaves without writing the edited name.
        assertEquals("Ann Lee|" + ANN + "|false", AddressBook.rows().get(0));
    }

    /** Delete asks first; Confirm deletes the phone contact. */
    @Test
    public void deleteWithConfirmation() {
        signedInWithAnnAndBob();
        ContactDetailsActivity details = open("Ann Lee", ANN);
        menu(details, R.id.action_delete);
        tap(details, "ConfirmationDF", R.id.d_confirmation_tv_yes);
        assertTrue(details.isFinishing());
        assertEquals(Arrays.asList("Bob Stone|" + BOB + "|false"), AddressBook.rows());
    }

    /** Numbers the phone matches loosely (same last digits) are still told apart: delete takes only the exact one. */
    @Test
    public void deleteTakesTheExactNumberOnly() {
        signedInWithAnnAndBob();
        // This number ends in the same digits as the first contact's, so a loose match could
        // remove it as well.
        AddressBook.add("Ann Abroad", "+4916000000201", null);
        ContactDetailsActivity details = open("Ann Lee", ANN);
        menu(details, R.id.action_delete);
        tap(details, "ConfirmationDF", R.id.d_confirmation_tv_yes);
        assertEquals(Arrays.asList("Ann Abroad|+4916000000201|false", "Bob Stone|" + BOB + "|false"), AddressBook.rows());
    }

    /** A contact that is gone from the phone (or was never picked) can't be shown: a message, and the screen closes. */
    @Test
    public void missingContactClosesWithMessage() {
        signedInWithAnnAndBob();
        // A number with no phone contact makes the screen finish at once with an error toast.
        ContactDetailsActivity details = open("Carl Gone", "+4915000000299");
        assertTrue(details.isFinishing());
        assertEquals(details.getString(R.string.error_unable_to_load_contact_details), ShadowToast.getTextOfLatestToast());
    }

    /** The Contacts tab's "new contact" opens details to add one: a name and an unknown number make a new phone contact. */
    @Test
    public void addNewContact() {
        signedInWithAnnAndBob();
        RootActivity root = SignedIn.root();
        root.findViewById(R.id.toolbarNewContact).performClick();
        idle();
        // Robolectric records the started activity but doesn't launch it, so the test builds it
        // from the captured Intent.
        Intent add = shadowOf(root).getNextStartedActivity();
        ContactDetailsActivity details = (ContactDetailsActivity) Robolectric.buildActivity(ContactDetailsActivity.class, add).setup().get();
        idle();
        field(details, R.id.a_contact_details_et_name_value).setText("Cleo Park");
        field(details, R.id.a_contact_details_et_phone_value).setText("+4915000000203");
        menu(details, R.id.action_save);
        Hosts.waitFor("the contact added", 20, details::isFinishing);

        assertEquals(details.getString(R.string.a_contact_details_new_contact_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(AddressBook.rows().contains("Cleo Park|+4915000000203|false"));
        // The caller gets RESULT_OK with the new contact's id under "extra_contact_id".
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        assertNotNull(shadowOf(details).getResultIntent().getExtras().get("extra_contact_id"));
    }

    /** The message button opens the chat with the contact's name and number. */
    @Test
    public void messageButtonOpensChat() {
        signedInWithAnnAndBob();
        ContactDetailsActivity details = open("Ann Lee", ANN);
        details.findViewById(R.id.a_contact_details_fab_message).performClick();
        idle();
        Intent chat = shadowOf(details).getNextStartedActivity();
        assertEquals(ChatRoomActivity.class.getName(), chat.getComponent().getClassName());
        // Extras are keyed by the names of Contact.ContactField values, the same keys open uses.
        assertEquals("Ann Lee", chat.getStringExtra(Contact.ContactField.NAME.toString()));
        assertEquals(ANN, chat.getStringExtra(Contact.ContactField.NUMBER.toString()));
    }

    /** Signed in, with Ann and Bob in the phone and picked; returns Ann's contact id. */
    static long signedInWithAnnAndBob() {
        // Adds both contacts to the phone, then picks them as ContactsTabTest does; returns the
        // first contact's id.
        SignedIn.as(USER);
        long ann = AddressBook.add("Ann Lee", ANN, null);
        AddressBook.add("Bob Stone", BOB, null);
        ContactsTabTest.pick(ANN, BOB);
        return ann;
    }

    /** Details as the Contacts tab opens them. */
    static ContactDetailsActivity open(String name, String number) {
        // The extras are keyed as in messageButtonOpensChat, and the screen looks the contact up
        // by them.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactDetailsActivity.class);
        intent.putExtra(Contact.ContactField.NAME.toString(), name);
        intent.putExtra(Contact.ContactField.NUMBER.toString(), number);
        // setup runs the activity through create, start and resume; idle then lets any load it
        // queued finish.
        ContactDetailsActivity details = Robolectric.buildActivity(ContactDetailsActivity.class, intent).setup().get();
        idle();
        return details;
    }

    /** Taps the photo in edit mode, then an entry of the photo dialog; returns the activity it started. */
    static Intent editPhoto(ContactDetailsActivity details, int entry) {
        // The photo view opens the EditPhotoDF dialog, and tapping an entry starts the chooser
        // activity returned here.
        details.findViewById(R.id.a_contact_details_iv_add_photo).performClick();
        idle();
        tap(details, "EditPhotoDF", entry);
        return shadowOf(details).getNextStartedActivity();
    }

    static void menu(ContactDetailsActivity details, int item) {
        Toolbar toolbar = details.findViewById(R.id.toolbar);
        // Asserting visibility first makes a test fail when the current mode hides the item,
        // rather than firing it anyway.
        assertTrue(toolbar.getMenu().findItem(item).isVisible());
        toolbar.getMenu().performIdentifierAction(item, 0);
        idle();
    }

    static void tap(FragmentActivity activity, String dialog, int button) {
        // The dialog must already be showing under that tag.
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(dialog);
        Screens.tap(f.getDialog().findViewById(button));
    }

    /**
     * The generic findViewById returns the view typed as EditText.
     */
    static EditText field(ContactDetailsActivity details, int id) {
        return details.findViewById(id);
    }
}
