/*
 * Lets the user pick contacts either to start a new group chat or, in invite mode, to return the
 * chosen numbers to the caller. onCreate reads the intent extras and builds the views. It then
 * loads contacts on a background task, drops those already in the group and hands the rest to a
 * selection adapter. Each tap or preselection rebuilds three parallel lists of selected numbers,
 * names and photo URIs from the adapter's selection. Typing in the search box re-filters the list
 * and switches the search icons, and Done either returns the selection or creates the group in the
 * background and opens its chat.
 */
package com.mivetor.anchor.views;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnEditorAction;
import butterknife.OnFocusChange;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.mivetor.anchor.R;
import com.mivetor.anchor.utils.KeyboardUtils;
import com.mivetor.anchor.views.adapters.ContactSelectionAdapter;
import com.mivetor.anchor.views.helpers.ContactImageLoader;
import com.mivetor.anchor.views.helpers.DividerItemDecoration;
import com.mivetor.anchor.views.helpers.fastScrollWithIndex.FastScroller;
import com.mivetor.anchor.views.sqrActivities.GroupChatActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import unnamed.AndroidLogger;
import unnamed.BackgroundTask;
import unnamed.BackupManager;
import android.support.v4.content.ContextCompat;
import unnamed.Contact;
import unnamed.ContactListUtils;
import unnamed.ContactManager;
import unnamed.FlagHolder;
import unnamed.ComponentHolder;
import unnamed.LocaleContextWrapper;
import unnamed.Logger;
import unnamed.MessagingController;
import unnamed.PresenceCoordinator;
import unnamed.SettingsStore;
import unnamed.TaskCallback;
import unnamed.TaskRunner;

public class GroupSetupActivity extends AppCompatActivity implements TextWatcher {

	private final Logger logger = new AndroidLogger();

	// Resource views
	@BindView(R.id.toolbar) Toolbar vToolbar;
	@BindView(R.id.toolbarTitleContainer) LinearLayout llToolbarTitle;
	@BindView(R.id.toolbarTitle) TextView tvToolbarTitle;
	@BindView(R.id.toolbarSubTitle) TextView tvToolbarSubTitle;
	@BindView(R.id.toolbarDone) TextView tvDone;

	@BindView(R.id.a_gs_rl_root) RelativeLayout rlRoot;
	@BindView(R.id.a_gs_rl_ic_right) RelativeLayout rlSearchIconRight;
	@BindView(R.id.a_gs_rl_ic_microphone) RelativeLayout rlSearchSpeech;
	@BindView(R.id.a_gs_rl_ic_search_close) RelativeLayout rlSearchClose;
	@BindView(R.id.a_gs_et_search) EditText etSearch;
	@BindView(R.id.a_gs_rv) RecyclerView recyclerView;
	@BindView(R.id.a_gs_loading) RelativeLayout rlLoading;
	@BindView(R.id.a_gs_cpv) CircularProgressView progressView;
	@BindView(R.id.a_gs_fs) FastScroller fastScroller;
	@BindView(R.id.a_gs_tv_no_contacts_to_invite) TextView tvNoContactsToInvite;

	// Dependency-injected components
	@Inject ContactManager contactStore;
	@Inject PresenceCoordinator contactFilter;
	@Inject SettingsStore accountPreferences;
	@Inject MessagingController chatService;
	@Inject BackupManager groupNotifier;

	// Instance data
	private final String tag = getClass().getSimpleName();
	/**
	 * Subtitle text: null when the intent has no extras, and empty when the extras lack the key.
	 */
	private String groupName;
	/**
	 * Selected contact numbers in adapter order, replaced as a whole after each selection change;
	 * the names and photo URIs below are appended in the same order for each number that matches a
	 * loaded contact.
	 */
	private ArrayList<String> selectedUserIds = new ArrayList<>();
	private ArrayList<String> selectedUserNames = new ArrayList<>();
	private ArrayList<String> selectedUserJids = new ArrayList<>();
	/**
	 * Numbers of current group members passed in by the caller; contacts with these numbers are
	 * removed from the list before it is shown.
	 */
	private ArrayList<String> existingGroupUsers = new ArrayList<>();
	private List<Contact> contacts;
	private ContactSelectionAdapter contactAdapter;
	/**
	 * Set to the stored username in onCreate and used only as the argument to connect; filtering
	 * reads etSearch directly.
	 */
	private String searchText = "";
	private boolean inviteMode = false;
	/**
	 * True when some installed activity handles speech recognition; this decides whether the
	 * microphone icon may show.
	 */
	private boolean speechAvailable = false;
	private String preselectedUserNumber = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_setup);
		ButterKnife.bind(this);

		ComponentHolder.INSTANCE.getComponent().inject(this);

		// The extras are read before setupViews, which uses groupName and inviteMode for the
		// subtitle and the empty-list text.
		groupName = getIntent().getExtras() != null ? getIntent().getExtras().getString("GroupName", "") : null;
		inviteMode = getIntent().getExtras() != null && getIntent().getExtras().getBoolean("InviteUsers", false);
		preselectedUserNumber = getIntent().getExtras() != null && getIntent().getExtras().containsKey("SelectedUserNumber") ? getIntent().getExtras().getString("SelectedUserNumber", null) : null;


		setupViews();

		searchText = accountPreferences.getUsername();

		if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("GroupUsersNamesArray"))
			existingGroupUsers = getIntent().getExtras().getStringArrayList("GroupUsersNamesArray");

		// The spinner stays visible until one of the two callbacks below hides it.
		progressView.startAnimation();
		rlLoading.setVisibility(View.VISIBLE);

		TaskRunner.execute(this, new BackgroundTask<Void>() {
			@Override
			public Void doInBackground() {

				// Connect the contact store if it is not connected yet
				if (!contactStore.isConnected() && !searchText.equals(""))
					contactStore.connect(searchText);

				// Contacts go through presence marking and then list preparation, in that order,
				// before any are removed.
				contacts = contactStore.getContacts();
				contacts = contactFilter.applyPresence(contacts);
				contacts = ContactListUtils.prepareContactList(contacts, true);

				// Members already in the group are removed through the iterator so the list can
				// change while it is walked; contacts with a null number always stay.
				if (existingGroupUsers != null && existingGroupUsers.size() > 0) {
					for (Iterator<Contact> iterator = contacts.iterator(); iterator.hasNext(); ) {
						Contact contact = iterator.next();
						if (contact.getNumber() != null && existingGroupUsers.contains(contact.getNumber())) {
							iterator.remove();
						}
					}
				}

				return null;
			}
		}, new TaskCallback<Void>() {

			@Override
			public void onSuccess(Context context, Void result) {
				// Runs after the load finishes; contactClickListener is reachable only once this
				// adapter exists, so its use of contacts and contactAdapter depends on this step.
				contactAdapter = new ContactSelectionAdapter(GroupSetupActivity.this, contacts, R.layout.layout_contacts_selection_cell, contactClickListener, false);
				contactAdapter.setContacts(contacts);
				progressView.clearAnimation();
				rlLoading.setVisibility(View.GONE);
				recyclerView.setAdapter(contactAdapter);
				fastScroller.setRecyclerView(recyclerView);

				// The empty label also acts as the guard below: a preselection is applied only
				// when at least one contact is shown.
				tvNoContactsToInvite.setVisibility(contacts == null || contacts.size() <= 0 ? View.VISIBLE : View.GONE);

				if (preselectedUserNumber != null && preselectedUserNumber.length() > 0 && tvNoContactsToInvite.getVisibility() != View.VISIBLE) {

					String contactNumber = preselectedUserNumber;

					// Selects the preselected number as if it were tapped, then repeats the
					// contactClickListener rebuild to fill the three selection lists.
					contactAdapter.toggleSelection(contactNumber);

					ArrayList<String> selectedNumbers = contactAdapter.getSelectedNumbers();
					ArrayList<String> selectedNames = new ArrayList<>();
					ArrayList<String> selectedJids = new ArrayList<>();

					for (int i = 0; i < selectedNumbers.size(); i++) {
						for (int j = 0; j < contacts.size(); j++) {
							// The first contact with a matching number wins; for example, selected
							// ["555"] with two contacts numbered 555 adds only the first one's
							// name and photo URI.
							if (contacts.get(j).getNumber().equals(selectedNumbers.get(i))) {
								selectedNames.add(contacts.get(j).getDisplayName());
								selectedJids.add(contacts.get(j).getPhotoUri());
								break;
							}
						}
					}

					selectedUserIds = selectedNumbers;
					selectedUserNames = selectedNames;
					selectedUserJids = selectedJids;

				}

			}

			@Override
			public void onError(Context context, Exception exception) {
				progressView.clearAnimation();
				rlLoading.setVisibility(View.GONE);
				tvNoContactsToInvite.setVisibility(View.VISIBLE);
			}

		});

	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// 1006 is the request code sent by onClickSearchBySpeech.
			case 1006:
				if (resultCode == RESULT_OK) {
					ArrayList<String> matches = data
							.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					if (matches != null && matches.size() > 0) {
						// Only the first match is used; setting the text fires afterTextChanged,
						// which filters the list.
						etSearch.setText(matches.get(0));
						updateSearchIcons();
					}
				}
				break;
		}
	}

	private void setupViews() {
		tvToolbarTitle.setText(getString(R.string.groupChatTitle));
		tvToolbarSubTitle.setText(groupName);
		// The subtitle shows only for a non-empty group name; both null and "" hide it.
		if (groupName != null && groupName.length() > 0)
			tvToolbarSubTitle.setVisibility(View.VISIBLE);
		else tvToolbarSubTitle.setVisibility(View.GONE);

		tvDone.setVisibility(View.VISIBLE);

		if (inviteMode)
			tvNoContactsToInvite.setText(getString(R.string.noContactsToInvite));
		else tvNoContactsToInvite.setText(getString(R.string.noContactsToSelect));

		vToolbar.setNavigationIcon(R.drawable.ic_va_back_arrow);
		// The toolbar arrow forces an exit even while the search box has focus.
		vToolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goBack(true);
			}

		});

		// Give the toolbar title a right margin
		RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams)llToolbarTitle.getLayoutParams();
		rlParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.ob_toolbar_title_margin_horizontal), 0);
		llToolbarTitle.setLayoutParams(rlParams);

		recyclerView.setHasFixedSize(true);

		int verticalSpaceHeight = (int) getResources().getDimension(R.dimen.list_divider_inset);
		recyclerView.addItemDecoration(new DividerItemDecoration(this, 1, ContextCompat.getDrawable(this, R.drawable.list_item_divider), verticalSpaceHeight, verticalSpaceHeight));
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		// The activity is its own TextWatcher, and afterTextChanged drives the filtering.
		etSearch.addTextChangedListener(this);

		// Only show the speech icon if a listening service is installed
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		// This must be set before the updateSearchIcons call below, which reads speechAvailable.
		if (activities.size() > 0) {
			speechAvailable = true;
		}

		updateSearchIcons();
	}

	private void updateSearchIcons() {
		// There are two states. When the box is focused and holds non-blank text, the close icon
		// shows and the microphone hides. Otherwise the microphone and its container show only
		// when speech is available. Text "  " trims to empty, so it gives the second state.
		if (etSearch.isFocused() && etSearch.getText().toString().trim().length() > 0) {
			rlSearchSpeech.setVisibility(View.GONE);
			rlSearchClose.setVisibility(View.VISIBLE);
			rlSearchIconRight.setVisibility(View.VISIBLE);
		}
		else {
			rlSearchSpeech.setVisibility(speechAvailable ? View.VISIBLE : View.GONE);
			rlSearchClose.setVisibility(View.GONE);
			rlSearchIconRight.setVisibility(speechAvailable ? View.VISIBLE : View.GONE);
		}
	}

	private void filterContacts() {
		// Does nothing until the load has succeeded with at least one contact.
		if (contactAdapter != null && contacts != null && !contacts.isEmpty()) {
			List<Contact> filteredContacts = ContactImageLoader.filterContacts(contacts, etSearch.getText().toString());
			// When the filter keeps every contact, the adapter gets a full reset and refresh; a
			// smaller result goes through updateContacts instead.
			if (filteredContacts.size() == contacts.size()) {
				contactAdapter.setContacts(filteredContacts);
				contactAdapter.notifyDataSetChanged();
			} else {
				contactAdapter.updateContacts(filteredContacts);
			}
			// Jumps back to the top after each filter unless the RecyclerView is computing its
			// layout.
			if (!recyclerView.isComputingLayout())
				recyclerView.scrollToPosition(0);

			tvNoContactsToInvite.setVisibility(filteredContacts.size() > 0 ? View.GONE : View.VISIBLE);
		}
	}

	private void hideKeyboardAndFocus() {
		// Moving focus to the root takes it off etSearch, so updateSearchIcons shows the unfocused
		// state before the keyboard is hidden.
		rlRoot.requestFocus();
		updateSearchIcons();
		KeyboardUtils.hideSoftKeyboard(getCurrentFocus());
	}

	private void goBack(boolean forceBackNavigation) {
		// System back with the search box focused only clears focus and the keyboard; a second
		// back, or the toolbar arrow, finishes. In invite mode the current selection is returned
		// with RESULT_CANCELED.
		if (forceBackNavigation || !etSearch.isFocused()) {
			if(inviteMode) {
				Intent intent = new Intent();
				intent.putStringArrayListExtra("InvitedUsersArray", selectedUserIds);
				setResult(RESULT_CANCELED, intent);
			}

			finish();
		} else {
			hideKeyboardAndFocus();
		}
	}

	@Override
	public void onBackPressed() {
		goBack(false);
	}

	private void addMembersToGroup(final String groupId, final String groupName, final ArrayList<String> addedUserIds) {
		// A null or empty list returns at once, so no thread is started.
		if (addedUserIds == null || addedUserIds.size() <= 0)
			return;

		// The save and the notification run on a separate thread and report nothing back to the
		// activity.
		Thread chatWorker = new Thread(new Runnable() {
			@Override
			public void run() {
				// Numbers are joined with commas, so ["111", "222"] becomes "111,222"; the
				// notification is sent only when the save returns true.
				boolean result = chatService.saveMembersAdded(groupId, TextUtils.join(",", addedUserIds));
				if(result) {
					groupNotifier.sendGroupNotification(BackupManager.CallLogKind.ADDED_TO_GROUP, addedUserIds, accountPreferences.getUsername(), groupId, groupName);
				}
			}
		});
		chatWorker.start();
	}

	/////////////////////
	// View Event Handlers
	/////////////////////

	private final View.OnClickListener contactClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Each cell's tag carries its contact number, which toggles that contact in the
			// adapter.
			contactAdapter.toggleSelection((String)view.getTag());

			ArrayList<String> selectedNumbers = contactAdapter.getSelectedNumbers();
			ArrayList<String> selectedNames = new ArrayList<>();
			ArrayList<String> selectedJids = new ArrayList<>();

			for (int i = 0; i < selectedNumbers.size(); i++) {
				for (int j = 0; j < contacts.size(); j++) {
					if (contacts.get(j).getNumber().equals(selectedNumbers.get(i))) {
						selectedNames.add(contacts.get(j).getDisplayName());
						selectedJids.add(contacts.get(j).getPhotoUri());
						break;
					}
				}
			}

			// All three lists are replaced rather than merged, so after this tap they reflect the
			// adapter's current selection.
			selectedUserIds = selectedNumbers;
			selectedUserNames = selectedNames;
			selectedUserJids = selectedJids;
		}
	};

	@OnClick(R.id.toolbarDone)
	void onClickDone() {

		hideKeyboardAndFocus();

		// Invite mode needs at least one selected contact and returns the selection with
		// RESULT_OK; creating a group needs at least two.
		if (inviteMode) {
			if (selectedUserIds.size() >= 1) {

				Intent intent = new Intent();
				intent.putStringArrayListExtra("InvitedUsersArray", selectedUserIds);
				setResult(RESULT_OK, intent);
				finish();

			}
			else {
				Toast.makeText(GroupSetupActivity.this, "Select at least 1 user to invite", Toast.LENGTH_LONG).show();
			}
		}
		else {
			if (selectedUserIds.size() >= 2) {

				// The room id is a random UUID followed by "@conference." and the account's
				// domain.
				final String groupId = UUID.randomUUID().toString() + "@conference." + accountPreferences.getXmppDomain();

				progressView.startAnimation();
				rlLoading.setVisibility(View.VISIBLE);

				TaskRunner.execute(this, new BackgroundTask<FlagHolder>() {
					@Override
					public FlagHolder doInBackground() {
						return chatService.createGroup(groupId, selectedUserIds, groupName);
					}
				}, new TaskCallback<FlagHolder>() {
					@Override
					public void onSuccess(Context context, FlagHolder result) {
						progressView.clearAnimation();
						rlLoading.setVisibility(View.GONE);

						// On success, members are saved and notified on a worker thread while the
						// new chat opens. onBackPressed then finishes this screen, because
						// hideKeyboardAndFocus already took focus off the search box.
						if (result.isEnabled()) {

							addMembersToGroup(groupId, groupName, selectedUserIds);

							Intent intent = new Intent(GroupSetupActivity.this, GroupChatActivity.class);
							intent.putExtra("GroupChatId", groupId);
							startActivity(intent);
							onBackPressed();

						} else {
							String reason;

							// Mode 2 selects the protocol error message; every other mode shows
							// the network error.
							switch (result.getMode()) {
								case 2: {
									reason = getString(R.string.error_unable_to_create_group_chat_xmpp);
									break;
								}
								default: {
									reason = getString(R.string.error_unable_to_create_group_chat_network);
									break;
								}
							}
							Toast.makeText(GroupSetupActivity.this, reason, Toast.LENGTH_LONG).show();
						}

					}

					@Override
					public void onError(Context context, Exception exception) {
						progressView.clearAnimation();
						rlLoading.setVisibility(View.GONE);
						Toast.makeText(GroupSetupActivity.this, getString(R.string.error_unable_to_create_group_chat_network), Toast.LENGTH_LONG).show();
					}
				});

			} else
				Toast.makeText(GroupSetupActivity.this, getString(R.string.groupSetupNotEnoughUsers), Toast.LENGTH_LONG).show();
		}

	}

	@OnEditorAction(R.id.a_gs_et_search)
	boolean onClickSearchDone(int actionId, KeyEvent event) {
		// Search, Done or an Enter key-down hides the keyboard and consumes the action; anything
		// else returns false so the default handling runs.
		if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			KeyboardUtils.hideSoftKeyboard(getCurrentFocus());
			return true;
		}
		return false;
	}

	@OnClick(R.id.a_gs_rl_ic_microphone)
	void onClickSearchBySpeech() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.f_contacts_speech_recognizer_prompt));
		// Asks for a single result, matching onActivityResult's use of only the first one.
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
		startActivityForResult(intent, 1006);
	}

	@OnClick(R.id.a_gs_rl_ic_search_close)
	void onClickSearchClose() {
		// Clearing the text fires afterTextChanged, which reruns the filter with an empty query.
		etSearch.setText(null);
		hideKeyboardAndFocus();
	}

	@OnFocusChange(R.id.a_gs_et_search)
	void onFocusChangeSearch() {
		updateSearchIcons();
	}

	/////////////////////
	// TextWatcher Interface Methods
	/////////////////////

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	/**
	 * Only afterTextChanged reacts to edits; the other TextWatcher callbacks are left empty.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Runs on every edit, including text set by code from speech results and from the close
		// icon.
		updateSearchIcons();
		filterContacts();
	}

}
