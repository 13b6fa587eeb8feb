/*
 * Connects LoginPhoneNumberFragment to its layout: the root layout is stored as a plain field,
 * while the phone field, the change-account link and the two create-account links are stored and
 * also given listeners. The phone field gets a focus listener forwarding each focus change to
 * onFocusChangePhoneNumber; the change-account link forwards to onClickChangeAccount; both the
 * not-yet-registered and create-account links call the same onClickCreateAccount. The four views
 * with listeners are kept so unbind can detach them, and unbind may run only once.
 */
package com.mivetor.anchor.views.sqrActivities.login.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivetor.anchor.R;

public class LoginPhoneNumberFragment_ViewBinding implements Unbinder {
  private LoginPhoneNumberFragment target;

  private View phoneNumberView;
  private View changeAccountView;
  private View notYetRegisteredView;
  private View createAccountView;

  public LoginPhoneNumberFragment_ViewBinding(final LoginPhoneNumberFragment target, View source) {
    this.target = target;

    target.rlRoot = Utils.findRequiredViewAsType(source, R.id.f_login_phone_number_rl_root, "field 'rlRoot'", RelativeLayout.class);
    View view;
    // One lookup serves both the field and the focus handler; castView then checks that the view
    // is an EditText.
    view = Utils.findRequiredView(source, R.id.f_login_phone_number_et, "field 'etPhoneNumber' and method 'onFocusChangePhoneNumber'");
    target.etPhoneNumber = Utils.castView(view, R.id.f_login_phone_number_et, "field 'etPhoneNumber'", EditText.class);
    phoneNumberView = view;
    // A plain focus listener, not debounced, so every gain and loss of focus reaches the fragment
    // with its hasFocus value.
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        target.onFocusChangePhoneNumber(hasFocus);
      }
    });
    view = Utils.findRequiredView(source, R.id.f_login_phone_number_tv_change_account, "field 'tvChangeAccount' and method 'onClickChangeAccount'");
    target.tvChangeAccount = Utils.castView(view, R.id.f_login_phone_number_tv_change_account, "field 'tvChangeAccount'", TextView.class);
    changeAccountView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickChangeAccount();
      }
    });
    // This link and the create-account link below lead to the same handler.
    view = Utils.findRequiredView(source, R.id.f_login_phone_number_tv_not_yet_registered, "field 'tvNotYetRegistered' and method 'onClickCreateAccount'");
    target.tvNotYetRegistered = Utils.castView(view, R.id.f_login_phone_number_tv_not_yet_registered, "field 'tvNotYetRegistered'", TextView.class);
    notYetRegisteredView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickCreateAccount();
      }
    });
    view = Utils.findRequiredView(source, R.id.f_login_phone_number_tv_create_account, "field 'tvCreateAccount' and method 'onClickCreateAccount'");
    target.tvCreateAccount = Utils.castView(view, R.id.f_login_phone_number_tv_create_account, "field 'tvCreateAccount'", TextView.class);
    createAccountView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickCreateAccount();
      }
    });
  }

  @Override
  public void unbind() {
    LoginPhoneNumberFragment target = this.target;
    // A second unbind call fails here because target was nulled by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // With the fields nulled, the fragment's null-checked setters and toggles do nothing from now
    // on.
    target.rlRoot = null;
    target.etPhoneNumber = null;
    target.tvChangeAccount = null;
    target.tvNotYetRegistered = null;
    target.tvCreateAccount = null;

    // Removing the listeners stops the views from calling back into the fragment after unbinding.
    phoneNumberView.setOnFocusChangeListener(null);
    phoneNumberView = null;
    changeAccountView.setOnClickListener(null);
    changeAccountView = null;
    notYetRegisteredView.setOnClickListener(null);
    notYetRegisteredView = null;
    createAccountView.setOnClickListener(null);
    createAccountView = null;
  }
}
