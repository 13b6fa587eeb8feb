/*
 * Links the terms presenter, which receives agree and disagree clicks, to the view callbacks that
 * report acceptance or refusal.
 */
package com.mivetor.anchor.views.sqrActivities.termsofuse;

import unnamed.BasePresenter;
import unnamed.BaseView;

interface TermsOfUseContract {

  interface TermsOfUsePresenter extends BasePresenter<TermsOfUseView> {

    void onClickAgree();
    void onClickDisagree();

  }

  interface TermsOfUseView extends BaseView {

    void onTermsAccepted();
    void onTermsNotAccepted();

  }

}
