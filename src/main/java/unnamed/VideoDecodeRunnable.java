package unnamed;

import com.mivetor.anchor.media.VideoSession;

import java.nio.ByteBuffer;

/**
 * Polls the session's NAL queue and feeds every unit to the native decrypter/decoder behind
 * decrypterBuffer. Decoded frames are picked up by VideoRenderRunnable. Runs until stop().
 */
public class VideoDecodeRunnable implements Runnable
{
    private final String logTag = getClass().getSimpleName();
    private final Logger logger = new AndroidLogger();

    private final VideoSession session;
    private final ByteBuffer decrypterBuffer;
    private volatile boolean running = true;

    public VideoDecodeRunnable(VideoSession session, ByteBuffer decrypterBuffer)
    {
        this.session = session;
        this.decrypterBuffer = decrypterBuffer;
    }

    @Override
    public void run()
    {
        try
        {
            while (running)
            {
                // Waits at most 5 ms, so stop() is noticed quickly.
                byte[] nal = session.pollFrame();
                if (nal == null || nal.length == 0)
                    continue;

                VideoSession.DecryptDecodeByteArray(decrypterBuffer, nal, nal.length);
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        catch (RuntimeException e)
        {
            // pollFrame throws once the session has been released.
            logger.debug(logTag, "Video decoding ended: " + e);
        }
    }

    public void stop()
    {
        running = false;
    }
}
