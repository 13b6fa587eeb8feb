/*
 * Connects the five text views of an incident log row to an IncidentLogViewHolder by resource id
 * and sets them back to null in unbind, which can succeed only once.
 */
package com.mivetor.anchor.views.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mivetor.anchor.R;

public class IncidentLogAdapter$IncidentLogViewHolder_ViewBinding implements Unbinder {
  private IncidentLogAdapter.IncidentLogViewHolder target;

  public IncidentLogAdapter$IncidentLogViewHolder_ViewBinding(
      IncidentLogAdapter.IncidentLogViewHolder target, View source) {
    this.target = target;

    // Every lookup is required: if the inflated layout lacks one of these ids, or the view is not
    // a TextView, construction throws with the quoted field name in the message.
    target.logMessageTitle = Utils.findRequiredViewAsType(source, R.id.incidentLogTitle, "field 'logMessageTitle'", TextView.class);
    target.logMessageTimestamp = Utils.findRequiredViewAsType(source, R.id.incidentLogTimestamp, "field 'logMessageTimestamp'", TextView.class);
    target.logMessageDateTime = Utils.findRequiredViewAsType(source, R.id.incidentLogDateTime, "field 'logMessageDateTime'", TextView.class);
    target.logMessageId = Utils.findRequiredViewAsType(source, R.id.incidentLogID, "field 'logMessageId'", TextView.class);
    target.logMessage = Utils.findRequiredViewAsType(source, R.id.incidentLogMessage, "field 'logMessage'", TextView.class);
  }

  @Override
  public void unbind() {
    IncidentLogAdapter.IncidentLogViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are reset, so a second unbind call fails at the guard instead of
    // running again.
    this.target = null;

    target.logMessageTitle = null;
    target.logMessageTimestamp = null;
    target.logMessageDateTime = null;
    target.logMessageId = null;
    target.logMessage = null;
  }
}
