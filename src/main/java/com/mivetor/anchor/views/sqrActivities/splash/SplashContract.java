/*
 * Pairs the splash presenter, which holds the with-text flag and reacts to the timer ending, with
 * the view commands it issues: timer control, navigation and text visibility.
 */
package com.mivetor.anchor.views.sqrActivities.splash;

import unnamed.BasePresenter;
import unnamed.BaseView;

interface SplashContract {

  interface SplashPresenter extends BasePresenter<SplashView> {
    void setSplashWithText(boolean isSplashWithText);

    void onSplashTimerEnd();
    boolean isSplashWithText();
  }

  interface SplashView extends BaseView {
    void startSplashTimer();
    void stopSplashTimer();

    void startRootActivity();
    void startLoginActivity();

    void showText();
    void hideText();
  }

}
