/*
 * Finds each view of a call-history row by its id inside the row's root view and stores it in the
 * matching field of the row holder, then clears those fields again on unbind. The constructor
 * fills all thirteen fields, and each lookup throws if the id is absent or the view has another
 * type, naming the field in the message. Unbinding works once per binding: it drops the held
 * target first, so a repeated call finds null and throws.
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

public class CallHistoryAdapter$CallHistoryViewHolder_ViewBinding implements Unbinder {
  /**
   * Holder whose fields are filled; set to null by unbind, which is how a repeated unbind is
   * detected.
   */
  private CallHistoryAdapter.CallHistoryViewHolder target;

  /**
   * Every lookup is required, so a row layout lacking any of these ids fails here during holder
   * construction, not later when the field is used.
   */
  public CallHistoryAdapter$CallHistoryViewHolder_ViewBinding(
      CallHistoryAdapter.CallHistoryViewHolder target, View source) {
    this.target = target;

    target.flRootContainer = Utils.findRequiredViewAsType(source, R.id.l_chc_fl_root_container, "field 'flRootContainer'", FrameLayout.class);
    target.flRoot = Utils.findRequiredViewAsType(source, R.id.l_chc_fl_root, "field 'flRoot'", FrameLayout.class);
    target.rlRoot = Utils.findRequiredViewAsType(source, R.id.l_chc_rl_root, "field 'rlRoot'", RelativeLayout.class);
    target.ivUserImage = Utils.findRequiredViewAsType(source, R.id.l_chc_iv_image, "field 'ivUserImage'", ImageView.class);
    target.tvUserNameInitial = Utils.findRequiredViewAsType(source, R.id.l_chc_tv_initials, "field 'tvUserNameInitial'", TextView.class);
    target.tvUserName = Utils.findRequiredViewAsType(source, R.id.l_chc_tv_name, "field 'tvUserName'", TextView.class);
    target.tvUserNumber = Utils.findRequiredViewAsType(source, R.id.l_chc_tv_number, "field 'tvUserNumber'", TextView.class);
    target.ivType = Utils.findRequiredViewAsType(source, R.id.l_chc_iv_type, "field 'ivType'", ImageView.class);
    target.tvType = Utils.findRequiredViewAsType(source, R.id.l_chc_tv_type, "field 'tvType'", TextView.class);
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.l_chc_tv_time, "field 'tvTime'", TextView.class);
    target.bDeleteYes = Utils.findRequiredViewAsType(source, R.id.l_chc_b_delete_yes, "field 'bDeleteYes'", Button.class);
    target.bDeleteNo = Utils.findRequiredViewAsType(source, R.id.l_chc_b_delete_no, "field 'bDeleteNo'", Button.class);
    target.llDelete = Utils.findRequiredViewAsType(source, R.id.l_chc_ll_delete, "field 'llDelete'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    CallHistoryAdapter.CallHistoryViewHolder target = this.target;
    // Guards against a second unbind, which would otherwise silently null fields of a holder that
    // may have been bound again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so a failure below still leaves this binding marked as used.
    this.target = null;

    // Nulling every view field lets the row views be collected even if the holder itself is still
    // referenced.
    target.flRootContainer = null;
    target.flRoot = null;
    target.rlRoot = null;
    target.ivUserImage = null;
    target.tvUserNameInitial = null;
    target.tvUserName = null;
    target.tvUserNumber = null;
    target.ivType = null;
    target.tvType = null;
    target.tvTime = null;
    target.bDeleteYes = null;
    target.bDeleteNo = null;
    target.llDelete = null;
  }
}
