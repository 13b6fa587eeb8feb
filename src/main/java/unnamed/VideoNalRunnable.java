package unnamed;

import com.mivetor.anchor.network.RtpTransport;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Pulls encoded video (H.264 Annex B byte stream chunks, one access unit each) from the encoder's
 * queue, splits each chunk at its start codes into NAL units and sends every unit through the
 * video RTP transport. All units of a chunk share one RTP timestamp on the 90 kHz video clock.
 * Runs until stop().
 */
public class VideoNalRunnable implements Runnable
{
    private static final long VIDEO_CLOCK_RATE = 90000;
    private static final long POLL_WAIT_MS = 10;

    private final String logTag = getClass().getSimpleName();
    private final Logger logger = new AndroidLogger();

    private final BlockingQueue<byte[]> encodedQueue;
    private final RtpTransport transport;
    private volatile boolean running = true;

    public VideoNalRunnable(BlockingQueue<byte[]> encodedQueue, RtpTransport transport)
    {
        this.encodedQueue = encodedQueue;
        this.transport = transport;
    }

    @Override
    public void run()
    {
        long startNanos = System.nanoTime();

        try
        {
            while (running)
            {
                byte[] chunk = encodedQueue.poll(POLL_WAIT_MS, TimeUnit.MILLISECONDS);
                if (chunk == null)
                    continue;

                long timestamp = (System.nanoTime() - startNanos) * VIDEO_CLOCK_RATE / 1000000000L;
                for (byte[] nal : splitNalUnits(chunk))
                    transport.sendPacket(nal, timestamp);
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        catch (RuntimeException e)
        {
            logger.debug(logTag, "NAL sending ended: " + e);
        }
    }

    /**
     * The NAL units of an Annex B chunk without their start codes (00 00 01 or 00 00 00 01). A
     * chunk without a start code is taken as one bare unit.
     */
    static List<byte[]> splitNalUnits(byte[] chunk)
    {
        List<byte[]> units = new ArrayList<>();
        int start = -1;
        int i = 0;

        while (i + 2 < chunk.length)
        {
            if (chunk[i] == 0 && chunk[i + 1] == 0 && chunk[i + 2] == 1)
            {
                if (start >= 0)
                    addUnit(units, chunk, start, i);
                i += 3;
                start = i;
            }
            else
            {
                i++;
            }
        }

        if (start >= 0)
            addUnit(units, chunk, start, chunk.length);
        else if (chunk.length > 0)
            units.add(chunk);

        return units;
    }

    private static void addUnit(List<byte[]> units, byte[] chunk, int from, int to)
    {
        // A four-byte start code leaves one zero at the end of the unit before it.
        while (to > from && chunk[to - 1] == 0)
            to--;
        if (to > from)
        {
            byte[] unit = new byte[to - from];
            System.arraycopy(chunk, from, unit, 0, unit.length);
            units.add(unit);
        }
    }

    public void stop()
    {
        running = false;
    }
}
