/*
 * Looks up the three toolbar views that IncidentLogActivity declares with @BindView, stores them
 * in its fields and clears them again on unbind. The constructor fails through
 * Utils.findRequiredViewAsType when a view is missing or has the wrong type, and the failure
 * message names the field.
 */
package com.mivetor.anchor.views;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mivetor.anchor.R;

public class IncidentLogActivity_ViewBinding implements Unbinder {
  private IncidentLogActivity target;

  public IncidentLogActivity_ViewBinding(IncidentLogActivity target, View source) {
    this.target = target;

    target.vToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'vToolbar'", Toolbar.class);
    target.llToolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbarTitleContainer, "field 'llToolbarTitle'", LinearLayout.class);
    target.tvToolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbarTitle, "field 'tvToolbarTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    IncidentLogActivity target = this.target;
    // Clearing target first makes a second unbind throw instead of running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vToolbar = null;
    target.llToolbarTitle = null;
    target.tvToolbarTitle = null;
  }
}
