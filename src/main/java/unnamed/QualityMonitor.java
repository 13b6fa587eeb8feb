package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Grades the download bandwidth from the samples ProgressTracker takes while a download runs. The
 * samples are averaged with an exponential moving average; the grade changes only after the same
 * new grade has been seen for CHANGE_AFTER_SAMPLES samples in a row, and listeners hear of each
 * change.
 */
public class QualityMonitor
{
    public interface Listener
    {
        void onQualityChanged(NetworkQuality quality);
    }

    private static final double POOR_BELOW_KBPS = 150;
    private static final double MODERATE_BELOW_KBPS = 550;
    private static final double GOOD_BELOW_KBPS = 2000;

    /**
     * Weight of the newest sample in the average.
     */
    private static final double SAMPLE_WEIGHT = 0.2;
    private static final int CHANGE_AFTER_SAMPLES = 3;

    /**
     * Samples smaller than this say more about latency than bandwidth and are skipped.
     */
    private static final long MIN_SAMPLE_BYTES = 1024;

    private static QualityMonitor instance = null;

    private final List<Listener> listeners = new ArrayList<>();
    private double averageKbps = -1;
    private NetworkQuality quality = NetworkQuality.UNKNOWN;
    private NetworkQuality candidate = NetworkQuality.UNKNOWN;
    private int candidateCount = 0;

    private QualityMonitor()
    {
    }

    public static synchronized QualityMonitor getInstance()
    {
        if (instance == null)
            instance = new QualityMonitor();
        return instance;
    }

    /**
     * Starts a new measurement: forgets the average, so the grade is UNKNOWN until new samples
     * come in.
     */
    public synchronized void start()
    {
        averageKbps = -1;
        quality = NetworkQuality.UNKNOWN;
        candidate = NetworkQuality.UNKNOWN;
        candidateCount = 0;
    }

    public synchronized void addListener(Listener listener)
    {
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    public synchronized void removeListener(Listener listener)
    {
        listeners.remove(listener);
    }

    public synchronized NetworkQuality getQuality()
    {
        return quality;
    }

    /**
     * Average bandwidth in kbit/s, or -1 before the first sample.
     */
    public synchronized double getAverageKbps()
    {
        return averageKbps;
    }

    /**
     * One sample: bytes received during timeMillis.
     */
    public void addSample(long bytes, long timeMillis)
    {
        List<Listener> toNotify = null;
        NetworkQuality changedTo = null;

        synchronized (this)
        {
            if (timeMillis <= 0 || bytes < MIN_SAMPLE_BYTES)
                return;

            // bytes * 8 bits / ms = kbit/s
            double kbps = bytes * 8.0 / timeMillis;
            averageKbps = (averageKbps < 0) ? kbps : (1 - SAMPLE_WEIGHT) * averageKbps + SAMPLE_WEIGHT * kbps;

            NetworkQuality sampled = grade(averageKbps);
            if (sampled == quality) {
                candidate = quality;
                candidateCount = 0;
                return;
            }

            if (sampled == candidate) {
                candidateCount++;
            } else {
                candidate = sampled;
                candidateCount = 1;
            }

            if (candidateCount >= CHANGE_AFTER_SAMPLES) {
                quality = sampled;
                candidateCount = 0;
                changedTo = quality;
                toNotify = new ArrayList<>(listeners);
            }
        }

        if (toNotify != null) {
            for (Listener listener : toNotify)
                listener.onQualityChanged(changedTo);
        }
    }

    private static NetworkQuality grade(double kbps)
    {
        if (kbps < 0)
            return NetworkQuality.UNKNOWN;
        if (kbps < POOR_BELOW_KBPS)
            return NetworkQuality.POOR;
        if (kbps < MODERATE_BELOW_KBPS)
            return NetworkQuality.MODERATE;
        if (kbps < GOOD_BELOW_KBPS)
            return NetworkQuality.GOOD;
        return NetworkQuality.EXCELLENT;
    }
}
