/*
 * Looks up each view of a contact row by resource id inside the given source view and stores it in
 * the matching field of a ContactsViewHolder, then sets those fields back to null in unbind. The
 * holder's view fields are only usable between construction and unbind, and unbind can succeed
 * just once.
 */
package com.mivetor.anchor.views.adapters;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mivetor.anchor.R;

public class ContactsAdapter$ContactsViewHolder_ViewBinding implements Unbinder {
  /**
   * Held only until unbind; a null value here means the bindings are already cleared.
   */
  private ContactsAdapter.ContactsViewHolder target;

  public ContactsAdapter$ContactsViewHolder_ViewBinding(ContactsAdapter.ContactsViewHolder target,
      View source) {
    this.target = target;

    // Each lookup is required: if source has no view with this id, or the view is not of the
    // stated type, it throws at once with the quoted field description in the message, so the row
    // layout and the holder must stay in step.
    target.flRootContainer = Utils.findRequiredViewAsType(source, R.id.l_cc_fl_root_container, "field 'flRootContainer'", FrameLayout.class);
    target.flRoot = Utils.findRequiredViewAsType(source, R.id.l_cc_fl_root, "field 'flRoot'", FrameLayout.class);
    target.rlRoot = Utils.findRequiredViewAsType(source, R.id.l_cc_rl_root, "field 'rlRoot'", RelativeLayout.class);
    target.ivUserImage = Utils.findRequiredViewAsType(source, R.id.l_cc_iv_image, "field 'ivUserImage'", ImageView.class);
    target.tvUserNameInitial = Utils.findRequiredViewAsType(source, R.id.l_cc_tv_initials, "field 'tvUserNameInitial'", TextView.class);
    target.tvUserName = Utils.findRequiredViewAsType(source, R.id.l_cc_tv_name, "field 'tvUserName'", TextView.class);
    target.tvUserNumber = Utils.findRequiredViewAsType(source, R.id.l_cc_tv_number, "field 'tvUserNumber'", TextView.class);
    target.tvInvite = Utils.findRequiredViewAsType(source, R.id.l_cc_tv_invite, "field 'tvInvite'", TextView.class);
    target.bDeleteYes = Utils.findRequiredViewAsType(source, R.id.l_cc_b_delete_yes, "field 'bDeleteYes'", Button.class);
    target.bDeleteNo = Utils.findRequiredViewAsType(source, R.id.l_cc_b_delete_no, "field 'bDeleteNo'", Button.class);
    target.llDelete = Utils.findRequiredViewAsType(source, R.id.l_cc_ll_delete, "field 'llDelete'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    ContactsAdapter.ContactsViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are reset, so a second call to unbind reaches the guard above and
    // throws.
    this.target = null;

    // Nulling every field drops the holder's references to the row's views, so any later use of
    // them through this holder sees null.
    target.flRootContainer = null;
    target.flRoot = null;
    target.rlRoot = null;
    target.ivUserImage = null;
    target.tvUserNameInitial = null;
    target.tvUserName = null;
    target.tvUserNumber = null;
    target.tvInvite = null;
    target.bDeleteYes = null;
    target.bDeleteNo = null;
    target.llDelete = null;
  }
}
