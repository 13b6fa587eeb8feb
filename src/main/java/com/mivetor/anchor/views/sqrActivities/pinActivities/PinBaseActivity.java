package com.mivetor.anchor.views.sqrActivities.pinActivities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import com.mivetor.anchor.connection.ConnectionManager;
import com.mivetor.anchor.messagingPresence.MessagingFacade;
import com.mivetor.anchor.security.SecurityStateManager;

import unnamed.BackupManager;
import unnamed.CallController;
import unnamed.CallLogger;
import unnamed.ComponentHolder;
import unnamed.ContactManager;
import unnamed.GroupStore;
import unnamed.LocaleContextWrapper;
import unnamed.MessagingController;
import unnamed.NotificationRegistry;
import unnamed.PresenceCoordinator;
import unnamed.SettingsStore;

/**
 * Base of the PIN screens. It gets the same shared objects as BaseActivity (filled by
 * PinBaseActivityInjector), but shows no connection status and is kept out of screenshots and the
 * recent-apps preview. The account's security store is opened for the saved user if it is not
 * open yet, since the PIN lives there.
 */
public abstract class PinBaseActivity extends FragmentActivity {

  ConnectionManager connectionManager;
  SettingsStore settingsStore;
  SecurityStateManager securityChecker;
  ContactManager contactManager;
  GroupStore groupStore;
  CallLogger callLogger;
  MessagingController messagingController;
  CallController callController;
  MessagingFacade messagingPresenceManager;
  PresenceCoordinator presenceCoordinator;
  NotificationRegistry notificationRegistry;
  BackupManager backupManager;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ComponentHolder.INSTANCE.getComponent().inject(this);

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

    if (!securityChecker.isOpen() && settingsStore.hasUsername() && !settingsStore.getUsername().equals("")) {
      securityChecker.open(getApplicationContext(), settingsStore.getUsername());
    }
  }

  @Override
  protected void onDestroy() {
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    super.onDestroy();
  }

  @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
  }
}
