/*
 * Lists the user's chat rooms, both one-to-one and group, in a RecyclerView. Rooms are read from
 * messageStore.getRooms() on a background task and drawn through refreshList. RootActivity calls
 * refresh() each time the page is shown: the first call registers this fragment as contacts
 * callback, call gate, typing listener, status listener and contact listener, and onDetach removes
 * them. Pushes from those listeners move to the UI thread before touching items or the adapter. A
 * long press on a row opens a confirmation dialog whose answer, routed by pendingAction, deletes
 * that chat, while the FAB buttons start the add-contact, new-message and group flows.
 */
package com.mivetor.anchor.views.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import javax.inject.Inject;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.mivetor.anchor.R;
import com.mivetor.anchor.views.GroupSetupActivity;
import com.mivetor.anchor.views.MessageRecipientSelectionActivity;
import com.mivetor.anchor.views.adapters.ConversationProvider;
import com.mivetor.anchor.views.adapters.MessagesAdapter;
import com.mivetor.anchor.views.contactdetails.ContactDetailsActivity;
import com.mivetor.anchor.views.dialogs.confirmation.ConfirmationDialogFragment;
import com.mivetor.anchor.views.dialogs.confirmation.ConfirmationListener;
import com.mivetor.anchor.views.dialogs.creategroupchat.CreateGroupChatDialogFragment;
import com.mivetor.anchor.views.dialogs.creategroupchat.CreateGroupChatListener;
import com.mivetor.anchor.views.dialogs.newmessage.NewMessageCallback;
import com.mivetor.anchor.views.dialogs.newmessage.NewMessageDialogFragment;
import com.mivetor.anchor.views.helpers.DividerItemDecoration;
import com.mivetor.anchor.views.helpers.TutorialOverlay;
import com.mivetor.anchor.views.sqrActivities.ChatRoomActivity;
import com.mivetor.anchor.views.sqrActivities.GroupChatActivity;
import com.mivetor.anchor.views.sqrActivities.RootActivity;
import com.mivetor.anchor.views.widgets.customswiperefreshlayout.CustomSwipeRefreshLayout;
import com.mivetor.anchor.views.widgets.customswiperefreshlayout.RefreshListener;

import java.util.ArrayList;
import java.util.List;

import unnamed.BackgroundTask;
import unnamed.BackupManager;
import unnamed.TypingListener;
import unnamed.CallGate;
import android.support.v4.content.ContextCompat;
import unnamed.ComponentHolder;
import unnamed.Contact;
import unnamed.ContactListener;
import unnamed.ContactManager;
import unnamed.ContactsCallback;
import unnamed.AndroidLogger;
import unnamed.Logger;
import unnamed.MessagingController;
import unnamed.PresenceCoordinator;
import unnamed.StatusListener;
import unnamed.GroupStore;
import unnamed.SettingsStore;
import unnamed.RoomInfo;
import unnamed.ChatMessage;
import unnamed.Refreshable;
import unnamed.TaskCallback;
import unnamed.TaskRunner;

/**
 * Fragment para listar os chats
 * Contem o adapter para o recyclerview
 */

public class MessagesFragment extends Fragment implements
        ConversationProvider, ConfirmationListener, CreateGroupChatListener,
        NewMessageCallback, ContactsCallback, CallGate, TypingListener, StatusListener, ContactListener, Refreshable {
    /**
     * Bound by ButterKnife in onCreateView and set back to null by unbinder.unbind() in
     * onDestroyView, which is why later callbacks check several of them for null.
     */
    @BindView(R.id.f_messages_mrl)  CustomSwipeRefreshLayout        mrlView;
    @BindView(R.id.messagesListView)       RecyclerView               recyclerView;
    @BindView(R.id.hintText)               TextView                   hintText;
    @BindView(R.id.progressView)           CircularProgressView       progressView;
    @BindView(R.id.fabMenuMessages)        FloatingActionMenu         fabMenuMessages;
    @BindView(R.id.fabAddContactMessages)  FloatingActionButton       fabAddContactMessages;
    @BindView(R.id.dimmingBackgroundMessages)   View  dimmingBackgroundMessages;
    /**
     * These fields stay null until onCreateView runs the component injection, so refresh() and the
     * callbacks depend on onCreateView having run first.
     */
    @Inject
    MessagingController messageStore;
    @Inject
    PresenceCoordinator messageRegistry;
    @Inject
    BackupManager asyncHelper;
    @Inject
    GroupStore                             groupStore;
    @Inject
    SettingsStore chatRepository;
    @Inject
    ContactManager contactStore;
    /**
     * Static, so every instance shares it. It is set in onCreateView and refresh() and cleared in
     * onDetach.
     */
    private static FragmentManager       fragmentManager = null;
    /**
     * Null until the first load. Once set, the same list object is handed to the adapter and is
     * then cleared and refilled in place rather than replaced.
     */
    private List<RoomInfo> items;
    private MessagesAdapter          adapter;
    private Unbinder                       unbinder;
    private final String                   simpleName              = getClass().getSimpleName();
    private final Logger messageFilter = new AndroidLogger();
    /**
     * Turns true on the first refresh() and back to false in onDetach. It also answers isLoaded()
     * and isCallAllowed().
     */
    private boolean                        listenersRegistered     = false;

    /**
     * 1 while a delete-chat confirmation opened by a long press is pending, otherwise 0.
     * onConfirmed and onCancelled reset it to 0.
     */
    private int               pendingAction = 0;
    /**
     * The activity's own FAB, looked up in the activity layout rather than this fragment's view,
     * so it may be null.
     */
    private FloatingActionButton fab;
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_messages, container, false);
        unbinder = ButterKnife.bind(this, view);
        // Injection must happen here, before refresh() or any callback uses messageStore or
        // messageRegistry.
        ComponentHolder.INSTANCE.getComponent().inject(this);


        // Must follow ButterKnife.bind, because it uses mrlView.
        initFabAndRefresh();

        fragmentManager = getActivity().getSupportFragmentManager();

        // Setup do RecyclerView
        recyclerView.setHasFixedSize(true);
        // The dimension is converted to pixels and truncated to int, then passed as both inset
        // arguments of the divider.
        int listDividerInsetPx = (int) (getResources().getDimension(R.dimen.list_divider_inset));
        recyclerView.addItemDecoration(
                new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL,
                        ContextCompat.getDrawable(getContext(), R.drawable.list_item_divider), listDividerInsetPx, listDividerInsetPx));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // With splitting off, a multi-finger touch goes to one row only, so two rows cannot be
        // tapped at the same time.
        recyclerView.setMotionEventSplittingEnabled(false);

        // The spinner starts hidden. refresh() shows it only when there are no cached rows to
        // display.
        progressView.clearAnimation();
        progressView.setVisibility(View.INVISIBLE);

        fabMenuMessages.setOnMenuToggleListener(((RootActivity)getActivity()).menuToggleListener);

        fabMenuMessages.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This handler only closes an open menu and never opens one.
                if (fabMenuMessages.isOpened())
                    fabMenuMessages.close(true);
            }
        });

        // Touching the dim overlay makes RootActivity dismiss it and hides the menu and FAB with
        // animation. Returning true consumes the touch so the rows beneath never receive it.
        dimmingBackgroundMessages.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((RootActivity)getActivity()).dismissDimmingBackground(getDimmingBackground(), false);
                hideFabMenu(true);
                hideFab(true);
                return true;
            }
        });



        // Return view
        return view;
    }

    private void initFabAndRefresh() {
        fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);

        //Setup PullRefresh
        mrlView.setMaterialRefreshListener(new RefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads the rooms. refreshList, called from the load callback, then calls
                // finishRefreshing.
                loadMessages();
            }

            @Override
            public void onRefreshComplete() {

            }
        });
        // Pull-to-refresh starts disabled.
        mrlView.setRefreshEnabled(false);
    }

    @Override
    public void refresh() {
        // Guards against calls made while the fragment is not attached, when getActivity() would
        // return null.
        if(isAdded()) {
            hideFabMenu(false);
            hideFab(false);

            // Flushes queued fragment transactions so dialogs and state are current. After
            // onDetach cleared the static field, it is fetched again instead.
            if (fragmentManager != null)
                fragmentManager.executePendingTransactions();
            else
                fragmentManager = getActivity().getSupportFragmentManager();

            // Registers the listeners only once, so showing the page repeatedly does not add
            // duplicate listeners.
            if (!listenersRegistered) {
                messageStore.setContactsCallback((ContactsCallback) this);
                messageStore.setCallGate((CallGate) this);
                messageStore.setTypingListener(this);
                messageRegistry.addStatusListener((StatusListener) this);
                messageRegistry.addContactListener((ContactListener) this);
                listenersRegistered = true;
            }

            // Hides any dim overlay left over from the previous time the page was shown.
            if (dimmingBackgroundMessages.getVisibility() == View.VISIBLE)
                dimmingBackgroundMessages.setVisibility(View.GONE);

            // Cached rows are redrawn immediately. With none, the spinner runs until loadMessages'
            // callback hides it.
            if(items != null && items.size() > 0){
                refreshList(false);
            } else {
                progressView.startAnimation();
                progressView.setVisibility(View.VISIBLE);
            }
            // Reloads every time, even when cached rows are already shown.
            loadMessages();
            ((RootActivity)getActivity()).showTutorial(TutorialOverlay.TutorialType.TUTORIAL_MESSAGES);
            ((RootActivity)getActivity()).onPageShown();
            // Typing indicators from earlier events are dropped whenever the page is shown again.
            if(this.adapter != null)
                this.adapter.clearTypingUsers();
        }
    }

    /**
     * Fetches the rooms with TaskRunner and a background task. onSuccess then stores them in items
     * and redraws the list through refreshList(false).
     */
    private void loadMessages(){
        TaskRunner.execute(getActivity(), new BackgroundTask<List<RoomInfo>>() {
            @Override
            public List<RoomInfo> doInBackground() {
                return loadConversations();
            }

            public List<RoomInfo> loadConversations() {
                // Copies into a new ArrayList, so items owns its backing list and a later clear()
                // never touches the store's collection.
                return new ArrayList<>( messageStore.getRooms());
            }
        }, new TaskCallback<List<RoomInfo>>() {
            @Override
            public void onSuccess(Context context, List<RoomInfo> result) {
                // The result can arrive after the fragment is detached, and is then ignored.
                if(isAdded()) {
                    // The first result becomes items. Later results refill the same list, so the
                    // reference already held by the adapter stays current.
                    if (items == null) {
                        items = result;
                    } else {
                        items.clear();
                        items.addAll(result);
                    }

                    // progressView is null once onDestroyView has unbound the views.
                    if (progressView != null) {
                        progressView.setVisibility(View.INVISIBLE);
                        progressView.clearAnimation();
                    }
                    refreshList(false);
                }
            }
            @Override
            public void onError(Context context, Exception e) {

            }
        });
    }

    /**
     * Any dialog already shown under this tag is dismissed first, so two never stack.
     * dismissAllowingStateLoss also works after the activity has saved its state.
     */
    public void showNewMessageDialog() {
        NewMessageDialogFragment previous = (NewMessageDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("NewMessageDF");
        if (previous != null) {
            previous.dismissAllowingStateLoss();
        }
        NewMessageDialogFragment newMsgDialog = new NewMessageDialogFragment();
        newMsgDialog.setListener(this);
        newMsgDialog.show(getActivity().getSupportFragmentManager(), "NewMessageDF");
    }
    @OnClick(R.id.fabAddContactMessages)
    void addContact() {
        if(isAdded()) {
            // Nothing happens unless RootActivity holds a pending number, which opens the contact
            // details screen in add-new mode.
            String number = ((RootActivity) getActivity()).pendingContactNumber;
            if (number != null) {
                Intent intent = new Intent(getActivity(), ContactDetailsActivity.class);
                intent.putExtra(Contact.ContactField.NUMBER.toString(), number);
                intent.putExtra("extra_contact_details_add_new", true);
                hideFabMenu(false);
                // The request is started on the activity, so the activity's onActivityResult
                // receives the result, not this fragment's.
                getActivity().startActivityForResult(intent, 1003);
            }
        }
    }

    /**
     * Disables the menu before hiding it. It stays disabled until some other code enables it
     * again.
     */
    private void hideFabMenu(boolean animate) {
        if(fabMenuMessages != null) {
            fabMenuMessages.setEnabled(false);
            fabMenuMessages.hideMenu(animate);
        }
    }
    private void hideFab(boolean animate) {
        if(fab != null && fab.isShown()) {
            fab.hide(animate);
        }
    }
    //----------------------------------------------------------------------------------------------
    private void onListUpdated(){
    }
    /**
     * The hint shows only when loading is finished and the adapter exists with zero rows. For
     * example, an empty list with the spinner still visible keeps the hint hidden.
     */
    private void updateHintVisibility() {
        if (hintText != null) {
            if (progressView.getVisibility() == View.INVISIBLE &&
                    adapter != null && adapter.getItemCount() == 0) {
                hintText.setVisibility(View.VISIBLE);
            } else {
                hintText.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Builds the adapter the first time, or whenever the RecyclerView has none. With notify true,
     * an existing adapter is given the items again. In every case an existing adapter is redrawn,
     * the hint is updated and a running pull-refresh is ended.
     */
    private void refreshList(boolean notify) {

        if (items != null && recyclerView != null) {
            // A RecyclerView inflated again after onDestroyView has no adapter, so a fresh adapter
            // is built around the current items.
            if(adapter == null || recyclerView.getAdapter() == null) {

                adapter = new MessagesAdapter(getActivity(),
                        items,
                        R.layout.layout_messages_cell,
                        ((RootActivity)getActivity()).listItemHelper,
                        longClickListener, this);
                recyclerView.setAdapter(adapter);
            } else {
                // Only onContactsLoaded passes true, which re-sets the items on an existing
                // adapter.
                if(notify)
                    adapter.setItems(items);
            }
        }



        if(adapter != null){
            adapter.notifyDataSetChanged();
            onListUpdated();
        }

        updateHintVisibility();

        if (mrlView != null && mrlView.isRefreshing())
            mrlView.finishRefreshing();

    }

    // ContactsCallback -------------------------
    @Override
    public void onContactsLoaded(List<RoomInfo> result) {
        // items is updated and the adapter refreshed together on the UI thread. A null result
        // keeps the current rows, but they are still redrawn.
        if (isAdded()) {
            // A final copy is needed so the anonymous Runnable can read the parameter.
            final List<RoomInfo> loaded = result;
            // Runs on the UI thread whichever thread calls it, so items and the adapter are only
            // changed there. A null result keeps the current rows, but the list is still redrawn.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loaded != null) {
                        if(items == null) {
                            items = loaded;
                        } else {
                            items.clear();
                            items.addAll(loaded);
                        }
                    }
                    refreshList(true);
                }
            });

        }
    }

    @Override
    public void onStatusChanged() {
        if(isAdded()){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Status changes redraw the list only while the page is visible.
                    if(isVisible()) {
                        refreshList(false);
                    }
                }
            });
        }
    }

    @Override
    public void onDetach() {
        // Removes exactly what the first refresh() registered, so a later attach and refresh() can
        // register again cleanly.
        if (listenersRegistered) {
            messageStore.setContactsCallback((ContactsCallback) null);
            messageStore.setCallGate((CallGate) null);
            messageStore.setTypingListener(null);
            messageRegistry.removeStatusListener((StatusListener) this);
            messageRegistry.removeContactListener((ContactListener) this);
            listenersRegistered = false;
        }
        fragmentManager = null;
        super.onDetach();
    }
    // Make sure to unbind using ButterKnife lifecycle:
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this the bound view fields are null. A second unbind throws IllegalStateException.
        unbinder.unbind();
    }

    @Override
    public boolean isLoaded() {
        return listenersRegistered;
    }

    public View getDimmingBackground() {
        return dimmingBackgroundMessages;
    }

    public FloatingActionMenu getFabMenuMessages() {
        return fabMenuMessages;
    }

    public FloatingActionButton getFabAddContactMessages() {
        return fabAddContactMessages;
    }

    // ConversationProvider
    @Override
    public void clearConversation(final String number) {
        // A null or empty number is ignored.
        if (number == null || number.length() <= 0) {
            return;
        }
        // The messages are cleared on a plain new thread that nobody waits for, and nothing here
        // redraws the list afterwards.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                messageStore.clearMessages(number);
            }
        });
        thread.start();
    }

    @Override
    public ChatMessage findConversation(String number) {
        if (number == null || number.length() <= 0) {
            return null;
        }

        return messageStore.getLastMessage(number);
    }

    @Override
    public void onContactsChanged() {
        // Redraws existing rows only. It builds no adapter and does not touch items.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    onListUpdated();
                }
            }
        });
    }

    //-------------------- CallGate Impl --------------------------------


    @Override
    public boolean isCallAllowed(String to) {
        // The number is not checked. Every call is allowed once the listeners are registered and
        // refused before that or after detach.
        return listenersRegistered; // we're ready
    }

    @Override
    public void onDataChanged() {
        if(isAdded()){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        onListUpdated();
                    }
                }
            });
        }
    }

    public void onChatItemClick(View v) {
        // Each row's tag holds its adapter position as an Integer. Rows whose isParticipantsLoaded
        // is true open as group chats and all others as one-to-one chats.
        int pos = (Integer)v.getTag();
         RoomInfo item = adapter.getItems().get(pos);
        if (item.isParticipantsLoaded()) {
            // This is a group chat
            Intent chatIntent = new Intent(getActivity(), GroupChatActivity.class);
            chatIntent.putExtra("GroupChatId", item.getGroupId());
            this.startActivity(chatIntent);
        }
        else {
            Intent chatIntent = new Intent(getActivity(), ChatRoomActivity.class);
            chatIntent.putExtra(Contact.ContactField.NUMBER.toString(),item.getIdentifier());
            chatIntent.putExtra(Contact.ContactField.NAME.toString(),item.getContact().getDisplayName());
            this.startActivity(chatIntent);
        }
    }

    /**
     * Answers false for a null view, a missing adapter or item list, or a position at or past the
     * end of the list.
     */
    public boolean isGroupChatAt(View v) {
        if(v == null)
            return false;

        int pos = (Integer)v.getTag();
        if(adapter != null && adapter.getItems() != null && pos < adapter.getItems().size()) {
            return adapter.getItems().get(pos).isParticipantsLoaded();
        }
        return false;
    }
    @Override
    public void onPersonal() {
        Intent selectMessageRecipient = new Intent(getActivity(), MessageRecipientSelectionActivity.class);
        hideFabMenu(false);
        // Starts the recipient picker from the activity and hides the FAB menu first.
        getActivity().startActivity(selectMessageRecipient);
    }

    @Override
    public void onGroup() {
        // Get an instance of the dialog fragment and show it
        CreateGroupChatDialogFragment previous = (CreateGroupChatDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("CreateGroupChatDF");
        if (previous != null) {
            previous.dismissAllowingStateLoss();
        }

        CreateGroupChatDialogFragment createGroupChatDialog = new CreateGroupChatDialogFragment();
        createGroupChatDialog.setListener(this);
        createGroupChatDialog.show(getActivity().getSupportFragmentManager(), "CreateGroupChatDF");
    }

    @Override
    public void onCancel() {
        // No-op
    }

    @Override
    public void onTypingAdded(String conversationId, String from) {
        // Typing events that arrive before the adapter exists are dropped.
        if (adapter != null)
            adapter.addTypingUser(conversationId, from);
    }

    @Override
    public void onTypingRemoved(String conversationId, String from) {
        if (adapter != null)
            adapter.removeTypingUser(conversationId, from);
    }

    /**
     * Reads the row position from the tag. A position outside items shows an error toast.
     * Otherwise it asks to confirm deletion, with the RoomInfo attached as the dialog data. It
     * returns true unless the item at that position is null.
     */
    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            boolean r = false;
            int pos = (Integer) v.getTag();

            if (items == null || items.size() <= 0 || pos >= items.size()) {
                Toast.makeText(getActivity(),
                        getString(R.string.errorLoadMessages),
                        Toast.LENGTH_LONG)
                        .show();
                r = true;
            }
            else {
                RoomInfo item =
                        items.get(pos);
                if (item != null) {
                    // The prompt is a resource string, a space, the group subject or the contact's
                    // display name, then "?".
                    String data = "";
                    if (item.isParticipantsLoaded()) {
                        data = getResources().getString(R.string.deleteGroupChat) + " " + item.getSubject() + "?";
                    }
                    else {
                        Contact user =
                                item.getContact();
                        data = getResources().getString(R.string.deleteChatsDialogMessage) + " " + user.getDisplayName() + "?";
                    }

                    ConfirmationDialogFragment previous = (ConfirmationDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("ConfirmationDF");
                    if (previous != null) {
                        previous.dismissAllowingStateLoss();
                    }

                    // Ask user if delete all messages..
                    ConfirmationDialogFragment dialogFragment = new ConfirmationDialogFragment();
                    dialogFragment.setButtonLabels(getString(R.string.Yes),
                            getString(R.string.No));
                    dialogFragment.setTitleAndMessage(getString(R.string.deleteChatsDialogTitle),
                            data);
                    dialogFragment.setData(item);
                    dialogFragment.setListener(MessagesFragment.this);
                    // Set before the dialog shows, so onConfirmed treats its answer as a deletion.
                    pendingAction = 1;
                    dialogFragment.show(getActivity().getSupportFragmentManager(), "ConfirmationDF");
                    r = true;
                }
            }
            return r;
        }
    };
    //-------------------------------------- ConfirmationListener Impl ------------------------------------

    @Override
    public void onConfirm(String title, String message) {
        // Starts GroupSetupActivity with GroupType 1 and the given title as the group name, after
        // hiding the FAB menu.
        Intent setupGroup = new Intent(getActivity(), GroupSetupActivity.class);
        setupGroup.putExtra("GroupType", 1);
        setupGroup.putExtra("GroupName", title);
        hideFabMenu(false);
        this.getActivity().startActivity(setupGroup);
    }

    @Override
    public void onCancelled() {
        ((RootActivity)getActivity()).onCancelled();
        pendingAction = 0;
    }

    @Override
    public void onConfirmed(Object data) {
        // Only a pending deletion with RoomInfo data is handled here. Every other confirmation
        // goes to RootActivity. pendingAction is reset to 0 in both cases.
        if (pendingAction == 1) {
            if (null != data && data instanceof RoomInfo) {
                if (((RoomInfo) data).isParticipantsLoaded()) {
                    // Group chat
                    deleteGroupChat((RoomInfo) data);
                }
                else {
                    // One-to-one chat
                    deleteChat(((RoomInfo) data).getContact());
                }
            }
        }
        else {
            // Could have been for anything, pass on to root activity
            ((RootActivity)getActivity()).onConfirmed(data);
        }
        pendingAction = 0;
    }


    // This method handles deleting a group chat
    private void deleteGroupChat(RoomInfo item) {
        // The group is removed from messageStore and the rooms-changed notice is sent only when
        // the delete reports success. A failure shows a longer toast and changes nothing.
        if (messageStore.deleteGroupChat(item.getGroupId())) {
            Toast.makeText(getActivity(),
                    String.format(getString(R.string.deleted_group_chat_with_value), item.getSubject()),
                    Toast.LENGTH_SHORT).show();
            messageStore.removeGroupChat(item.getGroupId());
            messageStore.notifyRoomsChanged();
        }
        else {
            Toast.makeText(getActivity(),
                    String.format(getString(R.string.failed_delete_group_chat_with_value), item.getSubject()),
                    Toast.LENGTH_LONG).show();
        }
    }

    // This method handles deleting a one-to-one chat
    private void deleteChat(Contact user) {
        // The one-to-one chat is deleted by the contact's number. Success and failure only produce
        // a toast here.
        if (messageStore.deleteChat(user.getNumber())) {
            Toast.makeText(getActivity(),
                    String.format(getString(R.string.deleted_chat_with_value),
                            user.getDisplayName()),
                    Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(getActivity(),
                    String.format(getString(R.string.failed_delete_chat_with_value),
                            user.getDisplayName()),
                    Toast.LENGTH_LONG).show();
        }
    }

}
