package com.mivetor.anchor.media;

import com.mivetor.anchor.network.MediaTransmitter;
import com.mivetor.anchor.network.RtpTransport;
import com.mivetor.anchor.security.KeyManager;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

import unnamed.AudioCaptureRunnable;
import unnamed.AudioFrameListener;
import unnamed.AudioPlaybackRunnable;
import unnamed.ComponentHolder;

/**
 * Holds the encoded audio frame queue and the native encoder and decoder handles. Each stop method
 * waits for its thread before tearing down the handle that thread uses.
 */
public class AudioSession
{

    /**
     * Native encoding/encryption function
     */
    public static native byte[] EncodeAndEncryptAudio(Object encoderHandle, short[]
            rawAudio, int with);

    /**
     * Native decryption/decoding function
     */
    public static native short[] DecryptAndDecodeAudio(Object decoderHandle, byte[]
            encodedRawAudio, int with);

    /**
     * Native encoder/encrypter tear down function
     *
     * @param encoderHandle encoder/encrypter instance handle
     */
    public static native void TearDownAudioEncoderEncrypter(Object encoderHandle);

    /**
     * Native decoder/decrypter tear down function
     *
     * @param decoderHandle decoder/decrypter instance handle
     */
    public static native void TearDownAudioDecrypterDecoder(Object decoderHandle);


    /**
     * The queue that holds audio frames.
     */
    public ArrayBlockingQueue<byte[]> audioQueue;

    /**
     * Encoder handle
     */
    public Object encoderHandle;


    /**
     * Decoder handle
     */
    public Object decoderHandle;


    KeyManager keyManager;

    MediaTransmitter networkClient;

    /**
     * Audio capture runnable
     */
    private AudioCaptureRunnable encodeRunnable;

    /**
     * Audio playback runnable
     */
    private AudioPlaybackRunnable decodeRunnable;

    /**
     * Encoder thread
     */
    private Thread encodeThread;


    /**
     * Decoder thread
     */
    private Thread decodeThread;

    /**
     * Received frames waiting for playback: one second of 20 ms frames.
     */
    private static final int QUEUE_FRAMES = 50;

    public AudioSession()
    {
        // Injection fills keyManager and networkClient.
        ComponentHolder.INSTANCE.getComponent().inject(this);
    }

    /**
     * Starts the call's audio: the microphone is encoded and sent through transport, and the
     * frames that arrive are decoded and played (and handed to frameListener, which may be null).
     * Both handles carry the key the call's MIKEY exchange established.
     */
    public synchronized void start(RtpTransport transport, AudioFrameListener frameListener)
    {
        audioQueue = new ArrayBlockingQueue<byte[]>(QUEUE_FRAMES);
        encoderHandle = createHandle();
        decoderHandle = createHandle();

        networkClient.startAudio(transport, this);

        encodeRunnable = new AudioCaptureRunnable(this, transport);
        encodeThread = new Thread(encodeRunnable, "AudioCapture");
        encodeThread.start();

        decodeRunnable = new AudioPlaybackRunnable(this, frameListener);
        decodeThread = new Thread(decodeRunnable, "AudioPlayback");
        decodeThread.start();
    }

    /**
     * A native session buffer keyed for the call.
     */
    private Object createHandle()
    {
        ByteBuffer handle = ByteBuffer.allocateDirect(256);
        keyManager.setKey(KeyManager.WrapperType.AUDIO_VIDEO, handle);
        return handle;
    }

    /**
     * offer never blocks: when the queue is full the frame is dropped and the loop moves on. A
     * null array or a null element throws NullPointerException.
     */
    public synchronized void enqueueFrames(final byte[][] nalUnits)
    {

        for (int i = 0; i < nalUnits.length; i++)
        {
            audioQueue.offer(nalUnits[i]);
        }

    }

    // not synchronized: blocking here while holding the lock would keep enqueueFrames out
    public byte[] takeFrame()
    {

        byte[] frame = null;

        try
        {
            // Blocks until a frame arrives. On interrupt the method returns null, so callers must
            // treat null as "stopped".
            frame = audioQueue.take();

        }
        catch (InterruptedException e)
        {
            // ignore
        }

        return frame;

    }

    public MediaTransmitter getNetworkClient()
    {
        return networkClient;
    }

    public void stopEncoding()
    {
        networkClient.disableAudioTransmission();

        try
        {


            // stop encoder
            if (encodeRunnable != null)
            {
                encodeRunnable.stop();
            }

            // A null encodeThread throws NullPointerException here, and the catch below absorbs
            // it, so the native teardown still runs.
            encodeThread.join();


        }
        catch (Exception e)
        {
            // ignore
        }

        // terminate encryption/encoding
        TearDownAudioEncoderEncrypter(encoderHandle);

    }

    public void stopDecoding()
    {
        // stop playback
        if (decodeRunnable != null)
        {
            decodeRunnable.stop();
        }

        try
        {
            // The thread is joined before the decoder handle is torn down so playback no longer
            // uses the handle when it is released.
            decodeThread.join();
        }
        catch (InterruptedException e)
        {
            // ignore
        }

        // tear down decryption/decoding
        TearDownAudioDecrypterDecoder(decoderHandle);

        networkClient.stopAudio();

        audioQueue.clear();
        // From here on, enqueueFrames and takeFrame throw NullPointerException until a new queue
        // is assigned.
        audioQueue = null;

    }

}
