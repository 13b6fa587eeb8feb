/*
 * Shows one contact, keyed by phone number, and lets the user edit its name, number and photo,
 * delete it, or start a call or chat with it. The same screen creates a new contact when started
 * in add-new mode. onCreate restores fields from saved state or intent extras, looks the contact
 * up through ContactManager, then builds the toolbar and fields. Edit, save and delete come from
 * toolbar items, photo choices return through EditPhotoListener and onActivityResult, and
 * SaveContactTask reports back through ContactDetailsCallback. Delete and discard share one
 * confirmation dialog and are told apart by pendingAction.
 */
package com.mivetor.anchor.views.contactdetails;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import javax.inject.Inject;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.mivetor.anchor.R;
import com.mivetor.anchor.connection.APIs.exceptions.RequestFailedException;
import com.mivetor.anchor.messagingPresence.exception.ContactManagerException;
import com.mivetor.anchor.utils.CallController;
import com.mivetor.anchor.utils.DisplayHelper;
import com.mivetor.anchor.views.TakePhotoActivity;
import com.mivetor.anchor.views.dialogs.confirmation.ConfirmationDialogFragment;
import com.mivetor.anchor.views.dialogs.confirmation.ConfirmationListener;
import com.mivetor.anchor.views.dialogs.editphoto.EditPhotoDialogFragment;
import com.mivetor.anchor.views.dialogs.editphoto.EditPhotoListener;
import com.mivetor.anchor.views.helpers.ContactImageLoader;
import com.mivetor.anchor.views.sqrActivities.BaseActivity;
import com.mivetor.anchor.views.sqrActivities.CallActivity;
import com.mivetor.anchor.views.sqrActivities.ChatRoomActivity;

import unnamed.BackgroundTask;
import unnamed.BackupManager;
import unnamed.ComponentHolder;
import unnamed.Contact;
import unnamed.ContactManager;
import unnamed.SettingsStore;
import unnamed.TaskCallback;
import unnamed.TaskRunner;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

/**
 * An activity that displays contact information and offers means to view, edit or delete them.
 */
public class ContactDetailsActivity extends BaseActivity implements
        Toolbar.OnMenuItemClickListener,
        ContactDetailsCallback,
        ConfirmationListener,
        EditPhotoListener {

    //region Constants
    private static final String TAG = ContactDetailsActivity.class.getSimpleName();

    //endregion
    //region Views references
	@BindView(R.id.a_contact_details_rl_root) RelativeLayout rlRoot;
    @BindView(R.id.a_contact_details_ll_buttons) LinearLayout llBottomButtons;
	@BindView(R.id.toolbar) Toolbar vToolbar;
    @BindView(R.id.toolbarTitleContainer) LinearLayout llToolbarTitle;
    @BindView(R.id.toolbarTitle) TextView tvToolbarTitle;
    @BindView(R.id.toolbarLoading) RelativeLayout rlLoading;
    @BindView(R.id.toolbarCpv) CircularProgressView cpvLoading;
    @BindView(R.id.a_contact_details_iv_image) ImageView ivImage;
    @BindView(R.id.a_contact_details_iv_add_photo) ImageView ivAddPhoto;
    @BindView(R.id.a_contact_details_et_name_value) EditText etNameValue;
    @BindView(R.id.a_contact_details_et_phone_value) EditText etPhoneValue;

    //endregion
    //region Internal state
    private Contact contact;
    /**
     * Last saved name and number. The number is the key for every ContactManager lookup, and
     * hasChanges compares the edit fields against these two.
     */
    private String name;
    private String number;
    /**
     * Set by loadContactDetails for an existing contact or by a successful save. It is passed to
     * SaveContactTask and, after adding, returned to the caller.
     */
    private Long contactId;
    /**
     * Baseline photo for hasChanges. imageFileUri is the image currently shown and becomes null
     * after Remove.
     */
    private String imageUri;                //original contact photo URI
    private String imageFileUri;            //taken or picked photo file URI from camera, gallery, or contacts
    /**
     * At most one of takenFileUri and pickedFileUri is non-null, because each photo result clears
     * the other. Remove and a successful save clear both. A non-null value means a new photo is
     * waiting to be saved.
     */
    private String takenFileUri;
    private String pickedFileUri;
    /**
     * In add-new mode nothing is looked up on load, the delete item is hidden and edit mode is
     * forced on.
     */
    private boolean addNew = false;
    private boolean inEditMode = false;

    //endregion

    private int pendingAction = 0;

    /**
     * Injected in onCreate and null until that inject call runs.
     */
    @Inject ContactManager contactManager;
    /**
     * Asked in startCall2 whether the user named by userSession is paying before a call is placed.
     */
    @Inject BackupManager subscriptionChecker;
    @Inject SettingsStore userSession;

	//region Lifecycle callbacks

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		log( "onCreate()" );
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_contact_details );
		// Views must be bound and fields injected before loadContactDetails and initializeViews4,
		// which use contactManager and the bound views.
		ButterKnife.bind( this );
        ComponentHolder.INSTANCE.getComponent().inject(ContactDetailsActivity.this);

		// FLAG_SECURE keeps the window out of screenshots and screen recording, since it shows
		// contact data.
		this.getWindow().addFlags( WindowManager.LayoutParams.FLAG_SECURE );
		// Saved state wins over intent extras, so a recreated activity keeps unsaved edits and
		// photo choices rather than its launch values.
		restoreState( (savedInstanceState == null) ? getIntent().getExtras() : savedInstanceState );

		// An existing contact that cannot be found by number closes the screen at once. In add-new
		// mode loading always succeeds.
		if (!loadContactDetails()) {
            //unable to load details - something's wrong
			Toast.makeText(this, getString(R.string.error_unable_to_load_contact_details), Toast.LENGTH_SHORT).show();
			this.finish();
		}
        else
        {
            initializeViews4();
        }
	}

	@Override
	protected void onSaveInstanceState( Bundle outState ) {
		log( "onSaveInstanceState()" );
		// Writes the same keys that restoreState reads, so after recreation onCreate can pass this
		// bundle straight to restoreState. contactId is not saved; it is looked up again from the
		// number.
		outState.putString( Contact.ContactField.NAME.toString(), name );
		outState.putString( Contact.ContactField.NUMBER.toString(), number );
		outState.putString(Contact.ContactField.IMAGE_URI.toString(), imageUri);
		outState.putString("extra_contact_details_image_file_uri", imageFileUri);
        outState.putString("extra_contact_details_taken_file_uri", takenFileUri);
        outState.putString("extra_contact_details_picked_file_uri", pickedFileUri);
		outState.putBoolean("extra_contact_details_in_edit_mode", inEditMode);
		outState.putBoolean("extra_contact_details_add_new", addNew);
		super.onSaveInstanceState( outState );
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		// Runs after onCreate, so it writes the saved values into the fields a second time. Unlike
		// restoreState, it falls back to empty name and number without checking for the number
		// key.
		log( "onRestoreInstanceState()" );
		super.onRestoreInstanceState( savedInstanceState );
		name = savedInstanceState.getString( Contact.ContactField.NAME.toString(), "" );
		number = savedInstanceState.getString( Contact.ContactField.NUMBER.toString(), "" );
		imageUri = savedInstanceState.getString( Contact.ContactField.IMAGE_URI.toString(), null );
		imageFileUri = savedInstanceState.getString("extra_contact_details_image_file_uri", null);
        takenFileUri = savedInstanceState.getString("extra_contact_details_taken_file_uri", null);
        pickedFileUri = savedInstanceState.getString("extra_contact_details_picked_file_uri", null);
		inEditMode = savedInstanceState.getBoolean("extra_contact_details_in_edit_mode", false);
		addNew = savedInstanceState.getBoolean("extra_contact_details_add_new", false);
	}

	@Override
	public void onBackPressed() {
		log( "onBackPressed()" );
		// Any unsaved edit opens a confirmation. Confirming runs action 2 in onConfirmed, which
		// finishes the activity.
		if( hasChanges() ) { confirmDiscard(); }
		else { super.onBackPressed(); }
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		//get data from taking and picking photo
		if( requestCode == 1001 ) {
			// Request 1001 comes from onTake. TakePhotoActivity returns the file URI of the new
			// photo as an extra. The picked URI is cleared so refreshImageAndName and saveContact
			// use this photo.
			if( resultCode == RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey( "extra_new_photo_file_uri" ) ) {
                pickedFileUri = null;
				takenFileUri = data.getExtras().getString( "extra_new_photo_file_uri", null );
				imageFileUri = takenFileUri;
				log( "onActivityResult() ACTIVITY_REQUEST_TAKE_PHOTO mContactPhotoTakenFileUri=" + takenFileUri );
				refreshImageAndName();
			}
		}
		else if( requestCode == 1002 ) {
			// Request 1002 comes from onPick. The picker returns the chosen image as the Intent
			// data URI, and the taken URI is cleared.
			if( resultCode == RESULT_OK && data != null && data.getData() != null ) {
                takenFileUri = null;
				pickedFileUri = data.getData().toString();
				imageFileUri = pickedFileUri;
				log( "onActivityResult() ACTIVITY_REQUEST_PICK_PHOTO mContactPhotoPickedFileUri=" + pickedFileUri );
				refreshImageAndName();
			}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	//endregion
	//region Interface: Toolbar.OnMenuItemClickListener

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns true for the three handled items so the toolbar treats the click as consumed.
        // Any other item returns false.
        switch( item.getItemId() ) {
            case R.id.action_edit: { onClickActionEdit(); break; }
            case R.id.action_save: { onClickActionSave(); break; }
            case R.id.action_delete: { onClickActionDelete(); break; }
            default: { return false; }
        }
        return true;
    }

	//endregion
	//region Interface: ContactDetailsCallback

	@Override
	public void onSaveStarted() {
		log( "onSaveContactTaskPreExecute()" );
	}

	@Override
	public void onSaveFinished( boolean success, final String newName, final String newNumber, Long contactId ) {
		log( "onSaveContactTaskPostExecute() success=" + success + "; newName=" + newName + "; newNumber=" + newNumber + "; contactId=" + contactId );

		// Edit mode stays on only after a failure, so the user can correct the fields and save
		// again.
		inEditMode = !success;

		if( success ) {
			if( contactId != null ) { this.contactId = contactId; }
			// The saved values become the new baseline for hasChanges.
			name = newName;
			number = newNumber;

            //set image
            if (takenFileUri != null) {
                imageUri = takenFileUri;
                imageFileUri = imageUri;
            } else if (pickedFileUri != null) {
                imageUri = pickedFileUri;
                imageFileUri = imageUri;
            }
            // A newly saved photo has just been copied into the baseline. For an existing contact
            // this lookup then replaces imageUri with the photo URI ContactManager now holds.
            // Pending URIs are cleared afterwards, so no image change remains.
            loadContactDetails();
            takenFileUri = null;
            pickedFileUri = null;

			if( addNew ) {
                Toast.makeText(this, getString(R.string.a_contact_details_new_contact_saved), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.a_contact_details_changes_saved), Toast.LENGTH_SHORT).show();
            }

			//return result to previous activity
			if( addNew ) { setResult( Activity.RESULT_OK, new Intent().putExtra( "extra_contact_id", contactId ) ); }
			// When adding, the new contact id goes back to the caller as extra_contact_id with
			// RESULT_OK before the activity finishes. Edits just finish.
			finish();
		}
		else {
            if (addNew) {
                Toast.makeText(this, getString(R.string.error_contact_details_unable_to_save_new_contact), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.error_contact_details_unable_to_save_changes), Toast.LENGTH_SHORT).show();
            }
            // hideLoading2 does not bring back the menu items hidden by showLoading3.
            // invalidateEditMode2 restores them, now in edit mode again.
            hideLoading2();
            invalidateEditMode2();
		}
	}

	//endregion
	//region Edit photo

	@OnClick(R.id.a_contact_details_iv_add_photo)
	void onClickAddPhoto() {
        log( "onClickAddPhoto()" );
		// Any dialog already shown under the same tag is dismissed first, so repeated taps never
		// stack two photo dialogs.
		EditPhotoDialogFragment f = (EditPhotoDialogFragment) getSupportFragmentManager().findFragmentByTag("EditPhotoDF");
		if( f != null ) { f.dismissAllowingStateLoss(); }
        f = new EditPhotoDialogFragment();
        f.setListener(this);
		// A pending taken photo wins over a picked one, which wins over the stored contact photo.
		String path = (takenFileUri != null) ? takenFileUri : (pickedFileUri != null) ? pickedFileUri : ((contact != null) ? contact.getPhotoUri() : null);
		// A missing or empty path becomes the default drawable's resource id as text. Remove is
		// offered only when the path does not contain that id, so it is hidden for a contact with
		// no photo.
		path = ((path == null) || path.isEmpty()) ? Integer.toString( R.drawable.ic_va_contact_default ) : path;
        f.setShowRemove(!path.contains(Integer.toString(R.drawable.ic_va_contact_default)));
        f.show(getSupportFragmentManager(), "EditPhotoDF");
    }

	//endregion
	//region On clicks

    private void onClickActionDelete() {
        log( "onClickActionDelete()" );
        // Action code 1 tells onConfirmed to delete the contact.
        showConfirmation(getString(R.string.a_contact_details_d_delete_title),
                getString(R.string.a_contact_details_d_delete_message),
                1);
    }

    private void onClickActionEdit() {
        log( "onClickActionEdit()" );
        inEditMode = true;
        invalidateEditMode2();
    }

    private void onClickActionSave() {
        log( "onClickActionSave()" );
        // Both values are trimmed before validation, so whitespace-only input counts as empty. It
        // is rejected with a toast and the screen stays in edit mode.
        final String newName = etNameValue.getText().toString().trim();
        final String newNumber = etPhoneValue.getText().toString().trim();
        if( newName.isEmpty() ) {
            Toast.makeText(this, getString(R.string.error_contact_details_empty_name), Toast.LENGTH_SHORT).show();
        }
        else if( newNumber.isEmpty() ) {
            Toast.makeText(this, getString(R.string.error_contact_details_empty_number), Toast.LENGTH_SHORT).show();
        }
        else
        {
            // Edit mode is left before saving. onSaveFinished turns it back on if the save fails.
            inEditMode = false;
            invalidateEditMode2();
            saveContact( newName, newNumber );
        }
    }

	@OnClick(R.id.a_contact_details_fab_voice_call)
	void onClickVoiceCall() {
		log( "onClickVoiceCall()" );
        startCall2( false );
    }

	@OnClick(R.id.a_contact_details_fab_video_call)
	void onClickVideoCall() {
		log( "onClickVideoCall()" );
        startCall2( true );
    }

    @OnClick(R.id.a_contact_details_fab_message)
	void onClickMessage() {
		log("onClickMessage()");
        startChat2();
    }

    //endregion
	//region Private methods

	private void restoreState( Bundle inBundle ) {
		if( inBundle != null ) {
			// Add-new always forces edit mode, whatever the bundle says about edit mode.
			addNew = inBundle.getBoolean("extra_contact_details_add_new", false);
			inEditMode = addNew || inBundle.getBoolean("extra_contact_details_in_edit_mode", false);
            // The number key marks a bundle that carries contact fields, such as saved state or
            // extras naming an existing contact. When it is present the fields are copied, and
            // contactId is left for loadContactDetails to find.
            if (inBundle.containsKey(Contact.ContactField.NUMBER.toString())) {
                name = inBundle.getString(Contact.ContactField.NAME.toString(), "");
                number = inBundle.getString(Contact.ContactField.NUMBER.toString(), "");
                imageUri = inBundle.getString(Contact.ContactField.IMAGE_URI.toString(), null);
                imageFileUri = inBundle.getString("extra_contact_details_image_file_uri", null);
                takenFileUri = inBundle.getString("extra_contact_details_taken_file_uri", null);
                pickedFileUri = inBundle.getString("extra_contact_details_picked_file_uri", null);
                return;
            }
		} else {
			addNew = false;
			inEditMode = false;
		}
        // A null bundle, or one without the number key, starts from empty values, as when adding a
        // contact.
        name = "";
		number = "";
		imageUri = null;
		imageFileUri = null;
        takenFileUri = null;
        pickedFileUri = null;
		contactId = null;
	}

	/**
	 * Returns false only when an existing contact cannot be found by number or has no id. In
	 * add-new mode nothing is looked up and it returns true.
	 */
	private boolean loadContactDetails() {
		boolean result = true;
		if( !addNew ) {
            try {
                // All lookups are keyed by number. A ContactManagerException from any of them
                // clears all four fields.
                contact = contactManager.getContact(number);
                contactId = contactManager.getContactId(number);
                imageUri = contactManager.getContact(number).getPhotoUri();
                // The stored photo serves as both the baseline and the shown image until the user
                // takes or picks another.
                imageFileUri = imageUri;
            } catch (ContactManagerException e) {
                contact = null;
                contactId = null;
                imageUri = null;
                imageFileUri = null;
            }
            if (contact == null || contactId == null) {
                result = false;
            }
		}
		return result;
	}

	private void initializeViews4() {
		log( "initializeViews()" );
        //title
        tvToolbarTitle.setText((addNew) ? getString(R.string.a_contact_details_title_add_new) : getString(R.string.a_contact_details_title));
        //home
        vToolbar.setNavigationIcon(R.drawable.ic_va_back_arrow);
        vToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        RelativeLayout.LayoutParams llParams = (RelativeLayout.LayoutParams) llToolbarTitle.getLayoutParams();
        llParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.ob_toolbar_title_margin_horizontal), 0);
        llToolbarTitle.setLayoutParams(llParams);

        //menu
        vToolbar.inflateMenu(R.menu.menu_contact_details);
        vToolbar.setOnMenuItemClickListener(this);
        // The menu must be inflated before invalidateEditMode2, which finds its items by id.
        invalidateEditMode2();

        refreshImageAndName();
        etNameValue.setText(name);
        etPhoneValue.setText(number);
	}

	/**
	 * Applies inEditMode and addNew to the screen. Delete is hidden for new contacts, edit shows
	 * outside edit mode and save inside it, and the photo button and text fields are active only
	 * while editing.
	 */
	private void invalidateEditMode2() {
        log( "invalidateEditMode() mIsInEditMode=" + inEditMode );
        if( vToolbar != null && vToolbar.getMenu() != null )
        {
            vToolbar.getMenu().findItem(R.id.action_delete).setVisible(!addNew);
            vToolbar.getMenu().findItem(R.id.action_edit).setVisible(!inEditMode);
            vToolbar.getMenu().findItem(R.id.action_save).setVisible(inEditMode);
        }
        ivAddPhoto.setVisibility(inEditMode ? View.VISIBLE : View.GONE);
        etNameValue.setEnabled(inEditMode);
		etPhoneValue.setEnabled(inEditMode);
        // The cursor goes to the end of each field, so typing appends to the existing text.
        etNameValue.setSelection(etNameValue.getText().toString().length());
        etPhoneValue.setSelection(etPhoneValue.getText().toString().length());
        // Focus moves to the root layout and the keyboard is hidden on every mode change, so
        // neither field keeps focus once it is enabled or disabled.
        rlRoot.requestFocus();
        hideSoftKeyboard2();
        // Call and message buttons are hidden while editing.
        llBottomButtons.setVisibility(inEditMode ? View.GONE : View.VISIBLE);
	}

    private void refreshImageAndName() {
        log( "invalidateImageAndNameInitials()" );
        log( "invalidateImageAndNameInitials() mContactPhotoTakenFileUri=" + takenFileUri);
        log( "invalidateImageAndNameInitials() mContactPhotoPickedFileUri=" + pickedFileUri);
        log( "invalidateImageAndNameInitials() mContactImageUri=" + imageFileUri );
        // Picks the image in the same order as onClickAddPhoto but falls back to imageFileUri.
        // Only a freshly taken photo is loaded as a local file.
        String uri = takenFileUri != null ? takenFileUri : (pickedFileUri != null ? pickedFileUri : imageFileUri);
        boolean local = takenFileUri != null;

        //check if we have a photo and have added a default photo from resources
        uri = (uri == null || uri.isEmpty()) ? Integer.toString(R.drawable.ic_va_contact_default) : uri;
        if (takenFileUri == null && !uri.contains("content:")) {
            uri = "android.resource://" + getPackageName() + "/" + uri;
        }
        boolean isDefaultImage = uri.contains(Integer.toString(R.drawable.ic_va_contact_default));
        // The image is requested at a third of the display width, for example 360 px on a 1080 px
        // wide screen.
        int imageSize = new DisplayHelper(this).getDisplayWidth() / 3;
        ContactImageLoader.loadCircularImage(getApplicationContext(), Uri.parse(uri), ivImage, imageSize, local, isDefaultImage, true);
    }

	private void saveContact( final String name, final String number ) {
		// Nothing is saved when hasChanges finds no edit. The toast is the only response.
		if( !hasChanges() ) {
			Toast.makeText(this, getString(R.string.error_contact_details_no_changes), Toast.LENGTH_SHORT).show();
		}
		else if( takenFileUri != null || pickedFileUri != null ) {

            //read the file and save it as an array of bytes
            Toast.makeText(this, getString(R.string.a_contact_details_saving_photo), Toast.LENGTH_SHORT).show();
            // The toolbar spinner stays until onSaveFinished either closes the screen or hides it
            // after a failure.
            showLoading3();

            final String finalUri2 = imageFileUri;
            String finalUri3 = finalUri2;
            if (takenFileUri != null && !finalUri3.contains("file://") ) {
                finalUri3 = "file://" + finalUri3;
            }

            // The photo is scaled and center-cropped to a square as wide as the display, for
            // example 1080 x 1080. It is then encoded as JPEG at quality 100 into the bytes that
            // SaveContactTask receives.
            int targetSize = new DisplayHelper(this).getDisplayWidth();
            if (finalUri3 == null) {
                new SaveContactTask(getApplicationContext(), contactId, name, number, null, this).execute();
            }
            else
            {
                Glide.with(getApplicationContext())
                        .load(finalUri3)
                        .asBitmap()
                        .toBytes(Bitmap.CompressFormat.JPEG, 100)
                        .override(targetSize, targetSize)
                        .centerCrop()
                        .into(new SimpleTarget<byte[]>() {
                            @Override
                            public void onResourceReady(byte[] result, GlideAnimation<? super byte[]> target) {
                                // isFinishing drops the decoded bytes if the screen is closing by
                                // the time Glide delivers them.
                                if(!isFinishing()) {
                                    new SaveContactTask(getApplicationContext(), contactId, name, number, result, ContactDetailsActivity.this).execute();
                                }
                            }

                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                if(!isFinishing()) {
                                    // A decode failure is reported as a failed save, which
                                    // restores edit mode and hides the spinner.
                                    onSaveFinished(false, name, number, contactId);
                                }
                            }
                        });
            }
		}
		else {
            //delete picture
            if (imageFileUri == null) {
                // With no pending photo, a null imageFileUri means the user removed the shown
                // image. ContactManager is asked to remove the stored photo before the task saves
                // name and number with no image bytes.
                contactManager.removeContactPhoto(this, contactId);
            }
            new SaveContactTask(getApplicationContext(), contactId, name, number, null, ContactDetailsActivity.this).execute();
		}
	}
	
	/**
	 * Called for Remove in the photo dialog. A null imageFileUri shows the default image and makes
	 * hasChanges and saveContact treat the photo as removed.
	 */
	private void clearPhotos() {
		takenFileUri = null;
        pickedFileUri = null; 
		imageFileUri = null;
		refreshImageAndName();
	}

    private void showLoading3() {
        log( "showLoading()" );
        if( vToolbar != null && vToolbar.getMenu() != null ) {
            // All three menu items are hidden, so no edit, save or delete can start while a save
            // runs.
            vToolbar.getMenu().findItem(R.id.action_delete).setVisible(false);
            vToolbar.getMenu().findItem(R.id.action_edit).setVisible(false);
            vToolbar.getMenu().findItem(R.id.action_save).setVisible(false);
        }
        rlLoading.setVisibility(View.VISIBLE);
        cpvLoading.startAnimation();
    }

    private void hideLoading2() {
        log( "hideLoading()" );
        rlLoading.setVisibility(View.GONE);
        cpvLoading.stopAnimation();
    }

    private boolean hasChanges() {
		boolean result = false;
		final String newName = etNameValue.getText().toString().trim();
		final String newNumber = etPhoneValue.getText().toString().trim();
        // For an existing contact, a field counts as changed whenever it differs from the saved
        // value. In add-new mode the saved values are empty, so a field is unchanged only while it
        // stays empty. A saved name "" with field "Ann" is a change; "" with "" is not.
        boolean nameChanged = !(newName.equals(name) && (!addNew || TextUtils.isEmpty(newName)));
        boolean phoneChanged = !(newNumber.equals(number) && (!addNew || TextUtils.isEmpty(newNumber)));
		// A pending taken or picked photo is always a change.
		boolean imageChanged = takenFileUri != null || pickedFileUri != null;
        if (!imageChanged)
        {
            // Otherwise the shown image is compared with the baseline. A default-image baseline or
            // no baseline changes only if a non-default image is shown. A real photo changes
            // whenever imageFileUri differs, for example when it is null after Remove.
            if (imageUri != null)
            {
                if( imageUri.contains( Integer.toString( R.drawable.ic_va_contact_default ) ) ) {
                    imageChanged = imageFileUri != null && !imageFileUri.contains( Integer.toString( R.drawable.ic_va_contact_default ) );
                }
                else
                {
                    imageChanged = !imageUri.equals(imageFileUri);
                }
            }
            else
            {
                imageChanged = imageFileUri != null && !imageFileUri.contains(Integer.toString(R.drawable.ic_va_contact_default));
            }
        }

		if( nameChanged || phoneChanged || imageChanged ) { result = true; }
		return result;
	}

	private void confirmDiscard() {
		// Action code 2 tells onConfirmed to finish without saving.
		showConfirmation( getString( R.string.dialog_confirm_without_saving_title ),
                getString( R.string.dialog_confirm_without_saving_message ),
                2 );
	}

	private void hideSoftKeyboard2() {
		log( "hideSoftKeyboard()" );
		// The keyboard is hidden through the focused view's window token, so there is nothing to
		// hide when no view has focus.
		if( getCurrentFocus() != null ) {
			final InputMethodManager imm = (InputMethodManager)getSystemService( INPUT_METHOD_SERVICE );
			if( imm != null ) { imm.hideSoftInputFromWindow( getCurrentFocus().getWindowToken(), 0 ); }
		}
	}

    private void startCall2( final boolean videoEnabled ) {
        log( "startCall() isVideo=" + videoEnabled );
        // The paying check runs as a TaskRunner background task. Its result or exception then
        // reaches onSuccess or onError.
        TaskRunner.execute(ContactDetailsActivity.this, new BackgroundTask<Boolean>() {

            @Override
            public Boolean doInBackground() throws RequestFailedException {
                return checkSubscription();
            }

            public Boolean checkSubscription() throws RequestFailedException {
                return subscriptionChecker.isUserPaying(userSession.getUsername());
            }
        }, new TaskCallback<Boolean>() {
            @Override
            public void onSuccess(Context context, Boolean result) {
                if (!isFinishing())
                {
                    // A paying user gets a call only when the contact has a number, the phone is
                    // neither off-hook nor ringing, and neither microphone nor camera is busy. If
                    // TelephonyManager is unavailable, nothing happens.
                    if (result) {
                        if (contact != null && contact.getNumber() != null) {
                            TelephonyManager myTelMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                            if (myTelMan != null ) {
                                int callState = myTelMan.getCallState();
                                if (callState != TelephonyManager.CALL_STATE_OFFHOOK
                                        && callState != TelephonyManager.CALL_STATE_RINGING
                                        && !CallController.isMicrophoneInUse(ContactDetailsActivity.this)
                                        && !CallController.isCameraInUse()) {

                                    Intent intent = new Intent( ContactDetailsActivity.this, CallActivity.class );
                                    intent.putExtra( "callState", CallActivity.CallDirection.OUTGOING.toString() );
                                    intent.putExtra( Contact.ContactField.NUMBER.toString(), contact.getNumber() );
                                    // Contacts outside the roster are flagged nonSubscriber for
                                    // CallActivity.
                                    if( !contact.isInRoster() ) {
                                        intent.putExtra("nonSubscriber", true);
                                    }
                                    // The callMode extra is sent only for video calls.
                                    if( videoEnabled ) { intent.putExtra( "callMode", CallActivity.CallMode.VIDEO.toString() ); }
                                    startActivity(intent);

                                } else {
                                    showToast(R.string.phoneCallActiveOutgoing);
                                }
                            }
                        }
                    } else {
                        showSubscriptionExpired();
                    }
                }
            }

            @Override
            public void onError(Context context, Exception data) {
                if (!isFinishing()) {
                    showToast(R.string.isUserPayingFailed);
                }
                // Exceptions are reported to Crashlytics only when Fabric is initialized.
                if(data != null && io.fabric.sdk.android.Fabric.isInitialized()) {
                    Crashlytics.logException(data);
                }
            }
        });
    }

	private void startChat2() {
		log("startChat()");
		if( contact != null && contact.getNumber() != null ) {
            try {
                Intent intent = new Intent(this, ChatRoomActivity.class);
                // The contact is fetched again by number so the chat opens with its current
                // display name. This screen then finishes.
                Contact contact = contactManager.getContact(this.contact.getNumber());
                intent.putExtra(Contact.ContactField.NAME.toString(), contact.getDisplayName());
                intent.putExtra(Contact.ContactField.NUMBER.toString(), contact.getNumber());
                startActivity(intent);
                finish();
            } catch (ContactManagerException e) {
                showToast("Could not find contact");
            }
		}
	}

	/**
	 * Has no body, so every log call in this class does nothing.
	 */
	private void log(String message) {
	}

	//endregion
	//region ConfirmationListener

    private void showConfirmation( String title, String message, int actionCode ) {
        // Only one confirmation dialog exists at a time. pendingAction records which action
        // Confirm will run, and it is reset to 0 on cancel or after handling.
        ConfirmationDialogFragment f = (ConfirmationDialogFragment) getSupportFragmentManager().findFragmentByTag("ConfirmationDF");
        if( f != null ) { f.dismissAllowingStateLoss(); }
        f = new ConfirmationDialogFragment();
        pendingAction = actionCode;
        f.setListener(this);
        f.setTitleAndMessage(title, message);
        f.setButtonLabels(getString(R.string.Confirm), getString(R.string.Cancel));
        f.show(getSupportFragmentManager(), "ConfirmationDF");
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        pendingAction = 0;
    }

    @Override
	public void onConfirmed( Object result ) {
		log( "onConfirmationDialogClickConfirm()" );
        // Code 1 deletes the contact by number and finishes only if that succeeds. Code 2 discards
        // edits by finishing. Any other code is passed to BaseActivity.
        if (pendingAction == 1) {
            boolean success = contactManager.removeContact(ContactDetailsActivity.this, contact.getNumber());
            if (success) {
                Toast.makeText(this, getString(R.string.a_contact_details_d_delete_success), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(this, getString(R.string.a_contact_details_d_delete_failure), Toast.LENGTH_SHORT).show();
            }
        } else if (pendingAction == 2 ) {
            finish();
        } else {
            super.onConfirmed(result);
        }
        pendingAction = 0;
    }

	//endregion
	//region EditPhotoListener

    @Override
    public void onTake() {
        log( "onClickEditPhotoDialogTake()" );
        // The result arrives in onActivityResult under request 1001.
        startActivityForResult( new Intent( this, TakePhotoActivity.class ), 1001 );
    }

	@Override
	public void onPick() {
		log( "onClickEditPhotoDialogPick()" );
		Intent intent = new Intent( Intent.ACTION_PICK );
		intent.setType( "image/*" );
		// The result arrives under request 1002 as the Intent data URI.
		startActivityForResult( intent, 1002 );
    }

    @Override
	public void onRemove() {
		log( "onClickEditPhotoDialogRemove()" );
		clearPhotos();
	}

	//endregion
}
