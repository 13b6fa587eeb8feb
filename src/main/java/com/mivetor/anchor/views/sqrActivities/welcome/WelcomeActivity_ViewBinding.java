/*
 * Binds WelcomeActivity to its layout. The personal, business and login views each get a field on
 * the activity and a click listener. The already-registered view gets only a listener, pointed at
 * the same onClickLogin handler as the login text. Each clicked view is kept in a field so unbind
 * can remove its listener, and unbind nulls the activity's fields and throws IllegalStateException
 * on a second call.
 */
package com.mivetor.anchor.views.sqrActivities.welcome;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivetor.anchor.R;

public class WelcomeActivity_ViewBinding implements Unbinder {
  private WelcomeActivity target;

  private View viewAccountTypePersonal;
  private View viewAccountTypeBusiness;
  private View viewLogin;
  private View viewAlreadyRegistered;

  public WelcomeActivity_ViewBinding(final WelcomeActivity target, View source) {
    this.target = target;

    View view;
    // The view is looked up once and then cast, because the same view serves as both a field and a
    // click target. A missing view or a wrong type fails with the quoted description.
    view = Utils.findRequiredView(source, R.id.a_welcome_ll_account_type_personal, "field 'llAccountTypePersonal' and method 'onClickAccountTypePersonal'");
    target.llAccountTypePersonal = Utils.castView(view, R.id.a_welcome_ll_account_type_personal, "field 'llAccountTypePersonal'", LinearLayout.class);
    viewAccountTypePersonal = view;
    // Debouncing drops a click that arrives while a previous one is still being handled on the
    // main thread.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickAccountTypePersonal();
      }
    });
    view = Utils.findRequiredView(source, R.id.a_welcome_ll_account_type_business, "field 'llAccountTypeBusiness' and method 'onClickAccountTypeBusiness'");
    target.llAccountTypeBusiness = Utils.castView(view, R.id.a_welcome_ll_account_type_business, "field 'llAccountTypeBusiness'", LinearLayout.class);
    viewAccountTypeBusiness = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickAccountTypeBusiness();
      }
    });
    view = Utils.findRequiredView(source, R.id.a_welcome_tv_login, "field 'tvLogin' and method 'onClickLogin'");
    target.tvLogin = Utils.castView(view, R.id.a_welcome_tv_login, "field 'tvLogin'", TextView.class);
    viewLogin = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickLogin();
      }
    });
    // No field is bound for this view, so unbind has only its listener to undo.
    view = Utils.findRequiredView(source, R.id.a_welcome_tv_already_registered, "method 'onClickLogin'");
    viewAlreadyRegistered = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickLogin();
      }
    });
  }

  @Override
  public void unbind() {
    WelcomeActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llAccountTypePersonal = null;
    target.llAccountTypeBusiness = null;
    target.tvLogin = null;

    viewAccountTypePersonal.setOnClickListener(null);
    viewAccountTypePersonal = null;
    viewAccountTypeBusiness.setOnClickListener(null);
    viewAccountTypeBusiness = null;
    viewLogin.setOnClickListener(null);
    viewLogin = null;
    viewAlreadyRegistered.setOnClickListener(null);
    viewAlreadyRegistered = null;
  }
}
