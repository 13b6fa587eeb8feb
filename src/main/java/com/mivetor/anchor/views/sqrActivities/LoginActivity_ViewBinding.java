/*
 * Connects LoginActivity to its layout. The constructor finds the scroll root, the logo, the name
 * and title texts, the progress spinner, the paged content with its page indicator, and two arrow
 * images, and stores each in the activity's fields. The arrows get click listeners that call
 * onClickArrowLeft and onClickArrowRight. unbind undoes all of this exactly once.
 */
package com.mivetor.anchor.views.sqrActivities;

import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ViewPagerIndicator.CirclePageIndicator;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.mivetor.anchor.R;
import com.mivetor.anchor.views.widgets.CustomViewPager;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  /**
   * The arrow views are kept here so unbind can detach their listeners after the activity's fields
   * have been nulled.
   */
  private View arrowLeftView;

  private View arrowRightView;

  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    View view;
    // A missing id or a wrong view type throws at binding time, so each of these views must exist
    // in the bound layout.
    target.svRoot = Utils.findRequiredViewAsType(source, R.id.a_login_sv_root, "field 'svRoot'", ScrollView.class);
    target.ivLogo = Utils.findRequiredViewAsType(source, R.id.a_login_iv_logo, "field 'ivLogo'", ImageView.class);
    target.tvCeerus = Utils.findRequiredViewAsType(source, R.id.a_login_tv_ceerus, "field 'tvAppName'", TextView.class);
    target.cpvLoading = Utils.findRequiredViewAsType(source, R.id.a_login_cpv, "field 'cpvLoading'", CircularProgressView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.a_login_tv_title, "field 'tvTitle'", TextView.class);
    target.cvpContent = Utils.findRequiredViewAsType(source, R.id.a_login_cvp, "field 'cvpContent'", CustomViewPager.class);
    target.cpiContent = Utils.findRequiredViewAsType(source, R.id.a_login_cpi, "field 'cpiContent'", CirclePageIndicator.class);
    view = Utils.findRequiredView(source, R.id.a_login_iv_arrow_left, "field 'ivArrowLeft' and method 'onClickArrowLeft'");
    target.ivArrowLeft = Utils.castView(view, R.id.a_login_iv_arrow_left, "field 'ivArrowLeft'", ImageView.class);
    arrowLeftView = view;
    // Debounced: after one click, further clicks are ignored until the main thread re-enables the
    // listener, and taps arriving before then are dropped.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickArrowLeft();
      }
    });
    view = Utils.findRequiredView(source, R.id.a_login_iv_arrow_right, "field 'ivArrowRight' and method 'onClickArrowRight'");
    target.ivArrowRight = Utils.castView(view, R.id.a_login_iv_arrow_right, "field 'ivArrowRight'", ImageView.class);
    arrowRightView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickArrowRight();
      }
    });
  }

  @Override
  public void unbind() {
    LoginActivity target = this.target;
    // Calling unbind twice throws, because the first call clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.svRoot = null;
    target.ivLogo = null;
    target.tvCeerus = null;
    target.cpvLoading = null;
    target.tvTitle = null;
    target.cvpContent = null;
    target.cpiContent = null;
    target.ivArrowLeft = null;
    target.ivArrowRight = null;

    // The listeners are removed so these views stop calling into an activity whose fields are
    // gone.
    arrowLeftView.setOnClickListener(null);
    arrowLeftView = null;
    arrowRightView.setOnClickListener(null);
    arrowRightView = null;
  }
}
