/*
 * Shows a live camera preview on a SurfaceView, holding one Camera and an AutoFocusManager.
 * attachCamera stores the camera, sets its display orientation and registers this view as the
 * holder's callback, so surface creation, change and destruction start, restart or stop the
 * preview. startPreview and stopPreview own the autofocus manager's lifecycle: the first start
 * builds it and a stop discards it. Flash toggling reads and writes Camera.Parameters through
 * findSupportedValue, pausing autofocus around the change. The camera, holder, manager and flash
 * flag are shared by all these paths.
 */
package com.mivetor.anchor.views.widgets;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import unnamed.AutoFocusManager;
import unnamed.CameraHelper;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private static final String logTag = CameraPreview.class.getSimpleName();

	/**
	 * Last flash state this view requested; setFlashLight compares against it so repeated requests
	 * for the same state do nothing.
	 */
	private boolean flashOn;

	private AutoFocusManager autoFocusManager;

	private Context context;

	private SurfaceHolder surfaceHolder;
	private Camera camera;
	/**
	 * Read only inside attachCamera, so enableMirroring must be called before attachCamera to
	 * affect the orientation.
	 */
	private boolean mirrored = false;

	public CameraPreview(Context context) {
		super(context);
		this.context = context;
		flashOn = false;
	}

	public CameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		flashOn = false;
	}

	/**
	 * Camera is only ever assigned here, together with surfaceHolder, so any later non-null camera
	 * check also guarantees surfaceHolder is set. The orientation from CameraHelper is applied
	 * before the first startPreview.
	 */
	public void attachCamera(Camera camera, final int cameraId) {
		this.camera = camera;
		int orientation = CameraHelper.getDisplayOrientation(getContext(), cameraId, mirrored);
		this.camera.setDisplayOrientation(orientation);
		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		startPreview();
	}

	/**
	 * Stops the preview, which also discards the autofocus manager, then drops the reference. The
	 * Camera object is not released here, so the caller still has to release it.
	 */
	public void releaseCamera() {
		if (camera != null) {
			stopPreview();
			camera = null;
		}
	}

	/**
	 * Does nothing until a camera is attached and the holder has a surface; surfaceCreated calls
	 * it again once the surface exists. Any exception is swallowed and leaves the preview off.
	 */
	public void startPreview() {
		if(camera != null && surfaceHolder.getSurface() != null) {
			try {
				camera.setPreviewDisplay(surfaceHolder);
				camera.startPreview();
				// A manager is built on the first start or after stopPreview cleared it; otherwise
				// the existing one is stopped and started again.
				if(this.autoFocusManager == null) {
					this.autoFocusManager = new AutoFocusManager(context, camera);
				} else {
					autoFocusManager.stop();
					autoFocusManager.start();
				}
			} catch(Exception e) {
				// Do nothing. If the surface has already been released, camera.setPreviewDisplay() will throw an IOException.
			}
		}
	}

	/**
	 * Clears the autofocus manager before stopping the camera so the next startPreview constructs
	 * a fresh one. Exceptions from stopPreview are ignored.
	 */
	public void stopPreview() {
		if(this.autoFocusManager != null) {
			autoFocusManager.stop();
			autoFocusManager = null;
		}
		if(camera != null) {
			try {
				camera.stopPreview();
			} catch(Exception e) {

			}
		}
	}

	public void enableMirroring() {
		mirrored = true;
	}

	public boolean isMirrored() { 
		return mirrored; 
	}

	/**
	 * Both methods are synchronized on this view, so concurrent toggles see a consistent flashOn.
	 */
	public synchronized void toggleFlash() {
		this.setFlashLight(!flashOn);
	}

	private synchronized void setFlashLight(boolean flashLightOn) {
		if(camera != null && flashLightOn != flashOn) {
			if(autoFocusManager != null) {
				autoFocusManager.stop();
			}
			Camera.Parameters parameters = camera.getParameters();
			List<String> modes = parameters.getSupportedFlashModes();
			String flashMode;
			// Torch is preferred and plain "on" is the fallback. flashOn is updated even when no
			// supported mode matches, so the next toggle asks for the opposite state.
			if (flashLightOn) {
				flashMode = findSupportedValue("flash mode", modes, Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_ON);
				flashOn = true;
			}
			else {
				flashMode = findSupportedValue("flash mode", modes, Camera.Parameters.FLASH_MODE_OFF);
				flashOn = false;
			}
			// A null mode means the camera offered none of the requested values, and the
			// parameters are left untouched.
			if(flashMode != null) {
				if (flashMode.equals(parameters.getFlashMode())) {
					Log.i(logTag, "Flash mode already set to " + flashMode);
				} else {
					Log.i(logTag, "Setting flash mode to " + flashMode);
					parameters.setFlashMode(flashMode);
					camera.setParameters(parameters);
				}
			}
			if(autoFocusManager != null) {
				autoFocusManager.start();
			}
		}
	}

	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		// The Surface has been created, now tell the camera where to draw
		// the preview.
		startPreview();
	}

	@Override
	public void surfaceChanged(final SurfaceHolder holder, final int format, final int w, final int h) {
		// The surface has changed, so restart the camera preview.
		stopPreview();
		// stopPreview nulls the autofocus manager, so this restart builds a new one against the
		// changed surface.
		startPreview();
	}

	@Override
	public void surfaceDestroyed(final SurfaceHolder holder) {
		// Surface will be destroyed when we return, so stop the preview.
		stopPreview();
	}

	/**
	 * Returns the first desired value, in argument order, that appears in availableValues. For
	 * example, desired [torch, on] with supported [off, on] gives "on". A null collection or no
	 * match gives null.
	 */
	public static String findSupportedValue(String settingTitle, Collection<String> availableValues, String... desiredValues) {
		Log.i(logTag, "Requesting " + settingTitle + " value from among: " + Arrays.toString(desiredValues));
		Log.i(logTag, "Supported " + settingTitle + " values: " + availableValues);
		if (availableValues != null) {
			for (String desiredValue : desiredValues) {
				if (availableValues.contains(desiredValue)) {
					Log.i(logTag, "Can set " + settingTitle + " to: " + desiredValue);
					return desiredValue;
				}
			}
		}
		Log.i(logTag, "No supported values match");
		return null;
	}

	/**
	 * Returns null when no camera is attached.
	 */
	public Camera.Parameters getCameraParameters() {
		if(camera != null) {
			return camera.getParameters();
		}
		return null;
	}
}
