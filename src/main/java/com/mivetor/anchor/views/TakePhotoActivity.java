/*
 * A camera screen that holds the back camera while the activity is resumed, shows its preview,
 * takes one JPEG and hands the saved file path back to the caller. onCreate picks the back camera
 * id, or finishes if the device reports no camera. onResume opens the camera and picks a picture
 * size, and onPause releases it. A tap on the shutter area calls takePhoto, whose asynchronous
 * callback saves the bytes in savePhoto and returns RESULT_OK with the path; the flash button
 * toggles flash on the preview.
 */
package com.mivetor.anchor.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivetor.anchor.R;
import com.mivetor.anchor.views.widgets.CameraPreview;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import unnamed.CameraHelper;
import unnamed.LocaleContextWrapper;

public class TakePhotoActivity extends AppCompatActivity {

    //region Constants
    private final static String TAG = TakePhotoActivity.class.getSimpleName();  // For debugging
    /**
     * Bundle key under which the chosen back camera id survives recreation, so onCreate can skip
     * looking it up again.
     */
    private final static String PRE_BACK_CAMERA_ID_KEY = "back_camera_id";
    //endregion //Constants

    //region UI
    @BindView(R.id.a_take_photo_rl_root)
    RelativeLayout rlRoot;
    @BindView(R.id.toolbar)
    Toolbar vToolbar;
    @BindView(R.id.toolbarTitleContainer)
    LinearLayout llToolbarTitle;
    @BindView(R.id.toolbarTitle)
    TextView tvToolbarTitle;
    @BindView(R.id.a_take_photo_cp)
    CameraPreview vCameraPreview;
    @BindView(R.id.a_take_photo_rl_content)
    RelativeLayout rlContent;
    @BindView(R.id.a_take_photo_rl_take_photo)
    RelativeLayout rlTakePhoto;
    @BindView(R.id.a_take_photo_rl_flashlight)
    RelativeLayout rlToggleFlashLight;
    //endregion //UI

    //region Variables
    private Camera.Parameters cameraParameters = null;          // Camera parameters
    private Camera camera;

    /**
     * -1 means no camera has been chosen yet; openBackCamera does nothing while the id stays -1.
     */
    private int backCameraId = -1;                              // Ids for camera.
    private Camera.Size pictureSize = null;                     // Picture size for picture.
    private boolean flashLightOn = false;                       // Flashlight state, off initially.
    //endregion //Variables

    //region Lifecycle Related
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log("onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_take_photo);
        ButterKnife.bind(this);
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays while the
        // camera view is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // This must come after ButterKnife.bind, since initializeViews uses the bound views.
        initializeViews();

        // Restore variables
        if (savedInstanceState != null) {
            log("Restoring data");
            backCameraId = savedInstanceState.getInt(PRE_BACK_CAMERA_ID_KEY, -1);
        }

        // Check for the camera support
        if (!CameraHelper.hasCamera(this) && backCameraId == -1) {
            Toast.makeText(this, getString(R.string.error_device_has_no_camera), Toast.LENGTH_SHORT).show();
            finish();
        } else if (backCameraId == -1) {
            backCameraId = CameraHelper.getBackCameraId(backCameraId);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is replaced by whatever LocaleContextWrapper.wrap returns; this runs
        // before onCreate.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    // Save instance state
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(PRE_BACK_CAMERA_ID_KEY, backCameraId);
    }

    @Override
    protected void onPause() {
        log("onPause()");
        super.onPause();
        // Releasing here frees the camera whenever the screen leaves the foreground; onResume
        // opens it again.
        releaseBackCamera();
    }

    @Override
    protected void onResume() {
        log("onResume()");
        super.onResume();
        openBackCamera();
        // The preview is made visible 33 ms after the open call, and the null check covers the
        // view having been cleared by then.
        vCameraPreview.postDelayed(new Runnable() {
            public void run() {

                // Show the preview shortly after the camera was opened
                if (vCameraPreview != null) {
                    vCameraPreview.setVisibility(View.VISIBLE);
                }
            }
        }, 33);
    }

    @Override
    public void onBackPressed() {
        log("onBackPressed()");

        // The preview is hidden before the default back handling finishes the activity; savePhoto
        // and the toolbar arrow leave through here too.
        vCameraPreview.setVisibility(View.INVISIBLE);

        super.onBackPressed();
    }
    //endregion //Lifecycle Related

    //region ClickListeners

    @OnClick(R.id.a_take_photo_rl_take_photo)
    void onClickTakePhoto() {
        log("onClickTakePhoto()");

        // Only errors thrown while starting the capture land here; saving happens later, in the
        // picture callback, which reports its own errors.
        try {
            takePhoto();
        } catch (Exception ex) {
            Toast.makeText(this, getString(R.string.error_saving_photo), Toast.LENGTH_SHORT).show();
        }
    }

    @OnClick(R.id.a_take_photo_rl_flashlight)
    void onClickToggleFlashLight() {
        log("onClickToggleFlashLight()");

        // flashLightOn is flipped only here, while the flash itself is switched by the preview.
        flashLightOn = !flashLightOn;
        vCameraPreview.toggleFlash();
    }
    //endregion // ClickListeners

    //region Initialization

    /**
     * Initialize our views
     */
    private void initializeViews() {
        log("initializeViews()");

        tvToolbarTitle.setText(getString(R.string.a_take_photo_title));
        vToolbar.setNavigationIcon(R.drawable.ic_va_back_arrow);
        // The toolbar arrow goes through onBackPressed, so the preview is hidden the same way as
        // with the system back key.
        vToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) llToolbarTitle.getLayoutParams();
        // setMargins takes left, top, right and bottom, so only a right margin is set on the title
        // container.
        layoutParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.ob_toolbar_title_margin_horizontal), 0);
        llToolbarTitle.setLayoutParams(layoutParams);

        vCameraPreview.getHolder().setFormat(PixelFormat.TRANSPARENT);
    }

    //endregion // Initialization

    //region Camera Methods

    /**
     * Release any open camera, then open the back camera and pick a picture size.
     * Toasts an error if the camera can't be opened.
     */
    private void openBackCamera() {
        log("openBackCamera()");
        // Releasing first means a repeated open never leaves the previous camera held.
        releaseBackCamera();

        if (backCameraId != -1) {
            try {
                camera = Camera.open(backCameraId);
                vCameraPreview.attachCamera(camera, backCameraId);
                cameraParameters = camera.getParameters();

                List<Camera.Size> pictureSizes = cameraParameters.getSupportedPictureSizes();

                // Get the first pic size with a width of at most 800
                for (int i = 0; i < pictureSizes.size(); i++) {
                    if (pictureSizes.get(i).width == 800) {
                        pictureSize = pictureSizes.get(i);
                        break;
                    } else if (pictureSizes.get(i).width < 800) {
                        pictureSize = pictureSizes.get(i);
                        break;
                    }
                }

                // Fall back to the first listed size, or the current one
                if (pictureSize == null) {
                    if (pictureSizes.size() > 0) {
                        pictureSize = pictureSizes.get(0);
                    } else {
                        pictureSize = cameraParameters.getPictureSize();
                    }
                }

                log("Picture size=" + pictureSize.width + "x" + pictureSize.height);

            } catch (Exception ex) {
                log("Unable to open back camera");
                Toast.makeText(this, getString(R.string.error_unable_to_open_camera), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Detach the camera from the surface view and if we had a camera, release
     * its resources.
     */
    private void releaseBackCamera() {
        log("releaseBackCamera()");

        try {
            if (camera != null) {
                // The preview is detached before the camera is released, and camera is nulled so
                // that takePhoto and later releases skip it.
                vCameraPreview.releaseCamera();

                camera.release();
                camera = null;
            }
        } catch (Exception ex) {
            log("unable to release back camera: " + ex);
        }
    }

    /**
     * Take a snapshot with the back camera. If camera null we just return.
     */
    private void takePhoto() {
        log("takePhoto()");

        if (this.camera != null) {

            // Take the current parameters from the preview
            cameraParameters = vCameraPreview.getCameraParameters();

            if (cameraParameters != null) {
                log("flashMode=" + cameraParameters.getFlashMode());

                cameraParameters.setPictureSize(pictureSize.width, pictureSize.height);

                // Set orientation
                int rotation = CameraHelper.getPictureRotation(this, backCameraId,
                        vCameraPreview.isMirrored());
                cameraParameters.setRotation(rotation);

                camera.setParameters(cameraParameters);
            }

            // No shutter or raw callback is given, only the JPEG one, and it runs after this
            // method has returned.
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    savePhoto(data, camera);
                }
            });
        }
    }

    /**
     * Called when a photo was taken.
     */
    private void savePhoto(final byte[] data, final Camera camera) {
        log("onPhotoTaken()");

        // Try and save the photo
        boolean error = false;
        File dst = CameraHelper.createPhotoFile();

        try {
            FileOutputStream fos = new FileOutputStream(dst);
            // The inner finally closes the stream even when write throws, and any exception from
            // opening, writing or closing sets error.
            try {
                fos.write(data);
            } finally {
                fos.close();
            }
        } catch (Exception ex) {
            log("Error accessing photo output file:" + ex.getMessage());
            error = true;
        }

        // If error notify, else return the photo path
        if (error) {
            Toast.makeText(this, getString(R.string.error_saving_photo), Toast.LENGTH_SHORT).show();

            // The preview is restarted so the user can try again, because android.hardware.Camera
            // stops the preview once a picture is taken.
            vCameraPreview.startPreview();

        } else {

            // Alert gallery that we have an extra picture
            Intent mediaIntent = new Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.parse("file://" + dst.getAbsolutePath());
            mediaIntent.setData(contentUri);
            this.sendBroadcast(mediaIntent);

            String photoFileUri = dst.getAbsolutePath();
            log("Saved photoFireUri=" + photoFileUri);
            setResult(RESULT_OK, new Intent().putExtra(
                    "extra_new_photo_file_uri", photoFileUri));
            // Leaves through onBackPressed, which hides the preview and finishes with the result
            // set above.
            onBackPressed();
        }
    }



    //endregion // Camera Methods

    //region Log Helpers
    private void log(String msg) {
        // Logging is disabled.
    }
    //endregion // Log Helpers

}
