/*
 * Connects GroupChatSettingsActivity to its layout. The constructor looks up the toolbar, its
 * title views, two action texts and the member list in the given root view, stores them in the
 * activity's fields, and wires the leave-group and add-members texts to the activity's click
 * methods. unbind reverses this once, clearing the fields and detaching both listeners.
 */
package com.mivetor.anchor.views.sqrActivities;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivetor.anchor.R;

public class GroupChatSettingsActivity_ViewBinding implements Unbinder {
  private GroupChatSettingsActivity target;

  /**
   * Kept apart from the activity's fields so unbind can still reach the view and detach its
   * listener after those fields are nulled.
   */
  private View leaveGroupView;

  private View addMembersView;

  public GroupChatSettingsActivity_ViewBinding(final GroupChatSettingsActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the id is missing or the view has the wrong type; the quoted
    // text only names the field in that error.
    target.vToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'vToolbar'", Toolbar.class);
    target.llToolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbarTitleContainer, "field 'llToolbarTitle'", LinearLayout.class);
    target.tvToolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbarTitle, "field 'tvToolbarTitle'", TextView.class);
    target.tvToolbarSubTitle = Utils.findRequiredViewAsType(source, R.id.toolbarSubTitle, "field 'tvToolbarSubTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.a_gcs_tv_leave_group, "field 'tvLeaveGroup' and method 'onClickLeaveGroup'");
    target.tvLeaveGroup = Utils.castView(view, R.id.a_gcs_tv_leave_group, "field 'tvLeaveGroup'", TextView.class);
    leaveGroupView = view;
    // The debouncing listener ignores further clicks until the main thread re-enables it, so taps
    // arriving before then do not run the leave action again.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickLeaveGroup();
      }
    });
    view = Utils.findRequiredView(source, R.id.a_gcs_tv_add_members, "field 'tvAddMembers' and method 'onClickAddMembers'");
    target.tvAddMembers = Utils.castView(view, R.id.a_gcs_tv_add_members, "field 'tvAddMembers'", TextView.class);
    addMembersView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickAddMembers();
      }
    });
    target.rvMembers = Utils.findRequiredViewAsType(source, R.id.a_gcs_members, "field 'rvMembers'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    GroupChatSettingsActivity target = this.target;
    // A second unbind throws, since the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vToolbar = null;
    target.llToolbarTitle = null;
    target.tvToolbarTitle = null;
    target.tvToolbarSubTitle = null;
    target.tvLeaveGroup = null;
    target.tvAddMembers = null;
    target.rvMembers = null;

    leaveGroupView.setOnClickListener(null);
    leaveGroupView = null;
    addMembersView.setOnClickListener(null);
    addMembersView = null;
  }
}
