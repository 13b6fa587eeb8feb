/*
 * Links the welcome presenter, which receives the three screen choices, to the view actions that
 * start account creation with a type or start login.
 */
package com.mivetor.anchor.views.sqrActivities.welcome;

import unnamed.BasePresenter;
import unnamed.BaseView;

interface WelcomeContract {

  interface WelcomePresenter extends BasePresenter<WelcomeView> {

    void onAccountTypePersonalSelected();
    void onAccountTypeBusinessSelected();
    void onLoginSelected();

  }

  interface WelcomeView extends BaseView {

    void startCreateAccountActivity(int accountType);
    void startLoginActivity();

  }

}
