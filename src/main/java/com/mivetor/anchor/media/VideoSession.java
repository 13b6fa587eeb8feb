package com.mivetor.anchor.media;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;

import com.mivetor.anchor.network.MediaTransmitter;
import com.mivetor.anchor.network.RtpTransport;
import com.mivetor.anchor.security.KeyManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import unnamed.AudioFrameListener;
import unnamed.ComponentHolder;
import unnamed.AndroidLogger;
import unnamed.Logger;
import unnamed.VideoDecodeRunnable;
import unnamed.VideoNalRunnable;
import unnamed.VideoRenderRunnable;

/**
 * Feeds NAL units into a bounded queue for the decode thread. It owns native decrypter and
 * encrypter buffers that must outlive every thread that uses them.
 */
public class VideoSession
{

    /**
     * Native decoding/decryption function - no return value
     */
    public static native void DecryptDecodeByteArray(ByteBuffer decrypterBuffer, byte[]
            nalBuffer, int nalLength);

    /**
     * Native method returning the decoded frame
     */
    public static native byte[] GetDecodedFrame(ByteBuffer decodedBufferPointer);

    /**
     * Native method for checking if a frame is available for display.
     */
    public static native boolean GetFrameReady(ByteBuffer decrypterBuffer);

    /**
     * Native method for closing decoder
     *
     * @param decrypterBuffer DirectByteBuffer pointing to the decoder/decrypter instance
     */
    public static native void DestroyDecrypterDecoder(ByteBuffer decrypterBuffer);

    /**
     * Native method for closing encoder
     *
     * @param encrypterBuffer DirectByteBuffer pointing to the encoder/encrypter instance
     */
    public static native void DestroyEncrypterEncoderExtractor(ByteBuffer encrypterBuffer);



    KeyManager keyManager;

    MediaTransmitter networkClient;
    private final String logTag = getClass().getSimpleName();
    private final Logger logger;
    /**
     * Buffer that stores the address of our native internal object
     */
    private ByteBuffer decrypterBuffer;

    /**
     * Buffer that stores the address of the encoder
     */
    private ByteBuffer encrypterBuffer;


    /**
     * Runnable for pulling NAL Units from the network layer
     */
    private VideoNalRunnable nalRunnable;

    /**
     * Runnable for handling NAL Units
     */
    private AudioFrameListener frameRunnable;

    /**
     * Concurrent Queue for Nal Units
     */
    private ArrayBlockingQueue<byte[]> nalQueue;

    /**
     * Decode and decrypt input and process it
     */
    private VideoDecodeRunnable decodeRunnable;


    /** Thread for decoding and decrypting */
    private Thread decodeAndDecryptThread;

    /**
     * Display video
     */
    private VideoRenderRunnable displayRunnable;


    /** Thread for display */
    private Thread displayThread;


    /** Thread which processes NAL units */
    private Thread nalThread;


    /** Index of last pushed NAL */
    private long lastPushedIndex;


    public VideoSession()
    {

        logger = new AndroidLogger();

        decrypterBuffer = null;
        encrypterBuffer = null;
        nalRunnable = null;
        frameRunnable = null;
        nalQueue = null;
        decodeRunnable = null;
        decodeAndDecryptThread = null;
        displayRunnable = null;
        displayThread = null;
        nalThread = null;
        lastPushedIndex = -1;


        // Injection fills networkClient and keyManager. It must run before the next line, which
        // dereferences networkClient.
        ComponentHolder.INSTANCE.getComponent().inject(this);

        networkClient.setVideoSession(this);

    }

    /**
     * Received NAL units waiting for the decoder, and our encoded frames waiting to be sent.
     */
    private static final int QUEUE_UNITS = 100;

    /**
     * Size of the decoded remote frames (QCIF, landscape), as the renderer expects them.
     */
    private static final int FRAME_WIDTH = 176;
    private static final int FRAME_HEIGHT = 144;

    /**
     * Our encoded video, sent by nalRunnable. There is no native encoder here: what is queued is
     * sent as it is.
     */
    private ArrayBlockingQueue<byte[]> encodedQueue;

    /**
     * The call's video transport, for sending.
     */
    private RtpTransport transport;

    /**
     * Our camera, while our video is sent.
     */
    private Camera camera;

    /**
     * Starts receiving the call's video through transport: NAL units are decrypted and decoded
     * and the frames drawn on surface (which may be null). Sending starts with
     * startNalProcessing.
     */
    public synchronized void start(RtpTransport transport, Surface surface)
    {
        this.transport = transport;
        nalQueue = new ArrayBlockingQueue<byte[]>(QUEUE_UNITS);
        encodedQueue = new ArrayBlockingQueue<byte[]>(QUEUE_UNITS);
        decrypterBuffer = createBuffer();
        encrypterBuffer = createBuffer();

        networkClient.startVideo(transport);

        decodeRunnable = new VideoDecodeRunnable(this, decrypterBuffer);
        decodeAndDecryptThread = new Thread(decodeRunnable, "VideoDecode");
        decodeAndDecryptThread.start();

        displayRunnable = new VideoRenderRunnable(decrypterBuffer, surface, FRAME_WIDTH, FRAME_HEIGHT);
        displayThread = new Thread(displayRunnable, "VideoRender");
        displayThread.start();
    }

    /**
     * Starts sending our video: what queueEncodedFrame gets goes out from now on.
     */
    public synchronized void startNalProcessing()
    {
        if (nalThread != null && nalThread.isAlive())
            return;

        networkClient.enableVideoTransmission();
        nalRunnable = new VideoNalRunnable(encodedQueue, transport);
        nalThread = new Thread(nalRunnable, "VideoNal");
        nalThread.start();
        startCamera();
    }

    /**
     * The camera's preview frames, of the size the other side draws, are our video. There is no
     * native encoder: each frame is queued as it is.
     */
    private void startCamera()
    {
        try
        {
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(FRAME_WIDTH, FRAME_HEIGHT);
            camera.setParameters(parameters);
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.setPreviewCallback(new Camera.PreviewCallback()
            {
                @Override
                public void onPreviewFrame(byte[] data, Camera source)
                {
                    queueEncodedFrame(data);
                }
            });
            camera.startPreview();
        }
        catch (Exception e)
        {
            logger.warning(logTag, "Camera could not be started: " + e);
            stopCamera();
        }
    }

    private synchronized void stopCamera()
    {
        if (camera != null)
        {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * One encoded frame of our camera for sending; dropped when the queue is full.
     */
    public void queueEncodedFrame(byte[] frame)
    {
        ArrayBlockingQueue<byte[]> queue = encodedQueue;
        if (queue != null)
            queue.offer(frame);
    }

    /**
     * When the last remote frame was drawn, in System.currentTimeMillis() terms; 0 before the
     * first.
     */
    public long getLastFrameMillis()
    {
        VideoRenderRunnable display = displayRunnable;
        return (display == null) ? 0 : display.getLastFrameMillis();
    }

    /**
     * A native session buffer. It gets no key: there is no native video encoder/encrypter, so
     * the NAL units travel as they are and must reach the decoder as they are.
     */
    private ByteBuffer createBuffer()
    {
        return ByteBuffer.allocateDirect(256);
    }

    /**
     * Pull in NAL units into the internal pipeline.
     *
     * @param nalUnit   NAL units without the synchronization bytes.
     * @param timeStamp sequence index of each NAL unit
     */
    public void pushNalUnits(final byte[][] nalUnit, final int[] timeStamp) {


        // nalUnit and timeStamp are parallel arrays of the same length, and every unit needs at
        // least one byte.
        for (int i = 0; i < nalUnit.length; i++)
        {

            // Stops the whole batch, so the remaining units of this call are dropped, not
            // deferred.
            if (!networkClient.isVideoReady())
            {
                // get out if transmission is not ready
                logger.warning(logTag, "Transmission Not Ready");
                break;
            }

            // Low five bits of the first header byte give the unit type, e.g. 0x65 & 0x1f = 5.
            int type = nalUnit[i][0] & 0x1f;
            int indexOfNal = timeStamp[i];

            // A type 20 unit passes only when its index is exactly one past the last pushed one.
            // With the initial -1, only index 0 passes.
            if (type == 20 && lastPushedIndex != indexOfNal - 1)
            {
               // type 20 units are skipped unless they follow the last pushed one
                continue;
            }

            // offer fails only when the queue is full. That triggers the backlog trim below.
            if (!nalQueue.offer(nalUnit[i]))
            {
                // queue is full, clear it

                /**
                 * Algorithm for managing the queue so it sends from a good frame.
                 * This algorithm clears the backlog (or coming backlog) so it starts
                 * sending from a key frame in current GOP.
                 *
                 */


                // clear queue
                final List<byte[]> backlog = new ArrayList<>();
                // Empties the queue in one step. Frames taken by pollFrame in the meantime are
                // simply not in the backlog.
                nalQueue.drainTo(backlog);

                // set mark to iterate from last element
                int mark= -1;

                // set index to iterate to the mark
                int index = backlog.size() - 1;

                // iterate backwards until we stumble on a key frame
                while (index >= 0)
                {
                    // Scanning from the end finds the latest type 8 unit in the backlog.
                    if ((backlog.get(index)[0] & 0x1f) == 8)
                    {
                        // we found a key frame
                        mark = index;
                        break;
                    }
                    --index;
                }

                // if mark is positioned after the middle of the queue
                if (mark > (backlog.size() / 2))
                {
                    // only fill the queue if we passed the middle of the backlog
                    // and mark is somewhere in it

                    index = mark;

                    // Keeps only the tail from mark onward, and only if mark lies past the middle.
                    // Example: a backlog of 10 with mark 7 (greater than 5) re-queues units 7, 8
                    // and 9. With mark 5, or -1 when none was found, the whole backlog is dropped.
                    while (index < backlog.size())
                    {
                        nalQueue.offer(backlog.get(index));
                        ++index;
                    }
                }
                else
                {
                    // After a full drop, the next type 20 unit is accepted only at index 1.
                    lastPushedIndex = 0;
                }

                logger.warning(logTag, "Cleared NAL Queue");

                // Repeated because lastPushedIndex may have just been reset to 0.
                if (type == 20 && lastPushedIndex != indexOfNal - 1)
                {
                    // type 20 units are skipped unless they follow the last pushed one
                    continue;
                }

                // add it back in again
                if (nalQueue.offer(nalUnit[i]))
                {
                    logger.verbose(logTag, "Pushed NAL in");
                    // lastPushedIndex advances only on a successful offer. If this retry fails
                    // too, the unit is dropped without a log entry.
                    lastPushedIndex = indexOfNal;

                }

            }
            else
            {
                logger.verbose(logTag, "Pushed NAL in");
                lastPushedIndex = indexOfNal;
            }

        }

    }

    /**
     * Method for polling frame from the queue.
     * @return Next frame
     * @throws InterruptedException Interruption
     */
    public byte[] pollFrame() throws InterruptedException {

        // Waits at most 5 ms and returns null on timeout. Throws NullPointerException after
        // release() has cleared the queue.
        return nalQueue.poll(5, TimeUnit.MILLISECONDS);

    }

    /**
     * Stop the reception of NAL units by this class
     */
    public void stopNalProcessing()
    {

        // stop network runnable
        stopCamera();
        nalRunnable.stop();

        networkClient.disableVideoTransmission();

        // wait until nal reception queue stops
        while (nalThread != null && nalThread.isAlive())
        {
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                // ignore
            }
        }

    }


    /**
     * Releases all used resources
     * by the Video Session object
     */
    public void release() {

        // Each runnable is stopped and its thread joined before the native buffers are destroyed,
        // so no thread touches them afterwards.
        if (nalThread != null && nalThread.isAlive())
            stopNalProcessing();

        decodeRunnable.stop();

        try
        {
            logger.warning(logTag, "Waiting for decodeAndDecryptRunnable thread to terminate");
            decodeAndDecryptThread.join();
        }
        catch (InterruptedException e)
        {
            // ignore
        }

        displayRunnable.stop();

        try
        {
            logger.warning(logTag, "Waiting for displayVideoThread thread to terminate");
            displayThread.join();
        }
        catch (InterruptedException e)
        {
            // ignore
        }

        // tear down decrypter & decoder
        DestroyDecrypterDecoder(decrypterBuffer);

        // tear down encrypter & encoder
        DestroyEncrypterEncoderExtractor(encrypterBuffer);


        networkClient.stopVideo();


        nalQueue.clear();
        // After release, pushNalUnits and pollFrame throw NullPointerException.
        nalQueue = null;

        decodeRunnable = null;
        displayRunnable = null;
        frameRunnable = null;
        nalRunnable = null;

    }

}
