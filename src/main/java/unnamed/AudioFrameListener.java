package unnamed;

/**
 * Receives decoded audio as it is played: PCM samples, one int per sample.
 */
public interface AudioFrameListener
{
    void onAudioFrame(int[] samples, int sampleRate, int channelsNr);
}
