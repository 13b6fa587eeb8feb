/*
 * Wires the payment page's views into the fragment, and routes taps on the voucher and free-basic
 * text views to its click methods. The two clicked views are also kept in fields of their own, so
 * unbind can remove their listeners after nulling the fragment's fields. The binding can be
 * cleared only once.
 */
package com.mivetor.anchor.views.sqrActivities.createaccount.fragments;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivetor.anchor.R;

public class CreateAccountPayFragment_ViewBinding implements Unbinder {
  private CreateAccountPayFragment target;

  private View voucherView;

  private View freeBasicView;

  public CreateAccountPayFragment_ViewBinding(final CreateAccountPayFragment target, View source) {
    this.target = target;

    target.rlRoot = Utils.findRequiredViewAsType(source, R.id.f_create_account_pay_rl_root, "field 'rlRoot'", RelativeLayout.class);
    View view;
    // findRequiredView fetches the view untyped, so the same instance can be cast into the field
    // and also carry the click listener.
    view = Utils.findRequiredView(source, R.id.f_create_account_pay_tv_voucher, "field 'tvVoucher' and method 'onClickGotVoucher'");
    target.tvVoucher = Utils.castView(view, R.id.f_create_account_pay_tv_voucher, "field 'tvVoucher'", TextView.class);
    voucherView = view;
    // The debouncing listener ignores a click that arrives before the previous click's reset has
    // run, so a fast double tap calls onClickGotVoucher once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickGotVoucher();
      }
    });
    view = Utils.findRequiredView(source, R.id.f_create_account_pay_tv_free_basic, "field 'tvFreeBasic' and method 'onClickFreeBasic'");
    target.tvFreeBasic = Utils.castView(view, R.id.f_create_account_pay_tv_free_basic, "field 'tvFreeBasic'", TextView.class);
    freeBasicView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickFreeBasic();
      }
    });
  }

  @Override
  public void unbind() {
    CreateAccountPayFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rlRoot = null;
    target.tvVoucher = null;
    target.tvFreeBasic = null;

    // Removing the listeners drops the anonymous classes' hold on the fragment, which they
    // captured as the final target.
    voucherView.setOnClickListener(null);
    voucherView = null;
    freeBasicView.setOnClickListener(null);
    freeBasicView = null;
  }
}
