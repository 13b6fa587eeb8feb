/*
 * Shows a dialog with an editable voucher code, pre-filled from setVoucherCode, and routes both
 * buttons through a VoucherPresenterImpl created per view. Confirm passes the trimmed text to the
 * presenter, which calls back onVoucherSaved; that notifies the weakly held VoucherCodeListener
 * and then dismisses. Cancel goes through the presenter to closeDialog, which only dismisses. The
 * presenter is attached in onViewCreated, gets resume and pause calls, and is detached and nulled
 * in onDestroyView. setVoucherCode and setListener must be called before the view is created,
 * because the code is read only in onViewCreated.
 */
package com.mivetor.anchor.views.sqrActivities.createaccount.voucher;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivetor.anchor.R;

import java.lang.ref.WeakReference;

public class VoucherDialogFragment extends DialogFragment implements VoucherContract.VoucherView {

    /**
     * Assigned when ButterKnife.bind runs in onCreateView.
     */
    @BindView(R.id.d_voucher_code_et) EditText etVoucherCode;

    private VoucherContract.VoucherPresenter presenter;
    /**
     * Held weakly, so the caller must keep the listener alive elsewhere; if it has been collected,
     * confirming still dismisses but reports nothing.
     */
    private WeakReference<VoucherCodeListener> listenerRef;
    private String voucherCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        log("onCreateView()");
        if (getDialog() != null && getDialog().getWindow() != null) {
            // A window feature has to be requested before the dialog's content is set, so this
            // runs before the layout is returned.
            getDialog().getWindow().requestFeature(STYLE_NO_TITLE);
        }
        View rootView = inflater.inflate(R.layout.dialog_voucher_code, container);
        ButterKnife.bind(this, rootView);
        setCancelable(true);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        log("onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
        // A fresh presenter for every created view; until this runs and after onDestroyView nulls
        // it, the click handlers and lifecycle forwards do nothing because they null-check it.
        presenter = new VoucherPresenterImpl();
        presenter.attachView(this);
        etVoucherCode.setText(voucherCode);
        // The cursor index is the trimmed length, which never exceeds the full text length, so it
        // is always a valid position; with a null code the field is empty and the cursor sits at
        // 0.
        etVoucherCode.setSelection(etVoucherCode.getText().toString().trim().length());
    }

    @Override
    public void onStart() {
        log("onStart()");
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Full width and content height are applied in onStart, after super.onStart, when the
            // dialog window exists.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (dialog.getWindow() != null) {
                dialog.getWindow().setLayout(width, height);
            }
            dialog.setCanceledOnTouchOutside(true);
        }
    }

    private void log(String s) {
    }

    @Override
    public void onResume() {
        log("onResume()");
        super.onResume();
        if (presenter != null) {
            presenter.onViewResumed();
        }
    }

    @Override
    public void onPause() {
        log("onPause()");
        super.onPause();
        if (presenter != null) {
            presenter.onViewPaused();
        }
    }

    @Override
    public void onDestroyView() {
        log("onDestroyView()");
        if (presenter != null) {
            presenter.detachView();
        }
        presenter = null;
        super.onDestroyView();
    }

    public void setListener(VoucherCodeListener listener) {
        // Passing null clears any earlier listener.
        this.listenerRef = listener != null ? new WeakReference<>(listener) : null;
    }

    @OnClick(R.id.d_voucher_code_tv_confirm) void onClickConfirm() {
        log("onClickConfirm()");
        if (presenter != null) {
            presenter.confirmVoucher(etVoucherCode.getText().toString().trim());
        }
    }

    @OnClick(R.id.d_voucher_code_tv_cancel) void onClickCancel() {
        log("onClickCancel()");
        if (presenter != null) {
            presenter.cancel();
        }
    }

    @Override
    public void onVoucherSaved(String voucherCode) {
        log("saveVoucherCode() voucherCode=" + voucherCode);
        VoucherCodeListener listener;
        if (listenerRef != null) {
            listener = listenerRef.get();
        } else {
            listener = null;
        }
        if (listener != null) {
            listener.onVoucherCodeSelected(voucherCode);
        }
        dismissAllowingStateLoss();
    }

    @Override
    public void closeDialog() {
        log("closeDialog()");
        dismissAllowingStateLoss();
    }

    /**
     * Only takes effect if called before onViewCreated; later calls do not update the field.
     */
    public void setVoucherCode(String s) {
        voucherCode = s;
    }
}
