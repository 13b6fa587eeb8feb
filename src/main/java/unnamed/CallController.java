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

    private volatile boolean cameraOn = false;

    private MediaSessionManager mediaController = null;

    private AudioLevelListener callListener = null;
    private TextMessageListener textListener = null;

    private CallSession session = null;

    private boolean callPending = false;

    // When set, the next dial attempt is skipped and the flag is cleared
    public volatile static boolean skipDial = false;

    @Inject
    CallManager callManager;

    // <editor-fold defaultstate="collapsed" desc="Constructor/Setup/Teardown">
    public CallController()
    {

        ComponentHolder.INSTANCE.getComponent().inject(this);
        mediaController = new MediaSessionManager();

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
        callPending = false;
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

        } catch (NullPointerException e)
        {
        }
    }

    public void hangUp()
    {

        try
        {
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
        callManager.checkVideoReception();
    }

    public void enableCamera()
    {

        if (cameraOn)
        {
            return;
        }

        callManager.setCameraEnabled(true);

        cameraOn = true;
    }

    public void disableCamera()
    {

        if (!cameraOn)
        {
            return;
        }

        callManager.setCameraEnabled(false);

        cameraOn = false;
    }

    // <editor-fold defaultstate="collapsed" desc="Session Callbacks">
    @Override
    public void onCallStarted()
    {
        releaseMedia();
        if (callListener != null)
        {
            callListener.onCallStarted();
        }

    }

    @Override
    public void onCallAlerting()
    {
        if (callListener != null)
        {
            callListener.onCallAlerting();
        }
    }

    @Override
    public void onCallRinging()
    {
        if (callListener != null)
        {
            callListener.onCallRinging();
        }
    }

    @Override
    public void onCallBusy()
    {
        if (callListener != null)
        {
            callListener.onCallBusy();
        }
    }

    @Override
    public void onCallEnded()
    {
        releaseMedia();
        if (callListener != null)
        {
            callListener.onCallEnded();
        }
    }

    @Override
    public void onCallHeld()
    {
        releaseMedia();
        if (callListener != null)
        {
            callListener.onCallHeld();
        }
    }

    @Override
    public void onCallResumed()
    {
        releaseMedia();
        if (callListener != null)
        {
            callListener.onCallResumed();
        }
    }

    @Override
    public void onCallFailed()
    {
        releaseMedia();
        if (callListener != null)
        {
            callListener.onCallFailed();
        }
    }

    @Override
    public void onCallMuted()
    {
        if (callListener != null)
        {
            callListener.onCallMuted();
        }
    }

    @Override
    public void onCallTransferred()
    {
        releaseMedia();
        if (callListener != null)
        {
            callListener.onCallTransferred();
        }
    }

    @Override
    public void onCallRemoteAnswered()
    {
        if (callListener != null)
        {
            callListener.onCallRemoteAnswered();
        }
    }

    @Override
    public void onIncomingCall()
    {
        callPending = true;
        releaseMedia();
        if (callListener != null)
        {
            callListener.onIncomingCall();
        }
    }

    @Override
    public void onCallHoldRemote()
    {
        releaseMedia();
        if (callListener != null)
        {
            callListener.onCallHoldRemote();
        }
    }

    @Override
    public void onCallVideoStarted()
    {
        releaseMedia();
        if (callListener != null)
        {
            callListener.onCallVideoStarted();
        }
    }

    @Override
    public void onCallDtmf()
    {
        releaseMedia();
        if (callListener != null)
        {
            callListener.onCallDtmf();
        }
    }

    @Override
    public void onCallIdle()
    {

    }

    @Override
    public void onCallRedirected()
    {
        if (callListener != null)
        {
            callListener.onCallRedirected();
        }
    }

    @Override
    public void onCallRecording()
    {
        releaseMedia();
        if (callListener != null)
        {
            callListener.onCallRecording();
        }
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Text callbacks">

    @Override
	public void onMessageReceived(String fromUser)
	{

		callPending = false;

		if (textListener != null)
        {
            textListener.onTextReceived(fromUser);
        }

    }

    @Override
    public void onMessageSent(String toUser)
    {
        releaseMedia();

        if (textListener != null)
        {
            textListener.onTextSent(toUser);
        }

    }

    // </editor-fold>

    public synchronized void releaseMedia()
    {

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

}
