/*
 * Connects the photo dialog's remove field and its four click handlers to views in the inflated
 * layout, and detaches them in unbind. Each view is looked up by required id and given a
 * debouncing click listener that calls the matching fragment method. The views are stored so their
 * listeners can be cleared later.
 */
package com.mivetor.anchor.views.dialogs.editphoto;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivetor.anchor.R;

public class EditPhotoDialogFragment_ViewBinding implements Unbinder {
  private EditPhotoDialogFragment target;

  private View viewRemove;
  private View viewTake;
  private View viewPick;
  private View viewCancel;

  public EditPhotoDialogFragment_ViewBinding(final EditPhotoDialogFragment target, View source) {
    this.target = target;

    View view;
    // The remove view is both a field and a click target, so the one lookup is cast for the field
    // and also kept for its listener.
    view = Utils.findRequiredView(source, R.id.d_edit_photo_tv_remove, "field 'tvRemove' and method 'onClickRemove'");
    target.tvRemove = Utils.castView(view, R.id.d_edit_photo_tv_remove, "field 'tvRemove'", TextView.class);
    viewRemove = view;
    // The debouncing listener keeps a rapid double tap from calling the handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickRemove();
      }
    });
    view = Utils.findRequiredView(source, R.id.d_edit_photo_tv_take, "method 'onClickTake'");
    viewTake = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickTake();
      }
    });
    view = Utils.findRequiredView(source, R.id.d_edit_photo_tv_pick, "method 'onClickPick'");
    viewPick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickPick();
      }
    });
    view = Utils.findRequiredView(source, R.id.d_edit_photo_tv_cancel, "method 'onClickCancel'");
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
    EditPhotoDialogFragment target = this.target;
    // Calling unbind a second time throws, because the target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this, updateRemoveVisibility sees null and only records the flag.
    target.tvRemove = null;

    // Clearing the listeners stops clicks from reaching a fragment that has been unbound.
    viewRemove.setOnClickListener(null);
    viewRemove = null;
    viewTake.setOnClickListener(null);
    viewTake = null;
    viewPick.setOnClickListener(null);
    viewPick = null;
    viewCancel.setOnClickListener(null);
    viewCancel = null;
  }
}
