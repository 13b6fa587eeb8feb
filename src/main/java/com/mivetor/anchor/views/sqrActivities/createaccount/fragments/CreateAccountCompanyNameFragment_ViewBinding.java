/*
 * Copies the company-name fragment's two views out of an inflated layout into its fields, and
 * unbind clears them again. ButterKnife.bind builds this class for that fragment.
 */
package com.mivetor.anchor.views.sqrActivities.createaccount.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mivetor.anchor.R;

public class CreateAccountCompanyNameFragment_ViewBinding implements Unbinder {
  private CreateAccountCompanyNameFragment target;

  public CreateAccountCompanyNameFragment_ViewBinding(CreateAccountCompanyNameFragment target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is missing or the view has another type. A
    // mismatched layout therefore fails at bind time rather than at first use.
    target.rlRoot = Utils.findRequiredViewAsType(source, R.id.f_create_account_company_name_rl_root, "field 'rlRoot'", RelativeLayout.class);
    target.etCompanyName = Utils.findRequiredViewAsType(source, R.id.f_create_account_company_name_et, "field 'etCompanyName'", EditText.class);
  }

  @Override
  public void unbind() {
    CreateAccountCompanyNameFragment target = this.target;
    // target is cleared before the fields, so a second unbind call throws instead of repeating.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rlRoot = null;
    target.etCompanyName = null;
  }
}
