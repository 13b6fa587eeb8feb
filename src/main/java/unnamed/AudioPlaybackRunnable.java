/*
 * Runs on its own thread until stop() or a failure. The AudioTrack lives only inside run(), and
 * the finally block stops and releases it on any way out, including when the output could not be
 * opened.
 */
package unnamed;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.mivetor.anchor.media.AudioSession;

/**
 * Takes the received audio frames from the session's queue, decrypts and decodes each with the
 * session's native decoder and plays the PCM on the voice-call stream. A listener, when given,
 * also gets every played frame. takeFrame blocks, so stop() interrupts the thread that runs this.
 */
public class AudioPlaybackRunnable implements Runnable
{
    private final String logTag = getClass().getSimpleName();
    private final Logger logger = new AndroidLogger();

    private final AudioSession session;
    private final AudioFrameListener frameListener;
    private volatile boolean running = true;
    /**
     * Set at the start of run() and cleared in its finally block. It is volatile because stop()
     * reads it from another thread.
     */
    private volatile Thread runner = null;

    public AudioPlaybackRunnable(AudioSession session, AudioFrameListener frameListener)
    {
        this.session = session;
        this.frameListener = frameListener;
    }

    @Override
    public void run()
    {
        runner = Thread.currentThread();

        int sampleRate = AudioCaptureRunnable.SAMPLE_RATE;
        int minBuffer = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track = null;

        try
        {
            // Playback uses the capture format, 16000 Hz mono 16-bit. The buffer holds at least
            // four 20 ms frames: 320 samples × 2 bytes × 4 = 2560 bytes.
            track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, AudioCaptureRunnable.FRAME_SAMPLES * 2 * 4), AudioTrack.MODE_STREAM);

            if (track.getState() != AudioTrack.STATE_INITIALIZED)
            {
                logger.warning(logTag, "Audio output could not be opened");
                return;
            }

            track.play();

            while (running)
            {
                // null means the wait was interrupted: stop() was called.
                byte[] frame = session.takeFrame();
                // The check on running drops a frame that takeFrame returned after stop() had
                // already been called.
                if (frame == null || !running)
                    break;

                short[] pcm = AudioSession.DecryptAndDecodeAudio(session.decoderHandle, frame, frame.length);
                // A failed or empty decode skips only that frame; playback goes on.
                if (pcm == null || pcm.length == 0)
                    continue;

                track.write(pcm, 0, pcm.length);

                if (frameListener != null)
                {
                    // A fresh int array is built for each frame and is not reused afterwards. The
                    // listener receives it together with the rate 16000 and one channel.
                    int[] samples = new int[pcm.length];
                    for (int i = 0; i < pcm.length; i++)
                        samples[i] = pcm[i];
                    frameListener.onAudioFrame(samples, sampleRate, 1);
                }
            }
        }
        catch (RuntimeException e)
        {
            logger.warning(logTag, "Audio playback ended: " + e);
        }
        finally
        {
            if (track != null)
            {
                try
                {
                    // AudioTrack.stop() throws IllegalStateException on a track that was not
                    // properly initialized. It is ignored so that release() still runs.
                    track.stop();
                }
                catch (IllegalStateException ignored)
                {
                }
                track.release();
            }
            runner = null;
        }
    }

    public void stop()
    {
        running = false;
        // Read once into a local, because run() may clear runner between the null check and the
        // interrupt.
        Thread thread = runner;
        if (thread != null)
            thread.interrupt();
    }
}
