/*
 * Fills MessagesFragment's view fields by id from the inflated layout and wires the add-contact
 * button to addContact() through a debouncing click listener. Each required lookup throws if the
 * id is missing or the view has the wrong type. unbind() clears every field it set and detaches
 * the click listener.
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
import com.mivetor.anchor.views.widgets.customswiperefreshlayout.CustomSwipeRefreshLayout;

public class MessagesFragment_ViewBinding implements Unbinder {
  private MessagesFragment target;

  /**
   * Kept so unbind() can remove the click listener after the fragment's field is nulled.
   */
  private View fabAddContactView;

  public MessagesFragment_ViewBinding(MessagesFragment target, View source) {
    this.target = target;

    View view;
    target.mrlView = Utils.findRequiredViewAsType(source, R.id.f_messages_mrl, "field 'mrlView'", CustomSwipeRefreshLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.messagesListView, "field 'recyclerView'", RecyclerView.class);
    target.hintText = Utils.findRequiredViewAsType(source, R.id.hintText, "field 'hintText'", TextView.class);
    target.progressView = Utils.findRequiredViewAsType(source, R.id.progressView, "field 'progressView'", CircularProgressView.class);
    target.fabMenuMessages = Utils.findRequiredViewAsType(source, R.id.fabMenuMessages, "field 'fabMenuMessages'", FloatingActionMenu.class);
    view = Utils.findRequiredView(source, R.id.fabAddContactMessages, "field 'fabAddContactMessages' and method 'addContact'");
    target.fabAddContactMessages = Utils.castView(view, R.id.fabAddContactMessages, "field 'fabAddContactMessages'", FloatingActionButton.class);
    fabAddContactView = view;
    // The debouncing listener filters rapid repeated clicks, so a double tap does not start the
    // contact screen twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.addContact();
      }
    });
    target.dimmingBackgroundMessages = Utils.findRequiredView(source, R.id.dimmingBackgroundMessages, "field 'dimmingBackgroundMessages'");
  }

  @Override
  public void unbind() {
    MessagesFragment target = this.target;
    // Clearing target first makes a second unbind() fail loudly instead of running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mrlView = null;
    target.recyclerView = null;
    target.hintText = null;
    target.progressView = null;
    target.fabMenuMessages = null;
    target.fabAddContactMessages = null;
    target.dimmingBackgroundMessages = null;

    // Removes the listener, so the view no longer holds a reference back to the fragment.
    fabAddContactView.setOnClickListener(null);
    fabAddContactView = null;
  }
}
