/*
 * Lets the user choose preferred contacts from contactStore, shows them in a searchable,
 * fast-scrollable list and saves the chosen numbers. onCreate binds views, injects dependencies
 * and reads two launch flags, then starts a background load whose success callback builds the
 * adapter and preselects the saved numbers. Typing or a speech result filters the list through
 * afterTextChanged. Pressing Done, or answering yes in the save-changes dialog, runs saveContacts
 * on a background task. The closing flag makes the following onBackPressed finish instead of
 * prompting again. The launch flags decide whether leaving finishes the activity or starts
 * RootActivity, and whether new contacts are moved to the top.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnFocusChange;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.mivetor.anchor.R;
import com.mivetor.anchor.utils.KeyboardUtils;
import com.mivetor.anchor.views.adapters.ContactSelectionAdapter;
import com.mivetor.anchor.views.dialogs.savechanges.SaveChangesDialogFragment;
import com.mivetor.anchor.views.dialogs.savechanges.SaveChangesListener;
import com.mivetor.anchor.views.helpers.ContactImageLoader;
import com.mivetor.anchor.views.helpers.DividerItemDecoration;
import com.mivetor.anchor.views.helpers.fastScrollWithIndex.FastScroller;
import com.mivetor.anchor.views.sqrActivities.RootActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.BackgroundTask;
import android.support.v4.content.ContextCompat;
import unnamed.Contact;
import unnamed.ContactListUtils;
import unnamed.ContactPrefs;
import unnamed.ContactManager;
import unnamed.ComponentHolder;
import unnamed.LocaleContextWrapper;
import unnamed.PresenceCoordinator;
import unnamed.SettingsStore;
import unnamed.TaskCallback;
import unnamed.TaskRunner;

/**
 * TextWatcher supplies the search filtering, and SaveChangesListener receives the dialog's yes or
 * no answer.
 */
public class ContactSelectionActivity extends AppCompatActivity implements TextWatcher, SaveChangesListener {

    @BindView(R.id.a_contact_selection_rl_root)
    RelativeLayout rlRoot;

    @BindView(R.id.a_contact_selection_tv_done)
    TextView tvDone;

    @BindView(R.id.a_contact_selection_rl_ic_right)
    RelativeLayout rlSearchIconRight;

    @BindView(R.id.a_contact_selection_rl_ic_microphone)
    RelativeLayout rlSearchSpeech;

    @BindView(R.id.a_contact_selection_rl_ic_search_close)
    RelativeLayout rlSearchClose;

    @BindView(R.id.a_contact_selection_et_search)
    EditText etSearch;

    @BindView(R.id.a_contact_selection_rl_select_deselect_all)
    RelativeLayout rlSelectDeselectAll;

    @BindView(R.id.a_contact_selection_tv_select_deselect_all)
    TextView tvSelectDeselectAll;

    @BindView(R.id.a_contact_selection_rv)
    RecyclerView rvContent;

    @BindView(R.id.a_contact_selection_fs)
    FastScroller fsContent;

    @BindView(R.id.a_contact_selection_cpv)
    CircularProgressView cpvLoading;

    @BindView(R.id.a_contact_selection_tv_syncing)
    TextView tvSaving;

    /**
     * This class never assigns these three fields. The code relies on them being set by the inject
     * call before onCreate reads preferences.
     */
    ContactManager contactStore;

    SettingsStore preferences;

    PresenceCoordinator syncHelper;

    /**
     * Null until the background load assigns it, and null again after a load error. It always
     * holds the full sorted list, while filtered lists go only to the adapter.
     */
    private ArrayList<Contact> contacts;
    /**
     * Filled only by sortSelectedFirst, so it is empty unless the activity was started from the
     * dialog.
     */
    private ArrayList<String> selectedContactIds = new ArrayList<>();
    /**
     * Holds the key read from preferences.getUsername() in onCreate. It scopes contactStore.connect()
     * and ContactPrefs and does not hold the search box text.
     */
    private String searchText = "";
    /**
     * Set once in initializeViews2. It decides whether the microphone and right icon containers
     * show when the search box is idle.
     */
    private boolean speechAvailable = false;
    private ContactSelectionAdapter adapter;
    private boolean startedFromSettings = false;
    private boolean startedFromDialog = false;
    /**
     * True while leaving through Done, the dialog or a save. It makes onBackPressed skip both
     * prompting branches and finish. restoreViewsAfterSaveError resets it after a failed save.
     */
    private boolean closing = false;
    /**
     * Every cell's tag must be its contact number as a String, because the tag is cast and toggled
     * in the adapter.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String number = (String) v.getTag();
            adapter.toggleSelection(number);
            updateSelectAllText();
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_selection);
        ButterKnife.bind(this);

        // Must run before the next lines, because preferences and contactStore are used
        // immediately afterwards.
        ComponentHolder.INSTANCE.getComponent().inject(this);

        closing = false;
        searchText = preferences.getUsername();

        // Extras must be read before loading, because doInBackground and onSuccess both branch on
        // startedFromDialog.
        readIntentExtras();
        initializeViews2();
        showLoading2();
        loadContacts2();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1006 matches the request code sent by onClickSearchBySpeech. The result is ignored
        // unless it is RESULT_OK with at least one match. Only the first match is used, and
        // setting it fires afterTextChanged, which filters the list.
        if (requestCode == 1006) {
            if (resultCode == RESULT_OK) {
                ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (matches != null && matches.size() > 0) {
                    log("onActivityResult() speech recognition=" + matches.toString());
                    etSearch.setText(matches.get(0));
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Checked in order: a focused search box is cleared first, then a settings or dialog
        // launch with loaded contacts asks to save, and anything else finishes. For example, from
        // settings with 3 contacts loaded and the search box unfocused, the dialog appears; after
        // No sets closing, the same call finishes.
        if (etSearch.isFocused() && etSearch.getText() != null && !closing) {
            onClickSearchClose();
        } else if ((startedFromSettings || startedFromDialog) && !closing) {
            if (contacts == null || contacts.isEmpty()) {
                finish();
            } else {
                showSaveChangesDialog();
            }
        } else {
            finish();
        }
    }

    private void readIntentExtras() {
        log("checkExtras()");
        startedFromSettings = getIntent().getBooleanExtra("startedFromSettings", false);
        startedFromDialog = getIntent().getBooleanExtra("startedFromDialog", false);
    }

    private void initializeViews2() {
        log("initializeViews()");
        etSearch.addTextChangedListener(this);
        PackageManager pm = getPackageManager();
        // An empty result means no installed activity handles speech recognition, so
        // speechAvailable stays false.
        List<ResolveInfo> speechActivities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (speechActivities.size() > 0) {
            speechAvailable = true;
        }
        updateSearchViews();
        // Tells the RecyclerView its size does not depend on the adapter's contents, which lets
        // filtering skip re-measuring the list.
        rvContent.setHasFixedSize(true);
        int left = (int) getResources().getDimension(R.dimen.list_divider_inset);
        rvContent.addItemDecoration(
                new DividerItemDecoration(this, 1,
                        ContextCompat.getDrawable(this, R.drawable.list_item_divider), left, left));
        rvContent.setLayoutManager(new LinearLayoutManager(this));
    }

    private void updateSearchViews() {
        log("invalidateSearchView()");
        // A focused box or text that is not blank shows the close and right icons and hides the
        // microphone. For example, "  " typed into an unfocused box trims to length 0 and shows
        // the idle state.
        if (etSearch.isFocused() || etSearch.getText().toString().trim().length() > 0) {
            rlSearchSpeech.setVisibility(View.GONE);
            rlSearchClose.setVisibility(View.VISIBLE);
            rlSearchIconRight.setVisibility(View.VISIBLE);
        } else {
            rlSearchSpeech.setVisibility(speechAvailable ? View.VISIBLE : View.GONE);
            rlSearchClose.setVisibility(View.GONE);
            rlSearchIconRight.setVisibility(speechAvailable ? View.VISIBLE : View.GONE);
        }
    }

    private void showLoading2() {
        log("showLoading()");
        cpvLoading.startAnimation();
        cpvLoading.setVisibility(View.VISIBLE);
    }

    private void loadContacts2() {
        log("loadContacts()");
        TaskRunner.execute(this, new BackgroundTask<Void>() {
            @Override
            public Void doInBackground() {
                // Connects only when not already connected and the key from preferences is
                // non-empty. With an empty key, getCurrentContacts runs without a connect call.
                if (!contactStore.isConnected() && !searchText.equals("")) {
                    contactStore.connect(searchText);
                }

                // Assigned on the worker thread and read later in the UI callbacks. The list is
                // sorted by name before the optional reordering, so both groups keep name order.
                contacts = contactStore.getCurrentContacts();
                ContactListUtils.sortByName(contacts);

                if (startedFromDialog) {
                    contacts = sortSelectedFirst();
                }
                return null;
            }
        }, new TaskCallback<Void>() {

            @Override
            public void onSuccess(Context context, Void aVoid) {
                adapter = new ContactSelectionAdapter(ContactSelectionActivity.this, contacts,
                        R.layout.layout_contacts_selection_cell, itemClickListener, startedFromDialog);
                // New contacts are marked as new and also preselected.
                if (startedFromDialog) {
                    adapter.setNewNumbers(selectedContactIds);
                    adapter.selectNumbers(selectedContactIds);
                }

                ContactPrefs contactPrefs = new ContactPrefs(context, searchText);
                ArrayList<String> preferredContacts = contactPrefs.getPreferredContacts();

                // A saved number is selected only if some loaded contact has that exact number,
                // and contacts with a null number are skipped. A number shared by two contacts
                // gets selectNumber twice.
                for (int i = 0; i < preferredContacts.size(); i++) {
                    for (Contact contact : contacts) {
                        if (contact.getNumber() != null && contact.getNumber().equals(preferredContacts.get(i))) {
                            adapter.selectNumber(preferredContacts.get(i));
                        }
                    }
                }

                adapter.setContacts(contacts);
                cpvLoading.clearAnimation();
                cpvLoading.setVisibility(View.INVISIBLE);
                rvContent.setAdapter(adapter);
                // The fast scroller is attached only after the adapter is set, so it sees the
                // loaded items.
                fsContent.setRecyclerView(rvContent);
                updateSelectAllText();
            }

            @Override
            public void onError(Context context, Exception e) {
                // Resetting contacts to null makes Done and the back press treat a failed load
                // like an empty list.
                contacts = null;
                cpvLoading.clearAnimation();
                cpvLoading.setVisibility(View.INVISIBLE);
                Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Re-enables the views blocked by disableViewsWhileSaving() after a failed save.
     */
    private void restoreViewsAfterSaveError(Context context, Exception e) {
        // Undoes disableViewsWhileSaving and clears closing, so the next back press goes through
        // the normal branches again.
        closing = false;
        tvDone.setEnabled(true);
        rlSelectDeselectAll.setEnabled(true);
        rvContent.setVisibility(View.VISIBLE);
        cpvLoading.setVisibility(View.INVISIBLE);
        tvSaving.setVisibility(View.GONE);
        rlSearchSpeech.setEnabled(true);
        rlSearchClose.setEnabled(true);
        Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
    }

    /**
     * Moves the new contacts to the top of the list and marks their numbers as selected.
     *
     * @return reordered contacts.
     */
    private ArrayList<Contact> sortSelectedFirst() {
        // Splits the list into new and other contacts while keeping each group's order, then puts
        // the new ones first. For example, [Ann, Bob, Cy] with only Cy's number new becomes [Cy,
        // Ann, Bob], and Cy's number is added to selectedContactIds. This runs on the worker
        // thread during the load.
        ArrayList<String> newContacts = contactStore.getNewContactNumbers();
        ArrayList<Contact> remaining = new ArrayList<>();
        ArrayList<Contact> selected = new ArrayList<>();

        for (int i = 0; i < contacts.size(); i++) {
            Contact contact = contacts.get(i);
            if (newContacts.contains(contact.getNumber())) {
                selected.add(contact);
                selectedContactIds.add(contact.getNumber());
            } else {
                remaining.add(contact);
            }
        }
        remaining.addAll(0, selected);

        return remaining;
    }

    private void updateSelectAllText() {
        // Compares against the full list, not the filtered one. For example, 5 selected out of 5
        // shows "deselect all", 4 out of 5 shows "select all", and no adapter always shows "select
        // all".
        if (adapter != null && adapter.getSelectedCount() == contacts.size()) {
            tvSelectDeselectAll.setText(getString(R.string.a_contact_selection_deselect_all));
        } else {
            tvSelectDeselectAll.setText(getString(R.string.a_contact_selection_select_all));
        }
    }

    /**
     * Called on a background thread by both save paths. It writes the preferred numbers, then
     * calls contactStore.saveContacts, then refresh(true). Without an adapter it saves an empty
     * list.
     */
    private void saveContacts() {
        ArrayList<String> selectedNumbers;
        if (adapter != null) {
            selectedNumbers = new ArrayList<>(adapter.getSelectedNumbers());
        } else {
            selectedNumbers = new ArrayList<>();
        }
        ContactPrefs contactPrefs = new ContactPrefs(ContactSelectionActivity.this, searchText);
        contactPrefs.savePreferredContacts(selectedNumbers);
        contactStore.saveContacts();
        syncHelper.refresh(true);
    }

    private void disableViewsWhileSaving() {
        tvDone.setEnabled(false);
        rlSelectDeselectAll.setEnabled(false);
        rvContent.setVisibility(View.INVISIBLE);
        cpvLoading.setVisibility(View.VISIBLE);
        tvSaving.setVisibility(View.VISIBLE);
        rlSearchSpeech.setEnabled(false);
        rlSearchClose.setEnabled(false);
    }

    private void showSaveChangesDialog() {
        // Dismisses any dialog already shown under the same tag, so only one instance is active at
        // a time.
        SaveChangesDialogFragment saveChangesDF = (SaveChangesDialogFragment) getSupportFragmentManager().findFragmentByTag("SaveChangesDF");
        if (saveChangesDF != null) {
            saveChangesDF.dismissAllowingStateLoss();
        }

        saveChangesDF = new SaveChangesDialogFragment();
        saveChangesDF.setListener(this);
        saveChangesDF.show(getSupportFragmentManager(), "SaveChangesDF");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every resource this activity reads goes through the wrapped base context.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @OnClick(R.id.a_contact_selection_rl_ic_microphone)
    void onClickSearchBySpeech() {
        log("onClickSearchBySpeech()");
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // One free-form result is requested, and onActivityResult reads it under request code
        // 1006.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.a_contact_selection_speech_recognizer_prompt));
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        startActivityForResult(intent, 1006);
    }

    @OnClick(R.id.a_contact_selection_rl_ic_search_close)
    void onClickSearchClose() {
        log("onClickSearchClose()");
        // Clearing the text fires afterTextChanged, which restores the full list. Moving focus to
        // the root lets updateSearchViews see an unfocused, empty box.
        etSearch.setText(null);
        rlRoot.requestFocus();
        updateSearchViews();
        KeyboardUtils.hideSoftKeyboard(getCurrentFocus());
    }

    @OnClick(R.id.a_contact_selection_tv_done)
    void onClickDone() {
        log("onClickDone()");
        // With nothing loaded there is nothing to save. A settings launch leaves through the back
        // path, and any other launch opens RootActivity with NO_PIN.
        if (contacts == null || contacts.isEmpty()) {
            if (startedFromSettings) {
                closing = true;
                onBackPressed();
            } else {
                Intent intent = new Intent(this, RootActivity.class);
                intent.putExtra("NO_PIN", true);
                startActivity(intent);
            }
        } else {
            // Views are disabled before the save starts, so the selection cannot change and Done
            // cannot run twice while saving.
            disableViewsWhileSaving();
            TaskRunner.execute(this, new BackgroundTask<Object>() {
                @Override
                public Object doInBackground() {
                    saveContacts();
                    return null;
                }
            }, new TaskCallback<Object>() {

                @Override
                public void onSuccess(Context context, Object o) {
                    // Leaves the same way as the empty-list case, but only after the save has
                    // succeeded.
                    if (startedFromSettings) {
                        closing = true;
                        onBackPressed();
                    } else {
                        Intent intent = new Intent(ContactSelectionActivity.this, RootActivity.class);
                        intent.putExtra("NO_PIN", true);
                        startActivity(intent);
                    }
                }

                @Override
                public void onError(Context context, Exception e) {
                    restoreViewsAfterSaveError(context, e);
                }
            });
        }
    }

    @OnClick(R.id.a_contact_selection_rl_select_deselect_all)
    void onClickSelectDeselectAll() {
        log("onClickSelectDeselectAll()");
        if (adapter != null) {
            // All selected is judged against the full list size, so a filtered view does not
            // change which action runs.
            boolean allSelected = adapter.getSelectedCount() == contacts.size();
            if (allSelected) {
                adapter.clearSelection();
            } else {
                adapter.selectAll();
            }

            updateSelectAllText();
        }
    }

    @OnFocusChange(R.id.a_contact_selection_et_search)
    void onFocusChangeSearch() {
        log("onFocusChangeSearch()");
        updateSearchViews();
    }

    @Override
    public void onSaveChangesYes() {
        log("onClickSaveChanges()");
        // Set before saving, so the onBackPressed after success finishes instead of opening the
        // dialog again.
        closing = true;
        disableViewsWhileSaving();
        TaskRunner.execute(this, new BackgroundTask<Object>() {
            @Override
            public Object doInBackground() {
                saveContacts();
                return null;
            }
        }, new TaskCallback<Object>() {

            @Override
            public void onSuccess(Context context, Object o) {
                onBackPressed();
            }

            @Override
            public void onError(Context context, Exception e) {
                restoreViewsAfterSaveError(context, e);
            }
        });
    }

    @Override
    public void onSaveChangesNo() {
        log("onClickDiscardChanges()");
        // Leaves without saving, so the preferences saved earlier stay as they were.
        closing = true;
        onBackPressed();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Does nothing before the load finishes, after a load error or when the list is empty.
        if (adapter != null && contacts != null && !contacts.isEmpty()) {
            List<Contact> filteredContacts = ContactImageLoader.filterContacts(contacts, s.toString());

            // Equal sizes mean the query matched every contact, for example 40 of 40, so the whole
            // set is replaced and redrawn. A smaller result goes through updateContacts instead.
            if (filteredContacts.size() == contacts.size()) {
                adapter.setContacts(filteredContacts);
                adapter.notifyDataSetChanged();
            } else {
                adapter.updateContacts(filteredContacts);
            }
            // Scrolls back to the top only when the RecyclerView is not in the middle of computing
            // layout.
            if (rvContent != null && !rvContent.isComputingLayout()) {
                rvContent.scrollToPosition(0);
            }
        }
    }

    /**
     * Discards every message, so the log calls in this class produce no output.
     */
    private void log(String msg) {
    }
}
