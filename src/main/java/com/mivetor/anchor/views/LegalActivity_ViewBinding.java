/*
 * Binds LegalActivity's six @BindView fields to views in the source tree and connects clicks on
 * the appWebsite view to goToCeerusWebsite; unbind undoes both. The constructor throws through the
 * Utils lookups when a required view is missing. unbind may be called only once.
 */
package com.mivetor.anchor.views;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivetor.anchor.R;

public class LegalActivity_ViewBinding implements Unbinder {
  private LegalActivity target;

  /**
   * Kept so that unbind can remove the listener it installed, because the target's fields do not
   * hold this view.
   */
  private View appWebsiteView;

  public LegalActivity_ViewBinding(final LegalActivity target, View source) {
    this.target = target;

    View view;
    target.vToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'vToolbar'", Toolbar.class);
    target.llToolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbarTitleContainer, "field 'llToolbarTitle'", LinearLayout.class);
    target.tvToolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbarTitle, "field 'tvToolbarTitle'", TextView.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", ScrollView.class);
    target.textView = Utils.findRequiredViewAsType(source, R.id.textView, "field 'textView'", TextView.class);
    target.listView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'listView'", ListView.class);
    view = Utils.findRequiredView(source, R.id.appWebsite, "method 'goToCeerusWebsite'");
    appWebsiteView = view;
    // DebouncingOnClickListener ignores a click that comes right after another, so a quick double
    // tap opens the address once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goToCeerusWebsite();
      }
    });
  }

  @Override
  public void unbind() {
    LegalActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vToolbar = null;
    target.llToolbarTitle = null;
    target.tvToolbarTitle = null;
    target.scrollView = null;
    target.textView = null;
    target.listView = null;

    // Removing the listener releases its reference to the activity through the captured target.
    appWebsiteView.setOnClickListener(null);
    appWebsiteView = null;
  }
}
