/*
 * Shows a dialog with actions to take a photo, pick a photo or remove one, plus a cancel action.
 * Each action button tells the weakly held listener, if it is still alive, which action was
 * chosen, and then dismisses. The remove row's visibility follows showRemove. That value is
 * applied when the view is created and again right away in setShowRemove, so it can be set before
 * or after the dialog is shown.
 */
package com.mivetor.anchor.views.dialogs.editphoto;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivetor.anchor.R;

import java.lang.ref.WeakReference;

public class EditPhotoDialogFragment extends DialogFragment {

  @BindView(R.id.d_edit_photo_tv_remove) TextView tvRemove;

  private WeakReference<EditPhotoListener> listener;

  /**
   * Remove is hidden unless the caller enables it.
   */
  private boolean showRemove = false;


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    trace("onCreateView()");
    if (getDialog() != null && getDialog().getWindow() != null) {
      // The title feature is dropped before inflation, because window features must be requested
      // before content is set.
      getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    }
    View v = inflater.inflate(R.layout.dialog_edit_photo, container);
    ButterKnife.bind(this, v);
    setCancelable(true);
    return v;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    trace("onViewCreated()");
    super.onViewCreated(view, savedInstanceState);
    // Applies a showRemove value that was set before the view existed.
    updateRemoveVisibility();
  }

  @Override
  public void onStart() {
    trace("onStart()");
    super.onStart();
    final Dialog dialog = getDialog();
    if (dialog != null) {
      if (dialog.getWindow() != null) {
        // Full-width window with a height that wraps the content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      }
      dialog.setCanceledOnTouchOutside(true);
    }
  }

  @Override
  public void onResume() {
    trace("onResume()");
    super.onResume();
  }

  @Override
  public void onPause() {
    trace("onPause()");
    super.onPause();
  }

  @Override
  public void onDestroyView() {
    trace("onDestroyView()");
    super.onDestroyView();
  }

  public void setListener(EditPhotoListener l) {
    listener = l != null ? new WeakReference<>(l) : null;
  }

  public void setShowRemove(boolean shouldBe) {
    // The flag is stored first so that onViewCreated applies it even when the view is not bound
    // yet.
    showRemove = shouldBe;
    updateRemoveVisibility();
  }

  private void updateRemoveVisibility() {
    // tvRemove is null before binding and after unbind, and in those cases only the flag is kept.
    if (tvRemove != null) {
      // GONE rather than INVISIBLE, so the hidden row takes no space.
      tvRemove.setVisibility(showRemove ? View.VISIBLE : View.GONE);
    }
  }

  @OnClick(R.id.d_edit_photo_tv_take) void onClickTake() {
    trace("onClickTake()");
    EditPhotoListener l = listener != null ? listener.get() : null;
    if (l != null) {
      l.onTake();
    }
    // Dismisses even when there is no listener or it has been collected.
    dismissAllowingStateLoss();
  }

  @OnClick(R.id.d_edit_photo_tv_pick) void onClickPick() {
    trace("onClickPick()");
    EditPhotoListener l = listener != null ? listener.get() : null;
    if (l != null) {
      l.onPick();
    }
    dismissAllowingStateLoss();
  }

  @OnClick(R.id.d_edit_photo_tv_remove) void onClickRemove() {
    trace("onClickRemove()");
    EditPhotoListener l = listener != null ? listener.get() : null;
    if (l != null) {
      l.onRemove();
    }
    dismissAllowingStateLoss();
  }

  @OnClick(R.id.d_edit_photo_tv_cancel) void onClickCancel() {
    trace("onClickCancel()");
    dismissAllowingStateLoss();
  }

  private void trace(String message) {
  }
}
