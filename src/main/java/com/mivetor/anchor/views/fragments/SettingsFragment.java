package com.mivetor.anchor.views.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.mivetor.anchor.CeerusApplication;
import com.mivetor.anchor.R;
import com.mivetor.anchor.connection.ConnectionService;
import com.mivetor.anchor.events.AppLifecycleMonitor;
import com.mivetor.anchor.security.SecurityStateManager;
import com.mivetor.anchor.views.ConnectivityActivity;
import com.mivetor.anchor.views.ContactSelectionActivity;
import com.mivetor.anchor.views.IncidentLogActivity;
import com.mivetor.anchor.views.LegalActivity;
import com.mivetor.anchor.views.dialogs.confirmation.ConfirmationDialogFragment;
import com.mivetor.anchor.views.dialogs.confirmation.ConfirmationListener;
import com.mivetor.anchor.views.sqrActivities.LoginActivity;
import com.mivetor.anchor.views.sqrActivities.pinActivities.PinCreateActivity;

import javax.inject.Inject;

import unnamed.BackupManager;
import unnamed.CallLogger;
import unnamed.ComponentHolder;
import unnamed.MessageDatabaseHelper;
import unnamed.MessagingController;
import unnamed.SettingsStore;

/**
 * The settings tab of the root screen: the account, the preferred contacts, the PIN, message
 * notifications, clearing the call history and the messages, and the connectivity check, incident
 * log and legal screens. Clearing asks for confirmation first. Signing out is started from the
 * root screen's toolbar through confirmSignOut().
 */
public class SettingsFragment extends Fragment implements ConfirmationListener {

    @Inject
    CallLogger callLogger;
    @Inject
    MessagingController messagingController;
    @Inject
    SecurityStateManager securityStateManager;
    @Inject
    SettingsStore settingsStore;
    @Inject
    BackupManager backupManager;

    /**
     * What the open confirmation dialog is for; 0 when none is open.
     */
    private static final int ACTION_NONE = 0;
    private static final int ACTION_CLEAR_CALL_HISTORY = 1;
    private static final int ACTION_CLEAR_MESSAGES = 2;
    private static final int ACTION_SIGN_OUT = 3;

    private int pendingAction = ACTION_NONE;

    private TextView tvAccount;
    private TextView tvPin;
    private Switch swNotifications;

    public SettingsFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // The @Inject fields stay null until this call.
        ComponentHolder.INSTANCE.getComponent().inject(this);

        tvAccount = (TextView) view.findViewById(R.id.f_settings_tv_account);
        tvPin = (TextView) view.findViewById(R.id.f_settings_tv_pin);
        swNotifications = (Switch) view.findViewById(R.id.f_settings_sw_notifications);

        view.findViewById(R.id.f_settings_tv_preferred_contacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done or Back on that screen returns here instead of opening the root screen.
                Intent intent = new Intent(getActivity(), ContactSelectionActivity.class);
                intent.putExtra("startedFromSettings", true);
                startActivity(intent);
            }
        });
        tvPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), PinCreateActivity.class));
            }
        });
        view.findViewById(R.id.f_settings_tv_clear_call_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm(ACTION_CLEAR_CALL_HISTORY, R.string.f_settings_clear_call_history_title,
                        R.string.f_settings_clear_call_history_message);
            }
        });
        view.findViewById(R.id.f_settings_tv_clear_messages).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm(ACTION_CLEAR_MESSAGES, R.string.f_settings_clear_messages_title,
                        R.string.f_settings_clear_messages_message);
            }
        });
        view.findViewById(R.id.f_settings_tv_connectivity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ConnectivityActivity.class));
            }
        });
        view.findViewById(R.id.f_settings_tv_incident_log).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), IncidentLogActivity.class));
            }
        });
        view.findViewById(R.id.f_settings_tv_legal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), LegalActivity.class));
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again on every resume, since the PIN may have been set on the PIN screen meanwhile.
        updateViews();
    }

    private void updateViews() {
        tvAccount.setText(getString(R.string.f_settings_account, settingsStore.getUsername()));
        tvPin.setText(securityStateManager.hasPassword() ? R.string.f_settings_change_pin : R.string.f_settings_set_pin);

        // The listener is removed while the stored value is shown, so showing it writes nothing.
        swNotifications.setOnCheckedChangeListener(null);
        swNotifications.setChecked(settingsStore.isNotificationsEnabled());
        swNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settingsStore.setNotificationsEnabled(isChecked);
            }
        });
    }

    /**
     * Asks whether to sign out. Called by the root screen's sign-out action.
     */
    public void confirmSignOut() {
        confirm(ACTION_SIGN_OUT, R.string.f_settings_sign_out_title, R.string.f_settings_sign_out_message);
    }

    /**
     * A dialog still shown under the same tag is dismissed first, so only one is open.
     */
    private void confirm(int action, int titleId, int messageId) {
        if (!isAdded()) {
            return;
        }
        ConfirmationDialogFragment previous = (ConfirmationDialogFragment) getActivity()
                .getSupportFragmentManager().findFragmentByTag("ConfirmationDF");
        if (previous != null) {
            previous.dismissAllowingStateLoss();
        }

        ConfirmationDialogFragment dialog = new ConfirmationDialogFragment();
        dialog.setTitleAndMessage(getString(titleId), getString(messageId));
        dialog.setButtonLabels(getString(R.string.Yes), getString(R.string.No));
        dialog.setListener(this);
        pendingAction = action;
        dialog.show(getActivity().getSupportFragmentManager(), "ConfirmationDF");
    }

    @Override
    public void onConfirmed(Object data) {
        int action = pendingAction;
        pendingAction = ACTION_NONE;
        if (!isAdded()) {
            return;
        }
        switch (action) {
            case ACTION_CLEAR_CALL_HISTORY:
                clearCallHistory();
                break;
            case ACTION_CLEAR_MESSAGES:
                clearMessages();
                break;
            case ACTION_SIGN_OUT:
                signOut();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCancelled() {
        pendingAction = ACTION_NONE;
    }

    /**
     * Pausing the call log discards its entries. The recent calls tab then starts again from an
     * empty list the next time it is shown, and resumes the log.
     */
    private void clearCallHistory() {
        callLogger.pause();
        Toast.makeText(getContext(), getString(R.string.f_settings_call_history_cleared), Toast.LENGTH_SHORT).show();
    }

    /**
     * Empties the open message store of the signed-in user and tells the conversation list to
     * reload.
     */
    private void clearMessages() {
        MessageDatabaseHelper database = MessageDatabaseHelper.peekInstance();
        if (database != null) {
            database.clearMessages();
        }
        messagingController.notifyRoomsChanged();
        Toast.makeText(getContext(), getString(R.string.f_settings_messages_cleared), Toast.LENGTH_SHORT).show();
    }

    /**
     * Signs the user out on this device and opens the login screen. The account stays on the
     * device, but its password must be typed again: the password-required flag stops the connection
     * service and the login screen from signing in with the stored password. The push token is
     * given up so the server stops sending this device the user's calls and messages. The login
     * screen stops the connection service, which closes the connection.
     */
    private void signOut() {
        final String username = settingsStore.getUsername();
        settingsStore.setPasswordRequired(username, true);

        if (settingsStore.hasPushRegToken()) {
            final String token = settingsStore.getPushRegToken();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        backupManager.unregisterToken(token, username);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
            }).start();
            AppLifecycleMonitor.gcmRegistering = false;
            settingsStore.clearPushRegToken();
        }

        callLogger.stopRecording();
        if (securityStateManager.isOpen()) {
            securityStateManager.close();
        }
        CeerusApplication.loggedIn = false;
        // The account's session ends with its service: the SIP registration and the messaging
        // connection are closed as it is destroyed.
        getActivity().stopService(new Intent(getActivity(), ConnectionService.class));

        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().finish();
    }
}
