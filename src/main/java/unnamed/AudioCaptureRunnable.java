package unnamed;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.mivetor.anchor.media.AudioSession;
import com.mivetor.anchor.network.RtpTransport;

/**
 * Records the microphone in 20 ms frames of 16 kHz mono PCM, encodes and encrypts each frame
 * with the session's native encoder and sends it through the audio RTP transport. The RTP
 * timestamp advances by the number of samples per frame. Runs until stop().
 */
public class AudioCaptureRunnable implements Runnable
{
    public static final int SAMPLE_RATE = 16000;
    public static final int FRAME_SAMPLES = SAMPLE_RATE / 50;

    private final String logTag = getClass().getSimpleName();
    private final Logger logger = new AndroidLogger();

    private final AudioSession session;
    private final RtpTransport transport;
    private volatile boolean running = true;
    private AudioRecord recorder = null;

    public AudioCaptureRunnable(AudioSession session, RtpTransport transport)
    {
        this.session = session;
        this.transport = transport;
    }

    @Override
    public void run()
    {
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        int bufferBytes = Math.max(minBuffer, FRAME_SAMPLES * 2 * 4);

        try
        {
            recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferBytes);

            if (recorder.getState() != AudioRecord.STATE_INITIALIZED)
            {
                logger.warning(logTag, "Microphone could not be opened");
                return;
            }

            recorder.startRecording();

            short[] frame = new short[FRAME_SAMPLES];
            long timestamp = 0;

            while (running)
            {
                int read = 0;
                // A frame is sent only when it is full, so every packet covers the same 20 ms.
                while (running && read < FRAME_SAMPLES)
                {
                    int count = recorder.read(frame, read, FRAME_SAMPLES - read);
                    if (count < 0)
                    {
                        logger.warning(logTag, "Microphone read failed: " + count);
                        running = false;
                        break;
                    }
                    read += count;
                }

                if (!running)
                    break;

                byte[] encoded = AudioSession.EncodeAndEncryptAudio(session.encoderHandle, frame, FRAME_SAMPLES);
                if (encoded != null && encoded.length > 0)
                    transport.sendPacket(encoded, timestamp);

                timestamp += FRAME_SAMPLES;
            }
        }
        catch (RuntimeException e)
        {
            logger.warning(logTag, "Audio capture ended: " + e);
        }
        finally
        {
            release();
        }
    }

    /**
     * Ends the loop after the frame being read.
     */
    public void stop()
    {
        running = false;
    }

    private void release()
    {
        if (recorder != null)
        {
            try
            {
                if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
                    recorder.stop();
            }
            catch (IllegalStateException ignored)
            {
            }
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Returns only the pieces of the client key this class holds, which are none. See
     * ClientKeyProvider.
     */
    public static char[] buildKeyChars() {
        return new char[0];
    }
}
