package unnamed;

/**
 * The payloads of the RTP packets that share one timestamp, in arrival order, with the sequence
 * number of each packet at the same index.
 */
public class MediaFrame
{
    private final byte[][] frames;
    private final int[] sequenceNumbers;
    private final long timestamp;
    private final int payloadType;
    private final boolean marked;

    public MediaFrame(byte[][] frames, int[] sequenceNumbers, long timestamp, int payloadType, boolean marked)
    {
        this.frames = frames;
        this.sequenceNumbers = sequenceNumbers;
        this.timestamp = timestamp;
        this.payloadType = payloadType;
        this.marked = marked;
    }

    public byte[][] getFrames()
    {
        return frames;
    }

    /**
     * RTP sequence numbers, parallel to getFrames().
     */
    public int[] getSequenceNumbers()
    {
        return sequenceNumbers;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public int getPayloadType()
    {
        return payloadType;
    }

    /**
     * True when the last packet of the frame had the marker bit set.
     */
    public boolean isMarked()
    {
        return marked;
    }
}
