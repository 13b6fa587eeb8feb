/*
 * Connects VoucherDialogFragment to its layout: the constructor looks up the edit field and the
 * confirm and cancel views in the source view, stores the field on the fragment and attaches
 * debounced click listeners that forward to onClickConfirm and onClickCancel. The two clickable
 * views are kept so unbind can detach their listeners; unbind may run only once.
 */
package com.mivetor.anchor.views.sqrActivities.createaccount.voucher;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivetor.anchor.R;

public class VoucherDialogFragment_ViewBinding implements Unbinder {
  private VoucherDialogFragment target;

  private View confirmView;
  private View cancelView;

  public VoucherDialogFragment_ViewBinding(final VoucherDialogFragment target, View source) {
    this.target = target;

    // Throws if the id is missing from the layout or has the wrong type; the description string
    // names the member in that error.
    target.etVoucherCode = Utils.findRequiredViewAsType(source, R.id.d_voucher_code_et, "field 'etVoucherCode'", EditText.class);
    View view;
    view = Utils.findRequiredView(source, R.id.d_voucher_code_tv_confirm, "method 'onClickConfirm'");
    confirmView = view;
    // The debouncing listener drops rapid repeat taps, so one burst of taps confirms once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickConfirm();
      }
    });
    view = Utils.findRequiredView(source, R.id.d_voucher_code_tv_cancel, "method 'onClickCancel'");
    cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickCancel();
      }
    });
  }

  @Override
  public void unbind() {
    VoucherDialogFragment target = this.target;
    // A second unbind call fails here because target was nulled by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etVoucherCode = null;

    confirmView.setOnClickListener(null);
    confirmView = null;
    cancelView.setOnClickListener(null);
    cancelView = null;
  }
}
