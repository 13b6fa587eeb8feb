/*
 * Shows the user's contacts in a RecyclerView and lets the user search them, act on one, or swipe
 * rows to mark them for deletion. Contacts are read from the injected contact store on a
 * background task, presence is applied by the coordinator, and the prepared list becomes a new
 * ContactsAdapter that is then re-filtered by the current search text. Presence changes arrive
 * through onStatusChanged, which schedules reloads through one Handler and a retry counter; each
 * reload replaces the shared contacts field that filtering reads. The floating action menus act on
 * the activity's selectedNumber to start calls, chats, group setup or the details screen, and
 * calls first check the subscription on a background task. Views are bound and dependencies
 * injected in onCreateView, and refresh, filtering and clicks rely on that having run.
 */
package com.mivetor.anchor.views.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import javax.inject.Inject;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnEditorAction;
import butterknife.OnFocusChange;
import butterknife.Unbinder;

import com.crashlytics.android.Crashlytics;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.mivetor.anchor.R;
import com.mivetor.anchor.connection.APIs.exceptions.RequestFailedException;
import com.mivetor.anchor.messagingPresence.exception.ContactManagerException;
import com.mivetor.anchor.utils.CallController;
import com.mivetor.anchor.utils.KeyboardUtils;
import com.mivetor.anchor.views.GroupSetupActivity;
import com.mivetor.anchor.views.adapters.ContactsAdapter;
import com.mivetor.anchor.views.adapters.MessageFilter;
import com.mivetor.anchor.views.contactdetails.ContactDetailsActivity;
import com.mivetor.anchor.views.dialogs.creategroupchat.CreateGroupChatDialogFragment;
import com.mivetor.anchor.views.dialogs.creategroupchat.CreateGroupChatListener;
import com.mivetor.anchor.views.dialogs.inviteuser.InviteUserCallback;
import com.mivetor.anchor.views.dialogs.inviteuser.InviteUserDialogFragment;
import com.mivetor.anchor.views.helpers.ContactImageLoader;
import com.mivetor.anchor.views.helpers.DividerItemDecoration;
import com.mivetor.anchor.views.helpers.TutorialOverlay;
import com.mivetor.anchor.views.sqrActivities.CallActivity;
import com.mivetor.anchor.views.sqrActivities.ChatRoomActivity;
import com.mivetor.anchor.views.sqrActivities.RootActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.AndroidLogger;
import unnamed.BackgroundTask;
import unnamed.BackupManager;
import unnamed.ComponentHolder;
import unnamed.Contact;
import android.support.v4.content.ContextCompat;
import unnamed.ContactListUtils;
import unnamed.ContactManager;
import unnamed.Logger;
import unnamed.PresenceCoordinator;
import unnamed.Refreshable;
import unnamed.SettingsStore;
import unnamed.StatusListener;
import unnamed.TaskCallback;
import unnamed.TaskRunner;

public class ContactsFragment extends Fragment
        implements TextWatcher, MessageFilter, CreateGroupChatListener, InviteUserCallback, StatusListener, Refreshable {

    /**
     * Each BindView field is null until ButterKnife.bind runs in onCreateView and is released
     * again by unbinder.unbind in onDestroyView, which is why many methods below null-check the
     * views.
     */
    @BindView(R.id.contactsListView)
    RecyclerView recyclerView;
    @BindView(R.id.dimmingBackgroundContacts)
    View dimmingBackgroundContacts;

    @BindView(R.id.hintText)
    TextView hintText;
    @BindView(R.id.progressView)
    CircularProgressView circularProgressView;
    @BindView(R.id.fabMenuNonSubscriberContacts)
    FloatingActionMenu fabMenuNonSubscriberContacts;
    @BindView(R.id.fabCallNonSubscriberContacts)
    FloatingActionButton fabCallNonSubscriberContacts;
    @BindView(R.id.fabMenuContacts)
    FloatingActionMenu fabMenuContacts;
    @BindView(R.id.fabCallContacts)
    FloatingActionButton fabCallContacts;
    @BindView(R.id.fabGroupChatContacts)
    FloatingActionButton fabGroupChatContacts;
    @BindView(R.id.fabMessageContacts)
    FloatingActionButton fabMessageContacts;
    @BindView(R.id.fabVideoContacts)
    FloatingActionButton fabVideoContacts;
    @BindView(R.id.f_contacts_rl_root)
    RelativeLayout rlRoot;
    @BindView(R.id.f_contacts_rl_ic_microphone)
    RelativeLayout rlSearchSpeech;
    @BindView(R.id.f_contacts_rl_ic_search_close)
    RelativeLayout rlSearchClose;
    @BindView(R.id.f_contacts_rl_ic_right)
    RelativeLayout rlSearchIconRight;
    @BindView(R.id.f_contacts_fab_dial_pad)
    FloatingActionButton fabDialPad;



    /**
     * Filled by ComponentHolder injection in onCreateView, before setupViews runs and before this
     * fragment is added as a status listener.
     */
    @Inject
    PresenceCoordinator contactsPresenter;
    @Inject
    ContactManager contactRepository;


    @BindView(R.id.f_contacts_et_search)
    EditText etSearch;
    /**
     * Holds both floating action menus and is built in setupViews; refresh, the dimming-background
     * touch handler and search focus changes loop over it, so they depend on onCreateView having
     * run first.
     */
    private List<FloatingActionMenu> fabMenus;
    private Unbinder unbinder;


    /**
     * Replaced by a new instance after every successful load and null until the first load
     * finishes; onStatusChanged reloads at once while it is still null.
     */
    private ContactsAdapter adapter;
    /**
     * Last loaded list, kept unfiltered so filterContacts can always rebuild the visible subset
     * from the full data.
     */
    private List<Contact> contacts;
    private final Logger dispatcher = new AndroidLogger();
    private final String logTag = getClass().getSimpleName();
    /**
     * Single handler for scrollPositionUpdater, so removeCallbacks in onStatusChanged can cancel a
     * reload that is still pending.
     */
    private final Handler handler = new Handler();
    /**
     * True while this fragment is in the presenter's status listeners; it guards against adding or
     * removing the listener twice across onCreateView, refresh and onDetach, and isLoaded returns
     * it.
     */
    private boolean registered = false;
    /**
     * Set when onCreateView has already started a load, so the next refresh skips its own load
     * exactly once.
     */
    private boolean viewCreated = false;
    /**
     * Set in setupViews when some installed activity handles speech recognition; decides whether
     * the microphone icon is shown.
     */
    private boolean hasSpeechRecognizer = false;
    private boolean searchFocused = false;
    /**
     * Downward scroll distance added up since the last upward scroll, list load or filter.
     */
    private int scrollOffset = 0;
    /**
     * Acts only while the activity reports its FAB menu visible. An upward scroll (dy below zero)
     * resets the offset and a downward one adds dy, so scrolls of 10, 15 and then -5 leave 10, 25
     * and then 0.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (isAdded() && getActivity() != null) {
                if (!(((RootActivity) getActivity()).isFabMenuVisible())) {
                    return;
                }
                if (dy < 0) {
                    if (!searchFocused) {

                    }
                    scrollOffset = 0;
                } else {
                    scrollOffset += dy;
                    if (!searchFocused) {
                        if ((((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition() == (contacts.size() - 1))) {

                        }
                    }
                }
            }
        }
    };
    /**
     * Reloads contacts while keeping the first fully visible row, or row 0 once the list view is
     * gone, so a presence update does not throw the user back to the top.
     */
    private final Runnable scrollPositionUpdater = new Runnable() {
        @Override
        public void run() {
            int scrollPosition = 0;
            if (recyclerView != null) {
                scrollPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            }
            loadContacts(scrollPosition);
        }
    };
    /**
     * Counts reloads that onStatusChanged has postponed in a row; a successful load and an
     * immediate post both reset it to 0.
     */
    private AtomicInteger retryCount = new AtomicInteger(0);
    /**
     * The number is read from a TextView that sits beside the clicked view inside the same row
     * parent. A click with no parent does nothing, and a row without that TextView only shows an
     * error toast.
     */
    private final View.OnClickListener inviteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            View parent = (View) v.getParent();
            if (parent != null) {
                TextView tvNumber = ((TextView) parent.findViewById(R.id.l_cc_tv_number));
                if (tvNumber != null) {
                    // Dismisses any invite dialog still shown under the same tag so two dialogs
                    // never stack; the new one reports back to onInvite or onCancel on this
                    // fragment.
                    InviteUserDialogFragment oldFragment = (InviteUserDialogFragment) getActivity()
                            .getSupportFragmentManager().findFragmentByTag("InviteUserDF");

                    if (oldFragment != null) {
                        oldFragment.dismissAllowingStateLoss();
                    }

                    InviteUserDialogFragment f = new InviteUserDialogFragment();
                    f.setInvitee(tvNumber.getText().toString());
                    f.setListener(ContactsFragment.this);
                    f.show(getActivity().getSupportFragmentManager(), "InviteUserDF");

                } else {
                    Toast.makeText(getContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Used only by startCall, to ask whether the signed-in user is paying before a call starts.
     */
    @Inject SettingsStore userSession;
    @Inject BackupManager subscriptionChecker;


    /**
     * Binding comes first so setupViews finds its views, and injection comes before setupViews and
     * listener registration because both use injected fields. viewCreated is set before the first
     * load so the refresh that follows does not load again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_contacts, container, false);
        unbinder = ButterKnife.bind(this, v);

        ComponentHolder.INSTANCE.getComponent().inject(this);

        setupViews();
        setupSwipeToDelete();

        if (!registered) {
            contactsPresenter.addStatusListener(this);
            registered = true;
        }

        viewCreated = true;
        loadContacts(0);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The dial pad button is hidden once the view exists; its click handler only shows an
        // error toast.
        fabDialPad.setVisibility(View.GONE);
    }

    @Override
    public void onDetach() {
        // Removing the listener stops presence changes from reaching a detached fragment; refresh
        // registers it again if the fragment comes back.
        if (registered) {
            contactsPresenter.removeStatusListener(this);
            registered = false;
        }
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        if (recyclerView != null) {
            // Scroll listeners are cleared while the list view is still bound, since unbind below
            // nulls the bound fields.
            recyclerView.clearOnScrollListeners();
        }
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void refresh() {
        // Shows the contacts tutorial after 500 ms, and only if the fragment is still added by
        // then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    ((RootActivity) getActivity()).showTutorial(TutorialOverlay.TutorialType.TUTORIAL_CONTACTS);
                }
            }
        }, 500);

        if (isAdded()) {
            if(!registered) {
                contactsPresenter.addStatusListener(this);
                registered = true;
            }

            // The first refresh after onCreateView only clears the flag, because a load is already
            // running; every later refresh reloads from row 0.
            if(viewCreated) {
                viewCreated = false;
            } else {
                loadContacts(0);
            }

            // Passes true for each menu, which disables it and hands true to hideMenu.
            for (FloatingActionMenu fabMenu : fabMenus) {
                setMenuExpanded(true, fabMenu);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1006 is the request code that onClickSearchBySpeech uses to start recognition, so only
        // its results are handled here.
        if (requestCode == 1006) {
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // Only the first recognized phrase is used; setText fires afterTextChanged, which
                // filters the list for it.
                if (results != null && results.size() > 0) {
                    etSearch.setText(results.get(0));
                }
            }
        }
    }

    /**
     * @return true if the fragment handled the onBackPressed event.
     */
    public boolean onBackPressed() {
        if (hasSearchPending()) {
            return true;
        }

        // Return focus from the search input field
        if (etSearch.isFocused()) {
            // Moves focus off the search field and hides the keyboard, so this back press is
            // consumed.
            clearSearchFocus();
            return true;
        }

        // False lets the activity handle the back press itself.
        return false;
    }


    /**
     * Runs from onCreateView after binding and injection and casts the host to RootActivity, so
     * the fragment must live inside that activity.
     */
    private void setupViews() {
        fabMenus = new ArrayList<>(2);
        fabMenus.add(fabMenuContacts);
        fabMenus.add(fabMenuNonSubscriberContacts);
        for (FloatingActionMenu fabMenu : fabMenus) {
            // Both menus share the activity's toggle listener, so the activity sees opens and
            // closes from either one.
            fabMenu.setOnMenuToggleListener(((RootActivity) getActivity()).menuToggleListener);
        }
        recyclerView.setHasFixedSize(true);
        // getDimension gives the inset in pixels, converted from the resource's unit and truncated
        // by the cast; the same value is used for both insets below.
        int offsetDp = (int) getResources().getDimension(R.dimen.list_divider_inset);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), 1,
                ContextCompat.getDrawable(getContext(), R.drawable.list_item_divider), offsetDp, offsetDp));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addOnScrollListener(scrollListener);
        resetListPadding();

        // The dimming layer consumes every touch by returning true and hides both menus, so a tap
        // behind an open menu never reaches the list.
        dimmingBackgroundContacts.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                for (FloatingActionMenu fabMenu : fabMenus) {
                    setMenuExpanded(true, fabMenu);
                }
                return true;
            }
        });
        // A click on the main menu button closes the menu with animation, but only while it is
        // open.
        fabMenuContacts.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fabMenuContacts.isOpened()) {
                    fabMenuContacts.close(true);
                }
            }
        });

        etSearch.addTextChangedListener(this);

        // The microphone is offered only when at least one installed activity resolves the speech
        // recognition intent.
        if (getContext().getPackageManager().queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size() > 0) {
            hasSpeechRecognizer = true;
        }

        updateSearchIcons();
    }

    /**
     * Disables the menu and hands the flag unchanged to hideMenu; a null menu, for example before
     * binding, is ignored.
     */
    private void setMenuExpanded(boolean expanded, FloatingActionMenu fabMenu) {
        if (fabMenu != null) {
            fabMenu.setEnabled(false);
            fabMenu.hideMenu(expanded);
        }
    }

    /**
     * Sets all four paddings to 0; called from setupViews and when the search field loses focus.
     */
    private void resetListPadding() {
        if (recyclerView != null) {
            recyclerView.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Also sets all four paddings to 0; called when the search field gains focus.
     */
    private void clearListPadding() {
        if (recyclerView != null) {
            recyclerView.setPadding(0, 0, 0, 0);
        }
    }

    private void updateSearchIcons() {
        // The text is trimmed, so "  " counts as empty. With focus and text such as "an", only the
        // close and right icons show; otherwise the microphone and right icon follow
        // hasSpeechRecognizer and close is hidden.
        if ((etSearch.isFocused()) && (etSearch.getText().toString().trim().length() > 0)) {
            rlSearchSpeech.setVisibility(View.GONE);
            rlSearchClose.setVisibility(View.VISIBLE);
            rlSearchIconRight.setVisibility(View.VISIBLE);
        } else {
            rlSearchSpeech.setVisibility(hasSpeechRecognizer ? View.VISIBLE : View.GONE);
            rlSearchClose.setVisibility(View.GONE);
            rlSearchIconRight.setVisibility(hasSpeechRecognizer ? View.VISIBLE : View.GONE);
        }
    }

    private void filterContacts() {
        // Does nothing until a load has produced an adapter and a non-empty list, so typing before
        // the first load is applied when loadContacts calls this method.
        if ((adapter != null) && (contacts != null) && (!contacts.isEmpty()) && (etSearch != null)) {
            List<Contact> filteredData = ContactImageLoader.filterContacts(contacts, etSearch.getText().toString());
            // A filter that keeps every contact, such as empty text over 40 contacts giving 40,
            // resets the adapter fully; any smaller result goes through updateContacts. Only the
            // sizes are compared, not the contents.
            if (filteredData.size() == contacts.size()) {
                adapter.setContacts(filteredData);
                adapter.notifyDataSetChanged();
            } else {
                adapter.updateContacts(filteredData);
            }

            if (recyclerView != null) {
                // The jump to the top is skipped while RecyclerView is computing a layout, because
                // scrolling is not allowed during a layout pass.
                if (!recyclerView.isComputingLayout()) {
                    scrollOffset = 0;
                    recyclerView.scrollToPosition(0);
                }
            }
        }
    }


    /*******************
     *    DIAL PAD
     *******************/

    /**
     * @return always false
     */
    private boolean isDialPadAvailable() {
        return false;
    }

    private boolean hasSearchPending() {
        return false;
    }

    /**** FOR FAB SHOW ****/

    public FloatingActionMenu getFabMenuContacts() {
        // These getters let the host activity reach the bound menus and buttons; they return null
        // before onCreateView binds the views and after onDestroyView unbinds them.
        return fabMenuContacts;
    }

    public FloatingActionButton getFabCallContacts() {
        return fabCallContacts;
    }

    public FloatingActionMenu getFabMenuNonSubscriber() {
        return fabMenuNonSubscriberContacts;
    }

    public FloatingActionButton getFabCallNonSubscriber() {
        return fabCallNonSubscriberContacts;
    }

    public FloatingActionButton getFabVideoContacts() {
        return fabVideoContacts;
    }

    public FloatingActionButton getFabMessageContacts() {
        return fabMessageContacts;
    }

    public FloatingActionButton getFabGroupChatContacts() {
        return fabGroupChatContacts;
    }

    public View getDimmingBackground() {
        return dimmingBackgroundContacts;
    }

    public boolean isContactInList(String number) {
        // False before the first load creates an adapter; after that the adapter decides by the
        // number's pending-delete state.
        return adapter != null && adapter.isPendingDeleteByNumber(number);
    }


    /*******************
     *     CLICK
     *******************/

    @OnEditorAction(R.id.f_contacts_et_search)
    boolean onClickSearchDone(int actionId, KeyEvent event) {
        // Handles the search and done IME actions and a hardware Enter, but only on key down so
        // one press is not handled twice. It hides the keyboard, keeps focus, and returns true to
        // consume the event; any other action returns false.
        if ((actionId == EditorInfo.IME_ACTION_SEARCH)
                || (actionId == EditorInfo.IME_ACTION_DONE)
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
            KeyboardUtils.hideSoftKeyboard(getActivity().getCurrentFocus());
            return true;
        }
        return false;
    }

    @OnClick(R.id.f_contacts_fab_dial_pad)
    void onClickDialPad() {
        // isDialPadAvailable returns false, so this click always ends in the error toast.
        if (!isDialPadAvailable()) {
            Toast.makeText(getContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    @OnClick(R.id.f_contacts_rl_ic_microphone)
    void onClickSearchBySpeech() {
        // Asks for one free-form result with a custom prompt; the answer returns through
        // onActivityResult under the same request code.
        Intent voiceSearchIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        voiceSearchIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        voiceSearchIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.f_contacts_speech_recognizer_prompt));
        voiceSearchIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        startActivityForResult(voiceSearchIntent, 1006);
    }

    @OnClick(R.id.f_contacts_rl_ic_search_close)
    void onClickSearchClose() {
        // Clearing the text fires afterTextChanged, which restores the full list before focus
        // leaves the field.
        etSearch.setText(null);
        clearSearchFocus();
    }

    /**
     * Shared by the voice call, non-subscriber call and video call buttons; the clicked button
     * decides the extras.
     */
    @OnClick({R.id.fabCallContacts, R.id.fabCallNonSubscriberContacts, R.id.fabVideoContacts})
    void startCall(final FloatingActionButton fab) {
        if (isAdded()) {
            // The paying check runs off the main thread because isUserPaying may do a request and
            // throw RequestFailedException; its result or error comes back to the callback below.
            TaskRunner.execute(getActivity(), new BackgroundTask() {
                @Override
                public Object doInBackground() throws RequestFailedException {
                    return isSubscribed();
                }

                public Boolean isSubscribed() throws RequestFailedException {
                    return subscriptionChecker.isUserPaying(userSession.getUsername());
                }
            }, new TaskCallback<Boolean>() {
                @Override
                public void onSuccess(Context context, Boolean isSubscribed) {
                    // Checked again because the fragment may be detached while the background
                    // check runs.
                    if (isAdded()) {
                        if(isSubscribed) {
                            // Nothing starts when the activity has no selected number.
                            String number = ((RootActivity) getActivity()).selectedNumber;
                            if (number != null) {
                                TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                                if (tm != null) {
                                    int callState = tm.getCallState();
                                    // The user counts as busy when the phone is off the hook or
                                    // ringing, or CallController reports the microphone or camera
                                    // in use; any of these shows a toast instead of starting a
                                    // call.
                                    boolean isInCall = ((callState == TelephonyManager.CALL_STATE_OFFHOOK)
                                            || (callState == TelephonyManager.CALL_STATE_RINGING)
                                            || CallController.isMicrophoneInUse(getActivity())
                                            || CallController.isCameraInUse());
                                    if (!isInCall) {
                                        Intent intent = new Intent(getActivity(), CallActivity.class);
                                        intent.putExtra("callState", CallActivity.CallDirection.OUTGOING.toString());
                                        intent.putExtra(Contact.ContactField.NUMBER.toString(), number);
                                        // The non-subscriber button adds nonSubscriber and the
                                        // video button adds callMode VIDEO; the plain call button
                                        // sends neither extra.
                                        if (fab.getId() == R.id.fabCallNonSubscriberContacts) {
                                            intent.putExtra("nonSubscriber", true);
                                        }
                                        if (fab.getId() == R.id.fabVideoContacts) {
                                            intent.putExtra("callMode", CallActivity.CallMode.VIDEO.toString());
                                        }
                                        getActivity().startActivity(intent);
                                    } else {
                                        ((RootActivity) getActivity()).showToast(R.string.phoneCallActiveOutgoing);
                                    }
                                }
                            }
                        } else {
                            ((RootActivity) getActivity()).showSubscriptionExpired();
                        }
                    }
                }
                @Override
                public void onError(Context context, Exception e) {
                    // The toast needs an added fragment, but the exception is sent to Crashlytics
                    // even after detachment.
                    if (isAdded()) {
                        ((RootActivity) getActivity()).showToast(R.string.isUserPayingFailed);
                    }
                    if (e != null) {
                        Crashlytics.logException(e);
                    }
                }
            });

            // Hides only the main contacts menu, right away, before the background check returns.
            setMenuExpanded(false, fabMenuContacts);
        }
    }

    @OnClick(R.id.fabMessageContacts)
    void startChat() {
        if (isAdded()) {
            // A null selection starts nothing, but the menu below is still hidden.
            String selectedNumber = ((RootActivity) getActivity()).selectedNumber;
            if (selectedNumber != null) {
                try {
                    Intent intent = new Intent(getActivity(), ChatRoomActivity.class);
                    // getContact throws ContactManagerException for a number not in the store,
                    // which leads to the toast.
                    Contact contact = contactRepository.getContact(selectedNumber);
                    // The extras come from the stored contact, not from the raw selected number.
                    intent.putExtra(Contact.ContactField.NAME.toString(), contact.getDisplayName());
                    intent.putExtra(Contact.ContactField.NUMBER.toString(), contact.getNumber());
                    getActivity().startActivity(intent);
                } catch (ContactManagerException e) {
                    ((RootActivity) getActivity()).showToast("Could not find contact");
                }
            }

            setMenuExpanded(false, fabMenuContacts);
        }
    }

    @OnClick(R.id.fabGroupChatContacts)
        void setupGroupChat() {
        if (isAdded()) {
            String selectedNumber = ((RootActivity) getActivity()).selectedNumber;
            if (selectedNumber != null) {
                try {
                    // Any group dialog still shown under the same tag is dismissed first; if
                    // getContact then throws, it stays dismissed and only the toast appears.
                    CreateGroupChatDialogFragment oldFragment = (CreateGroupChatDialogFragment) getActivity()
                            .getSupportFragmentManager().findFragmentByTag("CreateGroupChatDF");

                    if (oldFragment != null) {
                        oldFragment.dismissAllowingStateLoss();
                    }

                    Contact contact = contactRepository.getContact(selectedNumber);
                    CreateGroupChatDialogFragment f = new CreateGroupChatDialogFragment();
                    f.setListener(this);
                    // The group id is the contact's stored number, and the result comes back
                    // through onConfirm because this fragment is the listener.
                    f.setGroupId(contact.getNumber());
                    f.show(getActivity().getSupportFragmentManager(), "CreateGroupChatDF");
                } catch (ContactManagerException e) {
                    ((RootActivity) getActivity()).showToast("Could not find contact");
                }
            }

            setMenuExpanded(false, fabMenuContacts);
        }
    }

    /**
     * Opens the details screen for the selected number; a number not found in the store gives the
     * toast, and the menu is hidden in every case.
     */
    @OnClick(R.id.fabDetailsContacts)
    void openContactDetails() {
        if (isAdded()) {
            String selectedNumber = ((RootActivity) getActivity()).selectedNumber;
            if (selectedNumber != null) {
                try {
                    Intent intent = new Intent(getActivity(), ContactDetailsActivity.class);
                    Contact contact = contactRepository.getContact(selectedNumber);
                    intent.putExtra(Contact.ContactField.NAME.toString(), contact.getDisplayName());
                    intent.putExtra(Contact.ContactField.NUMBER.toString(), contact.getNumber());
                    getActivity().startActivity(intent);
                } catch (ContactManagerException e) {
                    ((RootActivity) getActivity()).showToast("Could not find contact");
                }
            }

            setMenuExpanded(false, fabMenuContacts);
        }
    }

    @OnFocusChange(R.id.f_contacts_et_search)
    void onFocusChangeSearch() {
        updateSearchIcons();
        if (etSearch.isFocused()) {
            searchFocused = true;
            if (dimmingBackgroundContacts.getVisibility() != View.VISIBLE) {
                for (FloatingActionMenu fabMenu : fabMenus) {
                    setMenuExpanded(false, fabMenu);
                }
            }
            clearListPadding();
        } else if (searchFocused) {
            searchFocused = false;
            // When the dimming background is visible, the menus are left as they are.
            if (dimmingBackgroundContacts.getVisibility() != View.VISIBLE) {
                for (FloatingActionMenu fabMenu : fabMenus) {
                    setMenuExpanded(false, fabMenu);
                }
            }
            resetListPadding();
        }
    }


    /*******************
     *    SUBSCRIBERS
     *******************/


    @Override
    public synchronized void onStatusChanged() {
        // Coalesces bursts of presence changes. With no adapter yet, the reload is posted at once.
        // Otherwise each change cancels the pending reload and posts a new one 100 ms later,
        // counting up; calls 1 to 30 of a burst each postpone, and call 31 finds 30, resets the
        // count and posts at once, so a steady stream cannot postpone the reload forever.
        if (isAdded()) {
            if ((adapter == null) || (retryCount.get() >= 30)) {
                retryCount.set(0);
                handler.removeCallbacks(scrollPositionUpdater);
                handler.post(scrollPositionUpdater);
            } else {
                retryCount.incrementAndGet();
                handler.removeCallbacks(scrollPositionUpdater);
                handler.postDelayed(scrollPositionUpdater, 100);
            }
        }
    }


    /*******************
     *    ADAPTER
     *******************/

    private void loadContacts(final int scrollPosition) {
        // The spinner shows only when there is no adapter or it holds no rows, so a reload over a
        // filled list stays quiet.
        if (circularProgressView != null) {
            if (adapter != null && adapter.getItemCount() > 0) {
                circularProgressView.setVisibility(View.INVISIBLE);
            } else {
                circularProgressView.setVisibility(View.VISIBLE);
            }
        }

        // Work runs off the main thread and the callback gets the result; getActivity is passed as
        // the context.
        TaskRunner.execute(getActivity(), new BackgroundTask<List<Contact>>() {
            @Override
            public List<Contact> doInBackground() {
                // Runs off the main thread and returns the list, which onSuccess stores in the
                // shared contacts field. Presence is applied before the list is prepared.
                List<Contact> loaded = contactRepository.getContacts();
                // Presence is applied to the raw list before it is prepared for display.
                loaded = contactsPresenter.applyPresence(loaded);
                return ContactListUtils.prepareContactList(loaded, false);
            }
        }, new TaskCallback<List<Contact>>() {
            @Override
            public void onSuccess(Context context, List<Contact> result) {
                // The result is stored even when the view is gone, so a later filterContacts call
                // reads the newest data.
                contacts = result;
                // The view is touched only while the list view is bound and the fragment is added;
                // a load finishing after onDestroyView stops here.
                if ((recyclerView != null) && (contacts != null) && isAdded()) {
                    retryCount.set(0);

                    // A fresh adapter is built each time, so row state kept only in the old
                    // adapter, such as rows marked for delete, does not carry over.
                    adapter = new ContactsAdapter(getActivity(), contacts, R.layout.layout_contacts_cell,
                            ((RootActivity) getActivity()).initialsColors, inviteClickListener, ContactsFragment.this);
                    recyclerView.setAdapter(adapter);

                    // The saved position is restored only while the fragment is visible, so a
                    // hidden tab does not scroll.
                    if (isVisible()) {
                        scrollOffset = 0;

                        recyclerView.scrollToPosition(scrollPosition);
                    }

                    // The hint appears only when the new list has no rows; the spinner is hidden
                    // in both cases.
                    if ((hintText != null) && (circularProgressView != null)) {
                        hintText.setVisibility((adapter.getItemCount() == 0) ? View.VISIBLE : View.GONE);
                        circularProgressView.setVisibility(View.INVISIBLE);
                    }

                    // Reapplies the current search text, so typed text keeps filtering the freshly
                    // loaded list.
                    filterContacts();
                }
            }
            @Override
            public void onError(Context context, Exception e) {

            }
        });
    }

    @Override
    public boolean isLoaded() {
        return registered;
    }


    /**
     * clear focus and update search icons
     */
    private void clearSearchFocus() {
        // Focusing the root layout takes focus from the search field, which triggers
        // onFocusChangeSearch; the keyboard is then hidden for whatever view now holds focus.
        rlRoot.requestFocus();
        updateSearchIcons();
        KeyboardUtils.hideSoftKeyboard(getActivity().getCurrentFocus());
    }

    /*******************
     *   DELETE CONTACT
     *******************/

    @Override
    public boolean hasTypingUser(String name, String number) {
        // Removes the contact with the given number from the store; the name is not used. Returns
        // whether removal succeeded.
        boolean isDeleted = false;

        if (contactRepository.removeContact(getContext(), number)) {
            isDeleted = true;

            Toast.makeText(getContext(), getString(R.string.a_contact_details_d_delete_success), Toast.LENGTH_SHORT).show();
            // The store is reloaded before the list so the background load reads data without the
            // removed contact.
            contactRepository.reload();
            int scrollPosition = 0;
            if (recyclerView != null) {
                scrollPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            }
            // Keeps the first fully visible row, or row 0 when the list view is gone, so the user
            // stays in place after a delete.
            loadContacts(scrollPosition);
            // The listeners notified here include this fragment while it is registered, so
            // onStatusChanged schedules another reload shortly after.
            contactsPresenter.notifyStatusListeners();
        } else {
            Toast.makeText(getContext(), getString(R.string.a_contact_details_d_delete_failure), Toast.LENGTH_SHORT).show();
        }

        return isDeleted;
    }


    private void setupSwipeToDelete() {
        // Drag directions are 0 and onMove returns false, so rows can be swiped but never
        // reordered.
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            Drawable background;
            boolean backgroundReady;

            // The background needs a context, so it is built on the first draw rather than when
            // the callback is created.
            private void initBackground() {
                background = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.delete));
                backgroundReady = true;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // A marked row can only be swiped right, which unmarks it, and an unmarked row
                // only left, which marks it; the swipe direction alone therefore tells onSwiped
                // what to do.
                int pos = viewHolder.getAdapterPosition();
                boolean isMarked = ((ContactsAdapter) recyclerView.getAdapter()).isMarkedForDelete(pos);
                return isMarked ? ItemTouchHelper.RIGHT : ItemTouchHelper.LEFT;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int pos = viewHolder.getAdapterPosition();
                // This reads the fragment's list view field, not a parameter, to reach the current
                // adapter.
                ContactsAdapter adapter = (ContactsAdapter) recyclerView.getAdapter();
                if (direction == ItemTouchHelper.LEFT) {
                    adapter.markForDelete(pos);
                } else {
                    adapter.unmarkForDelete(pos);
                }
            }

            @Override
            public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                    float dX, float dY, int actionState, boolean isCurrentlyActive) {

                // Paints the delete color behind a row while it is swiped, then lets the default
                // drawing move the row.
                View itemView = viewHolder.itemView;
                View root = itemView.findViewById(R.id.l_cc_fl_root_container);

                // A row with no adapter position is leaving the list, so nothing is drawn, not
                // even the default row movement.
                if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }

                if(!backgroundReady) {
                    initBackground();
                }

                // The rectangle runs from the row's right edge back by the swipe distance; a left
                // swipe of dX -300 on a row whose right edge is 1080 fills 780 to 1080.
                int left = itemView.getRight() + (int) dX;
                int top = itemView.getTop();
                int right = itemView.getRight();
                // The container's bottom padding is cut off so the color stops above the gap under
                // the row.
                int bottom = root != null ? itemView.getBottom() - root.getPaddingBottom() : itemView.getBottom();
                background.setBounds(left, top, right, bottom);
                background.draw(canvas);

                super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

                // Elevation is reset after the default drawing so the moving row stays flat over
                // the colored rectangle.
                ViewCompat.setElevation(viewHolder.itemView, 0);
            }
        };

        // Attaches the swipe handling to the list view; setupViews has already given it a layout
        // manager.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onInvite(String number) {
        try {
            // Opens a messaging app for the number with the invite text filled in; any failure,
            // such as no app handling SENDTO, shows the generic error toast.
            Uri uri = Uri.parse("smsto:" + number);
            Intent i = new Intent(Intent.ACTION_SENDTO, uri);
            i.putExtra("sms_body", getResources().getString(R.string.inviteMessage));
            getActivity().startActivity(i);
        } catch (Exception e) {
            Toast.makeText(getContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable finalFilter) {
        updateSearchIcons();
        filterContacts();
    }

    @Override
    public void onConfirm(String groupName, String selectedUserNumber) {
        // Called by the group chat dialog; the selected user's number is added only when it is
        // non-null and non-empty.
        Intent intent = new Intent(getActivity(), GroupSetupActivity.class);
        intent.putExtra("GroupType", 1);
        intent.putExtra("GroupName", groupName);
        if (selectedUserNumber != null && selectedUserNumber.length() > 0) {
            intent.putExtra("SelectedUserNumber", selectedUserNumber);
        }
        getActivity().startActivity(intent);
    }

}
