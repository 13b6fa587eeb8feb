/*
 * Connects the dialog's personal, group and cancel views to the matching click methods through
 * debouncing listeners that drop rapid repeat clicks. It keeps each view so unbind can detach its
 * listener.
 */
package com.mivetor.anchor.views.dialogs.newmessage;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivetor.anchor.R;

public class NewMessageDialogFragment_ViewBinding implements Unbinder {
  private NewMessageDialogFragment target;

  private View personalView;

  private View groupView;

  private View cancelView;

  public NewMessageDialogFragment_ViewBinding(final NewMessageDialogFragment target,
      View source) {
    this.target = target;

    View view;
    // Throws with this description if the layout lacks the id, so a missing view fails at bind
    // time rather than on click.
    view = Utils.findRequiredView(source, R.id.d_new_message_tv_personal, "method 'onClickPersonal'");
    personalView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickPersonal();
      }
    });
    view = Utils.findRequiredView(source, R.id.d_new_message_tv_group, "method 'onClickGroup'");
    groupView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickGroup();
      }
    });
    view = Utils.findRequiredView(source, R.id.d_new_message_tv_cancel, "method 'onClickCancel'");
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
    // Unbind works once and a second call throws; removing all three listeners stops the views
    // from calling into the fragment after its view is gone.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    personalView.setOnClickListener(null);
    personalView = null;
    groupView.setOnClickListener(null);
    groupView = null;
    cancelView.setOnClickListener(null);
    cancelView = null;
  }
}
