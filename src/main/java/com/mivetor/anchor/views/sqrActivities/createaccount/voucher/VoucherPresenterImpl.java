/*
 * Presenter that holds the voucher view only weakly and turns user actions into view calls:
 * confirmVoucher hands the code back unchanged to onVoucherSaved, and cancel asks the view to
 * closeDialog. Both do nothing when no view is attached or the view has been collected, so
 * attachView must come first. The resume and pause hooks only log.
 */
package com.mivetor.anchor.views.sqrActivities.createaccount.voucher;

import java.lang.ref.WeakReference;

class VoucherPresenterImpl implements VoucherContract.VoucherPresenter {

    private WeakReference<VoucherContract.VoucherView> viewRef;

    @Override
    public void attachView(VoucherContract.VoucherView view) {
        log("attachView()");
        viewRef = new WeakReference<>(view);
    }

    @Override
    public void detachView() {
        log("detachView()");
        if (viewRef != null) {
            // Clearing and then nulling the reference makes every later confirm or cancel a no-op.
            viewRef.clear();
        }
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

    @Override
    public void confirmVoucher(String voucherCode) {
        log("onClickConfirm() voucherCode=" + voucherCode);
        VoucherContract.VoucherView view = null;
        if (viewRef != null) {
            view = viewRef.get();
        }
        if (view != null) {
            view.onVoucherSaved(voucherCode);
        }
    }

    @Override
    public void cancel() {
        log("onClickCancel()");
        VoucherContract.VoucherView view = null;
        if (viewRef != null) {
            view = viewRef.get();
        }
        if (view != null) {
            view.closeDialog();
        }
    }

    private void log(String s) {
    }
}
