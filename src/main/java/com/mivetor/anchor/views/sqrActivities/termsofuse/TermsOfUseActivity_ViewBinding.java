/*
 * Binds TermsOfUseActivity to its layout. It looks up the root layout for the activity's field and
 * attaches click listeners on the agree and disagree views that call the activity's handlers. The
 * clicked views are kept in fields only so unbind can remove their listeners. Unbind also clears
 * the field and throws IllegalStateException if called a second time.
 */
package com.mivetor.anchor.views.sqrActivities.termsofuse;

import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivetor.anchor.R;

public class TermsOfUseActivity_ViewBinding implements Unbinder {
  private TermsOfUseActivity target;

  private View viewAgree;
  private View viewDisagree;

  public TermsOfUseActivity_ViewBinding(final TermsOfUseActivity target, View source) {
    this.target = target;

    View view;
    target.rlRoot = Utils.findRequiredViewAsType(source, R.id.a_terms_of_use_rl_root, "field 'rlRoot'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.a_terms_of_use_tv_agree, "method 'onClickAgree'");
    viewAgree = view;
    // The debouncing listener ignores a click delivered before the main thread has finished
    // handling the previous one.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickAgree();
      }
    });
    view = Utils.findRequiredView(source, R.id.a_terms_of_use_tv_disagree, "method 'onClickDisagree'");
    viewDisagree = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickDisagree();
      }
    });
  }

  @Override
  public void unbind() {
    TermsOfUseActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rlRoot = null;

    viewAgree.setOnClickListener(null);
    viewAgree = null;
    viewDisagree.setOnClickListener(null);
    viewDisagree = null;
  }
}
