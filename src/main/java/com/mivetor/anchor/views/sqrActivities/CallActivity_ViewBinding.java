/*
 * Wires a CallActivity to its inflated layout. The constructor looks up each required view under
 * the source root, casts it and stores it in the activity's fields. It also attaches click
 * handlers to the four call buttons and a touch handler to the call layout. The button and layout
 * views are kept in this binder's own fields so that unbind can detach their listeners later.
 * unbind may run only once: it clears the activity's view fields and the listeners, and a second
 * call throws.
 */
package com.mivetor.anchor.views.sqrActivities;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivetor.anchor.R;

public class CallActivity_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and nulled by unbind; a null value marks the bindings as already
   * cleared.
   */
  private CallActivity target;

  /**
   * Kept only so unbind can remove the click listener; the activity gets its own typed reference
   * to the same view.
   */
  private View middleButtonView;

  private View leftButtonView;

  private View endButtonView;

  private View rightButtonView;

  /**
   * Has no matching field on the activity and is stored only so unbind can detach the touch
   * listener.
   */
  private View callLayoutView;

  /**
   * Silences lint's warning about setting an OnTouchListener on a view without a performClick
   * path, which the call layout's handler below does.
   */
  @SuppressLint("ClickableViewAccessibility")
  public CallActivity_ViewBinding(final CallActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws an exception naming the field if the id is absent from the layout or the
    // view has another type, so a layout missing any of these views cannot be bound.
    target.contactImage = Utils.findRequiredViewAsType(source, R.id.contactImage, "field 'contactImage'", ImageView.class);
    target.contactName = Utils.findRequiredViewAsType(source, R.id.contactName, "field 'contactName'", TextView.class);
    target.contactNumber = Utils.findRequiredViewAsType(source, R.id.contactNumber, "field 'contactNumber'", TextView.class);
    target.callStatusIcon = Utils.findRequiredViewAsType(source, R.id.callStatusIcon, "field 'callStatusIcon'", ImageView.class);
    target.statusLabel = Utils.findRequiredViewAsType(source, R.id.callStatus, "field 'statusLabel'", TextView.class);
    target.timer = Utils.findRequiredViewAsType(source, R.id.timer, "field 'timer'", Chronometer.class);
    target.remoteVideoSurface = Utils.findRequiredViewAsType(source, R.id.remoteVideoSurface, "field 'remoteVideoSurface'", TextureView.class);
    target.inputCameraSurface = Utils.findRequiredViewAsType(source, R.id.localVideoSurface, "field 'inputCameraSurface'", SurfaceView.class);
    // Views that carry both a field and a handler are fetched untyped first, so the same instance
    // is cast for the field and kept for the listener; the description string only appears in
    // error messages.
    view = Utils.findRequiredView(source, R.id.middleButton, "field 'ivMiddleButton' and method 'executeMiddleButtonBehaviour'");
    target.ivMiddleButton = Utils.castView(view, R.id.middleButton, "field 'ivMiddleButton'", ImageView.class);
    middleButtonView = view;
    // The debouncing listener drops further clicks until it is re-enabled on the main thread, so a
    // rapid double tap on this or any other debounced button runs only one handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.executeMiddleButtonBehaviour();
      }
    });
    view = Utils.findRequiredView(source, R.id.leftButton, "field 'ivLeftButton' and method 'executeLeftButtonBehaviour'");
    target.ivLeftButton = Utils.castView(view, R.id.leftButton, "field 'ivLeftButton'", ImageView.class);
    leftButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.executeLeftButtonBehaviour();
      }
    });
    view = Utils.findRequiredView(source, R.id.endButton, "field 'ivEndButton' and method 'executeEndCallButtonBehaviour'");
    target.ivEndButton = Utils.castView(view, R.id.endButton, "field 'ivEndButton'", ImageView.class);
    endButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.executeEndCallButtonBehaviour();
      }
    });
    view = Utils.findRequiredView(source, R.id.rightButton, "field 'ivRightButton' and method 'executeRightButtonBehaviour'");
    target.ivRightButton = Utils.castView(view, R.id.rightButton, "field 'ivRightButton'", ImageView.class);
    rightButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.executeRightButtonBehaviour();
      }
    });
    view = Utils.findRequiredView(source, R.id.callRelativeLayout, "method 'callLayoutTouch'");
    callLayoutView = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Not debounced, so every touch event reaches callLayoutTouch; its return value decides
        // whether the event is consumed (true) or passed on to the layout's normal handling.
        return target.callLayoutTouch();
      }
    });
  }

  @Override
  public void unbind() {
    CallActivity target = this.target;
    // Copying into a local before nulling this.target makes a second unbind throw instead of
    // silently doing nothing, while the local still lets the fields below be cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this, any activity code that reads these fields gets null rather than a view from the
    // released layout.
    target.contactImage = null;
    target.contactName = null;
    target.contactNumber = null;
    target.callStatusIcon = null;
    target.statusLabel = null;
    target.timer = null;
    target.remoteVideoSurface = null;
    target.inputCameraSurface = null;
    target.ivMiddleButton = null;
    target.ivLeftButton = null;
    target.ivEndButton = null;
    target.ivRightButton = null;

    // The anonymous listeners capture the activity, so removing them breaks the reference from
    // these views back to it.
    middleButtonView.setOnClickListener(null);
    middleButtonView = null;
    leftButtonView.setOnClickListener(null);
    leftButtonView = null;
    endButtonView.setOnClickListener(null);
    endButtonView = null;
    rightButtonView.setOnClickListener(null);
    rightButtonView = null;
    callLayoutView.setOnTouchListener(null);
    callLayoutView = null;
  }
}
