/*
 * Binds CreateAccountActivity's annotated view fields and click handlers to views found in the
 * given source view. The constructor looks up each view, assigns it to the activity field and
 * attaches a click listener that calls the matching activity method. It also keeps each clickable
 * view. unbind then clears the activity fields, removes those listeners, and can run only once.
 */
package com.mivetor.anchor.views.sqrActivities.createaccount;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ViewPagerIndicator.CirclePageIndicator;
import com.mivetor.anchor.R;
import com.mivetor.anchor.views.widgets.CustomViewPager;

public class CreateAccountActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which marks the bindings as cleared.
   */
  private CreateAccountActivity target;

  /**
   * Clickable views are kept so unbind can remove their listeners, including the pay buttons,
   * which have no activity field.
   */
  private View viewArrowLeft;
  private View viewArrowRight;
  private View viewExplanation;
  private View viewPayByCard;
  private View viewPayByAndroidPay;

  public CreateAccountActivity_ViewBinding(final CreateAccountActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing or the view has another type, so a layout
    // mismatch fails at bind time.
    target.svRoot = Utils.findRequiredViewAsType(source, R.id.a_create_account_sv_root, "field 'svRoot'", ScrollView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.a_create_account_tv_title, "field 'tvTitle'", TextView.class);
    target.cvpContent = Utils.findRequiredViewAsType(source, R.id.a_create_account_cvp, "field 'cvpContent'", CustomViewPager.class);
    target.cpiContent = Utils.findRequiredViewAsType(source, R.id.a_create_account_cpi, "field 'cpiContent'", CirclePageIndicator.class);
    // A single lookup serves both the field and the click handler, and the description names both
    // for error messages.
    view = Utils.findRequiredView(source, R.id.a_create_account_tv_explanation, "field 'tvExplanation' and method 'onClickExplanation'");
    target.tvExplanation = Utils.castView(view, R.id.a_create_account_tv_explanation, "field 'tvExplanation'", TextView.class);
    viewExplanation = view;
    // DebouncingOnClickListener suppresses rapid repeated clicks before calling the activity
    // method.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickExplanation();
      }
    });
    target.llPayButtons = Utils.findRequiredViewAsType(source, R.id.a_create_account_ll_pay_buttons, "field 'llPayButtons'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.a_create_account_iv_arrow_left, "field 'ivArrowLeft' and method 'onClickArrowLeft'");
    target.ivArrowLeft = Utils.castView(view, R.id.a_create_account_iv_arrow_left, "field 'ivArrowLeft'", ImageView.class);
    viewArrowLeft = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickArrowLeft();
      }
    });
    view = Utils.findRequiredView(source, R.id.a_create_account_iv_arrow_right, "field 'ivArrowRight' and method 'onClickArrowRight'");
    target.ivArrowRight = Utils.castView(view, R.id.a_create_account_iv_arrow_right, "field 'ivArrowRight'", ImageView.class);
    viewArrowRight = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickArrowRight();
      }
    });
    // The pay buttons are bound only for clicks, not to activity fields.
    view = Utils.findRequiredView(source, R.id.a_create_account_b_pay_by_card, "method 'onClickPayByCard'");
    viewPayByCard = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickPayByCard();
      }
    });
    view = Utils.findRequiredView(source, R.id.a_create_account_b_pay_by_android_pay, "method 'onClickPayByAndroidPay'");
    viewPayByAndroidPay = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickPayByAndroidPay();
      }
    });
  }

  @Override
  public void unbind() {
    CreateAccountActivity target = this.target;
    // A second unbind throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The activity's view fields are nulled so it no longer holds the views after unbinding.
    target.svRoot = null;
    target.tvTitle = null;
    target.cvpContent = null;
    target.cpiContent = null;
    target.tvExplanation = null;
    target.llPayButtons = null;
    target.ivArrowLeft = null;
    target.ivArrowRight = null;

    // Each listener is removed before its reference is dropped, so the views stop calling into the
    // activity.
    viewExplanation.setOnClickListener(null);
    viewExplanation = null;
    viewArrowLeft.setOnClickListener(null);
    viewArrowLeft = null;
    viewArrowRight.setOnClickListener(null);
    viewArrowRight = null;
    viewPayByCard.setOnClickListener(null);
    viewPayByCard = null;
    viewPayByAndroidPay.setOnClickListener(null);
    viewPayByAndroidPay = null;
  }
}
