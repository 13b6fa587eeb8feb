package com.mivetor.anchor.views.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mivetor.anchor.R;

public class MessagesAdapter$MessagesViewHolder_ViewBinding implements Unbinder {
    private MessagesAdapter.MessagesViewHolder target;

    public MessagesAdapter$MessagesViewHolder_ViewBinding(MessagesAdapter.MessagesViewHolder target, View source) {
        this.target = target;

        target.ivUserImage = Utils.findRequiredViewAsType(source, R.id.l_mc_iv_image, "field 'ivUserImage'", ImageView.class);
        target.tvUserNameInitial = Utils.findRequiredViewAsType(source, R.id.l_mc_tv_initials, "field 'tvUserNameInitial'", TextView.class);
        target.tvUserName = Utils.findRequiredViewAsType(source, R.id.l_mc_tv_name, "field 'tvUserName'", TextView.class);
        target.tvUserNumber = Utils.findRequiredViewAsType(source, R.id.l_mc_tv_number, "field 'tvUserNumber'", TextView.class);
        target.tvTime = Utils.findRequiredViewAsType(source, R.id.l_mc_tv_time, "field 'tvTime'", TextView.class);
        target.tvLastMessage = Utils.findRequiredViewAsType(source, R.id.l_mc_tv_last_message, "field 'tvLastMessage'", TextView.class);
        target.tvNewMessagesCount = Utils.findRequiredViewAsType(source, R.id.l_mc_tv_new_messages_count, "field 'tvNewMessagesCount'", TextView.class);
        target.tvTyping = Utils.findRequiredViewAsType(source, R.id.l_mc_tv_typing, "field 'tvTyping'", TextView.class);
    }

    @Override
    public void unbind() {
        MessagesAdapter.MessagesViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.ivUserImage = null;
        target.tvUserNameInitial = null;
        target.tvUserName = null;
        target.tvUserNumber = null;
        target.tvTime = null;
        target.tvLastMessage = null;
        target.tvNewMessagesCount = null;
        target.tvTyping = null;
    }
}
