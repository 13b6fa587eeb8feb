/*
 * Binds a ChatRoomActivity to its layout. The constructor resolves the toolbar, message list,
 * input box and other required views by id into the activity's fields, and routes clicks on the
 * send button to sendMessage. Only the send button needs a separate reference, kept so unbind can
 * detach its listener. unbind clears every bound field and may run only once.
 */
package com.mivetor.anchor.views.sqrActivities;

import android.support.design.widget.CoordinatorLayout;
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

public class ChatRoomActivity_ViewBinding implements Unbinder {
  private ChatRoomActivity target;

  /**
   * Kept only so unbind can remove the click listener, which captures the activity.
   */
  private View sendButtonView;

  public ChatRoomActivity_ViewBinding(final ChatRoomActivity target, View source) {
    this.target = target;

    View view;
    target.vToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'vToolbar'", Toolbar.class);
    target.llToolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbarTitleContainer, "field 'llToolbarTitle'", LinearLayout.class);
    target.tvToolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbarTitle, "field 'tvToolbarTitle'", TextView.class);
    target.tvToolbarSubTitle = Utils.findRequiredViewAsType(source, R.id.toolbarSubTitle, "field 'tvToolbarSubTitle'", TextView.class);
    // Fetched untyped first so that one instance serves both the typed sendButton field and the
    // listener; binding fails with an exception if chatRoomSend is absent or is not an
    // ImageButton.
    view = Utils.findRequiredView(source, R.id.chatRoomSend, "field 'sendButton' and method 'sendMessage'");
    target.sendButton = Utils.castView(view, R.id.chatRoomSend, "field 'sendButton'", ImageButton.class);
    sendButtonView = view;
    // Debounced, so a rapid double tap, or a tap just after a click on another debounced view,
    // calls sendMessage only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.sendMessage();
      }
    });
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.chatRoomMessageBoard, "field 'recyclerView'", RecyclerView.class);
    target.coordinatorLayout = Utils.findRequiredViewAsType(source, R.id.snackbarChat, "field 'coordinatorLayout'", CoordinatorLayout.class);
    target.chatRoomMessageBox = Utils.findRequiredViewAsType(source, R.id.chatRoomMessage, "field 'chatRoomMessageBox'", EditText.class);
    target.scrollDate = Utils.findRequiredViewAsType(source, R.id.scrollDate, "field 'scrollDate'", TextView.class);
    // Bound as a plain View with no type check, so any view type under this id is accepted.
    target.dimmingBackground = Utils.findRequiredView(source, R.id.dimmingBackground, "field 'dimmingBackground'");
  }

  @Override
  public void unbind() {
    ChatRoomActivity target = this.target;
    // A null target means unbind already ran, so calling it again throws rather than doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vToolbar = null;
    target.llToolbarTitle = null;
    target.tvToolbarTitle = null;
    target.tvToolbarSubTitle = null;
    target.sendButton = null;
    target.recyclerView = null;
    target.coordinatorLayout = null;
    target.chatRoomMessageBox = null;
    target.scrollDate = null;
    target.dimmingBackground = null;

    sendButtonView.setOnClickListener(null);
    sendButtonView = null;
  }
}
