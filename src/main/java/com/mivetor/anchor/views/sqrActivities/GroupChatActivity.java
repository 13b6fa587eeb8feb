/*
 * Runs one group conversation screen by connecting views bound through ButterKnife to the
 * inherited messagingController, groupStore, settingsStore, backupManager and
 * notificationRegistry. Every create and resume goes through verifySessionAndLoad. That method
 * either leaves for the login screen or reads the group id from the intent, reloads members and
 * attaches the typing watcher. onNewIntent only swaps the intent, so the next resume picks up the
 * new group. Controller callbacks that touch views post their work with runOnUiThread, while
 * notifications, read marking and notification clearing run on plain threads. Handler-posted
 * runnables time the typing notifications, the floating date label and message highlighting.
 */
package com.mivetor.anchor.views.sqrActivities;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.mivetor.anchor.CeerusApplication;
import com.mivetor.anchor.R;
import com.mivetor.anchor.connection.ConnectionManager;
import com.mivetor.anchor.connection.ConnectionManager.ConnectionState;
import com.mivetor.anchor.events.AppLifecycleMonitor;
import com.mivetor.anchor.views.adapters.ChatListAdapter;
import com.mivetor.anchor.views.helpers.TutorialOverlay;
import com.mivetor.anchor.views.sqrActivities.pinActivities.PinActivity;
import com.mivetor.anchor.views.sqrActivities.welcome.WelcomeActivity;

import java.util.ArrayList;

import unnamed.BackgroundTask;
import unnamed.BackupManager;
import unnamed.ChatMessage;
import unnamed.ChatView;
import unnamed.Callbacks;
import unnamed.Contact;
import unnamed.ContactNameResolver;
import unnamed.DateFormatter;
import unnamed.Logger;
import unnamed.AndroidLogger;
import unnamed.TaskCallback;
import unnamed.TaskRunner;
import unnamed.TutorialCallback;

/**
 * Group chat screen for one group: shows its history, sends and resends messages, sends typing
 * notifications, and enables input only while connected and a member. It is the
 * messagingController message listener from onResume to onPause, and a lifecycle listener from
 * onCreate to onDestroy.
 */
public class GroupChatActivity extends BaseActivity implements ChatView, Callbacks {

    /**
     * Subtitle line under the group title. It shows the typing text from showMessageFrom, starts
     * hidden in setupViews and is hidden again by showNotice.
     */
    @BindView(R.id.toolbarSubTitle)
    TextView tvToolbarSubTitle;
    private final Logger logger = new AndroidLogger();
    private final String tag = getClass().getSimpleName();
    /**
     * Id of the group on screen, read from the "GroupChatId" extra in readIntent on every load.
     * Every controller, store and notification call in this class keys on it.
     */
    public String groupChatId;
    /**
     * Resolved contacts of the group, replaced by a fresh list on each loadGroupMembers run. It
     * stays empty when the user is not a member or the store has no member ids.
     */
    public ArrayList<Contact> members = new ArrayList<>();
    /**
     * Taken from groupStore.isAdmin in readIntent, alongside isMember.
     */
    public boolean canAddMembers = false;
    /**
     * Whether groupStore still holds this group, refreshed in readIntent and showError. It gates
     * input enabling in loadGroupMembers, onResume and onConnected, and member lookup in
     * resolveMembers.
     */
    public boolean isMember = false;
    @BindView(R.id.toolbar)
    Toolbar vToolbar;
    @BindView(R.id.toolbarTitle)
    TextView tvToolbarTitle;
    @BindView(R.id.scrollDate)
    TextView scrollDate;
    @BindView(R.id.chatRoomMessageBoard)
    RecyclerView recyclerView;
    @BindView(R.id.chatRoomMessage)
    EditText chatRoomMessageBox;
    @BindView(R.id.toolbarTitleContainer)
    LinearLayout llToolbarTitle;
    @BindView(R.id.chatRoomSend)
    ImageButton sendButton;
    @BindView(R.id.dimmingBackground)
    View dimmingBackground;
    private ChatListAdapter chatAdapter;
    private ClipboardManager clipboardManager;

    /**
     * Static, so one flag is shared by every instance of this activity. onResume sets it when
     * registering as the controller's message listener, onPause clears it, and isMuted reads it.
     */
    private static boolean messageListenerSet = false;
    /**
     * Guards showTutorial so a second resume while the overlay is up does not stack another
     * overlay. The dismiss callback clears it.
     */
    private boolean tutorialShowing = false;
    /**
     * True while the floating date label is visible. onScrolled skips its work then, and the
     * idle-scroll handler schedules hiding only when it is set.
     */
    private boolean showingScrollDate = false;
    /**
     * Makes view setup and the clipboard lookup happen once per activity instance, even though
     * verifySessionAndLoad runs on create and on every resume. onDestroy resets it.
     */
    private boolean initialized = false;
    /**
     * Read once from the launching intent in onCreate. It is cleared the first time onResume shows
     * the PIN screen, so later resumes rely only on the background flag.
     */
    private boolean showPinIfNeeded = false;
    private boolean registeredForEvents = false;
    /**
     * Set in onCreate when the screen was launched from history and RootActivity is not running.
     * onBackPressed then opens RootActivity instead of only finishing.
     */
    private boolean returnToRoot = false;

    /**
     * Wall-clock start of the current visible stretch, or 0 when no stretch is being timed.
     * onResume sets it only when it is 0, and onPause folds the elapsed time into activeSeconds
     * and resets it.
     */
    private long resumeTimeMillis = 0;
    /**
     * Whole seconds summed over all resume-to-pause stretches, reported once in onDestroy.
     */
    private int activeSeconds = 0;

    /**
     * Created along with the activity on the main thread, so every runnable posted to it runs on
     * the UI thread and may touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Posted 3000 ms after scrolling goes idle. The null check skips hiding when the date view is
     * not bound.
     */
    private final Runnable hideDateRunnable = new Runnable() {
        @Override
        public void run() {
            if (scrollDate != null) {
                hideScrollDate();
            }
        }
    };

    // Keep track of the typing state of the user.
    private int typingState = 2;
    /**
     * Holds the one TextWatcher attached to the message box: null until the first
     * verifySessionAndLoad attaches it, and never attached again. In typingState, 1 means
     * startTyping was the last call sent and 2 means stopTyping was.
     */
    private TextWatcher typingWatcher = null;
    /**
     * Fires 1500 ms after the last non-empty text change; each keystroke cancels and reposts it.
     * Example: keys at 0 ms and 400 ms send startTyping once, at 0 ms, then stopTyping at 1900 ms.
     */
    private final Runnable stopTypingRunnable = new Runnable() {
        @Override
        public void run() {
            if (messagingController != null) {
                typingState = 2;
                messagingController.stopTyping(groupChatId);
            }
        }
    };

    /**
     * Sum of vertical scroll deltas since the date label was last considered. Once the sum passes
     * 100 pixels in either direction, the next onScrolled call looks up a date.
     */
    private int scrollAccumulator = 0;
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // On idle, hiding is scheduled 3 s later if the label is shown. Any other state,
            // dragging or settling, cancels a pending hide, so the label stays up while scrolling
            // continues.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (showingScrollDate) {
                    handler.postDelayed(hideDateRunnable, 3000);
                }
            } else {
                handler.removeCallbacks(hideDateRunnable);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // While the label is shown, deltas are not added, so counting toward the next lookup
            // starts only after the label hides.
            if (showingScrollDate) {
                return;
            }
            // Example: deltas of 40, 40 and 40 bring the sum to 120 with no lookup. The fourth
            // call sees 120 > 100, resets the sum to 0 and picks a date, and that call's own delta
            // is not added.
            if (scrollAccumulator > 100 || scrollAccumulator < -100) {
                scrollAccumulator = 0;
                int lastVisible = ((LinearLayoutManager)recyclerView.getLayoutManager())
                        .findLastVisibleItemPosition();

                // The date comes from the lowest visible row. No label is shown when that row is
                // the last item in the list, when there is no item, or when the formatter returns
                // null or an empty string.
                ChatMessage message = chatAdapter.getItem(lastVisible);
                if (message != null && lastVisible != chatAdapter.getItemCount() - 1) {
                    String date = DateFormatter.formatDayLabel(message.getTimestampValue());
                    if (date != null && !date.equals("")) {
                        scrollDate.setText(date);
                        showScrollDate();
                    }
                }
            } else {
                scrollAccumulator += dy;
            }
        }
    };


    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Reads the row's Integer tag as its adapter position. Returning false reports the
            // long click as not consumed by this listener.
            int lastTouched = (Integer) v.getTag();
            ChatMessage message = chatAdapter.getItem(lastTouched);
            // Copy message text to clipboard on long click and notify.
            ClipData clip = ClipData.newPlainText("Ceerus message text", message.getContent());
            clipboardManager.setPrimaryClip(clip);
            showToast(R.string.copiedToClipboard);

            return false;
        }
    };

    private final View.OnClickListener timestampClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles on the current visibility of the row's timestamp view: visible hides it,
            // anything else shows it. notifyItemChanged then rebinds only that row, and a row
            // without that view is left alone.
            int index = (Integer)v.getTag();
            TextView timestamp = (TextView)v.findViewById(R.id.messageLayoutMessageTimeAndReceipt);

            if (timestamp != null) {
                if (timestamp.getVisibility() == View.VISIBLE) {
                    chatAdapter.hideTimestampAt(index);
                } else {
                    chatAdapter.showTimestampAt(index);
                }
                chatAdapter.notifyItemChanged(index);
            }
        }
    };

    private final View.OnClickListener statusClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only messages marked not delivered are resent. A tap on a delivered message, or on a
            // position with no item, does nothing.
            int index = (Integer)v.getTag();
            ChatMessage message = chatAdapter.getItem(index);

            // Resend a message that was not delivered.
            if (message != null && !message.isDelivered()) {
                resendMessage(message);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_group_chat);

        super.onCreate(savedInstanceState);
        // Binding has to happen before verifySessionAndLoad, which uses the bound views in
        // setupViews and when attaching the text watcher.
        ButterKnife.bind(this);

        // A launch from history while RootActivity is not running makes Back open RootActivity
        // instead of only finishing.
        if (isLaunchedFromHistory()) {
            if (!RootActivity.isActive()) {
                returnToRoot = true;
            }
        }

        // Show PIN UI if app is in background when Activity starts.
        showPinIfNeeded = getIntent().getBooleanExtra("SHOW_PIN_IF_NEEDED", false);

        // Prevent screenshots in chat activity.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // Register for app foreground/background events.
        if (!registeredForEvents) {
            // The flag keeps one registration per instance; onDestroy removes it.
            AppLifecycleMonitor.getInstance().addListener((Callbacks)this);
            registeredForEvents = true;
        }
        // This runs again from onResume, so on first start the session check, intent read and
        // member load all happen twice.
        verifySessionAndLoad();
    }

    /**
     * Either leaves the screen or loads it. With no keep-alive and no live connection it opens
     * LoginActivity with CLEAR_TOP and finishes; if the login or welcome screen is active it only
     * finishes. Both exits skip the transition animation and return before any view work.
     * Otherwise it reads the intent, does the one-time setup, reloads members and attaches the
     * typing watcher once.
     */
    private void verifySessionAndLoad() {
        // Make sure we have an active session.
        if (!CeerusApplication.keepAlive
                && ConnectionManager.getState() != ConnectionState.CONNECTED) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();

            overridePendingTransition(0,0);
            return;
        }
        // Close when the login or welcome screen is active.
        if (LoginActivity.isActive() || WelcomeActivity.isActive()) {
            finish();
            overridePendingTransition(0,0);
            return;
        }
        // Re-read on every call, so an intent swapped in by onNewIntent takes effect at the next
        // resume.
        readIntent(getIntent());

        // Configure the views when loading for the first time.
        if (!initialized) {
            setupViews();

            // Grab the clipboard when loading for the first time.
            clipboardManager = (ClipboardManager)getSystemService("clipboard");
            initialized = true;
        }
        // newGroup true makes a non-member see the "not a member anymore" toast rather than the
        // kicked one.
        loadGroupMembers(groupChatId, true);
        // Add a listener to send typing notifications based on the message box, once: this method
        // runs again on every resume.
        if (typingWatcher == null) chatRoomMessageBox.addTextChangedListener(typingWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing.
            }
            // Raise typing notifications on text changes.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A non-empty box sends startTyping only when the state changes from 2 to 1, and
                // restarts the 1500 ms timer. An empty box, for example after a send or when input
                // is disabled, sends stopTyping at once if typing was reported.
                if (s.length() > 0) {
                    handler.removeCallbacks(stopTypingRunnable);
                    if (typingState != 1) {
                        messagingController.startTyping(groupChatId);
                    }
                    typingState = 1;
                    // Use the handler to delay resetting the typing state.
                    // If the delay expires then we should update the state to be "not typing".
                    handler.postDelayed(stopTypingRunnable, 1500);
                } else {
                    if (typingState != 2) {
                        messagingController.stopTyping(groupChatId);
                    }
                    typingState = 2;
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Do nothing.
            }
        });
    }

    /**
     * With no extras, groupChatId and both membership flags keep their previous values, which are
     * null and false on a first launch.
     */
    private void readIntent(Intent intent) {
        // Read the group chat id from the intent.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            groupChatId = extras.getString("GroupChatId");
            isMember = groupStore.containsGroup(groupChatId);
            canAddMembers = groupStore.isAdmin(groupChatId);
        }
    }

    /**
     * One-time setup of the list, toolbar and menu. Stacking from the end keeps a short history at
     * the bottom, next to the input. Only a right margin is applied to the title container.
     */
    private void setupViews() {
        hideScrollDate();

        // Configure recycler view and layout manager.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(scrollListener);
        showTitle();
        tvToolbarSubTitle.setVisibility(View.GONE);
        vToolbar.setNavigationIcon(R.drawable.ic_va_back_arrow);
        // The back arrow goes through onBackPressed, so the returnToRoot handling applies to it as
        // well.
        vToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams)llToolbarTitle.getLayoutParams();
        int margin = getResources().getDimensionPixelSize(R.dimen.ob_toolbar_title_margin_horizontal);
        textParams.setMargins(0, 0, margin, 0);
        llToolbarTitle.setLayoutParams(textParams);

        vToolbar.inflateMenu(R.menu.menu_chat_activity);
        // Of the chat menu, the first two items are hidden and only the third is shown.
        // setInputEnabled swaps call and video-call icons on those first two items.
        if(vToolbar.getMenu().getItem(0)!=null
                &&vToolbar.getMenu().getItem(1)!=null
                && vToolbar.getMenu().getItem(2)!=null)
        {
            vToolbar.getMenu().getItem(0).setVisible(false);
            vToolbar.getMenu().getItem(1).setVisible(false);
            vToolbar.getMenu().getItem(2).setVisible(true);
        }

        vToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the settings item does anything: it opens group settings with request code
                // 1007, and onActivityResult handles the result. Every click is still reported as
                // handled.
                if (item.getItemId() == R.id.action_settings) {
                    Intent intent = new Intent(GroupChatActivity.this, GroupChatSettingsActivity.class);
                    intent.putExtra("GroupChatId", groupChatId);
                    startActivityForResult(intent, 1007);
                }
                return true;
            }
        });
    }

    /**
     * Shows the chat-room tutorial once per user. The step is marked done as soon as the overlay
     * appears, so the tutorial does not return even if the screen closes before it is dismissed.
     */
    private void showTutorial() {
        if (!tutorialShowing) {
            TutorialOverlay.TutorialType type = TutorialOverlay.TutorialType.TUTORIAL_CHAT_ROOM;
            String userId = settingsStore.getUsername();

            boolean hasSeenTutorial = settingsStore.hasSetupStepDone(type, userId);

            if (!hasSeenTutorial) {
                // Input stays disabled while the overlay is up and is re-enabled in
                // onTutorialDismissed. This runs after setInputEnabled in onResume, so the overlay's
                // disabling wins.
                TutorialOverlay overlay = new TutorialOverlay(this, findViewById(android.R.id.content), type);
                tutorialShowing = true;
                overlay.show(new TutorialCallback() {
                    @Override
                    public void onTutorialDismissed() {
                        tutorialShowing = false;
                        dimmingBackground.setVisibility(View.GONE);
                        chatRoomMessageBox.setEnabled(true);
                    }
                });

                // Show the dimming background after a short delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dimmingBackground.setVisibility(View.VISIBLE);
                    }
                }, 300);
                chatRoomMessageBox.setEnabled(false);
                settingsStore.setSetupStepDone(type, userId);
            }
        }
    }

    @OnClick(R.id.chatRoomSend)
    void sendMessage() {
        String message = this.chatRoomMessageBox.getText().toString();

        // Title for the notification: the stored group subject, or the toolbar text when the
        // subject is null or empty.
        String title = groupStore.getSubject(groupChatId);
        if (title == null || title.length() <= 0) {
            title = tvToolbarTitle.getText().toString();
        }

        final String finalTitle = title;

        // Whitespace-only input is ignored. The box is cleared only after messagingController
        // accepts the message, so a failed send keeps the text.
        if (!message.trim().isEmpty()) {

            if (messagingController.sendMessage(groupChatId, message)) {
                chatRoomMessageBox.setText("");
                // Notify the group members.
                Thread t=new Thread(new Runnable() {
                    public void run() {
                        loadGroupMembers(groupChatId,false);
                        ArrayList<Contact> current = resolveMembers(groupChatId);
                        ArrayList<String> recipients=new ArrayList<String>();
                        for (int i=0;i<current.size();i++){
                            recipients.add(current.get(i).getNumber());
                        }
                        if(recipients.size() > 0){
                            backupManager.sendGroupNotification(BackupManager.CallLogKind.GROUP_MESSAGE, recipients, settingsStore.getUsername(), groupChatId,  finalTitle);
                        }
                    }
                });
                t.start();
            } else {
                showToast(R.string.failedToSendSecureText);
            }
        }
    }

    /**
     * Resends one message through the controller. On success it sends the same member notification
     * as sendMessage, with the title chosen the same way. There is no empty-text check and the
     * message box is untouched; a null message is ignored.
     */
    void resendMessage(ChatMessage message) {
        if (message == null) {
            return;
        }
        if (messagingController.resendMessage(groupChatId, message)) {
            // Notify the group members.

            String title = groupStore.getSubject(groupChatId);
            if (title == null || title.length() <= 0) {
                title = tvToolbarTitle.getText().toString();
            }

            final String finalTitle = title;
            Thread t=new Thread(new Runnable() {
                public void run() {
                    loadGroupMembers(groupChatId,false);
                    ArrayList<Contact> current = resolveMembers(groupChatId);
                    ArrayList<String> recipients=new ArrayList<String>();
                    for (int i=0;i<current.size();i++){
                        recipients.add(current.get(i).getNumber());
                    }
                    if(recipients.size() > 0){
                        backupManager.sendGroupNotification(BackupManager.CallLogKind.GROUP_MESSAGE, recipients, settingsStore.getUsername(), groupChatId,  finalTitle);
                    }
                }
            });
            t.start();
        } else {
            showToast(R.string.failedToSendSecureText);
        }
    }


    /**
     * Switches the composer between usable and locked. Padding is saved first and restored last
     * because setBackgroundResource can replace a view's padding with that of the new drawable.
     * Disabling clears the text, which fires the typing watcher with an empty box and so sends
     * stopTyping if typing was reported. It also swaps the first two toolbar items to disabled
     * call icons.
     */
    private void setInputEnabled(boolean isEnabled) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)chatRoomMessageBox.getLayoutParams();
        int top = chatRoomMessageBox.getPaddingTop();
        int left = chatRoomMessageBox.getPaddingLeft();
        int right = chatRoomMessageBox.getPaddingRight();
        int bottom = chatRoomMessageBox.getPaddingBottom();

        if (!isEnabled) {
            chatRoomMessageBox.setBackgroundResource(R.drawable.round_corners_message_container_disabled);
            chatRoomMessageBox.setText("");
            chatRoomMessageBox.setHint("");
            if (vToolbar.getMenu().getItem(0)!=null && vToolbar.getMenu().getItem(1)!=null) {
                vToolbar.getMenu().getItem(0).setIcon(R.drawable.ic_va_call_disabled);
                vToolbar.getMenu().getItem(1).setIcon(R.drawable.ic_va_call_video_disabled);
            }
        } else {
            chatRoomMessageBox.setBackgroundResource(R.drawable.round_corners_message_container);
            chatRoomMessageBox.setHint(getResources().getString(R.string.messageBoxHint));
            if (vToolbar.getMenu().getItem(0)!=null && vToolbar.getMenu().getItem(1)!=null) {
                vToolbar.getMenu().getItem(0).setIcon(R.drawable.ic_va_call);
                vToolbar.getMenu().getItem(1).setIcon(R.drawable.ic_va_call_video);
            }

        }
        sendButton.setEnabled(isEnabled);
        chatRoomMessageBox.setEnabled(isEnabled);
        chatRoomMessageBox.setPadding(left, top, right, bottom);
        chatRoomMessageBox.setLayoutParams(layoutParams);
    }

    /**
     * INVISIBLE rather than GONE keeps the label's space in the layout while hidden.
     */
    private void hideScrollDate() {
        scrollDate.setVisibility(View.INVISIBLE);
        showingScrollDate = false;
    }

    private void showScrollDate() {
        scrollDate.setVisibility(View.VISIBLE);
        showingScrollDate = true;
    }

    @Override
    public void showHistory(final ArrayList<ChatMessage> messages, final String messageId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (messages.isEmpty()) {
                    return;
                }
                if (chatAdapter == null || recyclerView == null) {
                    // Create and setup the ChatListAdapter for a RecyclerView.
                    chatAdapter = new ChatListAdapter(GroupChatActivity.this, new ArrayList<ChatMessage>(), timestampClickListener, longClickListener, statusClickListener, true);
                    recyclerView.setAdapter(chatAdapter);
                    chatAdapter.updateItems(messages);
                } else if (chatAdapter.getItemCount() != messages.size()) {
                    // Message count changed, update the items.
                    chatAdapter.updateItems(messages);
                } else {
                    if (messageId == null) {
                        chatAdapter.notifyDataSetChanged();
                    } else {
                        scrollToMessageId(messages, messageId);
                    }
                }
                if (chatAdapter.getItemCount() > 0) {
                    // Always scroll to latest message at bottom.
                    recyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);
                }
            }
        });
        (new Thread(new Runnable() {
            @Override
            public void run() {
                messagingController.markGroupRead(groupChatId);
                messagingController.updateUnreadCount();
            }
        })).start();
    }

    @Override
    public void clearMessages() {
        // Do nothing
    }

    @Override
    public void scrollToLatest() {
        // Do nothing
    }

    /**
     * Treated as a membership change for this group. Membership is re-read and members reloaded
     * with newGroup false, so a non-member gets the kicked toast and locked input. Ids of other
     * groups are ignored.
     */
    @Override
    public void showError(String groupId) {
        if (groupId.equals(groupChatId)) {
            isMember = groupStore.containsGroup(groupChatId);
            loadGroupMembers(groupChatId, false);
        }
    }

    @Override
    public void showMessageFrom(String groupId, final String userName, final String displayName) {
        if (groupId.equals(groupChatId)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String chatRoomUserName = (displayName != null && displayName.length() > 0) ? displayName : userName;
                    String status =  chatRoomUserName + " " +  getResources().getString(R.string.userIsTyping);
                    tvToolbarSubTitle.setText(status);
                    tvToolbarSubTitle.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void showMessage(String groupId, final String subject) {
        if (groupId.equals(groupChatId)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvToolbarTitle.setText(subject);
                }
            });
        }
        messagingController.updateUnreadCount();
    }

    @Override
    public void showNotice(String groupId, final String message) {
        if (groupId.equals(groupChatId)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvToolbarSubTitle.setText("");
                    tvToolbarSubTitle.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Runs on the UI thread whichever thread calls it, so the notification threads can call it
     * too. A null or empty id is ignored. A member gets resolved contacts and has input enabled
     * only while connected; when disconnected, input is left as it was. A non-member has input
     * locked and sees one of two toasts, chosen by newGroup.
     */
    public void loadGroupMembers(final String id, final boolean newGroup){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (id == null || id.equals("")) {
                    return;
                }
                members = new ArrayList<>();
                if (isMember) {
                    ArrayList<String> memberIds = groupStore.getMembers(id);
                    if (memberIds != null && memberIds.size() > 0) {
                        ContactNameResolver utils = new ContactNameResolver();
                        members = utils.resolveContactList(memberIds);
                    }
                    if (ConnectionManager.getState().equals(ConnectionState.CONNECTED)) {
                        setInputEnabled(true);
                    }
                } else {
                    // User is not a member of a group chat, disable input.
                    setInputEnabled(false);
                    // Show appropriate toast
                    if (newGroup) {
                        showToast(R.string.notAMemberOfGroupChatAnymore);
                    } else {
                        showToast(R.string.kickedFromGroupChat);
                    }
                }
            }
        });
    }

    /**
     * Synchronous form of the lookup in loadGroupMembers that returns the contacts instead of
     * storing them; the notification threads use it. It returns an empty list for a null or empty
     * id, for a non-member, or when no member ids are stored.
     */
    private ArrayList<Contact> resolveMembers(String id) {
        ArrayList<Contact> result = new ArrayList<>();
        if (id != null && !id.equals("") && isMember) {
            ArrayList<String> memberIds = groupStore.getMembers(id);
            if (memberIds != null && memberIds.size() > 0) {
                result = new ContactNameResolver().resolveContactList(memberIds);
            }
        }
        return result;
    }

    /**
     * Finds the message whose packet id equals messageId by a linear search in a background task,
     * then briefly shows its timestamp. Example: packet ids [a, b, c] and messageId b give index
     * 1; row 1's timestamp shows and is hidden 2000 ms later. No match gives -1 and nothing
     * changes, and task errors are ignored.
     */
    private void scrollToMessageId(final ArrayList<ChatMessage> messages, final String messageId) {
        TaskRunner.execute(this, new BackgroundTask<Integer>() {
            @Override
            public Integer doInBackground() {
                for (int index = 0; index < messages.size(); index++) {
                    ChatMessage message = messages.get(index);
                    if (message.getPacketId().equals(messageId)) {
                        return index;
                    }
                }
                return -1;
            }
        }, new TaskCallback<Integer>() {
            @Override
            public void onSuccess(Context context, final Integer indexOfMessage) {
                if (indexOfMessage != -1) {
                    // Show the timestamp and then hide it after 2s to highlight the message.
                    chatAdapter.showTimestampAt(indexOfMessage);
                    chatAdapter.notifyItemChanged(indexOfMessage);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Hide the timestamp again, ignoring any failure.
                                chatAdapter.hideTimestampAt(indexOfMessage);
                                chatAdapter.notifyItemChanged(indexOfMessage);
                            }
                            catch(Exception e) {
                                // Do nothing.
                            }
                        }
                    }, 2000);
                }
            }
            @Override
            public void onError(Context context, Exception e) {
                // Do nothing.
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handle requests to this activity.
        switch (requestCode) {
            case 1007:
                if (resultCode == 3) {
                    finish();
                } else if (resultCode == Activity.RESULT_OK) {
                    loadGroupMembers(groupChatId, false);
                }
                break;
        }
    }

    @Override
    public boolean isMuted(String groupChatId) {
        return messageListenerSet && this.groupChatId.equals(groupChatId);
    }

    @Override
    public void onHide() {
        if (CeerusApplication.loggedIn) {
            if (CeerusApplication.inBackground) {
                CeerusApplication.inBackground = false;
            }
        }
    }

    @Override
    public void onComplete() {
        if (CeerusApplication.loggedIn) {
            CeerusApplication.inBackground = true;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        if (CeerusApplication.loggedIn) {
            // Show the PIN if needed.
            if (CeerusApplication.inBackground
                    || (showPinIfNeeded && AppLifecycleMonitor.getInstance().isInBackground())) {
                showPinIfNeeded = false;
                Intent intent = new Intent(this, PinActivity.class);
                startActivity(intent);
                CeerusApplication.inBackground = false;
            }
        }

        super.onResume();

        // The session check and reload run on every resume, after any PIN screen has been started.
        verifySessionAndLoad();

        // Registering here and removing in onPause makes this screen the listener only while it is
        // in the foreground.
        if (!messageListenerSet) {
            messagingController.setMessageListener(this);
            messageListenerSet = true;
        }

        // Reset the typing state to false when coming back to the app.
        handler.removeCallbacks(stopTypingRunnable);
        // Typing state from before the pause is dropped, and stopTyping is sent even when no
        // typing was reported.
        typingState = 2;
        messagingController.stopTyping(groupChatId);

        // Clear notifications when view becomes active
        new Thread(new Runnable() {
            @Override
            public void run() {
                messagingController.clearGroupNotifications(groupChatId);
            }
        }).start();

        // Clear the notifications for this chat.
        notificationRegistry.cancelGroup(groupChatId);

        // Don't allow user to send messages if they aren't connected.
        setInputEnabled(ConnectionManager.getState().equals(ConnectionState.CONNECTED)
                && isMember);
        showTutorial();
        // Timing starts only when no stretch is open, so a resume without a matching pause does
        // not restart the clock.
        if (resumeTimeMillis == 0) {
            resumeTimeMillis = System.currentTimeMillis();
        }
        // Reloads the title from groupStore on every resume.
        showTitle();
    }

    @Override
    protected void onPause() {
        // Clear the muted state when paused.
        if (messageListenerSet) {
            messagingController.setMessageListener((ChatView) null);
            messageListenerSet = false;
        }
        // Add up the time spent in the chat.
        if (resumeTimeMillis != 0) {
            // Example: resumed at 10,000 ms and paused at 75,500 ms adds 65,500 / 1000 = 65
            // seconds. The leftover 500 ms is dropped, not carried to the next stretch.
            activeSeconds += ((int)(System.currentTimeMillis() - resumeTimeMillis))/1000;
            resumeTimeMillis = 0;
        }
        // Reset the typing state to false if the user leaves the chat room.
        handler.removeCallbacks(stopTypingRunnable);
        // The pending timer is cancelled before this call, so it cannot send a second stopTyping
        // after the pause.
        typingState = 2;
        messagingController.stopTyping(groupChatId);

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // The NO_PIN extra goes with the RootActivity launch. Without returnToRoot, Back only
        // finishes.
        if (returnToRoot) {
            Intent intent = new Intent(this, RootActivity.class);
            intent.putExtra("NO_PIN", true);
            // Skip the transition animation.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (registeredForEvents) {
            AppLifecycleMonitor.getInstance().removeListener(this);
            registeredForEvents = false;
        }
        initialized = false;
        if (recyclerView != null) {
            recyclerView.clearOnScrollListeners();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);

        if (activeSeconds > 0) {
            Answers.getInstance().logCustom(new CustomEvent("groupChatAnalytics")
                    .putCustomAttribute("activeSecondsSpentInGroupChat", activeSeconds));
        }
        super.onDestroy();
    }

    @Override
    public void onConnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isMember) {
                    setInputEnabled(true);
                }
            }
        });
        super.onConnected();
    }

    @Override
    public void onConnectionLost() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setInputEnabled(false);
            }
        });
        super.onConnectionLost();
    }

    /**
     * Sets the toolbar title straight from groupStore's subject for the current id; called during
     * setup and on every resume.
     */
    private void showTitle() {
        tvToolbarTitle.setText(groupStore.getSubject(groupChatId));
    }
}
