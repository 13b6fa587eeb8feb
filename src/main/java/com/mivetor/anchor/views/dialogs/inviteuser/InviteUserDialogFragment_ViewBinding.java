/*
 * Connects the dialog's OK and cancel views to onClickOk and onClickCancel through debouncing
 * listeners that drop rapid repeat clicks. It keeps both views so unbind can detach their
 * listeners later.
 */
package com.mivetor.anchor.views.dialogs.inviteuser;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivetor.anchor.R;

public class InviteUserDialogFragment_ViewBinding implements Unbinder {
  private InviteUserDialogFragment target;

  private View okView;

  private View cancelView;

  public InviteUserDialogFragment_ViewBinding(final InviteUserDialogFragment target, View source) {
    this.target = target;

    View view;
    // Throws with this description if the layout lacks the id, so a missing view fails at bind
    // time rather than on click.
    view = Utils.findRequiredView(source, R.id.d_invite_user_tv_ok, "method 'onClickOk'");
    okView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickOk();
      }
    });
    view = Utils.findRequiredView(source, R.id.d_invite_user_tv_cancel, "method 'onClickCancel'");
    cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickCancel();
      }
    });
  }

  @Override
  public void unbind() {
    // Unbind works once and a second call throws; removing the listeners stops the views from
    // calling into the fragment.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    okView.setOnClickListener(null);
    okView = null;
    cancelView.setOnClickListener(null);
    cancelView = null;
  }
}
