/*
 * Connects the view fields of ConnectivityActivity to views in an inflated layout and sends clicks
 * on three status texts and a support view to the activity's handlers. The constructor looks up
 * each required view by id, casts it to the field's type and stores it in the activity. It also
 * keeps its own reference to every view that gets a listener, because unbind needs those
 * references to detach the listeners. After unbind the activity's fields are null, and a second
 * unbind throws.
 */
package com.mivetor.anchor.views;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.mivetor.anchor.R;

public class ConnectivityActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind, so null here means the bindings were already cleared.
   */
  private ConnectivityActivity target;

  /**
   * Keeps each view that has a click listener so unbind can detach it, since unbind nulls the
   * activity's own fields.
   */
  private View viewInternetConnectionCheckText;

  private View viewCeerusServicesCheckText;

  private View viewNetworkCompatibilityCheckText;

  private View viewContactSupport;

  /**
   * The source is the root view that gets searched. Utils throws if an id is missing or the view's
   * type differs from the field, with the quoted description in the message, so the layout and the
   * field types must match.
   */
  public ConnectivityActivity_ViewBinding(final ConnectivityActivity target, View source) {
    this.target = target;

    View view;
    target.vToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'vToolbar'", Toolbar.class);
    target.llToolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbarTitleContainer, "field 'llToolbarTitle'", LinearLayout.class);
    target.tvToolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbarTitle, "field 'tvToolbarTitle'", TextView.class);
    target.internetConnectionCheckImage = Utils.findRequiredViewAsType(source, R.id.internetConnectionCheckImage, "field 'internetConnectionCheckImage'", ImageView.class);
    target.internetConnectionCheckCpv = Utils.findRequiredViewAsType(source, R.id.internetConnectionCheckCpv, "field 'internetConnectionCheckCpv'", CircularProgressView.class);
    // The view is both a field and a click source, so it is found once and cast separately. The
    // description names both uses for the error message.
    view = Utils.findRequiredView(source, R.id.internetConnectionCheckText, "field 'internetConnectionCheckText' and method 'internetConnectionCheckStatusClicked'");
    target.internetConnectionCheckText = Utils.castView(view, R.id.internetConnectionCheckText, "field 'internetConnectionCheckText'", TextView.class);
    viewInternetConnectionCheckText = view;
    // The debouncing listener suppresses rapid repeated clicks before it calls the handler, and
    // the anonymous class captures target.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.internetConnectionCheckStatusClicked();
      }
    });
    target.ceerusServicesCheckImage = Utils.findRequiredViewAsType(source, R.id.ceerusServicesCheckImage, "field 'ceerusServicesCheckImage'", ImageView.class);
    target.ceerusServicesCheckCpv = Utils.findRequiredViewAsType(source, R.id.ceerusServicesCheckCpv, "field 'ceerusServicesCheckCpv'", CircularProgressView.class);
    view = Utils.findRequiredView(source, R.id.ceerusServicesCheckText, "field 'ceerusServicesCheckText' and method 'ceerusServicesCheckStatusClicked'");
    target.ceerusServicesCheckText = Utils.castView(view, R.id.ceerusServicesCheckText, "field 'ceerusServicesCheckText'", TextView.class);
    viewCeerusServicesCheckText = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.ceerusServicesCheckStatusClicked();
      }
    });
    target.networkCompatibilityCheckImage = Utils.findRequiredViewAsType(source, R.id.networkCompatibilityCheckImage, "field 'networkCompatibilityCheckImage'", ImageView.class);
    target.networkCompatibilityCheckCpv = Utils.findRequiredViewAsType(source, R.id.networkCompatibilityCheckCpv, "field 'networkCompatibilityCheckCpv'", CircularProgressView.class);
    view = Utils.findRequiredView(source, R.id.networkCompatibilityCheckText, "field 'networkCompatibilityCheckText' and method 'networkCompatibilityCheckStatusClicked'");
    target.networkCompatibilityCheckText = Utils.castView(view, R.id.networkCompatibilityCheckText, "field 'networkCompatibilityCheckText'", TextView.class);
    viewNetworkCompatibilityCheckText = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.networkCompatibilityCheckStatusClicked();
      }
    });
    // The activity has no field for this view, so this local reference is the only one unbind can
    // use to detach its listener.
    view = Utils.findRequiredView(source, R.id.contactSupport, "method 'emailCeerusSupport'");
    viewContactSupport = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.emailCeerusSupport();
      }
    });
  }

  @Override
  public void unbind() {
    ConnectivityActivity target = this.target;
    // Guards against a second unbind. The first call clears this.target before doing anything
    // else.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vToolbar = null;
    target.llToolbarTitle = null;
    target.tvToolbarTitle = null;
    target.internetConnectionCheckImage = null;
    target.internetConnectionCheckCpv = null;
    target.internetConnectionCheckText = null;
    target.ceerusServicesCheckImage = null;
    target.ceerusServicesCheckCpv = null;
    target.ceerusServicesCheckText = null;
    target.networkCompatibilityCheckImage = null;
    target.networkCompatibilityCheckCpv = null;
    target.networkCompatibilityCheckText = null;

    // The anonymous listeners capture target, so removing them keeps views that outlive the
    // activity from holding it reachable.
    viewInternetConnectionCheckText.setOnClickListener(null);
    viewInternetConnectionCheckText = null;
    viewCeerusServicesCheckText.setOnClickListener(null);
    viewCeerusServicesCheckText = null;
    viewNetworkCompatibilityCheckText.setOnClickListener(null);
    viewNetworkCompatibilityCheckText = null;
    viewContactSupport.setOnClickListener(null);
    viewContactSupport = null;
  }
}
