/*
 * Binds the retype-password page's root, loading overlay, loading text, password field and
 * explanation text into the fragment. Taps on the explanation are routed to
 * onClickRetypePasswordExplanation. Each lookup throws if its id is missing from the source view
 * or holds another view type. The explanation view is also kept here so unbind can detach its
 * listener. unbind nulls the fragment's fields and may run only once.
 */
package com.mivetor.anchor.views.sqrActivities.createaccount.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivetor.anchor.R;

public class CreateAccountRetypePasswordFragment_ViewBinding implements Unbinder {
  private CreateAccountRetypePasswordFragment target;

  private View explanationView;

  public CreateAccountRetypePasswordFragment_ViewBinding(final CreateAccountRetypePasswordFragment target,
      View source) {
    this.target = target;

    target.rlRoot = Utils.findRequiredViewAsType(source, R.id.f_create_account_retype_password_rl_root, "field 'rlRoot'", RelativeLayout.class);
    target.llLoading = Utils.findRequiredViewAsType(source, R.id.f_create_account_retype_password_ll_loading, "field 'llLoading'", LinearLayout.class);
    target.tvLoading = Utils.findRequiredViewAsType(source, R.id.f_create_account_retype_password_tv_loading, "field 'tvLoading'", TextView.class);
    target.etRetypePassword = Utils.findRequiredViewAsType(source, R.id.f_create_account_retype_password_et, "field 'etRetypePassword'", EditText.class);
    View view;
    view = Utils.findRequiredView(source, R.id.f_create_account_retype_password_tv_explanation, "field 'tvExplanation' and method 'onClickRetypePasswordExplanation'");
    target.tvExplanation = Utils.castView(view, R.id.f_create_account_retype_password_tv_explanation, "field 'tvExplanation'", TextView.class);
    explanationView = view;
    // Debouncing makes a quick double tap start the terms screen once rather than twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickRetypePasswordExplanation();
      }
    });
  }

  @Override
  public void unbind() {
    CreateAccountRetypePasswordFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind call fail at the check above.
    this.target = null;

    target.rlRoot = null;
    target.llLoading = null;
    target.tvLoading = null;
    target.etRetypePassword = null;
    target.tvExplanation = null;

    explanationView.setOnClickListener(null);
    explanationView = null;
  }
}
