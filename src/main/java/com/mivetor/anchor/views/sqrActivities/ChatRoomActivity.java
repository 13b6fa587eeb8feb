/*
 * Runs the chat screen for one contact, whose number and name come from the launching intent's
 * extras. Message history reaches the screen through the ChatView callbacks; it is requested from
 * messagingController in onResume and shown through the adapter. Sending, resending and typing
 * presence go out through messagingController and messagingPresenceManager. The message box and
 * the call buttons follow the connection state and the callEnabled flag, which checkContactSynced
 * clears and a confirmed sync dialog sets again. Resume and pause attach and detach the listeners
 * and track active time, which onDestroy reports to Answers along with releasing the controller.
 */
package com.mivetor.anchor.views.sqrActivities;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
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

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.mivetor.anchor.CeerusApplication;
import com.mivetor.anchor.R;
import com.mivetor.anchor.connection.ConnectionManager;
import com.mivetor.anchor.connection.APIs.exceptions.RequestFailedException;
import com.mivetor.anchor.messagingPresence.exception.ContactManagerException;
import com.mivetor.anchor.events.AppLifecycleMonitor;
import com.mivetor.anchor.utils.CallController;
import com.mivetor.anchor.views.adapters.ChatListAdapter;
import com.mivetor.anchor.views.dialogs.confirmation.ConfirmationDialogFragment;
import com.mivetor.anchor.views.helpers.TutorialOverlay;
import com.mivetor.anchor.views.sqrActivities.pinActivities.PinActivity;
import com.mivetor.anchor.views.sqrActivities.welcome.WelcomeActivity;

import java.util.ArrayList;
import java.util.Arrays;

import unnamed.BackgroundTask;
import unnamed.TaskCallback;
import unnamed.TaskRunner;
import unnamed.BackupManager;
import unnamed.Contact;
import unnamed.StateListener;
import unnamed.EncryptionListener;
import unnamed.ChatView;
import unnamed.Logger;
import unnamed.AndroidLogger;
import unnamed.ContactPrefs;
import unnamed.DateFormatter;
import unnamed.ChatMessage;
import unnamed.Callbacks;
import unnamed.TutorialCallback;

/**
 * Activity used for chat rooms.
 */
public class ChatRoomActivity extends BaseActivity implements StateListener, EncryptionListener,
        ChatView, Callbacks {

    private final String simpleName = this.getClass().getSimpleName();
    private final Logger chatStore = new AndroidLogger();
    @BindView(R.id.snackbarChat) CoordinatorLayout coordinatorLayout;
    /**
     * Set once in initialize; startCall reads its call state to refuse a call while the phone is
     * ringing or off hook.
     */
    private TelephonyManager telephonyManager;
    @BindView(R.id.chatRoomMessage) EditText chatRoomMessageBox;
    @BindView(R.id.chatRoomSend) ImageButton sendButton;
    @BindView(R.id.chatRoomMessageBoard) RecyclerView recyclerView;
    @BindView(R.id.dimmingBackground) View dimmingBackground;
    @BindView(R.id.toolbar) Toolbar vToolbar;
    @BindView(R.id.toolbarTitleContainer) LinearLayout llToolbarTitle;
    @BindView(R.id.toolbarTitle) TextView tvToolbarTitle;
    @BindView(R.id.toolbarSubTitle) TextView tvToolbarSubTitle;
    @BindView(R.id.scrollDate) TextView scrollDate;
    /**
     * Contact number from the intent extras; the key for typing presence, history loading,
     * sending, calls and isMuted. It stays null if no extras were ever read.
     */
    private String number = null;
    private String contactName = null;
    private ChatListAdapter chatAdapter;
    private ClipboardManager clipboardManager;
    /**
     * Stops a second tutorial overlay from being stacked while one is still on screen; cleared
     * when the overlay is dismissed.
     */
    private boolean tutorialShowing = false;
    /**
     * Mirrors the visibility of the floating scroll date label; while true, scroll deltas are not
     * accumulated.
     */
    private boolean scrollDateShown = false;
    /**
     * Guards the one-time toolbar, list and service setup in initialize; onDestroy resets it.
     */
    private boolean initialized = false;
    /**
     * Taken from the SHOW_PIN_IF_NEEDED extra; onResume clears it after it has triggered the PIN
     * screen once.
     */
    private boolean showPinIfNeeded = false;
    /**
     * Static, so the flag is shared by every instance of this activity; listeners are attached in
     * onResume only while it is false and detached in onPause only while it is true.
     */
    private static boolean listening = false;
    /**
     * Volatile flag that gates calls and the re-enabling of input. checkContactSynced clears it, a
     * confirmed sync dialog sets it again, and onResume and onConnected leave input alone while it
     * is false.
     */
    private volatile boolean callEnabled = true;
    private boolean eventBusRegistered = false;
    /**
     * True when the activity was opened from recents without RootActivity running, so back
     * navigation goes to RootActivity instead of leaving the app.
     */
    private boolean returnToRoot = false;
    /**
     * Start of the current visible period in epoch milliseconds, 0 when none is open; onPause
     * folds it into activeSeconds.
     */
    private long resumeTimeMillis = 0;
    private int activeSeconds = 0;
    /**
     * Created with the activity, so the runnables posted to it run on the UI thread and can touch
     * views.
     */
    private final Handler handler2 = new Handler();  // Handler for delayed UI tasks.
    /**
     * Posted three seconds after scrolling goes idle to hide the date label; the null check covers
     * a view that is not bound.
     */
    private final Runnable scrollDateHider = new Runnable() {
        @Override
        public void run() {
            if (scrollDate != null) {
                hideScrollDate();
            }
        }
    };
    /**
     * 1 means a start-typing notice has been sent, 2 means stopped; the watcher uses it to avoid
     * sending the same notice twice in a row.
     */
    private int typingState = 2;
    /**
     * Fires 1500 ms after the last non-empty text change, marks typing stopped and tells the
     * presence manager to stop and clear typing for this contact.
     */
    private final Runnable typingStopper = new Runnable() {
        @Override
        public void run() {
            if (messagingPresenceManager != null) {
                typingState = 2;
                messagingPresenceManager.stopTyping(number);
                messagingPresenceManager.clearTyping(number);
            }
        }
    };
    /**
     * Example: typing the first letter at state 2 sends start and keep, sets state 1 and schedules
     * the stopper; a second letter 400 ms later cancels that stopper, skips the notices and
     * reschedules it. Emptying the box sends stop at once.
     */
    private final TextWatcher messageTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() > 0) {
                // Removing the pending stopper before reposting keeps a single pending stop, timed
                // from the latest keystroke.
                handler2.removeCallbacks(typingStopper);
                if(typingState != 1) {
                    messagingPresenceManager.startTyping(number);
                    messagingPresenceManager.keepTyping(number);
                }
                typingState = 1;
                handler2.postDelayed(typingStopper, 1500);
            } else {
                if(typingState != 2) {
                    messagingPresenceManager.stopTyping(number);
                    messagingPresenceManager.clearTyping(number);
                }
                typingState = 2;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {}
    };
    /**
     * Set to 1 while the contact sync dialog is open, so onConfirmed can tell that dialog from
     * others handled by the base class; reset to 0 on confirm or cancel.
     */
    private int confirmationStep = 0;
    /**
     * Sum of vertical scroll deltas in pixels since the last date label was shown or hidden.
     */
    private int scrollAccumulator = 0;
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            if (!scrollDateShown) {
                // The threshold is checked before the current delta is added. Example: deltas of
                // 60 and 60 make 120, and only the next onScrolled call resets the sum and shows
                // the label.
                if (scrollAccumulator > 100 || scrollAccumulator < -100) {
                    scrollAccumulator = 0;
                    LinearLayoutManager layoutManager =
                            (LinearLayoutManager) recyclerView.getLayoutManager();
                    int position = layoutManager.findLastVisibleItemPosition();
                    ChatMessage message = chatAdapter.getItem(position);
                    // Skips the label when the last visible item is the final message, that is,
                    // when the list is scrolled to the bottom.
                    if (message != null &&
                            position != chatAdapter.getItemCount() - 1) {
                        String dateTime =
                                DateFormatter.formatDayLabel(message.getTimestampValue());
                        // An empty or null day label from DateFormatter leaves the date label
                        // hidden.
                        if (dateTime != null &&
                                !dateTime.equals("")) {
                            scrollDate.setText(dateTime);
                            showScrollDate();
                        }
                    }
                } else {
                    scrollAccumulator += dy;
                }
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Idle schedules the hide after 3000 ms; any other scroll state cancels a pending
            // hide, so the label stays up while the user keeps scrolling.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (scrollDateShown) {
                    handler2.postDelayed(scrollDateHider, 3000);
                }
            } else {
                handler2.removeCallbacks(scrollDateHider);
            }
        }
    };
    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // The row view's tag must hold the Integer adapter position, or this cast fails.
            int position = (int) v.getTag();
            ChatMessage message = chatAdapter.getItem(position);

            // Copies the message's raw content as plain text to the clipboard.
            ClipData clip = ClipData.newPlainText("Chatterbox message text", message.getContent());
            clipboardManager.setPrimaryClip(clip);

            showToast(R.string.copiedToClipboard);

            // Returning true consumes the long press, so the row's click handler does not also
            // fire.
            return true;
        }
    };
    private final View.OnClickListener timeToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the current visibility of the row's time view, flips the adapter's timestamp
            // state for that position and rebinds only that row.
            int position = (int) v.getTag();
            TextView messageTime = (TextView) v.findViewById(
                    R.id.messageLayoutMessageTimeAndReceipt);

            if (messageTime != null) {
                if (messageTime.getVisibility() ==  View.VISIBLE) {
                    chatAdapter.hideTimestampAt(position);
                } else {
                    chatAdapter.showTimestampAt(position);
                }
                chatAdapter.notifyItemChanged(position);
            }
        }
    };
    private final View.OnClickListener resendListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            ChatMessage message = chatAdapter.getItem(position);
            // Only messages not yet marked delivered are resent; a tap on a delivered message does
            // nothing.
            if (message != null && !message.isDelivered()) {
                retryMessage(message);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before ButterKnife.bind, which needs the inflated views to exist.
        setContentView(R.layout.activity_chat_room);
        super.onCreate(savedInstanceState);

        ButterKnife.bind(this);

        // A history launch with RootActivity inactive means no app screen sits under this one.
        if (isLaunchedFromHistory()) {
            if (!RootActivity.isActive()) {
                returnToRoot = true;
            }
        }

        showPinIfNeeded = getIntent().getBooleanExtra("SHOW_PIN_IF_NEEDED", false );

        // Set flag secure.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // Register event bus.
        if (!eventBusRegistered) {
            // The flag prevents registering twice and tells onDestroy that there is a listener to
            // remove.
            AppLifecycleMonitor.getInstance().addListener(this);
            eventBusRegistered = true;
        }

        // Listen for encryption events.
        messagingController.setEncryptionListener(this);

        // Also called on every onResume; it exits early and finishes when the login or welcome
        // screen is active.
        initialize();
    }

    /**
     * Initialization steps
     */
    private void initialize() {
        // Closes this screen at once, with the exit animation suppressed, and returns before any
        // extras or views are read.
        if (LoginActivity.isActive() || WelcomeActivity.isActive()) {
            finish();
            // Disable animation.
            overridePendingTransition(0,0);
            return;
        }

        // Extras are reread on every call, so an intent stored by onNewIntent takes effect on the
        // next resume, while the one-time setup below runs once per instance.
        readIntentExtras(this.getIntent() );
        if (!initialized) {
            setupToolbar();
            clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            initialized = true;
        }
    }

    /**
     * Read any expected intent extras.
     *
     * @param intent The intent with the intent extras.
     */
    private void readIntentExtras(Intent intent) {
        // With no extras the previous number and name are kept; with extras, a missing key sets
        // the field to null.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            number = extras.getString(Contact.ContactField.NUMBER.toString());
            contactName = extras.getString(Contact.ContactField.NAME.toString());
        }
    }

    /**
     * Setup the message list and the toolbar.
     */
    private void setupToolbar() {
        // Besides the toolbar, this sets up the message list; hiding the date label first makes
        // scrollDateShown start false.
        hideScrollDate();

        LinearLayoutManager llManager = new LinearLayoutManager(this);
        // Stacking from the end anchors short conversations to the bottom, next to the input box.
        llManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(llManager);

        recyclerView.addOnScrollListener(scrollListener);

        if (contactName != null) {
            tvToolbarTitle.setText(contactName);
        }
        if (number != null && number.length() > 0) {
            tvToolbarSubTitle.setText(number);
            tvToolbarSubTitle.setVisibility(View.VISIBLE);
        } else {
            tvToolbarSubTitle.setVisibility(View.GONE);
        }

        vToolbar.setNavigationIcon(R.drawable.ic_va_back_arrow);
        vToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Adds only a right-hand margin to the title block so it leaves room for the call icons.
        RelativeLayout.LayoutParams lp =
                (RelativeLayout.LayoutParams) llToolbarTitle.getLayoutParams();
        lp.setMargins(0, 0,
                getResources().getDimensionPixelSize(R.dimen.ob_toolbar_title_margin_horizontal), 0);
        llToolbarTitle.setLayoutParams(lp);

        vToolbar.inflateMenu(R.menu.menu_chat_activity);

        // Show the call buttons and hide the third menu item.
        if (vToolbar.getMenu().getItem(0) != null && vToolbar.getMenu().getItem(1) != null &&
                vToolbar.getMenu().getItem(2) != null) {
            // Items 0 and 1 take the voice and video call icons elsewhere in this class; item 2 is
            // hidden in this screen.
            vToolbar.getMenu().getItem(0).setVisible(true);
            vToolbar.getMenu().getItem(1).setVisible(true);
            vToolbar.getMenu().getItem(2).setVisible(false);
        }

        vToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // A tap is acted on only while connected and with calls enabled; otherwise it is
                // still consumed without doing anything.
                if (ConnectionManager.getState().equals(ConnectionManager.ConnectionState.CONNECTED)
                        && callEnabled) {
                    if (item.getItemId() == R.id.action_voice_call) {
                        startCall(false);
                    } else if (item.getItemId() == R.id.action_video_call) {
                        startCall(true);
                    }
                }
                return true;
            }
        });
    }

    /**
     * Show the chat interface tutorial if necessary.
     */
    private void showTutorialIfNeeded() {
        if (tutorialShowing) {
            return;
        }
        TutorialOverlay.TutorialType tutorialType = TutorialOverlay.TutorialType.TUTORIAL_CHAT_ROOM;
        // The tutorial's done state is stored per username, so each account sees it once.
        String sessionUuid = settingsStore.getUsername();
        if (!settingsStore.hasSetupStepDone(tutorialType, sessionUuid)) {
            TutorialOverlay tutorialOverlay = new TutorialOverlay(this, findViewById(
                    android.R.id.content), tutorialType);
            // The step is marked done as soon as the overlay is shown, so it does not return even
            // if the activity closes before the user dismisses it.
            tutorialShowing = true;
            tutorialOverlay.show(new TutorialCallback() {
                @Override
                public void onTutorialDismissed() {
                    tutorialShowing = false;
                    dimmingBackground.setVisibility(View.GONE);
                    chatRoomMessageBox.setEnabled(true);
                }
            });
            // The dimming view appears 300 ms after the overlay, and the message box stays
            // disabled until the overlay's dismiss callback runs.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dimmingBackground.setVisibility(View.VISIBLE);
                }
            }, 300);
            chatRoomMessageBox.setEnabled(false);
            settingsStore.setSetupStepDone(tutorialType, sessionUuid);
        }
    }

    /**
     * Check to see if the contact is synced to the users phone if the number isn't a raw number
     */
    private void checkContactSynced() {
        // Runs only when contactManager has no entry for this number. The background lookup's
        // result drives the choice between the sync dialog and a toast.
        if (!contactManager.hasContact(number)) {
            TaskRunner.execute(this, new BackgroundTask() {
                @Override
                public Object doInBackground() {
                    // The value returned here is hasLocalContact for the number, which onSuccess
                    // receives as isNotSynced.
                    return checkNotSynced();
                }

                public Boolean checkNotSynced() {
                    return contactManager.hasLocalContact(number);
                }
            }, new TaskCallback<Boolean>() {
                @Override
                public void onError(Context context, Exception e) {
                    // Ignore.
                }

                @Override
                public void onSuccess(Context context, Boolean isNotSynced) {
                    // Skips dialogs and toasts on a closing activity, but the disabling below
                    // still runs.
                    if (!((Activity) context).isFinishing()) {
                        if (isNotSynced) {
                            // This contact isn't stored on their phone yet,
                            // prompt them to add it.
                            ConfirmationDialogFragment cdf =
                                    (ConfirmationDialogFragment) getSupportFragmentManager().findFragmentByTag(
                                            "ConfirmationDF");
                            // onStart runs this check on every start, so an earlier dialog with
                            // the same tag is dismissed before a new one is shown.
                            if (cdf != null) {
                                cdf.dismissAllowingStateLoss();
                            }
                            cdf = new ConfirmationDialogFragment();
                            cdf.setTitleAndMessage(getString(R.string.contactNotSynced),
                                    getString(R.string.contactNotSyncedText));
                            cdf.setButtonLabels(getString(R.string.syncCaps),
                                    getString(R.string.Cancel));
                            cdf.setListener(ChatRoomActivity.this);
                            cdf.setCancelable(false);
                            // onConfirmed expects a String tag, which it adds to the preferred
                            // contacts list.
                            cdf.setData(number);
                            confirmationStep = 1;
                            cdf.show(getSupportFragmentManager(), "ConfirmationDF");
                        } else {
                            showToast(R.string.contactNotInList);
                        }
                    }
                    // Input and call buttons stay disabled until a confirmed sync sets callEnabled
                    // again in onConfirmed.
                    callEnabled = false;
                    setInputEnabled(false);
                    if (vToolbar.getMenu().getItem(0) != null && vToolbar.getMenu().getItem(1) != null) {
                        vToolbar.getMenu().getItem(0).setIcon(
                                R.drawable.ic_va_call_disabled);
                        vToolbar.getMenu().getItem(1).setIcon(
                                R.drawable.ic_va_call_video_disabled);
                    }
                }
            });
        }
    }

    /**
     * Whitespace-only text is ignored, but non-empty text is sent untrimmed; the box is cleared
     * only if sendText reports success.
     */
    @OnClick(R.id.chatRoomSend) void sendMessage() {
        String message = chatRoomMessageBox.getText().toString();
        if (!message.trim().isEmpty()) {
            boolean sent = messagingController.sendText(number, message);
            if (sent) {
                chatRoomMessageBox.setText("");
                sendMessageRequest();
            } else {
                showToast(R.string.failedToSendSecureText);
            }
        }
    }

    /**
     * Resend a message.
     *
     * @param message The message to resend.
     */
    void retryMessage(ChatMessage message) {
        // A null message is ignored; a successful resend also triggers a message request for this
        // contact.
        if (message != null) {
            boolean sent = messagingController.resendMessage(message);
            if (sent) {
                sendMessageRequest();
            } else {
                showToast(R.string.failedToSendSecureText);
            }
        }
    }

    /**
     * Send a message request for the current contact on a background thread.
     */
    public void sendMessageRequest() {
        // Runs on a new thread so the request to backupManager stays off the UI thread; the
        // recipient list holds only this contact's number.
        new Thread(new Runnable() {
            public void run() {
                backupManager.sendRequest(BackupManager.RequestType.MESSAGE,
                        new ArrayList<>(Arrays.asList(number)),
                        settingsStore.getUsername(),
                        null,
                        null);
            }
        }).start();
    }

    /**
     * Enable/disable the message box and the send button.
     * @param isEnabled True = enabled, False = disabled.
     */
    private void setInputEnabled(boolean isEnabled) {
        // Changing a view's background can reset its padding from the drawable, so the padding and
        // layout params are saved first and put back at the end.
        LinearLayout.LayoutParams btnParams =
                (LinearLayout.LayoutParams) chatRoomMessageBox.getLayoutParams();

        int top = chatRoomMessageBox.getPaddingTop();
        int left = chatRoomMessageBox.getPaddingLeft();
        int right = chatRoomMessageBox.getPaddingRight();
        int bottom = chatRoomMessageBox.getPaddingBottom();

        // Disabling also clears any typed text and the hint, so a disabled box shows empty.
        if (!isEnabled) {
            chatRoomMessageBox.setBackgroundResource(R.drawable.round_corners_message_container_disabled );
            chatRoomMessageBox.setText("");
            chatRoomMessageBox.setHint("");
        } else {
            chatRoomMessageBox.setBackgroundResource(R.drawable.round_corners_message_container);
            chatRoomMessageBox.setHint(getResources().getString(R.string.messageBoxHint));
        }

        sendButton.setEnabled(isEnabled);
        chatRoomMessageBox.setEnabled(isEnabled);
        chatRoomMessageBox.setPadding(left, top, right, bottom);
        chatRoomMessageBox.setLayoutParams(btnParams);
    }

    /**
     * Hide the scroll date.
     */
    private void hideScrollDate() {
        scrollDate.setVisibility(View.INVISIBLE);
        scrollDateShown = false;
    }

    /**
     * Show the scroll date.
     */
    private void showScrollDate() {
        scrollDate.setVisibility(View.VISIBLE);
        scrollDateShown = true;
    }

    /**
     * Start the call activity with the contact's phone number passed in as an intent extra and call
     * mode (voice/video).
     *
     * @param isVideoCall true = video.
     */
    private void startCall(final boolean isVideoCall) {
        // Checks the subscription off the UI thread, then onSuccess refuses the call if a phone
        // call is ringing or active, or if the microphone or camera is in use; the camera check
        // applies to voice calls too.
        TaskRunner.execute(this, new BackgroundTask() {
            @Override
            public Object doInBackground() throws RequestFailedException {
                return isUserPaying();
            }

            public Boolean isUserPaying() throws RequestFailedException {
                return backupManager.isUserPaying(settingsStore.getUsername());
            }
        }, new TaskCallback<Boolean>() {
            @Override
            public void onSuccess(Context context, Boolean isPaying) {
                if (isPaying) {
                    int state = telephonyManager.getCallState();
                    switch (state) {
                        case TelephonyManager.CALL_STATE_RINGING:
                            // Fall through.
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            showToast(R.string.phoneCallActiveOutgoing);
                            return;
                    }
                    if (!CallController.isMicrophoneInUse(ChatRoomActivity.this) &&
                            !CallController.isCameraInUse()) {
                        // The call screen gets the OUTGOING direction and the number; a voice call
                        // omits the callMode extra entirely.
                        Intent intent = new Intent(ChatRoomActivity.this, CallActivity.class);
                        intent.putExtra("callState", CallActivity.CallDirection.OUTGOING.toString());
                        intent.putExtra(Contact.ContactField.NUMBER.toString(), number);
                        if (isVideoCall) {
                            intent.putExtra("callMode", CallActivity.CallMode.VIDEO.toString());
                        }
                        startActivity(intent);
                    } else {
                        showToast(R.string.phoneCallActiveOutgoing);
                    }
                } else {
                    // The user has no active subscription.
                    showSubscriptionExpired();
                }
            }

            @Override
            public void onError(Context context, Exception e) {
                // A failed subscription check only shows a toast; the exception, when present,
                // goes to Crashlytics.
                showToast(R.string.isUserPayingFailed);
                if (e != null) {
                    Crashlytics.logException(e);
                }
            }
        });
    }

    @Override
    public void showHistory(final ArrayList<ChatMessage> messages, final String fromMessageId) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (!messages.isEmpty()) {
                    // The adapter is created lazily from the first non-empty history and filled
                    // with updateItems right after being attached.
                    if (chatAdapter == null || recyclerView == null) {
                        chatAdapter = new ChatListAdapter(ChatRoomActivity.this,
                                new ArrayList<ChatMessage>(),
                                timeToggleListener,
                                longClickListener,
                                resendListener,
                                false);
                        recyclerView.setAdapter(chatAdapter);

                        chatAdapter.updateItems(messages);
                    } else {
                        // A size change replaces the items. At equal size, a null fromMessageId
                        // just rebinds, and otherwise that message's timestamp is flashed.
                        if (chatAdapter.getItemCount() != messages.size()) {
                            chatAdapter.updateItems(messages);
                        } else if(fromMessageId == null) {
                            chatAdapter.notifyDataSetChanged();
                        } else {
                            // Briefly show the timestamp of fromMessageId.
                            scrollToMessage(messages, fromMessageId);
                        }
                    }

                    // Scroll to the last message.
                    if (chatAdapter.getItemCount() > 0) {
                        // Scrolls to the newest message after any non-empty update, including the
                        // flash case.
                        recyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);
                    }
                }
            }
        });
        // The read marking and refresh run on their own thread after posting the UI update.
        new Thread(new Runnable() {
            @Override
            public void run() {
                messagingController.markAsRead(number);
                messagingController.refreshMessages();
            }
        }).start();
    }

    /**
     * Plain messages, errors and notices sent to this chat view are ignored in this screen.
     */
    @Override
    public void showMessage(String title, String message) { }

    @Override
    public void showError(String reason) { }

    @Override
    public void showMessageFrom(String from, String title, String message) { }

    @Override
    public void showNotice(String title, String content) { }

    @Override
    public void clearMessages() {
        // These two ChatView callbacks reuse onStateChanged: clearMessages shows the typing label
        // and scrollToLatest restores the subtitle.
        onStateChanged(true);
    }

    @Override
    public void scrollToLatest() {
        onStateChanged(false);
    }

    /**
     * Briefly shows the timestamp of a message in the recycler view.
     *
     * @param messages Messages.
     * @param messageId Unique message id.
     */
    private void scrollToMessage(final ArrayList<ChatMessage> messages, final String messageId) {
        // The packet id search runs in the background over the list passed in, returning the first
        // match or -1. On a match, the row's timestamp is shown for 2000 ms, then hidden.
        TaskRunner.execute(this, new BackgroundTask() {
            @Override
            public Object doInBackground() {
                return findIndex();
            }

            public Integer findIndex() {
                int index = -1;

                for (int i = 0; i < messages.size(); i++) {
                    if (messages.get(i).getPacketId().equals(messageId)) {
                        index = i;
                        break;
                    }
                }
                return index;
            }
        }, new TaskCallback<Integer>() {
            @Override
            public void onSuccess(Context context, final Integer index) {
                if (index != -1) {
                    chatAdapter.showTimestampAt(index);
                    chatAdapter.notifyItemChanged(index);

                    handler2.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Any exception from the delayed hide is swallowed, and so is a failed
                            // search.
                            try {
                                chatAdapter.hideTimestampAt(index);
                                chatAdapter.notifyItemChanged(index);
                            } catch (Exception ex) {
                                // Ignore.
                            }
                        }
                    }, 2000);
                }
            }

            @Override
            public void onError(Context context, Exception e) {
                // Ignore.
            }
        });
    }

    @Override
    public void onStateChanged(final boolean isTyping) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (isTyping) {
                    tvToolbarSubTitle.setText(getResources().getString(R.string.userIsTyping));
                    tvToolbarSubTitle.setVisibility(View.VISIBLE);
                } else {
                    if (number != null && number.length() > 0) {
                        tvToolbarSubTitle.setText(number);
                        tvToolbarSubTitle.setVisibility(View.VISIBLE);
                    } else {
                        tvToolbarSubTitle.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Override
    public void onHide() {
        // Clear the background flag.
        if (CeerusApplication.loggedIn && CeerusApplication.inBackground) {
            CeerusApplication.inBackground = false;
        }
    }

    @Override
    public void onComplete() {
        // Set the background flag.
        if (CeerusApplication.loggedIn) {
            CeerusApplication.inBackground = true;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent stores the new intent so initialize picks up its extras in the next onResume.
        super.onNewIntent(intent);

        // Store new intent for next onResume if necessary.
        setIntent(intent);
    }

    @Override
    protected void onStart() {
        // Each start repeats the sync check, which may show the dialog again and disable calls.
        super.onStart();

        // Check to see if the contact has been synced, if not, prompt to add it.
        checkContactSynced();
    }

    @Override
    protected void onResume() {
        // The PIN screen opens before super.onResume when logged in and either the app flag says
        // background, or this launch asked for a PIN and the lifecycle monitor reports background.
        // showPinIfNeeded is cleared so that path fires only once.
        if (CeerusApplication.loggedIn && (
                CeerusApplication.inBackground ||
                (showPinIfNeeded && AppLifecycleMonitor.getInstance().isInBackground()))) {
            // App was resumed from the background.
            // Prompt PIN.
            showPinIfNeeded = false;
            startActivity(new Intent(this, PinActivity.class));
            CeerusApplication.inBackground = false;
        }
        super.onResume();

        initialize();

        // Attaches the typing watcher and registers this screen as chat view and presence
        // listener; onPause undoes all three.
        if (!listening) {
            chatRoomMessageBox.addTextChangedListener(messageTextWatcher);
            messagingController.setChatView(this);
            messagingPresenceManager.setStateListener(this);
            listening = true;
        }

        // Resets typing so no stale start-typing notice survives from before the pause.
        handler2.removeCallbacks(typingStopper);
        typingState = 2;
        messagingPresenceManager.stopTyping(number);
        messagingPresenceManager.clearTyping(number);

        new Thread(new Runnable() {
            public void run() {
                // History loads off the UI thread; the result arrives through showHistory.
                messagingController.loadHistory(number);
            }
        }).start();

        messagingController.setActiveConversation(number);

        // Enable/disable call buttons based on the current connection state and call enabled
        // flag.
        if (callEnabled) {
            boolean isConnected = ConnectionManager.getState().equals(
                    ConnectionManager.ConnectionState.CONNECTED);
            setInputEnabled(isConnected);
            if (vToolbar.getMenu().getItem(0) != null && vToolbar.getMenu().getItem(1) != null) {
                if (isConnected) {
                    vToolbar.getMenu().getItem(0).setIcon(
                            R.drawable.ic_va_call);
                    vToolbar.getMenu().getItem(1).setIcon(
                            R.drawable.ic_va_call_video);
                } else {
                    vToolbar.getMenu().getItem(0).setIcon(
                            R.drawable.ic_va_call_disabled);
                    vToolbar.getMenu().getItem(1).setIcon(
                            R.drawable.ic_va_call_video_disabled);
                }
            }
        }
        showTutorialIfNeeded();
        // The timer starts only if no period is open, so a second resume without a pause does not
        // restart it.
        if (resumeTimeMillis == 0) {
            resumeTimeMillis = System.currentTimeMillis();
        }

        // In post-quantum mode a secure history request is also sent for this contact.
        if (settingsStore.isPostQuantumModeEnabled()) {
            messagingController.requestSecureHistory(number);
        }
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: detaches the listeners and sends stop typing, so the contact does not
        // keep seeing this user as typing.
        if (listening) {
            chatRoomMessageBox.removeTextChangedListener(messageTextWatcher);
            messagingController.setChatView(null);
            messagingPresenceManager.setStateListener(null);
            listening = false;
        }
        handler2.removeCallbacks(typingStopper);
        typingState = 2;
        messagingPresenceManager.stopTyping(number);
        messagingPresenceManager.clearTyping(number);

        // Add up the time spent in this chat room instance.
        if (resumeTimeMillis != 0) {
            // The cast applies to the millisecond difference before dividing; for example, 65,400
            // ms adds 65 seconds and the remainder is dropped.
            activeSeconds += (int) (System.currentTimeMillis() - resumeTimeMillis) / 1000;
            resumeTimeMillis = 0;
        }

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Opens RootActivity with NO_PIN set and no animation before finishing, so leaving a chat
        // opened from recents lands in the app.
        if (returnToRoot) {
            Intent intent = new Intent(this, RootActivity.class);
            intent.putExtra("NO_PIN", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate: removes the lifecycle listener, resets setup, drops scroll listeners
        // and clears FLAG_SECURE.
        if (eventBusRegistered) {
            AppLifecycleMonitor.getInstance().removeListener(this);
            eventBusRegistered = false;
        }
        initialized = false;
        if (recyclerView != null) {
            recyclerView.clearOnScrollListeners();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // Log amount of time spent in this chat room.
        if (activeSeconds > 0) {
            // Logs the total visible time as an Answers custom event, only when at least one whole
            // second was counted.
            Answers.getInstance().logCustom(new CustomEvent("chatRoomAnalytics").
                    putCustomAttribute("activeSecondsSpentInChatRoom", activeSeconds));
        }
        messagingController.release();
        super.onDestroy();
    }

    @Override
    public boolean isMuted(String fromNumber) { return listening && number.equals(fromNumber); }

    @Override
    public void onConnectionLost() {
        runOnUiThread(new Runnable() {
            public void run() {
                setInputEnabled(false);

                // Disable the buttons.
                if (vToolbar.getMenu().getItem(0) != null && vToolbar.getMenu().getItem(1) != null) {
                    vToolbar.getMenu().getItem(0).setIcon(
                            R.drawable.ic_va_call_disabled);
                    vToolbar.getMenu().getItem(1).setIcon(
                            R.drawable.ic_va_call_video_disabled);
                }
            }
        });
        super.onConnectionLost();
    }

    @Override
    public void onConnected() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (callEnabled) {
                    // Enable the buttons.
                    setInputEnabled(true);
                    if (vToolbar.getMenu().getItem(0) != null && vToolbar.getMenu().getItem(1) != null) {
                        vToolbar.getMenu().getItem(0).setIcon(
                                R.drawable.ic_va_call);
                        vToolbar.getMenu().getItem(1).setIcon(
                                R.drawable.ic_va_call_video);
                    }
                }
            }
        });
        super.onConnected();
    }

    @Override
    public void onSendComplete() {
        runOnUiThread(new Runnable() {
            public void run() {
                chatRoomMessageBox.setText("");
                chatRoomMessageBox.setEnabled( true );
            }
        });
    }

    @Override
    public void onSessionEstablishing() {
        runOnUiThread(new Runnable() {
            public void run() {
                chatRoomMessageBox.setEnabled( false );
                chatRoomMessageBox.setText("Establishing session...");
            }
        });
    }

    @Override
    public void onConfirmed(Object tag) {
        // Step 1 is the sync dialog. A String tag is added to the preferred contacts and presence
        // is refreshed, and a second later, unless the activity is finishing, calls are enabled
        // and the toolbar is reloaded from the contact.
        if (confirmationStep == 1) {
            if (tag != null && tag instanceof String) {
                // Sync contact.
                ContactPrefs contactPrefs =
                        new ContactPrefs(ChatRoomActivity.this, settingsStore.getUsername());
                ArrayList<String> preferredContacts = contactPrefs.getPreferredContacts();
                preferredContacts.add((String) tag);
                contactPrefs.savePreferredContacts(preferredContacts);
                presenceCoordinator.refreshAsync(false);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            callEnabled = true;
                            boolean isConnected =
                                    ConnectionManager.getState().equals(
                                            ConnectionManager.ConnectionState.CONNECTED);
                            setInputEnabled(isConnected);
                            if (vToolbar.getMenu().getItem(0) != null && vToolbar.getMenu().getItem(1) != null) {
                                if (isConnected) {
                                    vToolbar.getMenu().getItem(0).setIcon(
                                            R.drawable.ic_va_call);
                                    vToolbar.getMenu().getItem(1).setIcon(
                                            R.drawable.ic_va_call_video);
                                } else {
                                    vToolbar.getMenu().getItem(0).setIcon(
                                            R.drawable.ic_va_call_disabled);
                                    vToolbar.getMenu().getItem(1).setIcon(
                                            R.drawable.ic_va_call_video_disabled);
                                }
                            }
                            // Reload contact.
                            try {
                                // A ContactManagerException leaves the old title and subtitle in
                                // place.
                                Contact contact = contactManager.getContact(number);
                                if (contact != null) {
                                    tvToolbarTitle.setText(contact.getDisplayName());
                                    if (contact.getNumber() != null &&
                                            contact.getNumber().length() > 0) {
                                        tvToolbarSubTitle.setText(contact.getNumber());
                                        tvToolbarSubTitle.setVisibility(View.VISIBLE);
                                    } else {
                                        tvToolbarSubTitle.setVisibility(View.GONE);
                                    }
                                }
                            } catch (ContactManagerException e) {
                                // Ignore.
                            }
                        }
                    }
                }, 1000);
            }
        } else {
            // Any other confirmation goes to the base class; the step is reset to 0 in both cases.
            super.onConfirmed(tag);
        }
        confirmationStep = 0;
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        // Cancelling the sync dialog leaves callEnabled false, so input and calls stay disabled
        // until the next start runs the check again.
        confirmationStep = 0;
    }
}
