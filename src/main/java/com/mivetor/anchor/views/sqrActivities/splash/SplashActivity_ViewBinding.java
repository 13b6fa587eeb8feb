/*
 * Connects SplashActivity's text container to the layout view with that id, and on unbind drops
 * the reference again; a second unbind throws IllegalStateException.
 */
package com.mivetor.anchor.views.sqrActivities.splash;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mivetor.anchor.R;

public class SplashActivity_ViewBinding implements Unbinder {
  private SplashActivity target;

  public SplashActivity_ViewBinding(SplashActivity target, View source) {
    this.target = target;

    // Fails with the quoted field description if the layout lacks this view or it is not a
    // LinearLayout.
    target.llTexts = Utils.findRequiredViewAsType(source, R.id.a_splash_ll_texts, "field 'llTexts'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    SplashActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llTexts = null;
  }
}
