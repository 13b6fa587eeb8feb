/*
 * Turns agree and disagree clicks into acceptance or refusal callbacks on the view, which it holds
 * only through a weak reference. Resume and pause have no work here.
 */
package com.mivetor.anchor.views.sqrActivities.termsofuse;

import java.lang.ref.WeakReference;

class TermsOfUsePresenterImpl implements TermsOfUseContract.TermsOfUsePresenter {

  // --- ATTRIBUTES ---------------------------------------------------------------------------------------------------

  private WeakReference<TermsOfUseContract.TermsOfUseView> viewRef;


  // --- REGISTERED METHODS FOR LIFE CYCLE ----------------------------------------------------------------------------

  @Override
  public void attachView(TermsOfUseContract.TermsOfUseView view) {
    log("attachView()");
    viewRef = new WeakReference<>(view);
  }

  @Override
  public void detachView() {
    log("detachView()");
    // Guarded so detaching twice, or before any attach, does nothing.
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


  // --- UI ACTIONS ---------------------------------------------------------------------------------------------------

  @Override
  public void onClickAgree() {
    log("onClickAgree()");
    // The view is skipped when it was never attached, has been detached or has been garbage
    // collected, so a late click is silently dropped.
    TermsOfUseContract.TermsOfUseView view = (viewRef == null) ? null : viewRef.get();
    if (view != null)
      view.onTermsAccepted();
  }

  @Override
  public void onClickDisagree() {
    log("onClickDisagree()");
    TermsOfUseContract.TermsOfUseView view = (viewRef == null) ? null : viewRef.get();
    if (view != null)
      view.onTermsNotAccepted();
  }


  // --- DEBUG --------------------------------------------------------------------------------------------------------

  private void log(String msg) {
    // Logging is a no-op.
  }

}
