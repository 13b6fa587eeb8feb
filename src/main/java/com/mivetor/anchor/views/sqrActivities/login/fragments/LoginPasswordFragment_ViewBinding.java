/*
 * Connects LoginPasswordFragment to its layout: the root layout, password field and error text are
 * stored as plain fields, while the "which password" and "forgot password" text views are stored
 * and also given debounced click listeners. Both of those listeners call the same
 * onClickForgotPassword handler. unbind nulls all five fields and detaches the two listeners, and
 * may run only once.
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

public class LoginPasswordFragment_ViewBinding implements Unbinder {
  private LoginPasswordFragment target;

  private View whichPasswordView;
  private View forgotPasswordView;

  public LoginPasswordFragment_ViewBinding(final LoginPasswordFragment target, View source) {
    this.target = target;

    target.rlRoot = Utils.findRequiredViewAsType(source, R.id.f_login_password_rl_root, "field 'rlRoot'", RelativeLayout.class);
    target.etPassword = Utils.findRequiredViewAsType(source, R.id.f_login_password_et, "field 'etPassword'", EditText.class);
    View view;
    // One lookup serves both the field and the click handler; castView then checks that the view
    // really is a TextView.
    view = Utils.findRequiredView(source, R.id.f_login_password_tv_which, "field 'tvWhichPassword' and method 'onClickForgotPassword'");
    target.tvWhichPassword = Utils.castView(view, R.id.f_login_password_tv_which, "field 'tvWhichPassword'", TextView.class);
    whichPasswordView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickForgotPassword();
      }
    });
    view = Utils.findRequiredView(source, R.id.f_login_password_tv_forgot, "field 'tvForgotPassword' and method 'onClickForgotPassword'");
    target.tvForgotPassword = Utils.castView(view, R.id.f_login_password_tv_forgot, "field 'tvForgotPassword'", TextView.class);
    forgotPasswordView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickForgotPassword();
      }
    });
    // The error text gets no listener, so unbind only has to null it.
    target.tvError = Utils.findRequiredViewAsType(source, R.id.f_login_password_tv_error, "field 'tvError'", TextView.class);
  }

  @Override
  public void unbind() {
    LoginPasswordFragment target = this.target;
    // A second unbind call fails here because target was nulled by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rlRoot = null;
    target.etPassword = null;
    target.tvWhichPassword = null;
    target.tvForgotPassword = null;
    target.tvError = null;

    // Removing the listeners stops the views from calling back into the fragment after unbinding.
    whichPasswordView.setOnClickListener(null);
    whichPasswordView = null;
    forgotPasswordView.setOnClickListener(null);
    forgotPasswordView = null;
  }
}
