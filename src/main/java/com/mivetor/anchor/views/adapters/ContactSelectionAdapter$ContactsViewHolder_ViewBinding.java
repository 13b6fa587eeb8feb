/*
 * Binds the seven views of a contact selection row from its inflated layout onto the holder's
 * fields, then releases them on unbind. Each lookup is required, so a layout that lacks one of
 * these ids, or has a view of another type there, fails while the holder is being created, and the
 * error message names the field.
 */
package com.mivetor.anchor.views.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mivetor.anchor.R;

public class ContactSelectionAdapter$ContactsViewHolder_ViewBinding implements Unbinder {
  private ContactSelectionAdapter.ContactsViewHolder target;

  public ContactSelectionAdapter$ContactsViewHolder_ViewBinding(
      ContactSelectionAdapter.ContactsViewHolder target, View source) {
    this.target = target;

    target.rootView = Utils.findRequiredViewAsType(source, R.id.root_view, "field 'rootView'", RelativeLayout.class);
    target.userImageView = Utils.findRequiredViewAsType(source, R.id.l_csc_iv_image, "field 'userImageView'", ImageView.class);
    target.tvInitials = Utils.findRequiredViewAsType(source, R.id.l_csc_tv_initials, "field 'tvInitials'", TextView.class);
    target.newFlagTextView = Utils.findRequiredViewAsType(source, R.id.l_csc_tv_new, "field 'newFlagTextView'", TextView.class);
    target.userNameView = Utils.findRequiredViewAsType(source, R.id.l_csc_tv_name, "field 'userNameView'", TextView.class);
    target.userNumberView = Utils.findRequiredViewAsType(source, R.id.l_csc_tv_number, "field 'userNumberView'", TextView.class);
    target.ivSelect = Utils.findRequiredViewAsType(source, R.id.l_csc_iv_select, "field 'ivSelect'", ImageView.class);
  }

  @Override
  public void unbind() {
    ContactSelectionAdapter.ContactsViewHolder target = this.target;
    // Unbinding twice throws, because the first call drops the target; the fields are then nulled
    // so the holder no longer references the views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
    target.userImageView = null;
    target.tvInitials = null;
    target.newFlagTextView = null;
    target.userNameView = null;
    target.userNumberView = null;
    target.ivSelect = null;
  }
}
