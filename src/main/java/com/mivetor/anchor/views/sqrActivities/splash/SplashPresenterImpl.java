/*
 * Holds the with-text flag and drives the splash view through a weak reference, so the presenter
 * does not keep the activity alive. Attaching applies the flag to the text at once. Resume and
 * pause start and stop the view's timer. When the timer ends, the user goes to login if the flag
 * is set and to the root screen otherwise.
 */
package com.mivetor.anchor.views.sqrActivities.splash;

import java.lang.ref.WeakReference;

class SplashPresenterImpl implements SplashContract.SplashPresenter {

  // --- ATTRIBUTES ---------------------------------------------------------------------------------------------------

  private WeakReference<SplashContract.SplashView> viewRef;

  /**
   * Stays false unless setSplashWithText is called; the activity sets it before attachView so
   * updateView sees the final value.
   */
  private boolean isSplashWithText = false;


  // --- REGISTERED METHODS FOR LIFE CYCLE ----------------------------------------------------------------------------

  @Override
  public void attachView(SplashContract.SplashView view) {
    log("attachView()");
    viewRef = new WeakReference<>(view);
    updateView();
  }

  @Override
  public void detachView() {
    log("detachView()");
    viewRef.clear();
    viewRef = null;
  }

  @Override
  public void onViewResumed() {
    log("onViewResumed()");
    startSplashTimer();
  }

  @Override
  public void onViewPaused() {
    log("onViewPaused()");
    stopSplashTimer();
  }

  @Override
  public void onSplashTimerEnd() {
    log("onSplashTimerEnd()");
    // get() returns null once the activity has been collected, and then no navigation happens.
    SplashContract.SplashView view = viewRef.get();

    if (view != null) {
      // Example: launched with the text extra, the flag is true and the splash opens
      // LoginActivity; launched without it, RootActivity.
      if (isSplashWithText)
        view.startLoginActivity();
      else
        view.startRootActivity();
    }
  }

  @Override
  public void setSplashWithText(boolean isSplashWithText) {
    log("setIsSplashWithText() value=" + isSplashWithText);
    this.isSplashWithText = isSplashWithText;
  }

  @Override
  public boolean isSplashWithText() {
    log("getIsSplashWithText() mIsSplashWithText=" + isSplashWithText);
    return isSplashWithText;
  }



  // --- VIEW MANAGEMENT ----------------------------------------------------------------------------------------------

  private void updateView() {
    log("updateView()");
    SplashContract.SplashView view = viewRef.get();
    if (view != null) {
      if (isSplashWithText) {
        view.showText();
      }
      else {
        view.hideText();
      }
    }
  }


  // --- TIMING -------------------------------------------------------------------------------------------------------

  private void startSplashTimer() {
    log("startSplashTimer()");
    SplashContract.SplashView view = viewRef.get();
    if (view != null)
      view.startSplashTimer();
  }

  private void stopSplashTimer() {
    log("stopSplashTimer()");
    SplashContract.SplashView view = viewRef.get();
    if (view != null)
      view.stopSplashTimer();
  }


  // --- DEBUG --------------------------------------------------------------------------------------------------------

  private void log(String msg) {
    // Logging is a no-op.
  }

}
