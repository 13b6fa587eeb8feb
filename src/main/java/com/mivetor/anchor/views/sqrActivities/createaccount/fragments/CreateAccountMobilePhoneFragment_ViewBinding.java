/*
 * Copies the mobile-phone fragment's root layout, loading view and number field out of an inflated
 * layout into its fields, and unbind clears them. ButterKnife.bind constructs this class when the
 * fragment binds in onViewCreated.
 */
package com.mivetor.anchor.views.sqrActivities.createaccount.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mivetor.anchor.R;

public class CreateAccountMobilePhoneFragment_ViewBinding implements Unbinder {
  private CreateAccountMobilePhoneFragment target;

  public CreateAccountMobilePhoneFragment_ViewBinding(CreateAccountMobilePhoneFragment target,
      View source) {
    this.target = target;

    // Each lookup throws if its id is missing or the view is not of the requested class. The
    // layout must therefore hold a RelativeLayout, a LinearLayout and an EditText under these ids.
    target.rlRoot = Utils.findRequiredViewAsType(source, R.id.f_create_account_mobile_phone_rl_root, "field 'rlRoot'", RelativeLayout.class);
    target.llLoading = Utils.findRequiredViewAsType(source, R.id.f_create_account_mobile_phone_ll_loading, "field 'llLoading'", LinearLayout.class);
    target.etMobilePhoneNumber = Utils.findRequiredViewAsType(source, R.id.f_create_account_mobile_phone_et, "field 'etMobilePhoneNumber'", EditText.class);
  }

  @Override
  public void unbind() {
    CreateAccountMobilePhoneFragment target = this.target;
    // target is set to null before the fields are cleared, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Once these three fields are cleared, the fragment's null checks in the loading and
    // interaction hooks make those hooks do nothing.
    target.rlRoot = null;
    target.llLoading = null;
    target.etMobilePhoneNumber = null;
  }
}
