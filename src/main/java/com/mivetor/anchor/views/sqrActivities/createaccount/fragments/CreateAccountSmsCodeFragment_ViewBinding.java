/*
 * Assigns the SMS code page's root layout, loading overlay and code field into the fragment by id,
 * throwing if any is absent or of another type. No click listeners are set, so unbind only nulls
 * the three fields. A second unbind throws because target is already null.
 */
package com.mivetor.anchor.views.sqrActivities.createaccount.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mivetor.anchor.R;

public class CreateAccountSmsCodeFragment_ViewBinding implements Unbinder {
  private CreateAccountSmsCodeFragment target;

  public CreateAccountSmsCodeFragment_ViewBinding(CreateAccountSmsCodeFragment target,
      View source) {
    this.target = target;

    target.rlRoot = Utils.findRequiredViewAsType(source, R.id.f_create_account_sms_code_rl_root, "field 'rlRoot'", RelativeLayout.class);
    target.llLoading = Utils.findRequiredViewAsType(source, R.id.f_create_account_sms_code_ll_loading, "field 'llLoading'", LinearLayout.class);
    target.etSmsCode = Utils.findRequiredViewAsType(source, R.id.f_create_account_sms_code_et, "field 'etSmsCode'", EditText.class);
  }

  @Override
  public void unbind() {
    CreateAccountSmsCodeFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rlRoot = null;
    target.llLoading = null;
    target.etSmsCode = null;
  }
}
