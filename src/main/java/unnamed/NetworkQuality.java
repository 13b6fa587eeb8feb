package unnamed;

/**
 * Grade of the measured download bandwidth, as QualityMonitor reports it. UNKNOWN until enough
 * samples have been taken.
 */
public enum NetworkQuality
{
    /**
     * Below 150 kbit/s.
     */
    POOR,
    /**
     * 150 to 550 kbit/s.
     */
    MODERATE,
    /**
     * 550 to 2000 kbit/s.
     */
    GOOD,
    /**
     * 2000 kbit/s and more.
     */
    EXCELLENT,
    UNKNOWN
}
