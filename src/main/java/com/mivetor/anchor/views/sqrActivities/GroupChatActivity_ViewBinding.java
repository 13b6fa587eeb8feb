/*
 * Connects a GroupChatActivity to its layout. The constructor finds each required view in source,
 * checks its type and stores it in the matching target field, and it routes clicks on the send
 * button to target.sendMessage. unbind reverses this by nulling the fields and removing the click
 * listener, and it may run only once.
 */
package com.mivetor.anchor.views.sqrActivities;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivetor.anchor.R;

public class GroupChatActivity_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind, which uses null to detect a second call.
   */
  private GroupChatActivity target;

  /**
   * Kept only so unbind can remove the click listener from the same view.
   */
  private View sendButtonView;

  public GroupChatActivity_ViewBinding(final GroupChatActivity target, View source) {
    this.target = target;

    View view;
    target.vToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'vToolbar'", Toolbar.class);
    target.llToolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbarTitleContainer, "field 'llToolbarTitle'", LinearLayout.class);
    target.tvToolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbarTitle, "field 'tvToolbarTitle'", TextView.class);
    target.tvToolbarSubTitle = Utils.findRequiredViewAsType(source, R.id.toolbarSubTitle, "field 'tvToolbarSubTitle'", TextView.class);
    // The send button is first looked up untyped, so the same view can be cast into the field and
    // also given the click listener. The description names both uses for the error raised when the
    // id is missing from source.
    view = Utils.findRequiredView(source, R.id.chatRoomSend, "field 'sendButton' and method 'sendMessage'");
    target.sendButton = Utils.castView(view, R.id.chatRoomSend, "field 'sendButton'", ImageButton.class);
    sendButtonView = view;
    // DebouncingOnClickListener drops extra clicks that arrive in quick succession, so a fast
    // double tap reaches sendMessage once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.sendMessage();
      }
    });
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.chatRoomMessageBoard, "field 'recyclerView'", RecyclerView.class);
    target.chatRoomMessageBox = Utils.findRequiredViewAsType(source, R.id.chatRoomMessage, "field 'chatRoomMessageBox'", EditText.class);
    target.scrollDate = Utils.findRequiredViewAsType(source, R.id.scrollDate, "field 'scrollDate'", TextView.class);
    target.dimmingBackground = Utils.findRequiredView(source, R.id.dimmingBackground, "field 'dimmingBackground'");
  }

  @Override
  public void unbind() {
    GroupChatActivity target = this.target;
    // A second unbind throws instead of touching an already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vToolbar = null;
    target.llToolbarTitle = null;
    target.tvToolbarTitle = null;
    target.tvToolbarSubTitle = null;
    target.sendButton = null;
    target.recyclerView = null;
    target.chatRoomMessageBox = null;
    target.scrollDate = null;
    target.dimmingBackground = null;

    // Removing the listener drops the anonymous class's reference to the activity.
    sendButtonView.setOnClickListener(null);
    sendButtonView = null;
  }
}
