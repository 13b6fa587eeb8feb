/*
 * Binds the six views of a group member row (root layout, photo, initials, name, number and kick
 * icon) into a GroupContactViewHolder by resource id, and sets them back to null in unbind, which
 * can succeed only once.
 */
package com.mivetor.anchor.views.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mivetor.anchor.R;

public class GroupUsersAdapter$GroupContactViewHolder_ViewBinding implements Unbinder {
  private GroupUsersAdapter.GroupContactViewHolder target;

  public GroupUsersAdapter$GroupContactViewHolder_ViewBinding(
      GroupUsersAdapter.GroupContactViewHolder target, View source) {
    this.target = target;

    // If the inflated layout lacks any of these ids, or a view has another type, the lookup throws
    // with the quoted field name in the message, so all six ids must exist in the row layout.
    target.rlRoot = Utils.findRequiredViewAsType(source, R.id.l_gcc_rl_root, "field 'rlRoot'", RelativeLayout.class);
    target.ivUserImage = Utils.findRequiredViewAsType(source, R.id.l_gcc_iv_image, "field 'ivUserImage'", ImageView.class);
    target.tvUserNameInitial = Utils.findRequiredViewAsType(source, R.id.l_gcc_tv_initials, "field 'tvUserNameInitial'", TextView.class);
    target.tvUserName = Utils.findRequiredViewAsType(source, R.id.l_gcc_tv_name, "field 'tvUserName'", TextView.class);
    target.tvUserNumber = Utils.findRequiredViewAsType(source, R.id.l_gcc_tv_number, "field 'tvUserNumber'", TextView.class);
    target.ivKickUser = Utils.findRequiredViewAsType(source, R.id.l_gcc_iv_kick, "field 'ivKickUser'", ImageView.class);
  }

  @Override
  public void unbind() {
    GroupUsersAdapter.GroupContactViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any repeated unbind call throw at the guard above.
    this.target = null;

    // After this the holder keeps no references to the row's views.
    target.rlRoot = null;
    target.ivUserImage = null;
    target.tvUserNameInitial = null;
    target.tvUserName = null;
    target.tvUserNumber = null;
    target.ivKickUser = null;
  }
}
