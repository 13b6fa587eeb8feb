/*
 * Fills the progress fragment's cpvView and tvMessage fields from its inflated layout and clears
 * them again on unbind.
 */
package com.mivetor.anchor.views.dialogs.progress;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.mivetor.anchor.R;

public class ProgressDialogFragment_ViewBinding implements Unbinder {
  private ProgressDialogFragment target;

  public ProgressDialogFragment_ViewBinding(ProgressDialogFragment target, View source) {
    this.target = target;

    // Throws if the view is missing or is not of the requested type.
    target.cpvView = Utils.findRequiredViewAsType(source, R.id.d_progress_cpv, "field 'cpvView'", CircularProgressView.class);
    target.tvMessage = Utils.findRequiredViewAsType(source, R.id.d_progress_tv_message, "field 'tvMessage'", TextView.class);
  }

  @Override
  public void unbind() {
    ProgressDialogFragment target = this.target;
    // Works once and a second unbind throws; after it, both of the fragment's view fields are
    // null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cpvView = null;
    target.tvMessage = null;
  }
}
