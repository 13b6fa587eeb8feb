/*
 * Wires a DialPadView to its inflated layout: it stores the phone display and backspace views into
 * the view's fields and attaches a click listener to each key that calls the matching handler on
 * the view, plus a long-click listener on key 0. Every key view is kept in a field so unbind can
 * remove those listeners later. unbind may run only once; a second call throws.
 */
package com.mivetor.anchor.views.widgets.dialpad;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivetor.anchor.R;
import com.mivetor.anchor.views.widgets.SquareLinearLayout;

public class DialPadView_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and cleared first in unbind, which is what makes a repeated unbind
   * fail.
   */
  private DialPadView target;

  /**
   * Key views are kept only so unbind can detach their listeners.
   */
  private View viewBackspace;

  private View viewKey1;

  private View viewKey2;

  private View viewKey3;

  private View viewKey4;

  private View viewKey5;

  private View viewKey6;

  private View viewKey7;

  private View viewKey8;

  private View viewKey9;

  private View viewKey0;

  private View viewKeyStar;

  private View viewKeyNumberSign;

  private View viewKeyCall;

  /**
   * Each lookup throws if the id is missing from source, using the description string to name the
   * field or handler that needed it, so a layout lacking any key fails here rather than on first
   * tap.
   */
  public DialPadView_ViewBinding(final DialPadView target, View source) {
    this.target = target;

    View view;
    target.tvPhone = Utils.findRequiredViewAsType(source, R.id.v_dp_tv_phone, "field 'tvPhone'", TextView.class);
    // Backspace is both a field and a click target, so it is found once as a plain view and then
    // cast to SquareLinearLayout, which throws if the layout holds another type.
    view = Utils.findRequiredView(source, R.id.v_dp_sll_backspace, "field 'sllBackspace' and method 'onClickKeyBackSpace'");
    target.sllBackspace = Utils.castView(view, R.id.v_dp_sll_backspace, "field 'sllBackspace'", SquareLinearLayout.class);
    viewBackspace = view;
    // The debouncing listener routes clicks to doClick and filters rapid repeated clicks.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickKeyBackSpace();
      }
    });
    // Digit keys are only click targets, so they are looked up without a type cast.
    view = Utils.findRequiredView(source, R.id.v_dp_sll_1, "method 'onClickKey1'");
    viewKey1 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickKey1();
      }
    });
    view = Utils.findRequiredView(source, R.id.v_dp_sll_2, "method 'onClickKey2'");
    viewKey2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickKey2();
      }
    });
    view = Utils.findRequiredView(source, R.id.v_dp_sll_3, "method 'onClickKey3'");
    viewKey3 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickKey3();
      }
    });
    view = Utils.findRequiredView(source, R.id.v_dp_sll_4, "method 'onClickKey4'");
    viewKey4 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickKey4();
      }
    });
    view = Utils.findRequiredView(source, R.id.v_dp_sll_5, "method 'onClickKey5'");
    viewKey5 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickKey5();
      }
    });
    view = Utils.findRequiredView(source, R.id.v_dp_sll_6, "method 'onClickKey6'");
    viewKey6 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickKey6();
      }
    });
    view = Utils.findRequiredView(source, R.id.v_dp_sll_7, "method 'onClickKey7'");
    viewKey7 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickKey7();
      }
    });
    view = Utils.findRequiredView(source, R.id.v_dp_sll_8, "method 'onClickKey8'");
    viewKey8 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickKey8();
      }
    });
    view = Utils.findRequiredView(source, R.id.v_dp_sll_9, "method 'onClickKey9'");
    viewKey9 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickKey9();
      }
    });
    // Key 0 gets two listeners, one for taps and one for long presses, and unbind must clear both.
    view = Utils.findRequiredView(source, R.id.v_dp_sll_0, "method 'onClickKey0' and method 'onLongClickKey0'");
    viewKey0 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickKey0();
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        // Passes the handler's result through, so a long press is consumed only when the view has
        // a presenter.
        return target.onLongClickKey0();
      }
    });
    view = Utils.findRequiredView(source, R.id.v_dp_sll_star, "method 'onClickKeyStar'");
    viewKeyStar = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickKeyStar();
      }
    });
    view = Utils.findRequiredView(source, R.id.v_dp_sll_number_sign, "method 'onClickKeyNumberSign'");
    viewKeyNumberSign = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickKeyNumberSign();
      }
    });
    // The call key's listener leads to onKeyPressed(12) in the presenter.
    view = Utils.findRequiredView(source, R.id.v_dp_srl_call, "method 'onClickKeyCall'");
    viewKeyCall = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickKeyCall();
      }
    });
  }

  @Override
  public void unbind() {
    // Copies the target to a local before nulling the field, so its fields below can still be
    // cleared.
    DialPadView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling first means a second unbind hits the check above and throws.
    this.target = null;

    // Dropping these references turns the view's later display updates into no-ops through its
    // null checks.
    target.tvPhone = null;
    target.sllBackspace = null;

    // Removing each listener stops taps after unbind from reaching the view.
    viewBackspace.setOnClickListener(null);
    viewBackspace = null;
    viewKey1.setOnClickListener(null);
    viewKey1 = null;
    viewKey2.setOnClickListener(null);
    viewKey2 = null;
    viewKey3.setOnClickListener(null);
    viewKey3 = null;
    viewKey4.setOnClickListener(null);
    viewKey4 = null;
    viewKey5.setOnClickListener(null);
    viewKey5 = null;
    viewKey6.setOnClickListener(null);
    viewKey6 = null;
    viewKey7.setOnClickListener(null);
    viewKey7 = null;
    viewKey8.setOnClickListener(null);
    viewKey8 = null;
    viewKey9.setOnClickListener(null);
    viewKey9 = null;
    viewKey0.setOnClickListener(null);
    // Key 0 is the only key with a long-click listener to remove.
    viewKey0.setOnLongClickListener(null);
    viewKey0 = null;
    viewKeyStar.setOnClickListener(null);
    viewKeyStar = null;
    viewKeyNumberSign.setOnClickListener(null);
    viewKeyNumberSign = null;
    viewKeyCall.setOnClickListener(null);
    viewKeyCall = null;
  }
}
