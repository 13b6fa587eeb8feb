/*
 * Looks up the email fragment's root layout and email field in an inflated layout and stores them
 * in its fields, and unbind clears them again. ButterKnife.bind creates this class for that
 * fragment.
 */
package com.mivetor.anchor.views.sqrActivities.createaccount.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mivetor.anchor.R;

public class CreateAccountEmailFragment_ViewBinding implements Unbinder {
  private CreateAccountEmailFragment target;

  public CreateAccountEmailFragment_ViewBinding(CreateAccountEmailFragment target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has another type, so layout mismatches
    // show up at bind time.
    target.rlRoot = Utils.findRequiredViewAsType(source, R.id.f_create_account_email_rl_root, "field 'rlRoot'", RelativeLayout.class);
    target.etEmail = Utils.findRequiredViewAsType(source, R.id.f_create_account_email_et_email, "field 'etEmail'", EditText.class);
  }

  @Override
  public void unbind() {
    CreateAccountEmailFragment target = this.target;
    // Setting target to null before clearing the fields makes a second unbind throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rlRoot = null;
    target.etEmail = null;
  }
}
