package unnamed;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;

/**
 * Keeps the camera focusing while the preview runs: after each focus pass the next one is asked
 * for two seconds later. It starts on construction. Cameras whose focus mode is neither auto nor
 * macro focus by themselves, and are left alone.
 */
public class AutoFocusManager implements Camera.AutoFocusCallback
{
    private static final String tag = AutoFocusManager.class.getSimpleName();
    private static final long AUTO_FOCUS_INTERVAL_MS = 2000L;

    private final Logger logger = new AndroidLogger();
    private final Camera camera;
    private final boolean useAutoFocus;
    private final Handler handler;

    private boolean stopped;
    private boolean focusing;

    private final Runnable focusRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            autoFocusAgain();
        }
    };

    public AutoFocusManager(Context context, Camera camera)
    {
        this.camera = camera;
        this.handler = new Handler(context.getMainLooper());

        String focusMode = camera.getParameters().getFocusMode();
        useAutoFocus = Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode)
                || Camera.Parameters.FOCUS_MODE_MACRO.equals(focusMode);
        start();
    }

    @Override
    public synchronized void onAutoFocus(boolean success, Camera theCamera)
    {
        focusing = false;
        if (!stopped)
        {
            handler.postDelayed(focusRunnable, AUTO_FOCUS_INTERVAL_MS);
        }
    }

    public synchronized void start()
    {
        stopped = false;
        autoFocusAgain();
    }

    public synchronized void stop()
    {
        stopped = true;
        handler.removeCallbacks(focusRunnable);
        if (useAutoFocus)
        {
            try
            {
                camera.cancelAutoFocus();
            }
            catch (RuntimeException e)
            {
                logger.warning(tag, "Unexpected exception while cancelling focusing: " + e);
            }
        }
        focusing = false;
    }

    private synchronized void autoFocusAgain()
    {
        if (useAutoFocus && !stopped && !focusing)
        {
            try
            {
                camera.autoFocus(this);
                focusing = true;
            }
            catch (RuntimeException e)
            {
                // The camera may be released or busy; try again after the interval.
                logger.warning(tag, "Unexpected exception while focusing: " + e);
                handler.postDelayed(focusRunnable, AUTO_FOCUS_INTERVAL_MS);
            }
        }
    }
}
