/*
 * Shows the terms of use and returns the user's choice to whichever activity started it. A click
 * on agree or disagree goes to the presenter, which calls back onTermsAccepted or
 * onTermsNotAccepted. Those set RESULT_OK or RESULT_CANCELED and close the screen. The presenter
 * is created after view binding and released in onDestroy, and the click handlers skip it once it
 * is null.
 */
package com.mivetor.anchor.views.sqrActivities.termsofuse;

import android.os.Bundle;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivetor.anchor.R;
import com.mivetor.anchor.views.sqrActivities.BaseActivity;

public class TermsOfUseActivity extends BaseActivity implements TermsOfUseContract.TermsOfUseView {

  // --- ATTRIBUTES ---------------------------------------------------------------------------------------------------

  private TermsOfUseContract.TermsOfUsePresenter presenter;


  @BindView(R.id.a_terms_of_use_rl_root)  RelativeLayout rlRoot;


  // --- REGISTERED METHODS FOR LIFE CYCLE ----------------------------------------------------------------------------

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_terms_of_use);
    ButterKnife.bind(this);

    initializeViews();

    presenter = new TermsOfUsePresenterImpl();
    presenter.attachView(this);
  }

  @Override
  protected void onResume() {
    log("onResume()");
    super.onResume();
    if (presenter != null)
      presenter.onViewResumed();
  }

  @Override
  protected void onPause() {
    log("onPause()");
    super.onPause();
    if (presenter != null)
      presenter.onViewPaused();
  }

  @Override
  protected void onDestroy() {
    log("onDestroy()");
    if (presenter != null)
      presenter.detachView();
    // Cleared so click or lifecycle calls arriving after destruction are dropped by their null
    // checks.
    presenter = null;
    super.onDestroy();
  }


  // --- INIT ---------------------------------------------------------------------------------------------------------

  private void initializeViews() {
    log("initializeViews()");
  }


  // --- DEBUG --------------------------------------------------------------------------------------------------------

  private void log(String msg) {
    // Logging is a no-op.
  }


  // --- VIEW IMPLEMENTATION ------------------------------------------------------------------------------------------

  @Override
  public void onTermsAccepted() {
    log("onTermsAccepted()");
    // The caller receives RESULT_OK in its onActivityResult; no data Intent is attached.
    setResult(RESULT_OK);
    finish();
  }

  @Override
  public void onTermsNotAccepted() {
    log("onTermsNotAccepted()");
    // Same path for a refusal; leaving with back also ends with RESULT_CANCELED, since that is an
    // activity's default result.
    setResult(RESULT_CANCELED);
    finish();
  }


  // --- UI ACTIONS ---------------------------------------------------------------------------------------------------

  @OnClick(R.id.a_terms_of_use_tv_agree)
  void onClickAgree() {
    log("onClickAgree()");
    if (presenter != null)
      presenter.onClickAgree();
  }

  @OnClick(R.id.a_terms_of_use_tv_disagree)
  void onClickDisagree() {
    log("onClickDisagree()");
    if (presenter != null)
      presenter.onClickDisagree();
  }

}
