package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;

import com.mivetor.anchor.media.VideoSession;
import com.mivetor.anchor.utils.YuvConverter;

import java.nio.ByteBuffer;

/**
 * Draws the decoded remote video on a Surface. The decoder delivers planar YUV 4:2:0 frames of
 * frameWidth x frameHeight in landscape; each is turned a quarter to portrait, converted to NV21
 * and then to ARGB, and drawn scaled to the whole surface. Runs until stop().
 */
public class VideoRenderRunnable implements Runnable
{
    private static final long IDLE_WAIT_MS = 5;

    private final String logTag = getClass().getSimpleName();
    private final Logger logger = new AndroidLogger();

    private final ByteBuffer decrypterBuffer;
    private final Surface surface;
    private final int frameWidth;
    private final int frameHeight;
    private volatile boolean running = true;
    private volatile long lastFrameMillis = 0;

    public VideoRenderRunnable(ByteBuffer decrypterBuffer, Surface surface, int frameWidth, int frameHeight)
    {
        this.decrypterBuffer = decrypterBuffer;
        this.surface = surface;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    @Override
    public void run()
    {
        // Portrait after the rotation: the frame's height becomes the width.
        int outWidth = frameHeight;
        int outHeight = frameWidth;
        int[] argb = new int[outWidth * outHeight];
        Bitmap bitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);

        try
        {
            while (running)
            {
                if (!VideoSession.GetFrameReady(decrypterBuffer))
                {
                    Thread.sleep(IDLE_WAIT_MS);
                    continue;
                }

                byte[] frame = VideoSession.GetDecodedFrame(decrypterBuffer);
                if (frame == null || frame.length < frameWidth * frameHeight * 3 / 2)
                    continue;

                byte[] rotated = YuvConverter.rotateYuv420(frame, frameWidth, frameHeight);
                byte[] nv21 = YuvConverter.swapChromaPlanes(rotated, outWidth, outHeight);
                YuvConverter.convertNv21ToArgb(argb, nv21, outWidth, outHeight);
                bitmap.setPixels(argb, 0, outWidth, 0, 0, outWidth, outHeight);

                draw(bitmap);
                lastFrameMillis = System.currentTimeMillis();
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        catch (RuntimeException e)
        {
            logger.debug(logTag, "Video rendering ended: " + e);
        }
        finally
        {
            bitmap.recycle();
        }
    }

    private void draw(Bitmap bitmap)
    {
        if (surface == null || !surface.isValid())
            return;

        Canvas canvas = null;
        try
        {
            canvas = surface.lockCanvas(null);
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
        }
        catch (Exception e)
        {
            logger.debug(logTag, "Could not draw a frame: " + e);
        }
        finally
        {
            if (canvas != null)
                surface.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * When the last frame was drawn, in System.currentTimeMillis() terms; 0 before the first.
     */
    public long getLastFrameMillis()
    {
        return lastFrameMillis;
    }

    public void stop()
    {
        running = false;
    }
}
