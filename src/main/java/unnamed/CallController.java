/*
 * Bridges the CallManager and the call screen. It registers itself as the session event listener,
 * turns user actions (dial, answer, decline, hang up, camera) into CallManager calls, and relays
 * session events to the call listener and incoming-call events to the text listener. Media from
 * MediaSessionManager starts in onMediaReady and is stopped by releaseMedia, which most ending
 * events call before notifying the listener. The cameraOn flag makes repeated enableCamera or
 * disableCamera calls do nothing, and callPending and callCancelled record incoming-call state for
 * screens that poll it.
 */
package unnamed;

import android.view.Surface;

import com.mivetor.anchor.media.MediaSessionManager;
import com.mivetor.anchor.sip.CallManager;
import com.mivetor.anchor.sip.exception.SipWrapperException;

import javax.inject.Inject;

/**
 * Controls a voice/video call through the CallManager and forwards the
 * session callbacks to the registered call and text listeners.
 */
public class CallController implements CallListener
{

    public synchronized void setTextListener(TextMessageListener textListener)
    {
        this.textListener = textListener;
    }

    public synchronized void setCallListener(AudioLevelListener callListener)
    {
        this.callListener = callListener;
    }

    private final String tag = getClass().getSimpleName();
    private final Logger logger = new AndroidLogger();

    /**
     * Read by onMediaReady so that a camera enabled before media existed still gets its display
     * started.
     */
    private volatile boolean cameraOn = false;

    private MediaSessionManager mediaController = null;

    private AudioLevelListener callListener = null;
    private TextMessageListener textListener = null;

    /**
     * Audio session of the current call, set in onMediaReady and reset to null by releaseMedia.
     */
    private CallSession session = null;

    /**
     * True from onIncomingCall until the next dial; read through isCallPending.
     */
    private boolean callPending = false;

    // Set when the caller cancels an incoming call; cleared by the next call
    private volatile boolean callCancelled = false;

    // When set, the next dial attempt is skipped and the flag is cleared
    public volatile static boolean skipDial = false;

    @Inject
    CallManager callManager;

    // <editor-fold defaultstate="collapsed" desc="Constructor/Setup/Teardown">
    public CallController()
    {

        // Fills callManager, so it has to run before the listener registration below dereferences
        // it.
        ComponentHolder.INSTANCE.getComponent().inject(this);
        mediaController = new MediaSessionManager();

        // From here on the CallManager delivers session events to this object's CallListener
        // methods.
        callManager.setSipSessionEventListener(this);
    }

    // </editor-fold>

    public void setActivityStarted(boolean started)
    {
        if (callManager != null)
        {
            callManager.setCallActivityStarted(started);
        }
    }

    public synchronized void dial(String number)
    {
        // Both incoming-call flags are cleared before anything else, even when the dial is then
        // skipped.
        callPending = false;
        callCancelled = false;
        // skipDial is static, so one request skips the next dial made by any controller, then
        // resets itself.
        if (skipDial)
        {
            skipDial = false;
            return;
        }

        try
        {
            callManager.makeCall(number);

        } catch (SipWrapperException e)
        {
            // A SipWrapperException is reported as a failed call, which also releases media and
            // tells the listener onError.
            onCallFailed();
        } catch (NullPointerException e)
        {
        }
    }

    public void hangUp()
    {

        try
        {
            // Teardown order is media streams, then the camera display, then the SIP call.
            releaseMedia();
            disableCamera();
            callManager.endCall();
        } catch (NullPointerException e)
        {
        }
    }

    public void answer()
    {
        try
        {
            callManager.acceptCall();
        } catch (NullPointerException e)
        {
        }
    }

    public void decline()
    {
        try
        {
            // Media stops before the rejection; the camera state is left as it is.
            releaseMedia();
            callManager.rejectCall();
        } catch (NullPointerException e)
        {
        }
    }

    public void setVideoSurface(Surface surface)
    {
        callManager.setVideoSurface(surface);
    }

    public void verifyVideoReception()
    {
        // Gives the CallManager the time of the last remote frame seen by the media layer before
        // it runs its reception check.
        callManager.onRemoteVideoFrame(mediaController.getLastVideoFrameMillis());
        callManager.checkVideoReception();
    }

    public void enableCamera()
    {

        // Repeated calls while the camera is on return at once, so the CallManager is told only
        // once.
        if (cameraOn)
        {
            return;
        }

        callManager.setCameraEnabled(true);
        mediaController.startVideoDisplay();

        cameraOn = true;
    }

    public void disableCamera()
    {

        if (!cameraOn)
        {
            return;
        }

        callManager.setCameraEnabled(false);
        mediaController.stopVideoDisplay();

        cameraOn = false;
    }

    // <editor-fold defaultstate="collapsed" desc="Session Callbacks">
    @Override
    public void onCallEstablished()
    {
        // The listener may be unset, so each callback here checks for null before forwarding.
        if (callListener != null)
        {
            callListener.onCallEstablished();
        }

    }

    @Override
    public void onRemoteCameraOn()
    {
        if (callListener != null)
        {
            callListener.onRemoteCameraOn();
        }
    }

    @Override
    public void onRinging()
    {
        if (callListener != null)
        {
            callListener.onRemoteRinging();
        }
    }

    @Override
    public void onBusy()
    {
        if (callListener != null)
        {
            callListener.onRemoteBusy();
        }
    }

    @Override
    public void onCallEnded()
    {
        // Ending events release media first and then notify; ringing, busy, camera and retry
        // events leave media running.
        releaseMedia();
        if (callListener != null)
        {
            callListener.onRemoteHangup();
        }
    }

    @Override
    public void onCallCancelled()
    {
        callCancelled = true;
        releaseMedia();
        if (callListener != null)
        {
            callListener.onCallCancelled();
        }
    }

    @Override
    public void onCallForbidden()
    {
        releaseMedia();
        if (callListener != null)
        {
            callListener.onUnauthorised();
        }
    }

    @Override
    public void onCallFailed()
    {
        releaseMedia();
        if (callListener != null)
        {
            callListener.onError();
        }
    }

    @Override
    public void onRemoteCameraOff()
    {
        if (callListener != null)
        {
            callListener.onRemoteCameraOff();
        }
    }

    @Override
    public void onCalleeUnavailable()
    {
        releaseMedia();
        if (callListener != null)
        {
            callListener.onNoSuchUser();
        }
    }

    @Override
    public void onBadExtension()
    {
        // Media is left running here, and the listener is asked for a fallback retry rather than
        // shown an error.
        if (callListener != null)
        {
            callListener.onRetryCallFallback();
        }
    }

    @Override
    public void onCallTimeout()
    {
        releaseMedia();
        if (callListener != null)
        {
            callListener.onRemoteTimeout();
        }
    }

    @Override
    public void onNotAcceptableHere()
    {
        releaseMedia();
        if (callListener != null)
        {
            callListener.onMikeyUnvalidated();
        }
    }

    @Override
    public void onCallDeclined()
    {
        releaseMedia();
        if (callListener != null)
        {
            callListener.onRemoteRejected();
        }
    }

    @Override
    public void onIceFailed()
    {
        releaseMedia();
        if (callListener != null)
        {
            callListener.onIceOrSipFailed();
        }
    }

    /**
     * The media start on the path ICE chose; the call screen also gets the audio it plays, and our
     * video goes out if the camera is already on.
     */
    @Override
    public synchronized void onMediaReady(CallSession audio, CallSession video)
    {
        // Kept so that releaseMedia can clear it.
        session = audio;
        // The call listener also receives audio frames only when it implements AudioFrameListener;
        // otherwise null is passed.
        mediaController.startAudio(audio, (callListener instanceof AudioFrameListener) ? (AudioFrameListener) callListener : null);
        mediaController.startVideo(video, callManager.getVideoSurface());

        // If enableCamera ran before media were ready, the display is started again now that video
        // has begun.
        if (cameraOn)
        {
            mediaController.startVideoDisplay();
        }
    }

    @Override
    public void onCallIdle()
    {

    }

    @Override
    public void onSendFailed()
    {
        if (callListener != null)
        {
            callListener.onRetryCall();
        }
    }

    @Override
    public void onConnectionLost()
    {
        releaseMedia();
        if (callListener != null)
        {
            callListener.onConnectionLost();
        }
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Incoming call callbacks (to the text listener)">

    @Override
	public void onIncomingCall(String fromUser)
	{

		// Marks an incoming call as waiting and clears any cancel left from an earlier call; the
		// caller id goes to the text listener.
		callPending = true;
		callCancelled = false;

		if (textListener != null)
        {
            textListener.onTextReceived(fromUser);
        }

    }

    @Override
    public void onIncomingCallRejected(String toUser)
    {
        // A rejected incoming call stops any media before the text listener hears of it.
        releaseMedia();

        if (textListener != null)
        {
            textListener.onTextSent(toUser);
        }

    }

    // </editor-fold>

    public synchronized void releaseMedia()
    {

        // Stops video before audio. This method and onMediaReady share the same lock, so media
        // cannot be started and released at the same time on two threads.
        if (mediaController != null)
        {
            mediaController.stopVideo();

            mediaController.stopAudio();
        }

        session = null;
    }

    public synchronized boolean isCallPending()
    {
        return callPending;
    }

    /**
     * True once the caller has cancelled the current incoming call, which the call screen may
     * have missed while it was not listening.
     */
    public boolean isCallCancelled()
    {
        // Read without the lock; the field is volatile, so a value set on the event thread is
        // visible here.
        return callCancelled;
    }

}
