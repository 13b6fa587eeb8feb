/*
 * Connects RootActivity to its layout. The constructor finds the root container, the toolbar with
 * its title and subtitle, three toolbar actions, the tabs, the coordinator layout, the dimming
 * background and the dial pad, and stores them in the activity. The new-contact, new-message and
 * sign-out texts each get a click listener that calls the matching onClickToolbar method. unbind
 * clears all of this once and cannot run twice.
 */
package com.mivetor.anchor.views.sqrActivities;

import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivetor.anchor.R;
import com.mivetor.anchor.views.helpers.SlidingTabLayout;
import com.mivetor.anchor.views.widgets.dialpad.DialPadView;

public class RootActivity_ViewBinding implements Unbinder {
  private RootActivity target;

  /**
   * Held apart from the activity's fields so unbind can detach the three listeners after those
   * fields are nulled.
   */
  private View signOutView;

  private View newMessageView;

  private View newContactView;

  public RootActivity_ViewBinding(final RootActivity target, View source) {
    this.target = target;

    View view;
    // Required lookups throw when the id is missing or the view is of another type; the quoted
    // text only labels that error.
    target.rlRoot = Utils.findRequiredViewAsType(source, R.id.a_root_rl_root, "field 'rlRoot'", RelativeLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.toolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbarTitle, "field 'toolbarTitle'", TextView.class);
    target.toolBarSubtitle = Utils.findRequiredViewAsType(source, R.id.toolbarSubTitle, "field 'toolBarSubtitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.toolbarNewContact, "field 'toolbarNewContact' and method 'onClickToolbarNewContact'");
    target.toolbarNewContact = Utils.castView(view, R.id.toolbarNewContact, "field 'toolbarNewContact'", TextView.class);
    newContactView = view;
    // Debounced listener: after one click it ignores others until the main thread re-enables it,
    // so clicks landing in that window do not run the handler again.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickToolbarNewContact();
      }
    });
    view = Utils.findRequiredView(source, R.id.toolbarNewMessage, "field 'toolbarNewMessage' and method 'onClickToolbarNewMessage'");
    target.toolbarNewMessage = Utils.castView(view, R.id.toolbarNewMessage, "field 'toolbarNewMessage'", TextView.class);
    newMessageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickToolbarNewMessage();
      }
    });
    view = Utils.findRequiredView(source, R.id.toolbarSignOut, "field 'toolbarSignOut' and method 'onClickToolbarSignOut'");
    target.toolbarSignOut = Utils.castView(view, R.id.toolbarSignOut, "field 'toolbarSignOut'", TextView.class);
    signOutView = view;
    // The same debouncing applies to sign-out, where a repeated click would otherwise run the
    // sign-out handler again.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickToolbarSignOut();
      }
    });
    target.tabs = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'tabs'", SlidingTabLayout.class);
    target.coordinatorLayout = Utils.findRequiredViewAsType(source, R.id.snackbar, "field 'coordinatorLayout'", CoordinatorLayout.class);
    // Bound with no type cast, so any view type under this id is accepted.
    target.vDimmingBackground = Utils.findRequiredView(source, R.id.a_root_v_dimming_background, "field 'vDimmingBackground'");
    target.dpvView = Utils.findRequiredViewAsType(source, R.id.a_root_dpv, "field 'dpvView'", DialPadView.class);
  }

  @Override
  public void unbind() {
    RootActivity target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rlRoot = null;
    target.toolbar = null;
    target.toolbarTitle = null;
    target.toolBarSubtitle = null;
    target.toolbarNewContact = null;
    target.toolbarNewMessage = null;
    target.toolbarSignOut = null;
    target.tabs = null;
    target.coordinatorLayout = null;
    target.vDimmingBackground = null;
    target.dpvView = null;

    // Detaching the listeners stops these views from calling into the activity after unbinding.
    newContactView.setOnClickListener(null);
    newContactView = null;
    newMessageView.setOnClickListener(null);
    newMessageView = null;
    signOutView.setOnClickListener(null);
    signOutView = null;
  }
}
