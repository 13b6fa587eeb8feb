/*
 * Keeps a member list and toolbar in step with groupStore for the group whose id arrives in the
 * launching intent, and turns user actions into messagingController calls followed by
 * backupManager group notifications. reload reads the intent, builds the views once and refills
 * the members list that the adapter displays; it runs in both onCreate and onResume. Leave and
 * kick share one tagged confirmation dialog, and pendingAction records which one onConfirmed
 * should carry out. Renaming goes through CreateGroupChatDialogFragment and comes back in
 * onConfirm. Network-bound calls run through TaskRunner, and successful changes send their
 * notifications from a new Thread.
 */
package com.mivetor.anchor.views.sqrActivities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivetor.anchor.CeerusApplication;
import com.mivetor.anchor.R;
import com.mivetor.anchor.views.GroupSetupActivity;
import com.mivetor.anchor.views.adapters.GroupUsersAdapter;
import com.mivetor.anchor.views.dialogs.confirmation.ConfirmationDialogFragment;
import com.mivetor.anchor.views.dialogs.confirmation.ConfirmationListener;
import com.mivetor.anchor.views.dialogs.creategroupchat.CreateGroupChatDialogFragment;
import com.mivetor.anchor.views.dialogs.creategroupchat.CreateGroupChatListener;
import com.mivetor.anchor.views.dialogs.progress.ProgressDialogFragment;
import com.mivetor.anchor.views.helpers.DividerItemDecoration;

import java.util.ArrayList;
import java.util.Arrays;

import unnamed.BackgroundTask;
import unnamed.BackupManager;
import unnamed.ChatMessage;
import unnamed.ChatView;
import unnamed.Callbacks;
import android.support.v4.content.ContextCompat;
import unnamed.Contact;
import unnamed.ContactNameResolver;
import unnamed.TaskCallback;
import unnamed.TaskRunner;

/**
 * Settings screen for one group chat: member list, add members, leave, rename and kick. While
 * resumed it also registers itself with messagingController as the ChatView, to receive typing,
 * title and membership events.
 */
public class GroupChatSettingsActivity extends BaseActivity implements ConfirmationListener, CreateGroupChatListener, ChatView, Callbacks {

    /**
     * Static, so one flag is shared by every instance of this activity. onResume registers with
     * messagingController only when the flag is false, onPause unregisters only when it is true,
     * and isMuted also reads it.
     */
    private static boolean isListening = false;

    /**
     * The same list object is handed to GroupUsersAdapter in setupViews. loadMembers must
     * therefore clear and refill it in place; assigning a new list would leave the adapter showing
     * the old one.
     */
    private ArrayList<Contact> members = new ArrayList<>();
    /**
     * Set from groupStore.isAdmin in readIntent. It decides whether the add-members row is shown,
     * and the adapter receives whatever value it holds when setupViews first runs.
     */
    private boolean canAddMembers = false;
    /**
     * True while groupStore still contains this group. It is refreshed by readIntent and
     * showError, and it decides whether loadMembers fills the list and whether the controls are
     * enabled.
     */
    private boolean isMember = false;
    /**
     * Read from the "GroupChatId" intent extra. It stays null when the intent has no extras, and
     * onCreate treats a null or empty id as an error.
     */
    private String groupChatId;

    @BindView(R.id.toolbar)
    Toolbar vToolbar;

    @BindView(R.id.toolbarTitleContainer) LinearLayout llToolbarTitle;
    @BindView(R.id.toolbarTitle) TextView tvToolbarTitle;
    @BindView(R.id.toolbarSubTitle) TextView tvToolbarSubTitle;

    @BindView(R.id.a_gcs_members) RecyclerView rvMembers;
    @BindView(R.id.a_gcs_tv_add_members) TextView tvAddMembers;
    @BindView(R.id.a_gcs_tv_leave_group) TextView tvLeaveGroup;


    /**
     * Makes setupViews run only once, so the menu, listeners, divider and adapter are not added
     * twice even though reload runs in both onCreate and onResume. onDestroy sets it back to
     * false.
     */
    private boolean initialized = false;
    /**
     * Records which confirmation is open: 0 none, 1 leave group, 2 kick member. It is set just
     * before the shared ConfirmationDF dialog is shown, read in onConfirmed, and reset there and
     * in onCancelled.
     */
    private int pendingAction = 0;
    private GroupUsersAdapter usersAdapter = null;
    /**
     * Becomes true after a successful invite. onBackPressed then returns RESULT_OK with the
     * extra_group_chat_new_members_added flag.
     */
    private boolean membersChanged = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so BaseActivity finds its status bar view.
        setContentView(R.layout.activity_group_chat_settings);
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        // FLAG_SECURE blocks screenshots of this window and hides its content in the recent-apps
        // preview; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // onResume calls reload again straight after this, so on first start the member list is
        // read twice.
        reload();

        // This check runs after reload, so an intent without a usable id still goes through
        // setupViews before the activity finishes.
        if (groupChatId == null || groupChatId.length() == 0) {
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        reload();
        // Registering here and clearing in onPause limits ChatView callbacks to the time this
        // screen is in the foreground.
        if (!isListening) {
            messagingController.setChatView(this);
            isListening = true;
        }

    }
    @Override
    protected void onPause() {
        if (isListening) {
            messagingController.setChatView((ChatView) null);
            isListening = false;
        }
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        this.initialized = false;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        super.onDestroy();
    }
    /**
     * The order matters. readIntent must set groupChatId, isMember and canAddMembers before
     * setupViews uses them for the title and adapter, and before loadMembers decides whether to
     * fill the list.
     */
    private void reload() {
        readIntent(getIntent());
        if (!this.initialized) {
            setupViews();
            this.initialized = true;
        }
        loadMembers(true);
    }
    /**
     * Row visibility follows canAddMembers, while the enabled state of the leave row, the add row
     * and the first toolbar menu item follows isMember. For example, canAddMembers true with
     * isMember false leaves the add row visible but disabled.
     */
    private void updateControls() {
        if (!canAddMembers) {
            tvAddMembers.setVisibility(View.GONE);
        } else {
            tvAddMembers.setVisibility(View.VISIBLE);
        }
        if (!isMember) {
            tvLeaveGroup.setEnabled(false);
            tvAddMembers.setEnabled(false);
            if (vToolbar.getMenu() != null && vToolbar.getMenu().getItem(0) != null) {
                vToolbar.getMenu().getItem(0).setEnabled(false);
            }
        } else {
            tvLeaveGroup.setEnabled(true);
            tvAddMembers.setEnabled(true);
            if (vToolbar.getMenu() != null && vToolbar.getMenu().getItem(0) != null) {
                vToolbar.getMenu().getItem(0).setEnabled(true);
            }
        }
    }

    /****************************************************************
     * READ INTENT                                                  *
     ****************************************************************/
    private void readIntent(Intent intent) {
        // With no extras, the previous id and flags stay as they were.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            groupChatId = extras.getString("GroupChatId");
            isMember = groupStore.containsGroup(groupChatId);
            canAddMembers = groupStore.isAdmin(groupChatId);
        }
    }


    /****************************************************************
     * SETUP VIEWS                                                  *
     ****************************************************************/
    private void setupViews() {
        // ACTION BAR
        tvToolbarTitle.setText(groupStore.getSubject(groupChatId));
        // The subtitle starts hidden. showMessageFrom shows it with typing text, and showNotice
        // hides it again.
        tvToolbarSubTitle.setVisibility(View.GONE);
        vToolbar.setNavigationIcon(R.drawable.ic_va_back_arrow);
        vToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Only the right margin is set, to the horizontal title margin dimension; left, top and
        // bottom become 0. The cast requires the title container to be laid out in a
        // RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) llToolbarTitle.getLayoutParams();
        int hor = getResources().getDimensionPixelSize(R.dimen.ob_toolbar_title_margin_horizontal);
        params.setMargins(0, 0, hor, 0);
        llToolbarTitle.setLayoutParams(params);

        // Every menu click returns true and so counts as handled, but only action_edit does
        // anything.
        vToolbar.inflateMenu(R.menu.menu_group_chat_settings_activity);
        vToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.action_edit) {
                    showEditGroupDialog();
                }
                return true;
            }
        });

        // MEMBER LIST
        rvMembers.setHasFixedSize(true);
        rvMembers.setLayoutManager(new LinearLayoutManager(this));
        Resources r = getResources();
        // The same inset is passed for both sides of each divider, and the cast truncates the
        // dimension to whole pixels.
        int inset = (int) r.getDimension(R.dimen.list_divider_inset);
        Drawable divider = ContextCompat.getDrawable(this, R.drawable.list_item_divider);
        rvMembers.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL, divider, inset, inset));

        // canAddMembers is fixed into the adapter here. Because setupViews runs only once, later
        // values from readIntent reach updateControls but not the adapter.
        usersAdapter = new GroupUsersAdapter(this, members, R.layout.layout_group_contact_cell, canAddMembers, removeMemberListener);
        rvMembers.setAdapter(usersAdapter);
    }
    /**
     * notMemberAnymore only chooses which toast appears when isMember is false. True, as passed by
     * reload, gives notAMemberOfGroupChatAnymore; false, used after invites, kicks and showError,
     * gives kickedFromGroupChat. The body is posted to the UI thread, so callers on other threads
     * can use it.
     */
    private void loadMembers(final boolean notMemberAnymore) {
        GroupChatSettingsActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skipped once the activity is finishing, for example after onCreate has called
                // finish for a missing id.
                if (!isFinishing()) {
                    members.clear();
                    if (isMember) {
                        ArrayList<String> array = groupStore.getMembers(groupChatId);
                        // A null or empty array leaves the list empty. Otherwise
                        // ContactNameResolver turns the stored numbers into Contact entries.
                        if (array != null && array.size() > 0) {
                            ContactNameResolver contactResolver = new ContactNameResolver();
                            ArrayList<Contact> c = contactResolver.resolveContactList(array);
                            members.addAll(c);
                        }
                    } else {
                        if (notMemberAnymore) {
                            showToast(R.string.notAMemberOfGroupChatAnymore);
                        } else {
                            showToast(R.string.kickedFromGroupChat);
                        }
                    }
                    // Both branches end here, so a non-member sees an empty list and disabled
                    // controls.
                    usersAdapter.notifyDataSetChanged();
                    updateControls();
                }
            }
        });
    }


    @Override
    public void onBackPressed() {
        // Only new members set a result here; without them, any result set earlier stays.
        if (membersChanged) {
            setResult(RESULT_OK, new Intent().putExtra("extra_group_chat_new_members_added", true));
        }
        super.onBackPressed();
    }


    /****************************************************************
     * MEMBER LIST                                                  *
     ****************************************************************/
    public final View.OnClickListener removeMemberListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The row's tag must be an Integer index into members. The contact's number becomes
            // the dialog data and comes back in onConfirmed.
            Integer index = (Integer) v.getTag();
            final Contact contact = members.get(index);
            // Any open ConfirmationDF dialog is dismissed first, so only one confirmation shows
            // and pendingAction matches it.
            ConfirmationDialogFragment dialog = (ConfirmationDialogFragment) getSupportFragmentManager().findFragmentByTag("ConfirmationDF");
            if (dialog != null) {
                dialog.dismissAllowingStateLoss();
            }
            dialog = new ConfirmationDialogFragment();
            dialog.setListener(GroupChatSettingsActivity.this);
            dialog.setData(contact.getNumber());
            dialog.setTitleAndMessage(getString(R.string.d_gck_title), getString(R.string.d_gck_message, contact.getDisplayName()));
            dialog.setButtonLabels(getString(R.string.Confirm), getString(R.string.Cancel));
            // Set before show, so that onConfirmed treats the answer as a kick.
            pendingAction = 2;
            dialog.show(getSupportFragmentManager(), "ConfirmationDF");
        }
    };


    /****************************************************************
     * DIALOGS, BUTTONS, etc..                                      *
     ****************************************************************/
    public void showEditGroupDialog() {
        // As with the confirmations, an existing dialog under the same tag is dismissed first. Its
        // confirmation reaches onConfirm because this activity is the listener.
        CreateGroupChatDialogFragment dialog = (CreateGroupChatDialogFragment) getSupportFragmentManager().findFragmentByTag("CreateGroupChatDF");
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
        dialog = new CreateGroupChatDialogFragment();
        dialog.setListener(this);
        dialog.setSubjectChange(true);
        dialog.setGroupNameHint(groupStore.getSubject(groupChatId));
        dialog.show(getSupportFragmentManager(), "CreateGroupChatDF");
    }

    @OnClick(R.id.a_gcs_tv_leave_group)
    void onClickLeaveGroup() {
        ConfirmationDialogFragment dialog = (ConfirmationDialogFragment) getSupportFragmentManager().findFragmentByTag("ConfirmationDF");
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
        dialog = new ConfirmationDialogFragment();
        dialog.setListener(GroupChatSettingsActivity.this);
        dialog.setTitleAndMessage(getString(R.string.d_lgc_title), getString(R.string.d_lgc_message));
        dialog.setButtonLabels(getString(R.string.Confirm), getString(R.string.Cancel));
        // The value 1 sends onConfirmed down the leave path; this dialog carries no data.
        pendingAction = 1;
        dialog.show(getSupportFragmentManager(), "ConfirmationDF");
    }

    @OnClick(R.id.a_gcs_tv_add_members)
    public void onClickAddMembers() {
        // The current member numbers go in GroupUsersNamesArray, but only when the list is
        // non-empty. The result returns to onActivityResult under request code 1008.
        Intent intent = new Intent(this, GroupSetupActivity.class);
        intent.putExtra("GroupType", 1);
        intent.putExtra("InviteUsers", true);
        if (members != null && members.size() > 0) {
            ArrayList<String> theNames = new ArrayList<String>();
            for (int i = 0; i < members.size(); i++) {
                theNames.add(members.get(i).getNumber());
            }
            intent.putStringArrayListExtra("GroupUsersNamesArray", theNames);
        }
        startActivityForResult(intent, 1008);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1008) {
            // Nothing happens, not even a toast, when data is null or the list is missing or
            // empty. A non-empty list with a result other than RESULT_OK shows "Invite cancelled".
            final ArrayList<String> invitedUsers = (data != null ? data.getStringArrayListExtra("InvitedUsersArray") : null);
            if (invitedUsers != null && invitedUsers.size() > 0) {
                if (resultCode == RESULT_OK) {
                    TaskRunner.execute(this, new BackgroundTask() {
                        @Override
                        public Boolean doInBackground() {
                            return GroupChatSettingsActivity.this.messagingController.inviteUsers(groupChatId, invitedUsers);
                        }
                    }, new TaskCallback<Boolean>() {
                        @Override
                        public void onSuccess(Context ctx, Boolean result) {
                            // On success, membersChanged is set for onBackPressed, the
                            // added-members record and notification are sent, and
                            // loadMembers(false) rereads the members from groupStore.
                            if (result) {
                                membersChanged = true;

                                // The added-members record is saved and all new members are
                                // notified together.
                                sendUsersAddedMessage(invitedUsers);
                                Toast.makeText(GroupChatSettingsActivity.this, "Invites sent", Toast.LENGTH_LONG).show();
                                loadMembers(false);

                            } else {
                                Toast.makeText(GroupChatSettingsActivity.this, "Invites failed to send. Please check your connection", Toast.LENGTH_LONG).show();
                            }
                        }
                        @Override
                        public void onError(Context ctx, Exception e) {
                            Toast.makeText(GroupChatSettingsActivity.this, "Invites failed to send. Please check your connection", Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    Toast.makeText(this, "Invite cancelled", Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /****************************************************************
     * CHAT VIEW INTERFACE                                          *
     ****************************************************************/
    @Override
    public void onHide() {
        // onHide clears inBackground and onComplete sets it; each does so only while logged in.
        if (CeerusApplication.loggedIn && CeerusApplication.inBackground) {
            CeerusApplication.inBackground = false;
        }
    }
    @Override
    public void onComplete() {
        if (CeerusApplication.loggedIn) {
            CeerusApplication.inBackground = true;
        }
    }
    @Override
    public boolean isMuted(String messageRecipient) {
        // Reports messages for this group as muted while this screen is registered. For example, a
        // recipient equal to groupChatId with isListening true gives true.
        return (isListening && groupChatId.equals(messageRecipient));
    }
    @Override
    public void showHistory(ArrayList<ChatMessage> message, String messageRecipient) {
    }
    @Override
    public void showMessage(String messageId, final String messageRecipient) {
        // messageId is matched against the group id and messageRecipient becomes the title.
        // messagingController.refresh() runs whether or not they match.
        if (messageId.equals(groupChatId)) {
            runOnUiThread(new Runnable() {
                public void run() {
                    tvToolbarTitle.setText(messageRecipient);
                }
            });
        }
        messagingController.refresh();
    }
    @Override
    public void clearMessages() {
    }
    @Override
    public void showError(final String errorName) {
        // An errorName equal to this group's id triggers a membership recheck. If groupStore no
        // longer holds the group, loadMembers(false) empties the list and shows the kicked toast.
        if (!isFinishing() && errorName != null && errorName.equals(groupChatId)) {
            isMember = groupStore.containsGroup(groupChatId);
            loadMembers(false);
        }
    }
    @Override
    public void showMessageFrom(String messageId, final String messageRecipient, final String messageFrom) {
        if (messageId.equals(groupChatId)) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Uses messageFrom when it is non-empty, otherwise messageRecipient, followed
                    // by a space and the userIsTyping text. For example, a null messageFrom with
                    // messageRecipient "A" gives "A " plus that text.
                    String typingStatus = (messageFrom != null && messageFrom.length() > 0 ? messageFrom : messageRecipient) + " " + getResources().getString(R.string.userIsTyping);
                    tvToolbarSubTitle.setText(typingStatus);
                    tvToolbarSubTitle.setVisibility(View.VISIBLE);
                }
            });
        }
    }
    @Override
    public void showNotice(String messageId, String messageRecipient) {
        if (messageId.equals(groupChatId)) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Clears and hides the typing subtitle, but only for this group's id.
                    tvToolbarSubTitle.setText("");
                    tvToolbarSubTitle.setVisibility(View.GONE);
                }
            });
        }
    }
    @Override
    public void scrollToLatest() {
    }


    /****************************************************************
     * ANCHOR MESSAGES                                              *
     ****************************************************************/
    private void sendSubjectChangedMessage(final String newSubject) {
        // If saving the subject change fails, nothing is sent.
        if (messagingController.saveSubjectChange(groupChatId, newSubject)) {
            // The numbers are copied on the calling thread, so the sending thread works on its own
            // list even if loadMembers clears members in the meantime.
            final ArrayList<String> array = new ArrayList<>();
            for (int i = 0; i < members.size(); i++) {
                array.add(members.get(i).getNumber());
            }
            new Thread(new Runnable() {
                public void run() {
                    // A group with no members gets no notification.
                    if (array.size() > 0) {
                        backupManager.sendGroupNotification(BackupManager.CallLogKind.GROUP_SUBJECT_CHANGED, array, settingsStore.getUsername(), groupChatId, newSubject);
                    }
                }
            }).start();
        }
    }
    /**
     * The parameter hides the field of the same name; it holds the number list copied in
     * onConfirmed before leaving.
     */
    private void sendUserLeftMessage(final ArrayList<String> members) {
        new Thread(new Runnable() {
            public void run() {
                if (members.size() > 0) {
                    String groupName = groupStore.getSubject(groupChatId);
                    // When groupStore has no subject, the toolbar title text is used as the group
                    // name.
                    if (groupName == null || groupName.length() <= 0) {
                        groupName = tvToolbarTitle.getText().toString();
                    }
                    backupManager.sendGroupNotification(BackupManager.CallLogKind.USER_LEFT_GROUP, members, settingsStore.getUsername(), groupChatId, groupName);
                }
            }
        }).start();
    }
    private void sendUsersAddedMessage(final ArrayList<String> newMembers) {
        if (newMembers != null && newMembers.size() > 0) {
            // The numbers are joined with commas for the saved record, so [111, 222] becomes
            // "111,222". The notification goes out only if that save succeeds.
            if (messagingController.saveMembersAdded(groupChatId, TextUtils.join(",", newMembers))) {
                new Thread(new Runnable() {
                    public void run() {
                        String groupName = groupStore.getSubject(groupChatId);
                        if (groupName == null || groupName.length() <= 0) {
                            groupName = tvToolbarTitle.getText().toString();
                        }
                        backupManager.sendGroupNotification(BackupManager.CallLogKind.ADDED_TO_GROUP, newMembers, settingsStore.getUsername(), groupChatId, groupName);
                    }
                }).start();
            }
        }
    }
    private void sendUserKickedMessage(final String groupName, final String kickedUser) {
        // A null or empty number sends nothing; otherwise it is wrapped in a one-element list for
        // the notification.
        if (kickedUser != null && kickedUser.length() > 0) {
            new Thread(new Runnable() {
                public void run() {
                    backupManager.sendGroupNotification(BackupManager.CallLogKind.KICKED_FROM_GROUP, new ArrayList<String>(Arrays.asList(kickedUser)), settingsStore.getUsername(), groupChatId, groupName);
                }
            }).start();
        }
    }


    /****************************************************************
     * LOGGING                                                      *
     ****************************************************************/
    private void logDebug(String msg) {
    }


    @Override
    public void onConfirm(final String groupName, String ignored) {
        logDebug("onCreateGroupChatDialogClickConfirm() groupName=" + groupName);

        TaskRunner.execute(this, new BackgroundTask() {
            @Override
            public Boolean doInBackground() {
                // A null or empty name, or one shorter than 3 characters after trimming, yields
                // false without calling changeSubject. For example, " ab " trims to "ab" (length
                // 2) and leads to the failure toast.
                return !(groupName == null || groupName.isEmpty() || groupName.trim().length() < 3) &&
                        GroupChatSettingsActivity.this.messagingController.changeSubject(GroupChatSettingsActivity.this.groupChatId, groupName.trim());
            }
        }, new TaskCallback<Boolean>() {
            @Override
            public void onSuccess(Context ctx, Boolean result) {
                if (result) {
                    // Both the title and the notification use the name re-read from groupStore, not
                    // the text that was typed.
                    tvToolbarTitle.setText(groupStore.getSubject(groupChatId));
                    sendSubjectChangedMessage(groupStore.getSubject(groupChatId));
                } else {
                    Toast.makeText(GroupChatSettingsActivity.this, "Failed to change group subject", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onError(Context ctx, Exception e) {
                Toast.makeText(GroupChatSettingsActivity.this, "Failed to change group subject", Toast.LENGTH_SHORT).show();
            }
        });

    }


    @Override
    public void onCancelled() {
        // super.onCancelled runs first, and then any pending leave or kick is forgotten.
        super.onCancelled();
        pendingAction = 0;
    }
    @Override
    public void onConfirmed(final Object data) {
        // data is the contact number set in removeMemberListener. Null data shows the kick failure
        // toast without calling kickUser.
        if (pendingAction == 2) {
            if (data != null) {
                showProgressDialog2();

                // The group name is read before the kick starts, falling back to the toolbar
                // title, and is held in a final local for the callback.
                String groupName = groupStore.getSubject(groupChatId);
                if (groupName == null || groupName.length() <= 0) {
                    groupName = tvToolbarTitle.getText().toString();
                }
                final String finalGroupName = groupName;
                TaskRunner.execute(this, new BackgroundTask() {
                    @Override
                    public Boolean doInBackground() {
                        return messagingController.kickUser(groupChatId, (String) data);
                    }
                }, new TaskCallback<Boolean>() {
                    @Override
                    public void onSuccess(Context ctx, Boolean result) {
                        if (result) {
                            loadMembers(false);
                            sendUserKickedMessage(finalGroupName, (String) data);
                        } else {
                            Toast.makeText(GroupChatSettingsActivity.this, "Failed to kick user. Please check your connection", Toast.LENGTH_LONG).show();
                        }
                        // The progress dialog from showProgressDialog2 is dismissed after either
                        // outcome.
                        dismissProgressDialog2();
                    }

                    @Override
                    public void onError(Context ctx, Exception e) {
                        Toast.makeText(GroupChatSettingsActivity.this, "Failed to kick user. Please check your connection", Toast.LENGTH_LONG).show();
                        dismissProgressDialog2();
                    }
                });
            } else {
                Toast.makeText(this, "Failed to kick user. Please check your connection", Toast.LENGTH_LONG).show();
            }

        } else if (pendingAction == 1) {
            // Member numbers are copied before leaving, because the group is deleted locally on
            // success.
            final ArrayList<String> list = new ArrayList<>();
            for (int i = 0; i < members.size(); i++) {
                list.add(members.get(i).getNumber());
            }

            TaskRunner.execute(this, new BackgroundTask() {
                @Override
                public Boolean doInBackground() {
                    return messagingController.leaveGroup(groupChatId, list);
                }
            }, new TaskCallback<Boolean>() {
                @Override
                public void onSuccess(Context ctx, Boolean result) {
                    if (result) {
                        sendUserLeftMessage(list);
                        // The notification thread starts with its own list before the group is
                        // deleted. When membersChanged is true, onBackPressed replaces result 3
                        // with RESULT_OK.
                        messagingController.deleteGroup(groupChatId);
                        setResult(3);
                        onBackPressed();
                    } else {
                        Toast.makeText(GroupChatSettingsActivity.this, "Failed to leave group. Please check your connection", Toast.LENGTH_LONG).show();
                    }
                }
                @Override
                public void onError(Context ctx, Exception e) {
                    Toast.makeText(GroupChatSettingsActivity.this, "Failed to leave group. Please check your connection", Toast.LENGTH_LONG).show();
                }
            });
        } else {
            super.onConfirmed(data);
        }
        // This reset runs right after the task starts, not when it finishes; the callbacks do not
        // read pendingAction.
        pendingAction = 0;
    }


    private void showProgressDialog2() {
        logDebug("showProgressDialog()");
        // Replaces any earlier ProgressDF dialog so only one progress dialog is open;
        // dismissProgressDialog2 finds it by the same tag.
        ProgressDialogFragment dialog = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("ProgressDF");
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
        dialog = new ProgressDialogFragment();
        dialog.setMessage(getString(R.string.kickingUser));
        dialog.show(getSupportFragmentManager(), "ProgressDF");
    }
    private void dismissProgressDialog2() {
        logDebug("dismissProgressDialog()");
        ProgressDialogFragment dialog = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("ProgressDF");
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
    }

}
