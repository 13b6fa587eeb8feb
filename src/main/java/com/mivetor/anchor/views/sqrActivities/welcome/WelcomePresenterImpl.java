/*
 * Maps each welcome-screen choice to a view action: personal or business opens account creation
 * with the matching type code, and login opens the login screen. The view is held weakly, and
 * every action is skipped when it is missing; resume and pause do nothing.
 */
package com.mivetor.anchor.views.sqrActivities.welcome;

import java.lang.ref.WeakReference;

class WelcomePresenterImpl implements WelcomeContract.WelcomePresenter {

  // --- ATTRIBUTES ---------------------------------------------------------------------------------------------------

  private static final int ACCOUNT_TYPE_PERSONAL = 1;
  /**
   * These codes reach the view unchanged and are put in the intent extra for account creation.
   */
  private static final int ACCOUNT_TYPE_BUSINESS = 2;

  private WeakReference<WelcomeContract.WelcomeView> viewRef;


  // --- REGISTERED METHODS FOR LIFE CYCLE ----------------------------------------------------------------------------

  @Override
  public void attachView(WelcomeContract.WelcomeView view) {
    log("attachView()");
    viewRef = new WeakReference<>(view);
  }

  @Override
  public void detachView() {
    log("detachView()");
    if (viewRef != null)
      viewRef.clear();
    viewRef = null;
  }

  @Override
  public void onViewResumed() {
    log("onViewResumed()");
  }

  @Override
  public void onViewPaused() {
    log("onViewPaused()");
  }


  // --- PRESENTER IMPLEMENTATION -------------------------------------------------------------------------------------

  @Override
  public void onAccountTypePersonalSelected() {
    log("onClickAccountTypePersonal()");
    // Null when never attached, after detachView, or once the activity has been collected; the
    // click is then dropped.
    WelcomeContract.WelcomeView view = (viewRef == null) ? null : viewRef.get();
    if (view != null)
      view.startCreateAccountActivity(ACCOUNT_TYPE_PERSONAL);
  }

  @Override
  public void onAccountTypeBusinessSelected() {
    log("onClickAccountTypeBusiness()");
    WelcomeContract.WelcomeView view = (viewRef == null) ? null : viewRef.get();
    if (view != null)
      view.startCreateAccountActivity(ACCOUNT_TYPE_BUSINESS);
  }

  @Override
  public void onLoginSelected() {
    log("onClickLogin()");
    WelcomeContract.WelcomeView view = (viewRef == null) ? null : viewRef.get();
    if (view != null)
      view.startLoginActivity();
  }




  // --- DEBUG --------------------------------------------------------------------------------------------------------

  private void log(String msg) {
    // Logging is a no-op.
  }


}
