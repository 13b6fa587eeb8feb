/*
 * Abstract base activity that fills its service fields through the component holder, keeps a
 * static login flag in step with the security state, and shows a connection status bar. Between
 * onResume and onPause it is the connection status listener: resume paints the bar for the
 * manager's current state, and the callbacks repaint it after that. It also shows toasts that
 * replace one another, and a subscription-expired dialog whose answer comes back through the
 * confirmation callbacks.
 */
package com.mivetor.anchor.views.sqrActivities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mivetor.anchor.CeerusApplication;
import com.mivetor.anchor.R;
import com.mivetor.anchor.connection.ConnectionManager;
import com.mivetor.anchor.messagingPresence.MessagingFacade;
import com.mivetor.anchor.security.SecurityStateManager;
import com.mivetor.anchor.views.dialogs.confirmation.ConfirmationDialogFragment;
import com.mivetor.anchor.views.dialogs.confirmation.ConfirmationListener;

import unnamed.BackupManager;
import android.support.v4.content.ContextCompat;
import unnamed.ComponentHolder;
import unnamed.ConnectionStatusListener;
import unnamed.ContactManager;
import unnamed.CallController;
import unnamed.CallLogger;
import unnamed.GroupStore;
import unnamed.LocaleContextWrapper;
import unnamed.MessagingController;
import unnamed.NotificationRegistry;
import unnamed.PresenceCoordinator;
import unnamed.SettingsStore;

public abstract class BaseActivity extends FragmentActivity implements ConfirmationListener, ConnectionStatusListener {

  /**
   * The toast now on screen, kept so the next showToast can cancel it; it is read and written only
   * inside runOnUiThread blocks.
   */
  private Toast toast = null;

  private final Handler handler = new Handler();

  /**
   * One shared instance, so showStatus can cancel a pending delayed hide with removeCallbacks.
   */
  private final Runnable hideStatusRunnable = new Runnable() {
    @Override
    public void run() {
      hideStatusMessage();
    }
  };

  /**
   * Package-private so the injector in this package can assign them; they stay null until the
   * inject call in onCreate.
   */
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

  // 1 while the subscription-expired dialog awaits an answer, 0 otherwise
  private int subscriptionAction = 0;

  /**
   * Null when the layout has no status view; the status methods check for that and then do
   * nothing.
   */
  private TextView statusMessage;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must come before updateSecurityFlag, which reads securityChecker and would otherwise throw a
    // NullPointerException.
    ComponentHolder.INSTANCE.getComponent().inject(this);

    updateSecurityFlag();

    statusMessage = (TextView) findViewById(R.id.statusMessage);
  }

  /**
   * True only when the security state is open and a password exists; it is worked out again on
   * each create and resume, so changes made in the meantime are picked up.
   */
  protected void updateSecurityFlag() {
    CeerusApplication.loggedIn = (securityChecker.isOpen()
        && securityChecker.hasPassword());
  }

  @Override
  protected void onResume() {
    super.onResume();
    updateSecurityFlag();

    CeerusApplication.keepAlive = true;

    // Looked up again here, since subclasses usually set their layout after super.onCreate.
    statusMessage = (TextView) findViewById(R.id.statusMessage);

    // Paired with the null listener set in onPause, so callbacks are not aimed at this activity
    // while it is paused.
    connectionManager.setStatusListener(this);

    // This activity heard no callbacks while paused, so the bar is set from the current state.
    // CONNECTED hides the bar at once instead of flashing the success message, and any state not
    // listed leaves the bar unchanged.
    switch (ConnectionManager.getState()) {
      default:
        break;
      case CONNECTING:
        showStatus(R.string.statusBarConnecting, R.color.status_bar_information);
        break;
      case CONNECTED:
        this.hideStatusMessage();
        break;
      case UNSUPPORTED_VERSION:
        showStatus(R.string.statusBarUpdateRequired, R.color.status_bar_error);
        break;
      case CONNECTION_FAILED:
        showStatus(R.string.statusBarConnectionFailed, R.color.status_bar_error);
        break;
      case DISCONNECTED:
        showStatus(R.string.statusBarConnectionLost, R.color.status_bar_error);
        break;
      case CONNECTION_LOST:
        showStatus(R.string.statusBarConnectionLost, R.color.status_bar_error);
        break;
      case CONNECTION_TIMEOUT:
        showStatus(R.string.statusBarConnecting, R.color.status_bar_information);
        break;
    }
  }

  @Override
  protected void onPause() {
    super.onPause();

    connectionManager.setStatusListener((ConnectionStatusListener) null);
  }

  @Override
  public void onConnected() {
    showStatusTemporarily(R.string.statusBarConnected, R.color.status_bar_success);
  }

  @Override
  public void onConnecting() {
    showStatus(R.string.statusBarConnecting, R.color.status_bar_information);
  }

  @Override
  public void onConnectionLost() {
    showStatus(R.string.statusBarConnectionLost, R.color.status_bar_error);
  }

  @Override
  public void onConnectionFailed() {
    showStatus(R.string.statusBarConnectionFailed, R.color.status_bar_error);
  }

  @Override
  public void onConnectionRetry() {
    showStatus(R.string.statusBarConnecting, R.color.status_bar_information);
  }

  @Override
  public void onVersionUnsupported() {
    showStatus(R.string.statusBarUpdateRequired, R.color.status_bar_error);
  }

  /**
   * Callable from any thread; cancelling the previous toast first means that rapid calls show only
   * the newest message.
   */
  public void showToast(final int messageId) {

    this.runOnUiThread(new Runnable() {
      public void run() {
        if (toast != null) {
          toast.cancel();
          toast = null;
        }

        toast = Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_LONG);
        toast.show();
      }
    });
  }

  public void showToast(final String message) {

    this.runOnUiThread(new Runnable() {
      public void run() {
        if (toast != null) {
          toast.cancel();
          toast = null;
        }

        toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
        toast.show();
      }
    });
  }

  /**
   * Any dialog already under the tag ConfirmationDF is dismissed first, allowing state loss so
   * that this works even after state was saved. The new dialog cannot be cancelled by back or by
   * an outside touch, so the user must pick a button.
   */
  public void showSubscriptionExpired() {
    ConfirmationDialogFragment confirmationFragment
        = (ConfirmationDialogFragment) this.getSupportFragmentManager().findFragmentByTag("ConfirmationDF");

    if (confirmationFragment != null) {
      confirmationFragment.dismissAllowingStateLoss();
      confirmationFragment = null;
    }

    confirmationFragment = new ConfirmationDialogFragment();
    confirmationFragment.setTitleAndMessage(
        getString(R.string.subscriptionExpiredTitle),
        getString(R.string.subscriptionExpiredMessage));

    confirmationFragment.setButtonLabels(
        getString(R.string.goToPayment),
        getString(R.string.Cancel));

    confirmationFragment.setCancelable(false);
    confirmationFragment.setListener(this);

    // Set before show so onConfirmed can tell this answer from other confirmations sent to this
    // activity.
    subscriptionAction = 1;

    confirmationFragment.show(this.getSupportFragmentManager(), "ConfirmationDF");
  }

  /**
   * showStatus removes any older hide before this one is posted, so only the latest timer counts.
   * Example: success at 0 ms posts a hide for 2500 ms; a connecting callback at 1000 ms removes
   * that hide, and the connecting text stays.
   */
  protected void showStatusTemporarily(final int messageId, final int colorId) {
    showStatus(messageId, colorId);
    handler.postDelayed(hideStatusRunnable, 2500);
  }

  protected void showStatus(final int messageId, final int colorId) {
    handler.removeCallbacks(hideStatusRunnable);
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (statusMessage != null) {
          statusMessage.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), colorId));
          statusMessage.setText(getString(messageId));
          statusMessage.setVisibility(View.VISIBLE);
        }
      }
    });
  }

  /**
   * Leaves a pending delayed hide in place, which would only hide the bar again.
   */
  protected void hideStatusMessage() {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (statusMessage != null) {
          statusMessage.setVisibility(View.GONE);
        }
      }
    });
  }

  /**
   * True when the system set the launched-from-history bit, meaning the activity was started from
   * the recent-tasks list.
   */
  protected boolean isLaunchedFromHistory() {
    return (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY;
  }

  @Override
  protected void attachBaseContext(Context newBase) {
    // The wrapper is installed before anything uses the base context, so every resource lookup of
    // the activity goes through it.
    super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
  }

  @Override
  public void onCancelled() {
    subscriptionAction = 0;
  }

  @Override
  public void onConfirmed(Object data) {
    // Opens the payment page only while the subscription dialog is pending; the flag is cleared
    // either way, as onCancelled also does.
    if (this.subscriptionAction == 1) {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://billing.example/account/payment"));
      startActivity(intent);
    }
    subscriptionAction = 0;
  }
}
