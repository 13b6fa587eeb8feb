package unnamed;

import android.net.TrafficStats;
import android.os.Process;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Measures the bytes this app receives while a download runs and feeds them to QualityMonitor as
 * bandwidth samples. show() starts sampling (every SAMPLE_INTERVAL_MS), hide() takes a last
 * sample and stops. Calls nest: sampling stops when every show() has had its hide().
 */
public class ProgressTracker
{
    private static final long SAMPLE_INTERVAL_MS = 1000;

    private static ProgressTracker instance = null;

    private final QualityMonitor monitor;
    private Timer timer = null;
    private int showCount = 0;
    private long lastBytes = -1;
    private long lastTime = 0;

    private ProgressTracker(QualityMonitor monitor)
    {
        this.monitor = monitor;
    }

    public static synchronized ProgressTracker getInstance()
    {
        if (instance == null)
            instance = new ProgressTracker(QualityMonitor.getInstance());
        return instance;
    }

    public synchronized void show()
    {
        if (showCount++ > 0)
            return;

        lastBytes = receivedBytes();
        lastTime = System.currentTimeMillis();

        timer = new Timer("ProgressTracker", true);
        timer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                sample();
            }
        }, SAMPLE_INTERVAL_MS, SAMPLE_INTERVAL_MS);
    }

    public synchronized void hide()
    {
        if (showCount == 0)
            return;
        if (--showCount > 0)
            return;

        sample();

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        lastBytes = -1;
    }

    public synchronized boolean isShowing()
    {
        return showCount > 0;
    }

    private synchronized void sample()
    {
        long bytes = receivedBytes();
        long now = System.currentTimeMillis();

        // Counters unsupported on this device: nothing to measure.
        if (bytes < 0 || lastBytes < 0) {
            lastBytes = bytes;
            lastTime = now;
            return;
        }

        monitor.addSample(bytes - lastBytes, now - lastTime);
        lastBytes = bytes;
        lastTime = now;
    }

    /**
     * Bytes received by this app, or by the whole device where per-app counters are not
     * supported; -1 when neither is.
     */
    private static long receivedBytes()
    {
        long bytes = TrafficStats.getUidRxBytes(Process.myUid());
        if (bytes == TrafficStats.UNSUPPORTED)
            bytes = TrafficStats.getTotalRxBytes();
        return (bytes == TrafficStats.UNSUPPORTED) ? -1 : bytes;
    }
}
