/*
 * Binds the password page's root layout and password field into the fragment's fields, and clears
 * them again. The constructor looks up each view by id in the inflated source view. It throws if a
 * view is missing or has the wrong type. unbind may run only once.
 */
package com.mivetor.anchor.views.sqrActivities.createaccount.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mivetor.anchor.R;

public class CreateAccountPasswordFragment_ViewBinding implements Unbinder {
  private CreateAccountPasswordFragment target;

  public CreateAccountPasswordFragment_ViewBinding(CreateAccountPasswordFragment target,
      View source) {
    this.target = target;

    target.rlRoot = Utils.findRequiredViewAsType(source, R.id.f_create_account_password_rl_root, "field 'rlRoot'", RelativeLayout.class);
    target.etPassword = Utils.findRequiredViewAsType(source, R.id.f_create_account_password_et, "field 'etPassword'", EditText.class);
  }

  @Override
  public void unbind() {
    CreateAccountPasswordFragment target = this.target;
    // A second unbind lands here, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rlRoot = null;
    target.etPassword = null;
  }
}
