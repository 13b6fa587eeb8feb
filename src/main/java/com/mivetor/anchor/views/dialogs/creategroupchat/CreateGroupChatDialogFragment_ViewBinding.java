/*
 * Connects the dialog's annotated fields and handlers to views in the inflated layout, and undoes
 * this in unbind. The constructor looks up each view by id, assigns the typed fields, adds a text
 * watcher that forwards changes, and adds click listeners for confirm and cancel. It keeps the
 * views and the watcher so that unbind can detach exactly what it attached. unbind clears the
 * target first, so a second call throws.
 */
package com.mivetor.anchor.views.dialogs.creategroupchat;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivetor.anchor.R;

public class CreateGroupChatDialogFragment_ViewBinding implements Unbinder {
  private CreateGroupChatDialogFragment target;

  /**
   * Kept only so unbind can remove the watcher and click listeners from the same view instances.
   */
  private View viewGroupName;
  private TextWatcher viewGroupNameTextWatcher;
  private View viewConfirm;
  private View viewCancel;

  public CreateGroupChatDialogFragment_ViewBinding(final CreateGroupChatDialogFragment target, View source) {
    this.target = target;

    View view;
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.d_cgc_tv_title, "field 'tvTitle'", TextView.class);
    // A single view serves both as the etGroupName field and as the source of text-change events.
    // The required lookup fails if the id is missing from the layout.
    view = Utils.findRequiredView(source, R.id.d_cgc_et, "field 'etGroupName' and method 'onTextChanged'");
    target.etGroupName = Utils.castView(view, R.id.d_cgc_et, "field 'etGroupName'", EditText.class);
    viewGroupName = view;
    // Only onTextChanged forwards, with no arguments, because the fragment just needs to know that
    // the text changed.
    viewGroupNameTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.onTextChanged();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(viewGroupNameTextWatcher);
    target.tvError = Utils.findRequiredViewAsType(source, R.id.d_cgc_tv_error, "field 'tvError'", TextView.class);
    view = Utils.findRequiredView(source, R.id.d_cgc_tv_confirm, "method 'onClickConfirm'");
    viewConfirm = view;
    // The debouncing listener keeps a quick double tap from running onClickConfirm twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickConfirm();
      }
    });
    view = Utils.findRequiredView(source, R.id.d_cgc_tv_cancel, "method 'onClickCancel'");
    viewCancel = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickCancel();
      }
    });
  }

  @Override
  public void unbind() {
    CreateGroupChatDialogFragment target = this.target;
    // A null target means unbind has already run.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the fragment's references to views that are being torn down.
    target.tvTitle = null;
    target.etGroupName = null;
    target.tvError = null;

    ((TextView) viewGroupName).removeTextChangedListener(viewGroupNameTextWatcher);
    viewGroupNameTextWatcher = null;
    viewGroupName = null;
    viewConfirm.setOnClickListener(null);
    viewConfirm = null;
    viewCancel.setOnClickListener(null);
    viewCancel = null;
  }
}
