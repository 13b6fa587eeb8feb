/*
 * Coordinates the audible and visible side of a call. Sounds go through the shared SoundPlayer
 * singleton, while the ringtone and vibrator come from system services. Call-history entries and
 * outgoing call events go to injected collaborators, mostly on short-lived background threads.
 * Static helpers size preview views and probe whether the microphone or camera is free. A redial
 * timer retries with a growing delay. The constructor must finish its injection before any
 * dispatch, send or retry method runs, because those methods read the injected fields.
 */
package com.mivetor.anchor.utils;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.mivetor.anchor.CeerusApplication;
import com.mivetor.anchor.R;
import com.mivetor.anchor.views.sqrActivities.CallActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.AndroidLogger;
import unnamed.BackupManager;
import unnamed.CallLogger;
import unnamed.CallHistoryEntry2;
import unnamed.Contact;
import unnamed.ComponentHolder;
import unnamed.Logger;

public class CallController {

    /**
     * With repeat index 0, Vibrator reads this as: wait 500 ms, vibrate 300 ms, then loop back to
     * the start until cancelVibration is called.
     */
    private static final long[] vibrationPattern = { 500, 300 };
    private final String tag = getClass().getSimpleName();
    private final Vibrator vibrator;
    private final Ringtone ringtone;
    private final Logger logger = new AndroidLogger();

    /**
     * These three fields are package-private so CallControllerInjector can assign them. They stay
     * null until the constructor's inject call runs.
     */
    CallLogger callManager;
    unnamed.CallController messenger;
    BackupManager callSender;

    private Timer retryTimer;
    private TimerTask retryTask;
    /**
     * The redial delay in milliseconds grows with each scheduleRetry call: the first retry waits
     * 2000, the second 3500, the third 5000. resetRetries puts it back to 2000.
     */
    private long backoffDelay = 2000;
    /**
     * This is volatile so getAttempts sees the count written by whichever thread last called
     * scheduleRetry or resetRetries.
     */
    private volatile int attempts = 0;

    public CallController(final Context context) {
        // Injection runs first, so callManager, messenger and callSender are set before any other
        // method can use them.
        ComponentHolder.INSTANCE.getComponent().inject(this);
        vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        final Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // getRingtone can return null, which is why playRingtone and stopRingtone check for null.
        ringtone = RingtoneManager.getRingtone(context, notification);
    }

    public void playOutgoingCallSound(final Context context) {
        // Stop first because SoundPlayer keeps only the newest stream id per sound. A second
        // overlapping play would leave the first stream impossible to stop.
        stopOutgoingCallSound(context);
        SoundPlayer.getInstance(context).playSound(R.raw.outgoing_call_sound, false);
    }

    public void playRingingSound(final Context context) {
        stopRingingSound(context);
        // This sound loops until stopRingingSound is called, unlike the outgoing and ended sounds,
        // which play once.
        SoundPlayer.getInstance(context).playSound(R.raw.ringing_sound, true);
    }

    public void playCallEndedSound(final Context context) {
        stopCallEndedSound(context);
        SoundPlayer.getInstance(context).playSound(R.raw.call_ended_sound, false);
    }

    public void playRingtone() {
        if (null != ringtone) {
            ringtone.play();
        }
    }

    public void stopOutgoingCallSound(final Context context) {
        SoundPlayer.getInstance(context).stopSound(R.raw.outgoing_call_sound);
    }

    public void stopRingingSound(final Context context) {
        SoundPlayer.getInstance(context).stopSound(R.raw.ringing_sound);
    }

    private void stopCallEndedSound(final Context context) {
        SoundPlayer.getInstance(context).stopSound(R.raw.call_ended_sound);
    }

    public void stopRingtone() {
        if (null != ringtone) {
            ringtone.stop();
        }
    }

    public void vibrate() {
        if (null != vibrator) {
            vibrator.vibrate(vibrationPattern, 0);
        }
    }

    public void cancelVibration() {
        if (null != vibrator) {
            vibrator.cancel();
        }
    }

    public void stopAllCallSounds(final Context context) {
        stopOutgoingCallSound(context);
        stopRingingSound(context);
        stopCallEndedSound(context);
    }

    public int getSoundDuration(final Context context) {
        // The value is the length of call_ended_sound in milliseconds, measured once when
        // SoundPlayer was created.
        return SoundPlayer.getInstance(context).getDuration();
    }

    public void dispatchCallAction(final Contact contact,
                                   final boolean isHangup,
                                   final CallActivity.CallDirection callDir) {
        // Runs on a new thread so the caller does not block on the history store. Successive
        // dispatches have no guaranteed order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A hangup wins over direction. Otherwise only OUTGOING writes an entry; INCOMING
                // and null do nothing here, because incoming calls are logged by
                // dispatchIncomingCall.
                if (isHangup) {
                    callManager.endCall();
                } else if (null != callDir) {
                    if (callDir == CallActivity.CallDirection.OUTGOING) {
                        callManager.addEntry(contact, CallHistoryEntry2.EventType.OUTGOING_CALL);
                    }
                }
            }
        }).start();
    }

    public void dispatchIncomingCall(final Contact contact) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                callManager.addEntry(contact, CallHistoryEntry2.EventType.INCOMING_CALL);
            }
        }).start();
    }

    /**
     * Runs synchronously on the caller's thread, unlike the other dispatch methods. A null
     * direction starts nothing.
     */
    public void dispatchCall(final Contact contact, final CallActivity.CallDirection direction) {
        if (direction == CallActivity.CallDirection.OUTGOING) {
            callManager.beginCall(contact, CallHistoryEntry2.EventType.OUTGOING_CALL);
        } else if (direction == CallActivity.CallDirection.INCOMING) {
            callManager.beginCall(contact, CallHistoryEntry2.EventType.INCOMING_CALL);
        }
    }

    public void sendCallRequest(final BackupManager.CallLogKind action,
                                final ArrayList<String> receivers,
                                final String caller,
                                final String callerName,
                                final String body) {
        // The event is sent on its own thread, and the receivers list is handed over by reference.
        new Thread(new Runnable() {

            @Override
            public void run() {
                callSender.sendCallEvent(action, receivers, caller, callerName, body);
            }
        }).start();
    }

    public static void resetTextureViewSize(final TextureView textureView) {
        final ViewGroup.LayoutParams layoutParams;
        // Assumes the view already has layout params. MATCH_PARENT makes it fill its parent again
        // after setTextureViewSize.
        layoutParams = textureView.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        textureView.setLayoutParams(layoutParams);
    }

    public static void setTextureViewSize(final TextureView textureView, final float scaleFactor) {
        final ViewGroup.LayoutParams layoutParams;
        layoutParams = textureView.getLayoutParams();
        // Multiplying by 1 leaves scaleFactor as the side length in pixels; for example, 120.4f
        // rounds to a 120 x 120 square.
        final int size = Math.round(scaleFactor * 1);
        layoutParams.width = size;
        layoutParams.height = size;
        textureView.setLayoutParams(layoutParams);
    }

    public static void sizeSurfaceViewForDisplay(final SurfaceView surfaceView,
                                                 final WindowManager windowManager) {
        final ViewGroup.LayoutParams layoutParams;
        layoutParams = surfaceView.getLayoutParams();

        final Point point = new Point();
        windowManager.getDefaultDisplay().getSize(point);

        final int displayWidth = point.x;

        // The preview is 32% of the display width and 1.4 times as tall as it is wide. For a 1080
        // px display: 1080 * 0.32 = 345.6, truncated to 345, and 345 * 1.4 = 483.
        final int w = (int) (displayWidth * 0.32);
        layoutParams.width = w;
        final double h = (w * 1.4);
        layoutParams.height = (int) h;
        surfaceView.setLayoutParams(layoutParams);
    }

    public static void setSurfaceViewSize(final SurfaceView surfaceView, final float scaleFactor) {
        final ViewGroup.LayoutParams layoutParams;
        layoutParams = surfaceView.getLayoutParams();
        final int size = Math.round(scaleFactor * 1);
        layoutParams.width = size;
        layoutParams.height = size;
        surfaceView.setLayoutParams(layoutParams);
    }

    public void scheduleRetry(final String mContact) {
        // Cancelling first keeps at most one redial pending, no matter how often this is called.
        cancelPendingRetry();
        final String number = mContact;
        retryTimer = new Timer();
        retryTask = new TimerTask() {

            @Override
            public void run() {
                // Runs on the Timer's own thread, not the caller's.
                messenger.dial(number);
            }
        };

        // Uses the delay before it is raised, so attempt n waits 2000 + 1500 * (n - 1) ms.
        retryTimer.schedule(retryTask, backoffDelay);
        ++attempts;
        backoffDelay += 1500; // add 1.5 seconds after each attempt
    }

    public void resetRetries() {
        cancelPendingRetry();
        attempts = 0;
        backoffDelay = 2000;
    }

    private void cancelPendingRetry() {
        if ((retryTimer) != null) {
            // Timer.cancel drops any scheduled task and ends the timer thread. Setting the field
            // to null marks that nothing is pending.
            retryTimer.cancel();
            retryTimer = null;
        }

        if ((retryTask) != null) {
            retryTask.cancel();
            retryTask = null;
        }
    }

    public int getAttempts() {
        return this.attempts;
    }

    public static boolean isMicrophoneInUse(final Context context) {
        // Use some hacky API-level-agnostic method to determine if the microphone
        // is currently available.
        final MediaRecorder mediaRecorder = new MediaRecorder();
        // A successful prepare and start means the microphone was free, so the method returns
        // false. Any exception is taken to mean it is busy and returns true. In both cases finally
        // releases the recorder.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        // The recording target is a file in the app's cache directory.
        mediaRecorder.setOutputFile(new File(context.getCacheDir(), "CallUtils#micAvailableTest").getAbsolutePath());

        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
            return false;
        } catch (final Exception e) {
            return true;
        } finally {
            mediaRecorder.release();
        }
    }

    public static boolean isCameraInUse() {

        boolean inUse = false;
        Camera mCamera = null;

        try {
            // Camera.open returns null when there is no back-facing camera. That case counts as
            // "not in use".
            mCamera = Camera.open();
            if (null == mCamera) {
                return false;
            }
        } catch (final RuntimeException e) {
            // A RuntimeException from open is taken to mean another client holds the camera.
            inUse = true;
        } finally {
            if (null != mCamera) {
                // A camera opened only for the probe is released here, so it does not stay locked.
                mCamera.release();
            }
        }
        return inUse;
    }

    public static RotateAnimation createRotateAnimation() {
        // Makes one near-full turn around the view's centre every 1200 ms, repeating forever at
        // constant speed.
        final RotateAnimation rotate = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setStartOffset(0);
        rotate.setDuration(1200);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());

        return rotate;
    }

    public void clearCallStateFlags() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        // After a 500 ms delay: if the application is not marked destroyed, clear
                        // its restarting flag; otherwise clear only the destroyed flag. The timer
                        // then cancels itself so its thread ends.
                        if (!CeerusApplication.destroyed) {
                            CeerusApplication.restarting = false;
                        } else {
                            CeerusApplication.destroyed = false;
                        }
                        timer.cancel();
                    }
                }, 500L);
            }
        }).start();
    }
}
