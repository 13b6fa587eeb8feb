package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Environment;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers for android.hardware.Camera: finding the back camera, turning preview and
 * picture to match the screen, and naming the file a photo is saved to.
 */
public class CameraHelper
{
    private CameraHelper()
    {
    }

    /**
     * True when the device has a camera facing away from the screen.
     */
    public static boolean hasCamera(Context context)
    {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * The id of the first back-facing camera, or defaultId when there is none.
     */
    public static int getBackCameraId(int defaultId)
    {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++)
        {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
            {
                return id;
            }
        }
        return defaultId;
    }

    /**
     * Degrees to pass to Camera.setDisplayOrientation so the preview stands upright on the current
     * screen rotation. A mirrored preview turns the other way. For example a back camera mounted
     * at 90 degrees on a phone held upright gives 90.
     */
    public static int getDisplayOrientation(Context context, int cameraId, boolean mirrored)
    {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = getScreenRotation(context);

        if (mirrored)
        {
            int result = (info.orientation + degrees) % 360;
            return (360 - result) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Degrees to pass to Camera.Parameters.setRotation so the saved JPEG stands upright on the
     * current screen rotation.
     */
    public static int getPictureRotation(Context context, int cameraId, boolean mirrored)
    {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = getScreenRotation(context);

        if (mirrored)
        {
            return (info.orientation - degrees + 360) % 360;
        }
        return (info.orientation + degrees) % 360;
    }

    /**
     * A new file named after the current time in the app's folder of the shared Pictures
     * directory, e.g. Pictures/Ceerus/IMG_20240131_142501.jpg. Null when the folder can't be made.
     */
    public static File createPhotoFile()
    {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Ceerus");
        if (!dir.exists() && !dir.mkdirs())
        {
            return null;
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(dir, "IMG_" + timeStamp + ".jpg");
    }

    private static int getScreenRotation(Context context)
    {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = (windowManager != null) ? windowManager.getDefaultDisplay().getRotation() : Surface.ROTATION_0;
        switch (rotation)
        {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }
}
