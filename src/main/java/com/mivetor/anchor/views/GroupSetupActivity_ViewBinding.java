/*
 * Connects the activity's view fields and event handlers to the views found under a given root
 * view, and later disconnects them. The constructor looks up each id and assigns the typed view to
 * the matching field. It also attaches listeners that forward Done, microphone and close clicks,
 * plus the search field's editor actions and focus changes, to the activity's methods. The four
 * views that carry listeners are kept in fields so unbind can detach them after nulling every
 * bound field.
 */
package com.mivetor.anchor.views;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.mivetor.anchor.R;
import com.mivetor.anchor.views.helpers.fastScrollWithIndex.FastScroller;

public class GroupSetupActivity_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; null means the bindings have already been
   * cleared.
   */
  private GroupSetupActivity target;

  private View viewDone;
  private View viewSearchSpeech;
  private View viewSearchClose;
  private View viewSearch;

  /**
   * Every lookup is required: if an id is missing, the lookup fails with the quoted field and
   * method description in its message.
   */
  public GroupSetupActivity_ViewBinding(final GroupSetupActivity target, View source) {
    this.target = target;

    View view;
    target.rlRoot = Utils.findRequiredViewAsType(source, R.id.a_gs_rl_root, "field 'rlRoot'", RelativeLayout.class);
    target.vToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'vToolbar'", Toolbar.class);
    target.llToolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbarTitleContainer, "field 'llToolbarTitle'", LinearLayout.class);
    target.tvToolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbarTitle, "field 'tvToolbarTitle'", TextView.class);
    target.tvToolbarSubTitle = Utils.findRequiredViewAsType(source, R.id.toolbarSubTitle, "field 'tvToolbarSubTitle'", TextView.class);
    // Views with handlers are found once without a type, cast for the field, and kept so their
    // listener can be removed later.
    view = Utils.findRequiredView(source, R.id.toolbarDone, "field 'tvDone' and method 'onClickDone'");
    target.tvDone = Utils.castView(view, R.id.toolbarDone, "field 'tvDone'", TextView.class);
    viewDone = view;
    // DebouncingOnClickListener drops a click that follows another too closely, so Done does not
    // fire twice from a quick double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickDone();
      }
    });
    target.rlSearchIconRight = Utils.findRequiredViewAsType(source, R.id.a_gs_rl_ic_right, "field 'rlSearchIconRight'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.a_gs_rl_ic_microphone, "field 'rlSearchSpeech' and method 'onClickSearchBySpeech'");
    target.rlSearchSpeech = Utils.castView(view, R.id.a_gs_rl_ic_microphone, "field 'rlSearchSpeech'", RelativeLayout.class);
    viewSearchSpeech = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickSearchBySpeech();
      }
    });
    view = Utils.findRequiredView(source, R.id.a_gs_rl_ic_search_close, "field 'rlSearchClose' and method 'onClickSearchClose'");
    target.rlSearchClose = Utils.castView(view, R.id.a_gs_rl_ic_search_close, "field 'rlSearchClose'", RelativeLayout.class);
    viewSearchClose = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickSearchClose();
      }
    });
    view = Utils.findRequiredView(source, R.id.a_gs_et_search, "field 'etSearch', method 'onClickSearchDone', and method 'onFocusChangeSearch'");
    target.etSearch = Utils.castView(view, R.id.a_gs_et_search, "field 'etSearch'", EditText.class);
    // The search field gets an editor-action listener and a focus listener rather than a click
    // listener.
    viewSearch = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // Returning the handler's result tells the field whether the action was consumed.
        return target.onClickSearchDone(actionId, event);
      }
    });
    // hasFocus is ignored, because updateSearchIcons, reached through onFocusChangeSearch, reads
    // the field's focus state itself.
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View focused, boolean hasFocus) {
        target.onFocusChangeSearch();
      }
    });
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.a_gs_rv, "field 'recyclerView'", RecyclerView.class);
    target.rlLoading = Utils.findRequiredViewAsType(source, R.id.a_gs_loading, "field 'rlLoading'", RelativeLayout.class);
    target.progressView = Utils.findRequiredViewAsType(source, R.id.a_gs_cpv, "field 'progressView'", CircularProgressView.class);
    target.fastScroller = Utils.findRequiredViewAsType(source, R.id.a_gs_fs, "field 'fastScroller'", FastScroller.class);
    target.tvNoContactsToInvite = Utils.findRequiredViewAsType(source, R.id.a_gs_tv_no_contacts_to_invite, "field 'tvNoContactsToInvite'", TextView.class);
  }

  @Override
  public void unbind() {
    GroupSetupActivity target = this.target;
    // A second unbind throws, since target is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rlRoot = null;
    target.vToolbar = null;
    target.llToolbarTitle = null;
    target.tvToolbarTitle = null;
    target.tvToolbarSubTitle = null;
    target.tvDone = null;
    target.rlSearchIconRight = null;
    target.rlSearchSpeech = null;
    target.rlSearchClose = null;
    target.etSearch = null;
    target.recyclerView = null;
    target.rlLoading = null;
    target.progressView = null;
    target.fastScroller = null;
    target.tvNoContactsToInvite = null;

    // Listeners are removed so the released views no longer call into the activity.
    viewDone.setOnClickListener(null);
    viewDone = null;
    viewSearchSpeech.setOnClickListener(null);
    viewSearchSpeech = null;
    viewSearchClose.setOnClickListener(null);
    viewSearchClose = null;
    ((TextView) viewSearch).setOnEditorActionListener(null);
    viewSearch.setOnFocusChangeListener(null);
    viewSearch = null;
  }
}
