/*
 * ButterKnife binding for TakePhotoActivity. The constructor looks up each annotated view in the
 * source view, writes it into the activity's fields and wires the two click areas to
 * onClickTakePhoto and onClickToggleFlashLight. It keeps the target and both clickable views so
 * that unbind can later null every field and detach both listeners, after which the binding cannot
 * be used again.
 */
package com.mivetor.anchor.views;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivetor.anchor.R;
import com.mivetor.anchor.views.widgets.CameraPreview;

public class TakePhotoActivity_ViewBinding implements Unbinder {
  private TakePhotoActivity target;

  private View takePhotoView;
  private View toggleFlashLightView;

  public TakePhotoActivity_ViewBinding(final TakePhotoActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup requires the view to exist with the given type; the quoted text names the field
    // in the error raised otherwise.
    target.rlRoot = Utils.findRequiredViewAsType(source, R.id.a_take_photo_rl_root, "field 'rlRoot'", RelativeLayout.class);
    target.vToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'vToolbar'", Toolbar.class);
    target.llToolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbarTitleContainer, "field 'llToolbarTitle'", LinearLayout.class);
    target.tvToolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbarTitle, "field 'tvToolbarTitle'", TextView.class);
    target.vCameraPreview = Utils.findRequiredViewAsType(source, R.id.a_take_photo_cp, "field 'vCameraPreview'", CameraPreview.class);
    target.rlContent = Utils.findRequiredViewAsType(source, R.id.a_take_photo_rl_content, "field 'rlContent'", RelativeLayout.class);
    // Clickable views are found as plain Views, kept in fields for unbind, then cast to their
    // declared type.
    view = Utils.findRequiredView(source, R.id.a_take_photo_rl_take_photo, "field 'rlTakePhoto' and method 'onClickTakePhoto'");
    target.rlTakePhoto = Utils.castView(view, R.id.a_take_photo_rl_take_photo, "field 'rlTakePhoto'", RelativeLayout.class);
    takePhotoView = view;
    // DebouncingOnClickListener drops a click that comes before the previous one has been handled,
    // so a double tap does not start two captures.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickTakePhoto();
      }
    });
    view = Utils.findRequiredView(source, R.id.a_take_photo_rl_flashlight, "field 'rlToggleFlashLight' and method 'onClickToggleFlashLight'");
    target.rlToggleFlashLight = Utils.castView(view, R.id.a_take_photo_rl_flashlight, "field 'rlToggleFlashLight'", RelativeLayout.class);
    toggleFlashLightView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickToggleFlashLight();
      }
    });
  }

  @Override
  public void unbind() {
    TakePhotoActivity target = this.target;
    // target doubles as the bound flag: it is cleared first, so a second unbind throws instead of
    // touching fields that are already nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rlRoot = null;
    target.vToolbar = null;
    target.llToolbarTitle = null;
    target.tvToolbarTitle = null;
    target.vCameraPreview = null;
    target.rlContent = null;
    target.rlTakePhoto = null;
    target.rlToggleFlashLight = null;

    // Listeners are removed through the stored views because the target's view fields were nulled
    // above.
    takePhotoView.setOnClickListener(null);
    takePhotoView = null;
    toggleFlashLightView.setOnClickListener(null);
    toggleFlashLightView = null;
  }
}
