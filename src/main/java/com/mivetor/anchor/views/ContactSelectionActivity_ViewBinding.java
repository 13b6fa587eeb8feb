/*
 * Connects ContactSelectionActivity's fields to views in its layout and sends clicks on Done,
 * microphone, search-close and select-all, plus focus changes of the search box, to the activity's
 * handlers. The constructor finds each required view by id, casts it to the field's type and keeps
 * a reference to every view that gets a listener. unbind nulls the activity's fields, removes
 * those listeners and throws if it is called a second time.
 */
package com.mivetor.anchor.views;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.mivetor.anchor.R;
import com.mivetor.anchor.views.helpers.fastScrollWithIndex.FastScroller;

public class ContactSelectionActivity_ViewBinding implements Unbinder {
  /**
   * Non-null until unbind, so a null value marks the bindings as cleared.
   */
  private ContactSelectionActivity target;

  /**
   * Views that carry a listener, kept so unbind can detach them after it clears the activity's
   * fields.
   */
  private View viewDone;

  private View viewSearchSpeech;

  private View viewSearchClose;

  private View viewSearch;

  private View viewSelectDeselectAll;

  /**
   * Utils throws with the quoted description if an id is missing from source or the view has the
   * wrong type.
   */
  public ContactSelectionActivity_ViewBinding(final ContactSelectionActivity target, View source) {
    this.target = target;

    View view;
    target.rlRoot = Utils.findRequiredViewAsType(source, R.id.a_contact_selection_rl_root, "field 'rlRoot'", RelativeLayout.class);
    // Found once and cast separately, because Done is both a field and a click source.
    view = Utils.findRequiredView(source, R.id.a_contact_selection_tv_done, "field 'tvDone' and method 'onClickDone'");
    target.tvDone = Utils.castView(view, R.id.a_contact_selection_tv_done, "field 'tvDone'", TextView.class);
    viewDone = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickDone();
      }
    });
    target.rlSearchIconRight = Utils.findRequiredViewAsType(source, R.id.a_contact_selection_rl_ic_right, "field 'rlSearchIconRight'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.a_contact_selection_rl_ic_microphone, "field 'rlSearchSpeech' and method 'onClickSearchBySpeech'");
    target.rlSearchSpeech = Utils.castView(view, R.id.a_contact_selection_rl_ic_microphone, "field 'rlSearchSpeech'", RelativeLayout.class);
    viewSearchSpeech = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSearchBySpeech();
      }
    });
    view = Utils.findRequiredView(source, R.id.a_contact_selection_rl_ic_search_close, "field 'rlSearchClose' and method 'onClickSearchClose'");
    target.rlSearchClose = Utils.castView(view, R.id.a_contact_selection_rl_ic_search_close, "field 'rlSearchClose'", RelativeLayout.class);
    viewSearchClose = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSearchClose();
      }
    });
    view = Utils.findRequiredView(source, R.id.a_contact_selection_et_search, "field 'etSearch' and method 'onFocusChangeSearch'");
    target.etSearch = Utils.castView(view, R.id.a_contact_selection_et_search, "field 'etSearch'", EditText.class);
    viewSearch = view;
    // The focus listener is not debounced and fires on both gaining and losing focus. It ignores
    // the boolean, because the handler reads isFocused itself.
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.onFocusChangeSearch();
      }
    });
    view = Utils.findRequiredView(source, R.id.a_contact_selection_rl_select_deselect_all, "field 'rlSelectDeselectAll' and method 'onClickSelectDeselectAll'");
    target.rlSelectDeselectAll = Utils.castView(view, R.id.a_contact_selection_rl_select_deselect_all, "field 'rlSelectDeselectAll'", RelativeLayout.class);
    viewSelectDeselectAll = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSelectDeselectAll();
      }
    });
    // These views are bound as fields only and get no listener.
    target.tvSelectDeselectAll = Utils.findRequiredViewAsType(source, R.id.a_contact_selection_tv_select_deselect_all, "field 'tvSelectDeselectAll'", TextView.class);
    target.rvContent = Utils.findRequiredViewAsType(source, R.id.a_contact_selection_rv, "field 'rvContent'", RecyclerView.class);
    target.fsContent = Utils.findRequiredViewAsType(source, R.id.a_contact_selection_fs, "field 'fsContent'", FastScroller.class);
    target.cpvLoading = Utils.findRequiredViewAsType(source, R.id.a_contact_selection_cpv, "field 'cpvLoading'", CircularProgressView.class);
    target.tvSaving = Utils.findRequiredViewAsType(source, R.id.a_contact_selection_tv_syncing, "field 'tvSaving'", TextView.class);
  }

  @Override
  public void unbind() {
    ContactSelectionActivity target = this.target;
    // The first unbind clears this.target, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rlRoot = null;
    target.tvDone = null;
    target.rlSearchIconRight = null;
    target.rlSearchSpeech = null;
    target.rlSearchClose = null;
    target.etSearch = null;
    target.rlSelectDeselectAll = null;
    target.tvSelectDeselectAll = null;
    target.rvContent = null;
    target.fsContent = null;
    target.cpvLoading = null;
    target.tvSaving = null;

    viewDone.setOnClickListener(null);
    viewDone = null;
    viewSearchSpeech.setOnClickListener(null);
    viewSearchSpeech = null;
    viewSearchClose.setOnClickListener(null);
    viewSearchClose = null;
    // The search view carries a focus listener, so the focus listener is cleared here rather than
    // a click listener.
    viewSearch.setOnFocusChangeListener(null);
    viewSearch = null;
    viewSelectDeselectAll.setOnClickListener(null);
    viewSelectDeselectAll = null;
  }
}
