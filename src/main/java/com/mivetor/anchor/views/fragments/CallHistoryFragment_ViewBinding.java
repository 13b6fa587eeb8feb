/*
 * Connects CallHistoryFragment's package-private view fields and click handlers to an inflated
 * layout, and undoes that on unbind. The constructor looks up each view by id, assigns it to the
 * fragment, and attaches debouncing click listeners that call startCall, addContact or
 * openContactDetails. unbind() nulls the fragment's fields and removes those listeners, and a
 * second call throws.
 */
package com.mivetor.anchor.views.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.mivetor.anchor.R;

public class CallHistoryFragment_ViewBinding implements Unbinder {
  private CallHistoryFragment target;

  /**
   * The views that carry listeners are kept here so unbind can remove their listeners after the
   * fragment's fields are cleared.
   */
  private View fabCallRecentsView;

  private View fabVideoRecentsView;

  private View fabAddContactRecentsView;

  private View fabDetailsRecentsView;

  /**
   * Utils.findRequiredView and findRequiredViewAsType throw when an id is missing from source, so
   * the layout must contain every id used here.
   */
  public CallHistoryFragment_ViewBinding(final CallHistoryFragment target, View source) {
    this.target = target;

    View view;
    target.fabMenuCallHistory = Utils.findRequiredViewAsType(source, R.id.fabMenuCallHistory, "field 'fabMenuCallHistory'", FloatingActionMenu.class);
    view = Utils.findRequiredView(source, R.id.fabCallRecents, "field 'fabCallRecents' and method 'startCall'");
    target.fabCallRecents = Utils.castView(view, R.id.fabCallRecents, "field 'fabCallRecents'", FloatingActionButton.class);
    fabCallRecentsView = view;
    // Debouncing listeners ignore clicks that arrive before the previous click has finished
    // dispatching, so a double tap starts one call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Both call buttons share startCall; the clicked view is cast and passed in, so startCall
        // can tell video from voice by its id.
        target.startCall(Utils.castParam(p0, "doClick", 0, "startCall", 0, FloatingActionButton.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.fabVideoRecents, "field 'fabVideoRecents' and method 'startCall'");
    target.fabVideoRecents = Utils.castView(view, R.id.fabVideoRecents, "field 'fabVideoRecents'", FloatingActionButton.class);
    fabVideoRecentsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startCall(Utils.castParam(p0, "doClick", 0, "startCall", 0, FloatingActionButton.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.fabAddContactRecents, "field 'fabAddContactRecents' and method 'addContact'");
    target.fabAddContactRecents = Utils.castView(view, R.id.fabAddContactRecents, "field 'fabAddContactRecents'", FloatingActionButton.class);
    fabAddContactRecentsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addContact();
      }
    });
    target.dimmingBackgroundCallHistory = Utils.findRequiredView(source, R.id.dimmingBackgroundCallHistory, "field 'dimmingBackgroundCallHistory'");
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.callHistoryListView, "field 'recyclerView'", RecyclerView.class);
    target.hintText = Utils.findRequiredViewAsType(source, R.id.hintText, "field 'hintText'", TextView.class);
    target.progressView = Utils.findRequiredViewAsType(source, R.id.progressView, "field 'progressView'", CircularProgressView.class);
    // This button has no field on the fragment; it is bound only for its click handler.
    view = Utils.findRequiredView(source, R.id.fabDetailsRecents, "method 'openContactDetails'");
    fabDetailsRecentsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openContactDetails();
      }
    });
  }

  @Override
  public void unbind() {
    CallHistoryFragment target = this.target;
    // Setting target to null makes any later unbind throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulled fields are how the fragment's async callbacks detect that the view is gone.
    target.fabMenuCallHistory = null;
    target.fabCallRecents = null;
    target.fabVideoRecents = null;
    target.fabAddContactRecents = null;
    target.dimmingBackgroundCallHistory = null;
    target.recyclerView = null;
    target.hintText = null;
    target.progressView = null;

    // Removing the listeners drops the views' references to the fragment through target.
    fabCallRecentsView.setOnClickListener(null);
    fabCallRecentsView = null;
    fabVideoRecentsView.setOnClickListener(null);
    fabVideoRecentsView = null;
    fabAddContactRecentsView.setOnClickListener(null);
    fabAddContactRecentsView = null;
    fabDetailsRecentsView.setOnClickListener(null);
    fabDetailsRecentsView = null;
  }
}
