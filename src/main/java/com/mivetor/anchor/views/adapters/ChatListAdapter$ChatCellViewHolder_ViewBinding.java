/*
 * Looks up the message text view in a chat cell's inflated layout and stores it on the holder,
 * then clears it on unbind so the holder no longer references the view.
 */
package com.mivetor.anchor.views.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mivetor.anchor.R;

public class ChatListAdapter$ChatCellViewHolder_ViewBinding implements Unbinder {
  private ChatListAdapter.ChatCellViewHolder target;

  public ChatListAdapter$ChatCellViewHolder_ViewBinding(ChatListAdapter.ChatCellViewHolder target,
      View source) {
    this.target = target;

    target.messageLayout = Utils.findRequiredViewAsType(source, R.id.messageLayoutMessage, "field 'messageLayout'", TextView.class);
  }

  @Override
  public void unbind() {
    ChatListAdapter.ChatCellViewHolder target = this.target;
    // A second unbind call throws here, because the first call has already dropped the target
    // reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.messageLayout = null;
  }
}
