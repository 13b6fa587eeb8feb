/*
 * Copies the first-and-last-name fragment's three views out of an inflated layout into its fields,
 * and unbind clears them. ButterKnife.bind constructs this class when the fragment binds in
 * onViewCreated.
 */
package com.mivetor.anchor.views.sqrActivities.createaccount.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mivetor.anchor.R;

public class CreateAccountFirstNameLastNameFragment_ViewBinding implements Unbinder {
  private CreateAccountFirstNameLastNameFragment target;

  public CreateAccountFirstNameLastNameFragment_ViewBinding(
      CreateAccountFirstNameLastNameFragment target, View source) {
    this.target = target;

    // Each findRequiredViewAsType call throws if its id is absent or the view has another type, so
    // the layout must contain the root layout and both edit fields.
    target.rlRoot = Utils.findRequiredViewAsType(source, R.id.f_create_account_fnln_rl_root, "field 'rlRoot'", RelativeLayout.class);
    target.etFirstName = Utils.findRequiredViewAsType(source, R.id.f_create_account_fnln_et_first_name, "field 'etFirstName'", EditText.class);
    target.etLastName = Utils.findRequiredViewAsType(source, R.id.f_create_account_fnln_et_last_name, "field 'etLastName'", EditText.class);
  }

  @Override
  public void unbind() {
    CreateAccountFirstNameLastNameFragment target = this.target;
    // Nulling target before clearing the fields makes a repeated unbind throw rather than run
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rlRoot = null;
    target.etFirstName = null;
    target.etLastName = null;
  }
}
