/*
 * Runs one voice or video call screen, from dialing or ringing through to teardown. When launched
 * from history, onCreate only hands off to the root screen and finishes. Otherwise it binds views,
 * reads the number, direction and mode from the intent extras, takes CPU, Wi-Fi and proximity
 * locks, and either dials or rings. The call engine in plHelper reports progress through the
 * listener callbacks, and the button handlers step small enum state machines for mute, speaker and
 * video. The ending paths converge on hangUp, guarded by callFinished, which stops sounds and
 * timers and then reaches finishCall, which logs the call once, restores audio and window state,
 * releases the locks and finishes.
 */
package com.mivetor.anchor.views.sqrActivities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTouch;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.mivetor.anchor.CeerusApplication;
import com.mivetor.anchor.R;
import com.mivetor.anchor.messagingPresence.exception.ContactManagerException;
import com.mivetor.anchor.utils.CallController;
import com.mivetor.anchor.utils.DisplayHelper;
import com.mivetor.anchor.views.dialogs.confirmation.ConfirmationDialogFragment;
import com.mivetor.anchor.views.dialogs.confirmation.ConfirmationListener;
import com.mivetor.anchor.views.helpers.ContactImageLoader;
import com.mivetor.anchor.views.sqrActivities.pinActivities.PinActivity;

import java.util.ArrayList;
import java.util.Arrays;

import unnamed.AndroidLogger;
import unnamed.AudioFrameListener;
import unnamed.AudioLevelListener;
import unnamed.BackupManager;
import unnamed.Contact;
import unnamed.ContactsHelper;
import unnamed.Logger;

/**
 * initViews registers this activity as plHelper's call listener. Callbacks that touch views wrap
 * that work in runOnUiThread, so they do not depend on the calling thread.
 */
public class CallActivity extends BaseActivity implements SensorEventListener, SurfaceHolder.Callback, TextureView.SurfaceTextureListener, ConfirmationListener, AudioFrameListener, AudioLevelListener {

    public enum CallDirection {INCOMING, OUTGOING}

    public enum CallMode {AUDIO, VIDEO}

    /**
     * Each value names what the left button does on its next press, not the current microphone
     * state. MUTE means the microphone is live and the next press mutes it.
     */
    public enum AudioAction {ACCEPT_AUDIO, MUTE, UNMUTE}

    /**
     * Like AudioAction, each value names the right button's next effect. ACCEPT_VIDEO applies only
     * while an incoming call is ringing.
     */
    public enum VideoAction {ACCEPT_VIDEO, SWITCH_TO_AUDIO, SWITCH_TO_VIDEO}

    /**
     * SPEAKER_ON means the next middle-button press turns the speaker on. SWITCH_CAMERA marks
     * video mode, in which the middle-button handler takes no action.
     */
    public enum SpeakerState {SPEAKER_ON, SPEAKER_OFF, SWITCH_CAMERA}

    /**
     * REJECT declines a ringing incoming call. END hangs up a call that is dialing or connected.
     * prepareConnecting switches an answered incoming call from REJECT to END.
     */
    public enum CallEndMode {REJECT, END}

    private final String tag = getClass().getSimpleName();
    private final Logger logger = new AndroidLogger();

    /**
     * Stays null if the intent carries no extras. setupCallUi tests only for OUTGOING, so a null
     * direction takes the incoming branch.
     */
    private CallActivity.CallDirection callDirection = null;
    /**
     * Defaults to AUDIO when the extras omit callMode or when the contact lookup fails.
     */
    private CallActivity.CallMode callMode = CallActivity.CallMode.AUDIO;
    private CallActivity.AudioAction audioAction;
    private CallActivity.VideoAction videoAction;
    private CallActivity.SpeakerState speakerState;
    private CallActivity.CallEndMode callEndMode;

    /**
     * Only chooses which "calling" label an outgoing call shows.
     */
    private Boolean nonSubscriber = false;

    private String sessionId;

    /**
     * Partial CPU lock, held from initViews until finishCall.
     */
    private PowerManager.WakeLock cpuWakeLock = null;
    /**
     * Wi-Fi lock, held for the same span as cpuWakeLock.
     */
    private WifiManager.WifiLock wifiLock = null;
    private Contact contact = null;
    private String number = null;
    /**
     * Colors and icons are resolved once in initViews and reused by the button handlers.
     */
    int colorBlue;
    int colorBlueDark;
    int colorWhite;
    private Drawable cameraSwitchIcon;
    private Drawable micOnIcon;
    private Drawable micOffIcon;
    private Drawable speakerOnIcon;
    private Drawable speakerOffIcon;
    private Drawable videoOnIcon;
    private Drawable videoOffIcon;
    /**
     * Full-screen black overlay that stands in for the proximity wake lock when useProximityLock
     * is false.
     */
    private View blackView = null;
    private WindowManager.LayoutParams blackViewParams = null;
    private SensorManager sensorManager;
    private AudioManager audioManager;
    private TelephonyManager telephonyManager;
    private WindowManager windowManager;
    private PowerManager.WakeLock proximityWakeLock;
    private int blackViewX = 0;
    private int blackViewY = 0;
    /**
     * Display density, passed to CallController when the video surfaces shrink back for contact
     * mode.
     */
    private float density;
    /**
     * Raw display size in pixels, read in initViews and used by setVideoTransform to centre the
     * remote video rectangle.
     */
    private int screenWidth;
    private int screenHeight;
    private CallController callUtils;
    /**
     * The call engine, taken from the inherited callController in onCreate. Dialing, answering,
     * camera control and hang-up all go through it.
     */
    private unnamed.CallController plHelper;
    private final Matrix transformMatrix = new Matrix();
    /**
     * Rotation played on callStatusIcon while dialing or connecting. It is cleared once the call
     * connects or is rejected.
     */
    private RotateAnimation callingAnimation = null;
    private Bitmap cachedBitmap = null;

    /**
     * Set on the first window focus. onPause and onUserLeaveHint treat an unanswered incoming call
     * as abandoned only after this is true.
     */
    private boolean focusGained;
    private boolean sensorRegistered = false;
    /**
     * True when the system proximity wake lock turns the screen off. False means onSensorChanged
     * drives the blackView overlay instead.
     */
    private boolean useProximityLock = false;
    /**
     * Tracks whether blackView is currently attached, so WindowManager never receives the same
     * view twice or a removal of a detached view.
     */
    private boolean blackViewAdded = false;
    private boolean unusedFlag = false;

    /**
     * These flags are volatile because engine callbacks and background threads write them while
     * the UI thread reads them.
     */
    private volatile boolean surfaceReady = false;
    /**
     * True while showVideoMode has hidden the contact details for full-screen video.
     * showContactMode clears it.
     */
    private volatile boolean videoHidden = false;
    private volatile boolean callEstablished = false;
    private volatile boolean remoteRejected = false;
    private volatile boolean remoteRinging = false;
    /**
     * Guards every path into hangUp, so teardown runs once per call. onResume resets it to false
     * when the call has not been cancelled.
     */
    private volatile boolean callFinished = false;
    /**
     * True from the incoming ring until the user answers in prepareConnecting. hangUp uses it to
     * skip the end sound and the missed-call request.
     */
    private volatile boolean incoming = false;
    /**
     * One-shot guard so the call is logged once: by the reject path through dispatchIncomingCall,
     * or by finishCall through dispatchCallAction.
     */
    private volatile boolean callLogPending = true;

    /**
     * Wall-clock start of the current video stretch. Zero means no stretch is being timed.
     */
    private long videoStartMillis = 0;
    /**
     * Seconds spent in video mode over the whole call, sent with the analytics event.
     */
    private int videoSeconds = 0;

    /**
     * 1 while the identity-verification dialog is showing, so that confirming it hangs up. 0
     * otherwise.
     */
    private int pendingDialogAction = 0;

    /**
     * These Handlers are created during activity construction, so they post to the main looper.
     */
    private final Handler hideHandler = new Handler();
    /**
     * Hides the call controls. hideHandler schedules it 5 seconds after video mode starts or after
     * a touch on the layout.
     */
    private final Runnable hideViewsRunnable = new Runnable() {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    hideControls();
                }
            });
        }
    };

    // After the video timeout, toggles the video mode off and back on again
    private final Handler videoHandler = new Handler();
    /**
     * Posted 15 minutes after startVideo. The first press on the right button sees SWITCH_TO_AUDIO
     * and stops video. The second press, 500 ms later, sees SWITCH_TO_VIDEO, starts video again
     * and re-posts this timeout, so the camera restarts every 15 minutes while video stays on.
     */
    private final Runnable videoTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            // first press switches the mode
            executeRightButtonBehaviour();
            // delayed task to restore the previous mode
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // press again to restore the previous mode
                    executeRightButtonBehaviour();
                }
            }, 500);
        }
    };

    private final Handler keepAliveHandler = new Handler();
    /**
     * Asks the engine to check video reception every 2000 ms. It re-posts itself until
     * callFinished is set, and hangUp also removes it.
     */
    private final Runnable keepAliveRunnable = new Runnable() {

        @Override
        public void run() {
            plHelper.verifyVideoReception();

            if (!callFinished) {
                keepAliveHandler.postDelayed(keepAliveRunnable, 2000);
            }
        }
    };

    private final Handler restoreHandler = new Handler();
    /**
     * Returns to contact mode only if video is still showing when it runs.
     */
    private final Runnable restoreVideoRunnable = new Runnable() {

        @Override
        public void run() {
            if (videoHidden) {
                showContactMode();
            }
        }
    };

    private final Handler statusHandler = new Handler();
    /**
     * Polls every 2000 ms while the device is busy: a telephony call offhook or ringing, or the
     * microphone or camera in use. While busy, accept and reject stay disabled and a notice is
     * shown. The first idle poll enables the buttons and stops rescheduling.
     */
    private final Runnable statusPollRunnable = new Runnable() {

        @Override
        public void run() {
            boolean isCallActive = false;

            int callState = telephonyManager.getCallState();
            if (callState == TelephonyManager.CALL_STATE_OFFHOOK || callState == TelephonyManager.CALL_STATE_RINGING || CallController.isMicrophoneInUse(CallActivity.this)
                    || CallController.isCameraInUse()) {
                isCallActive = true;
            }
            if (!isCallActive) {
                // enable buttons
                ivLeftButton.setEnabled(true);
                ivRightButton.setEnabled(true);
                statusLabel.setText(R.string.incoming);
            } else {
                // lock incoming calls buttons and prevent call
                ivLeftButton.setEnabled(false);
                ivRightButton.setEnabled(false);
                statusLabel.setText(R.string.phoneCallActiveIncomingText);
                statusHandler.postDelayed(statusPollRunnable, 2000);
            }
        }
    };

    /**
     * ButterKnife.bind in onCreate fills these fields. They stay null on the history-launch path,
     * which never binds.
     */
    @BindView(R.id.callStatus)
    TextView statusLabel;
    @BindView(R.id.contactName)
    TextView contactName;
    @BindView(R.id.contactNumber)
    TextView contactNumber;
    @BindView(R.id.timer)
    Chronometer timer;
    @BindView(R.id.leftButton)
    ImageView ivLeftButton;
    @BindView(R.id.rightButton)
    ImageView ivRightButton;
    @BindView(R.id.middleButton)
    ImageView ivMiddleButton;
    @BindView(R.id.endButton)
    ImageView ivEndButton;
    @BindView(R.id.contactImage)
    ImageView contactImage;
    @BindView(R.id.callStatusIcon)
    ImageView callStatusIcon;
    @BindView(R.id.remoteVideoSurface)
    TextureView remoteVideoSurface;
    @BindView(R.id.localVideoSurface)
    SurfaceView inputCameraSurface;
    /**
     * Wraps the remote TextureView's texture. It is created in onSurfaceTextureAvailable and
     * released in onSurfaceTextureDestroyed.
     */
    Surface remoteSurface;

    /**
     * Routes audio on headset plug events, and only in video mode. A plugged wired headset turns
     * the speaker off, and an unplugged one turns it back on. In audio mode these events change
     * nothing.
     */
    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                if (audioManager != null) {
                    if (audioManager.isWiredHeadsetOn() && callMode == CallMode.VIDEO) {
                        audioManager.setSpeakerphoneOn(false);
                    } else {
                        if (callMode == CallMode.VIDEO) {
                            audioManager.setSpeakerphoneOn(true);
                        }
                    }
                }
            }
        }
    };

    /**
     * Runs delayed steps on the main looper: finishCall after the end sound, and onCallCancelled
     * from onResume.
     */
    private Handler postHandler = new Handler();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // plHelper must be set before initViews, which registers the listener on it.
        plHelper = callController;

        // instance unique call utils controller
        callUtils = new CallController(getApplicationContext());

        // generate unique session id
        sessionId = java.util.UUID.randomUUID().toString();

        // find out if the activity was launched from history
        if (isLaunchedFromHistory()) {
            // A launch from recents must not restart a call, so it opens the root screen and
            // closes this activity without inflating the call layout.
            Intent in = new Intent(this, RootActivity.class);

            // Brings an existing root activity forward instead of stacking a new one.
            if (RootActivity.isActive()) {
                in.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }

            if (CeerusApplication.loggedIn) {
                // A logged-in user also gets the PIN screen. The NO_PIN extra goes on the root
                // intent, not on inPin.
                Intent inPin = new Intent(this, PinActivity.class);
                in.putExtra("NO_PIN", true);
                // start root activity with flags
                startActivity(in);
                // start pin activity
                startActivity(inPin);

                // On API 21+ devices from the manufacturer named in this check, the task is
                // removed from recents and the call flags are cleared, rather than just finishing
                // the activity.
                if (Build.VERSION.SDK_INT >= 21 && Build.MANUFACTURER.toLowerCase().equals("samsung")) {
                    CeerusApplication.restarting = true;
                    // remove task from recents
                    finishAndRemoveTask();
                    // clear all call state flags
                    callUtils.clearCallStateFlags();
                } else {
                    // finish activity
                    finish();
                }

                // remove transition animations
                overridePendingTransition(0, 0);
            } else {
                // start root activity
                startActivity(in);

                if (Build.VERSION.SDK_INT >= 21 && Build.MANUFACTURER.toLowerCase().equals("samsung")) {
                    CeerusApplication.restarting = true;
                    // remove task from recents
                    finishAndRemoveTask();
                    // clear all call state flags
                    callUtils.clearCallStateFlags();
                } else {
                    // finish activity
                    finish();
                }
                // remove transition animations
                overridePendingTransition(0, 0);
            }
        } else {
            // otherwise run as usual

            setContentView(R.layout.activity_call);
            // Binding must come first, because initViews and setupCallUi touch the bound views.
            // loadIntentExtras must run before setupCallUi, which branches on direction and mode.
            ButterKnife.bind(this);
            loadIntentExtras();
            initViews();
            setupCallUi();
        }
    }

    private void loadIntentExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The normalized number is the contact lookup key, the dial target and the recipient
            // of call requests.
            number = new ContactsHelper().normalizePhoneNumber(extras.getString(Contact.ContactField.NUMBER.toString()));
            try {
                contact = contactManager.getContact(number);
                // valueOf throws if callState is missing or does not name a CallDirection.
                callDirection = CallDirection.valueOf(extras.getString("callState"));
                if (extras.containsKey("callMode")) {
                    callMode = CallMode.valueOf(extras.getString("callMode"));
                }
                if (extras.containsKey("nonSubscriber")) {
                    nonSubscriber = extras.getBoolean("nonSubscriber");
                }
            } catch (ContactManagerException e) {
                // When lookup fails, the contact is shown as unknown with the raw number, and
                // callMode and nonSubscriber keep their defaults.
                contact = new Contact(getString(R.string.unknown), number);
                callDirection = CallDirection.valueOf(extras.getString("callState"));
            }
        }
    }

    private void initViews() {
        colorBlue = getResources().getColor(R.color.ceerusBlue);
        colorBlueDark = getResources().getColor(R.color.ceerusBlueDark);
        colorWhite = getResources().getColor(R.color.white);

        cameraSwitchIcon = getResources().getDrawable(R.drawable.ic_va_camera_switch);
        micOnIcon = getResources().getDrawable(R.drawable.ic_va_microphone_on);
        micOffIcon = getResources().getDrawable(R.drawable.ic_va_microphone_off);
        speakerOnIcon = getResources().getDrawable(R.drawable.ic_va_speaker_on);
        speakerOffIcon = getResources().getDrawable(R.drawable.ic_va_speaker_off);
        videoOnIcon = getResources().getDrawable(R.drawable.ic_va_video_on);
        videoOffIcon = getResources().getDrawable(R.drawable.ic_va_video_off);
        density = getResources().getDisplayMetrics().density;

        //noinspection deprecation
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        //noinspection deprecation
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();

        plHelper.setCallListener(this);
        plHelper.setActivityStarted(true);

        timer.setVisibility(View.INVISIBLE);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // Partial wake lock keeps the CPU running while the screen is off during the call.
        cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CeerusCallPowerLock");
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock("CeerusCallWiFiLock");
        // Without reference counting, one release frees the lock however many times it was
        // acquired.
        wifiLock.setReferenceCounted(false);

        // resolve CPU, WiFi locking upon launch
        if (cpuWakeLock != null) {
            // Releasing before acquiring keeps the reference-counted CPU lock at a single hold, so
            // finishCall's one release frees it.
            if (cpuWakeLock.isHeld()) {
                cpuWakeLock.release();
            }
            cpuWakeLock.acquire();
        }
        // A failed Wi-Fi lock acquire is ignored and the call goes ahead.
        try {
            if (!wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        } catch (Exception e) {
        }

        registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        // The proximity listener is registered even when the wake lock is used. onSensorChanged
        // then ignores events.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
        sensorRegistered = true;

        // Every call starts on the earpiece. Video mode turns the speaker on later.
        audioManager.setSpeakerphoneOn(false);

        // The proximity screen-off wake lock is used only on API 21+, when the level is supported
        // and the device is not from the named manufacturer. Otherwise the black overlay is built
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK) && !Build.MANUFACTURER.toLowerCase().equals("samsung")) {
            useProximityLock = true;
            proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, tag);
            updateProximityLock();
        } else {
            useProximityLock = false;
            initBlackView();
        }
        callingAnimation = CallController.createRotateAnimation();
        remoteVideoSurface.setSurfaceTextureListener(this);

        // Draws the local camera preview above the remote TextureView.
        inputCameraSurface.setZOrderOnTop(true);
    }

    private void setupCallUi() {
        // Avatar size is one third of the display width. For example, a 1080 px display gives 360.
        int size = new DisplayHelper(getApplicationContext()).getDisplayWidth() / 3;

        //UI BEGIN
        ContactImageLoader.loadAvatar(this, contact, contactImage, size);

        if ((contact != null) && !contact.getDisplayName().isEmpty()) {
            contactName.setText(contact.getDisplayName());
        }

        // Show the phone number of the contact
        if ((number != null) && !number.isEmpty()) {
            contactNumber.setText(number);
        }

        Drawable bmLock = getResources().getDrawable(R.drawable.ic_va_logo_fat_white);
        callStatusIcon.setImageDrawable(bmLock);

        //UI END

        if (callDirection == CallDirection.OUTGOING) { // outgoing call
            // An outgoing call shows only the end button until onCallEstablished reveals the rest.
            callEndMode = CallEndMode.END;
            ivLeftButton.setVisibility(View.INVISIBLE);
            ivRightButton.setVisibility(View.INVISIBLE);
            ivMiddleButton.setVisibility(View.INVISIBLE);

            // Dialing needs a number and a contact with a non-empty display name. Otherwise the
            // call ends straight away with an error toast.
            if ((number != null) && (contact != null) && !contact.getDisplayName().isEmpty()) {
                // Announces the call to the single recipient, as a video-call or call log kind
                // depending on callMode.
                callUtils.sendCallRequest((callMode == CallMode.VIDEO) ? BackupManager.CallLogKind.VIDEO_CALL : BackupManager.CallLogKind.CALL, new ArrayList<String>(Arrays.asList(new String[]{number})), settingsStore.getUsername(), null, null);

                // These flags are distinct bits, so summing them equals OR-ing them. They let the
                // call screen show over the lock screen and keep the display on.
                getWindow().addFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED +
                        LayoutParams.FLAG_DISMISS_KEYGUARD +
                        LayoutParams.FLAG_FULLSCREEN +
                        LayoutParams.FLAG_KEEP_SCREEN_ON);

                callStatusIcon.startAnimation(callingAnimation);

                if (nonSubscriber) {
                    statusLabel.setText(R.string.callingNonSubscriber);
                } else {
                    statusLabel.setText(R.string.calling);
                }

                // Make the call.
                plHelper.dial(number);

                // Audio goes to the earpiece for audio calls, and for video calls only when a
                // wired headset is plugged in. onCallEstablished routes audio again in any case.
                if ((callMode == CallMode.AUDIO) || ((callMode == CallMode.VIDEO) && (audioManager.isWiredHeadsetOn()))) {
                    audioManager.setSpeakerphoneOn(false);
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                }

                // Play the out-going call tune.
                callUtils.playOutgoingCallSound(this);
            } else { // Call cannot be established. Close this activity.
                showToast(R.string.error);
                if (!callFinished) {
                    hangUp();
                }
            }
        } else { // incoming call
            // Marks the call as unanswered until the accept buttons call prepareConnecting.
            incoming = true;

            ivMiddleButton.setVisibility(View.INVISIBLE);

            // start polling for other active calls
            statusHandler.post(statusPollRunnable);
            audioAction = AudioAction.ACCEPT_AUDIO;
            videoAction = VideoAction.ACCEPT_VIDEO;
            callEndMode = CallEndMode.REJECT;

            // Besides the outgoing flags, an incoming call also wakes the screen.
            getWindow().addFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED +
                    LayoutParams.FLAG_DISMISS_KEYGUARD +
                    LayoutParams.FLAG_TURN_SCREEN_ON +
                    LayoutParams.FLAG_FULLSCREEN +
                    LayoutParams.FLAG_KEEP_SCREEN_ON +
                    LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
            );

            // Set the audio mode to ringtone because we will be playing a sound.
            audioManager.setMode(AudioManager.MODE_RINGTONE);
            callUtils.playRingtone();

            // Vibrate the mobile phone.
            if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                callUtils.vibrate();
            }
        }
    }

    @Override
    public void onCallEstablished() {

        // The flags are set and sounds stopped on the calling thread. View changes are posted to
        // the UI thread.
        callEstablished = true;
        callUtils.resetRetries();
        callUtils.stopOutgoingCallSound(this);
        callUtils.stopRingingSound(this);


        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ivLeftButton.setEnabled(true);
                ivRightButton.setEnabled(true);

                showControls();

                statusLabel.setText(R.string.established);
                // The mic-off icon means the next left press mutes, matching AudioAction.MUTE.
                ivLeftButton.setImageDrawable(micOffIcon);
                audioAction = AudioAction.MUTE;
                callStatusIcon.clearAnimation();

                Drawable bmLock = getResources().getDrawable(R.drawable.ic_va_lock);
                callStatusIcon.setImageDrawable(bmLock);

                if (null != timer) {
                    timer.setVisibility(View.VISIBLE);
                    // The timer base marks call start. executeEndCallButtonBehaviour subtracts it
                    // to get the call duration for analytics.
                    timer.setBase(SystemClock.elapsedRealtime());
                    timer.start();
                }

                // Audio is first reset to the earpiece in communication mode. The video branch
                // turns the speaker back on unless a wired headset is plugged in.
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

                // For an audio call, the middle button becomes the speaker toggle and the right
                // button offers a switch to video.
                if (callMode == CallMode.AUDIO) {
                    ivMiddleButton.setImageDrawable(speakerOnIcon);
                    speakerState = SpeakerState.SPEAKER_ON;
                    videoAction = VideoAction.SWITCH_TO_VIDEO;
                } else if (callMode == CallMode.VIDEO) {
                    // start video on video call established
                    startVideo();
                    if (!audioManager.isWiredHeadsetOn()) {
                        audioManager.setSpeakerphoneOn(true);
                    }
                    ivMiddleButton.setImageDrawable(cameraSwitchIcon);
                    speakerState = SpeakerState.SWITCH_CAMERA;
                    ivRightButton.setImageDrawable(videoOffIcon);
                    videoAction = VideoAction.SWITCH_TO_AUDIO;
                }
            }
        });

        // Removing the callback before posting ensures a repeated establish event does not start a
        // second keep-alive chain.
        callUtils.dispatchCall(contact, callDirection);
        // remove keep alive messages from queue, if any
        keepAliveHandler.removeCallbacks(keepAliveRunnable);
        // start keep alive messaging
        keepAliveHandler.postDelayed(keepAliveRunnable, 2000);
    }

    /**
     * Stops the incoming ringtone and vibration only. Outgoing sounds are stopped elsewhere.
     */
    private void releaseCallResources() {
        callUtils.stopRingtone();
        callUtils.cancelVibration();
    }

    /**
     * Fades alpha from 0 to 1 over 200 ms, then reverses. Repeat count 3 gives four passes in
     * total: in, out, in, out.
     */
    private void fadeView(int repeat, View view) {
        AlphaAnimation fadeAnim = new AlphaAnimation(0, 1);
        fadeAnim.setDuration(200);
        fadeAnim.setStartOffset(20);
        fadeAnim.setRepeatMode(Animation.REVERSE);
        fadeAnim.setRepeatCount(repeat);
        view.startAnimation(fadeAnim);
    }

    /**
     * Builds the overlay that blanks the screen near the ear on devices without the proximity wake
     * lock. It starts invisible and is attached once, guarded by blackViewAdded.
     */
    private void initBlackView() {
        blackView = new View(this);
        // set the black view non focusable and non touchable
        blackView.setFocusable(false);
        blackView.setClickable(false);
        blackView.setLongClickable(false);
        blackView.setFocusableInTouchMode(false);
        blackView.setBackgroundColor(Color.parseColor("#000000"));
        blackView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Swallows every touch so cheek presses cannot reach the buttons underneath.
                return true;
            }
        });
        blackView.setVisibility(View.INVISIBLE);

        // Here's were we set the values for layout params with invisible window
        // and then full cover it.
        blackViewParams = new WindowManager.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.TYPE_SYSTEM_ERROR, LayoutParams.FLAG_NOT_FOCUSABLE + LayoutParams.FLAG_NOT_TOUCH_MODAL + LayoutParams.FLAG_LAYOUT_IN_SCREEN + LayoutParams.FLAG_FULLSCREEN + LayoutParams.FLAG_IGNORE_CHEEK_PRESSES, PixelFormat.OPAQUE);
        blackViewParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        if (!blackViewAdded) {
            try {
                windowManager.addView(blackView, blackViewParams);
                blackViewAdded = true;
            } catch (Exception e) {
                logger.debug(tag, "Failed to add black view");
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int arg1) {
    }

    /**
     * Used only in overlay mode. A proximity reading at or below 3.0 shows the overlay and any
     * higher reading hides it.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!useProximityLock) {
            if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                if (event.values[0] <= 3.0) {
                    showBlackView();
                } else {
                    hideBlackView();
                }
            }
        }
    }

    /**
     * The overlay is skipped in video mode with the speaker on, so the video stays visible when
     * the phone is near a surface.
     */
    private void showBlackView() {
        if (null != blackView) {
            if (callMode == CallMode.AUDIO || !audioManager.isSpeakerphoneOn()) {
                blackView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideBlackView() {
        if (null != blackView) {
            blackView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * While the video layout is showing, a touch reveals the controls and consumes the event. Any
     * pending hide is replaced by a new 5-second hide.
     */
    @OnTouch(R.id.callLayout)
    boolean callLayoutTouch() {
        if (videoHidden) {
            // remove any message
            hideHandler.removeCallbacks(hideViewsRunnable);
            // show controls
            showControls();
            // after 5 seconds, hide controls
            hideHandler.postDelayed(hideViewsRunnable, 5000);
            return true;
        }
        return false;
    }

    @OnClick(R.id.leftButton)
    void executeLeftButtonBehaviour() {
        // Accepting as audio sets callMode before answering, so onCallEstablished takes the audio
        // branch. The proximity lock can then engage.
        if (audioAction == AudioAction.ACCEPT_AUDIO) {
            callMode = CallMode.AUDIO;
            prepareConnecting();
            updateProximityLock();
        } else if (audioAction == AudioAction.MUTE) {
            audioManager.setMicrophoneMute(true);
            ivLeftButton.setImageDrawable(micOnIcon);
            audioAction = AudioAction.UNMUTE;
        } else if (audioAction == AudioAction.UNMUTE) {
            audioManager.setMicrophoneMute(false);
            ivLeftButton.setImageDrawable(micOffIcon);
            audioAction = AudioAction.MUTE;
        }
    }

    @OnClick(R.id.rightButton)
    void executeRightButtonBehaviour() {
        // Accepting as video keeps videoAction at ACCEPT_VIDEO until onCallEstablished sets
        // SWITCH_TO_AUDIO. The proximity lock is released, because callMode is now VIDEO.
        if (videoAction == VideoAction.ACCEPT_VIDEO) {
            callMode = CallMode.VIDEO;
            prepareConnecting();
            releaseProximityLockOff();
        } else if (videoAction == VideoAction.SWITCH_TO_AUDIO) {
            // Dropping to audio stops the camera and also ends the current video-seconds stretch.
            // It returns audio to the earpiece and restores the speaker toggle.
            callMode = CallMode.AUDIO;
            stopVideo();
            audioManager.setSpeakerphoneOn(false);
            ivMiddleButton.setImageDrawable(speakerOnIcon);
            speakerState = SpeakerState.SPEAKER_ON;
            ivRightButton.setImageDrawable(videoOnIcon);
            videoAction = VideoAction.SWITCH_TO_VIDEO;
            updateProximityLock();
        } else if (videoAction == VideoAction.SWITCH_TO_VIDEO) {
            // Starting video turns the speaker on unless a wired headset is plugged in. The middle
            // button changes to camera switch.
            callMode = CallMode.VIDEO;
            startVideo();
            if (!audioManager.isWiredHeadsetOn()) {
                audioManager.setSpeakerphoneOn(true);
            }
            ivMiddleButton.setImageDrawable(cameraSwitchIcon);
            speakerState = SpeakerState.SWITCH_CAMERA;
            ivRightButton.setImageDrawable(videoOffIcon);
            videoAction = VideoAction.SWITCH_TO_AUDIO;
            releaseProximityLockOff();
        }
    }

    @OnClick(R.id.middleButton)
    void executeMiddleButtonBehaviour() {
        // Turning the speaker on releases the proximity lock, since the phone is no longer held to
        // the ear.
        if (speakerState == SpeakerState.SPEAKER_ON) {
            audioManager.setSpeakerphoneOn(true);
            ivMiddleButton.setImageDrawable(speakerOffIcon);
            speakerState = SpeakerState.SPEAKER_OFF;
            releaseProximityLockOff();
        } else if (speakerState == SpeakerState.SPEAKER_OFF) {
            // Back on the earpiece, the proximity lock is taken again if audio mode allows it.
            audioManager.setSpeakerphoneOn(false);
            ivMiddleButton.setImageDrawable(speakerOnIcon);
            speakerState = SpeakerState.SPEAKER_ON;
            updateProximityLock();
        } else if (speakerState == SpeakerState.SWITCH_CAMERA) {
        }

    }

    @OnClick(R.id.endButton)
    void executeEndCallButtonBehaviour() {
        // Rejecting an incoming call stops the ring, declines in the engine and logs the call as
        // not accepted, once.
        if (callEndMode == CallEndMode.REJECT) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    callStatusIcon.clearAnimation();
                }
            });
            releaseCallResources();
            if (!callFinished) {
                // The engine calls run on new threads, off the UI thread. The local teardown in
                // hangUp goes ahead without waiting for them.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        plHelper.decline();
                    }
                }).start();
            }
            // log call not accepted
            if (callLogPending) {
                callLogPending = false;
                callUtils.dispatchIncomingCall(contact);
            }
            if (!callFinished) {
                // finish activity now
                hangUp();
            }
        } else if (callEndMode == CallEndMode.END) {
            // Ending a dialing or connected call hangs up in the engine, then records analytics
            // and fades the timer.
            if (!callFinished) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        plHelper.hangUp();
                    }
                }).start();
            }
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // check if video is currently on
                    if (videoAction == VideoAction.SWITCH_TO_AUDIO && videoStartMillis != 0) {
                        // get current video seconds count
                        videoSeconds += (int) (System.currentTimeMillis() - videoStartMillis) / 1000;
                        // reset video start time
                        videoStartMillis = 0;
                    }
                    if (null != timer) {
                        // Call duration is elapsed time since the timer base. For example, a base
                        // of 40,000 ms and a current elapsed time of 165,400 ms give 125 seconds.
                        Answers.getInstance().logCustom(new CustomEvent("callAnalytics").putCustomAttribute("callDurationInSeconds", (int) (SystemClock.elapsedRealtime() - timer.getBase()) / 1000).putCustomAttribute("secondsSpentInVideoMode", videoSeconds));

                        // stop the call timer
                        timer.stop();
                        // fade the timer
                        fadeView(3, timer);
                    }

                }
            });
            if (!callFinished) {
                // finish activity now
                hangUp();
            }
        }
    }

    /**
     * Shared accept path for both modes. It disables the accept buttons, stops ringing, shows
     * connecting and answers, and later end presses hang up rather than reject.
     */
    private void prepareConnecting() {
        incoming = false;
        ivLeftButton.setEnabled(false);
        ivRightButton.setEnabled(false);
        callStatusIcon.clearAnimation();
        releaseCallResources();
        callStatusIcon.startAnimation(callingAnimation);
        statusLabel.setText(R.string.connecting);

        plHelper.answer();
        callEndMode = CallEndMode.END;
    }

    /**
     * Single teardown entry. Callers check callFinished first, and setting it here blocks later
     * calls and stops the keep-alive re-posting.
     */
    private void hangUp() {
        callFinished = true;
        plHelper.setActivityStarted(false);
        // Detaching the listener stops further engine callbacks from reaching this finishing
        // activity.
        plHelper.setCallListener((AudioLevelListener) null);
        // remove keep alive continuous posts from handler
        keepAliveHandler.removeCallbacks(keepAliveRunnable);
        // remove posts from video handler
        videoHandler.removeCallbacks(videoTimeoutRunnable);
        // A missed-call request is sent only for an unanswered call this side placed or answered,
        // and only if the far end did not reject it. For example, two or more dial attempts with
        // no connection qualify, as does a single attempt where the far end rang.
        if(!callEstablished && !incoming && !remoteRejected && (callUtils.getAttempts() > 1 || remoteRinging)) {
            callUtils.sendCallRequest(BackupManager.CallLogKind.MISSED_CALL, new ArrayList<String>(Arrays.asList(new String[] { number })), settingsStore.getUsername(), null, null);
        }

        callUtils.resetRetries();
        // Stops every call sound before the end sound plays.
        callUtils.stopAllCallSounds(this);

        // play outgoing call end sound
        if (!incoming) {
            callUtils.playCallEndedSound(this);

            // post delayed an action to stop activity and dispatch call
            postHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            finishCall();
                        }
                    });
                }
            }, callUtils.getSoundDuration(this));
        } else {
            // An unanswered incoming call finishes straight away, with no end sound.
            finishCall();
        }
    }

    /**
     * Final cleanup: restore normal audio, log the call once, unregister the headset receiver,
     * then release the window and lock state and finish on the UI thread.
     */
    private void finishCall() {
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMicrophoneMute(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);

        if (callLogPending) {
            callLogPending = false;
            callUtils.dispatchCallAction(contact, callEstablished, callDirection);
        }

        // Unregistering twice throws IllegalArgumentException, which is ignored.
        try {
            unregisterReceiver(headsetReceiver);
        } catch (IllegalArgumentException e) {
            // NOP
        }

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                ivLeftButton.setEnabled(false);
                ivRightButton.setEnabled(false);
                ivMiddleButton.setEnabled(false);
                ivEndButton.setEnabled(false);

                statusLabel.setText(R.string.hangingUp);

                // The overlay is removed only in overlay mode and only if it is still attached.
                if (!useProximityLock) {
                    if (windowManager != null) {
                        // remove black view from window
                        if (blackView != null && blackViewAdded) {
                            try {
                                windowManager.removeView(blackView);
                                blackViewAdded = false;
                            } catch (IllegalArgumentException e) {
                            }

                        }
                    }
                }

                // Passing true always releases a held proximity lock.
                if (proximityWakeLock != null) {
                    updateWakeLock(true);
                }

                if (cpuWakeLock != null) {
                    if (cpuWakeLock.isHeld()) {
                        cpuWakeLock.release();
                    }
                }

                try {
                    if (wifiLock != null) {
                        if (wifiLock.isHeld()) {
                            wifiLock.release();
                        }
                    }
                } catch (Exception e) {

                }

                // Clears the lock-screen, wake and keep-on flags set when the call started.
                Window window = getWindow();
                try {
                    window.clearFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                    window.clearFlags(LayoutParams.FLAG_DISMISS_KEYGUARD);
                    window.clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
                    window.clearFlags(LayoutParams.FLAG_FULLSCREEN);
                    window.clearFlags(LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
                    window.clearFlags(LayoutParams.FLAG_TURN_SCREEN_ON);
                } catch (Exception e) {

                }
                // Only matching models of the named manufacturer on API 21+ also leave recents and
                // clear the call state flags.
                if (Build.VERSION.SDK_INT >= 21 && Build.MANUFACTURER.toLowerCase().equals("samsung") && (Build.MODEL.toLowerCase().contains("sm-g") || Build.MODEL.toLowerCase().contains("gt-i"))) {
                    CeerusApplication.restarting = true;
                    finishAndRemoveTask();
                    callUtils.clearCallStateFlags();
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Cancellation from the engine stops ringing and the status animation, then tears down on the
     * UI thread.
     */
    @Override
    public void onCallCancelled() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                releaseCallResources();
                callStatusIcon.clearAnimation();
                if (!callFinished) {
                    hangUp();
                }
            }
        });
    }

    @Override
    public void onUnauthorised() {
        showToast(R.string.unauthorisedCall);
        if (!callFinished) {
            hangUp();
        }
    }

    /**
     * Shows full-screen video only if it is not already showing.
     */
    @Override
    public void onRemoteCameraOn() {
        if (!videoHidden) {
            showVideoMode();
        }
    }

    /**
     * Brings back the contact details if video was showing.
     */
    @Override
    public void onRemoteCameraOff() {
        if (videoHidden) {
            showContactMode();
        }
    }

    @Override
    public void onError() {
        showToast(R.string.error);
        if (!callFinished) {
            hangUp();
        }
    }

    @Override
    public void onRemoteHangup() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!callFinished) {
                    hangUp();
                }
            }
        });
    }

    /**
     * Records that the far end rang, which lets hangUp count an unanswered outgoing call as
     * missed. The outgoing tone is replaced by the ringing tone.
     */
    @Override
    public void onRemoteRinging() {
        remoteRinging = true;
        callUtils.stopOutgoingCallSound(this);
        callUtils.playRingingSound(this);
    }

    /**
     * Ringtone and vibration are stopped only for incoming calls, where they may still be playing.
     */
    @Override
    public void onConnectionLost() {
        if (callDirection == CallDirection.INCOMING) {
            releaseCallResources();
        }
        showToast(R.string.checkConnectionMessage);
        if (!callFinished) {
            hangUp();
        }

    }

    @Override
    public void onIceOrSipFailed() {
        if (callDirection == CallDirection.INCOMING) {
            releaseCallResources();
        }
        showToast(R.string.iceOrSipFailed);
        if (!callFinished) {
            hangUp();
        }

    }

    /**
     * The call ends with a toast saying the remote user does not exist.
     */
    @Override
    public void onNoSuchUser() {
        showToast(R.string.noSuchRemoteUser);
        if (!callFinished) {
            hangUp();
        }
    }

    /**
     * The busy toast names the contact when a display name exists, and falls back to a generic
     * message otherwise.
     */
    @Override
    public void onRemoteBusy() {
        if ((contact != null) && !contact.getDisplayName().isEmpty()) {
            showToast(contact.getDisplayName() + " " + getResources().getString(R.string.userXBusyReceived));
        } else {
            showToast(R.string.remoteBusyReceived);
        }
        if (!callFinished) {
            hangUp();
        }
    }

    /**
     * Replaces any dialog under the same tag with an OK-only notice. pendingDialogAction 1 makes
     * onConfirmed hang up. A failure while showing it is ignored and the call goes on.
     */
    @Override
    public void onIdentityUnverified() {
        try {
            ConfirmationDialogFragment df = (ConfirmationDialogFragment) getSupportFragmentManager().findFragmentByTag("ConfirmationDF");
            if (df != null) {
                df.dismissAllowingStateLoss();
            }
            df = new ConfirmationDialogFragment();
            df.setListener(this);
            df.setTitleAndMessage(getString(R.string.failedToVerifyIdentityTitle), getString(R.string.failedToVerifyIdentityMessage));
            df.setButtons(getString(R.string.ok), null, true);
            pendingDialogAction = 1;
            df.show(getSupportFragmentManager(), "ConfirmationDF");
        } catch (Exception e) {

        }
    }

    @Override
    public void onMikeyUnvalidated() {
        showToast(R.string.mikeyMessageNotRemotelyValidated);
        if (!callFinished) {
            hangUp();
        }
    }

    /**
     * Retries while fewer than 4 attempts have been made. For example, attempt 3 schedules another
     * dial and restarts the outgoing tone, while attempt 4 hangs up with an error toast.
     */
    @Override
    public void onRetryCall() {
        // process event
        if (callUtils.getAttempts() < 4) {
            // schedule retry
            callUtils.scheduleRetry(number);
            // restart the outgoing call sound
            callUtils.stopOutgoingCallSound(this);
            callUtils.playOutgoingCallSound(this);
        } else {
            // Cancel the call
            plHelper.hangUp();
            // show toast
            showToast(R.string.iceOrSipFailed);
            if (!callFinished) {
                hangUp();
            }
        }
    }

    /**
     * Handles fallback retries with the same limit and steps as onRetryCall.
     */
    @Override
    public void onRetryCallFallback() {
        // process event
        if (callUtils.getAttempts() < 4) {
            // schedule retry
            callUtils.scheduleRetry(number);
            // restart the outgoing call sound
            callUtils.stopOutgoingCallSound(this);
            callUtils.playOutgoingCallSound(this);
        } else {
            // Cancel the call
            plHelper.hangUp();
            // show toast
            showToast(R.string.iceOrSipFailed);
            if (!callFinished) {
                hangUp();
            }
        }
    }

    /**
     * Timeout toasts name the contact when a display name exists.
     */
    @Override
    public void onRemoteTimeout() {
        if ((contact != null) && !contact.getDisplayName().isEmpty()) {
            showToast(contact.getDisplayName() + " " + getResources().getString(R.string.userXTimeout));
        } else {
            showToast(R.string.remoteUserTimeout);
        }
        if (!callFinished) {
            hangUp();
        }
    }

    /**
     * The flag stops hangUp from sending a missed-call request for a call the far end refused.
     */
    @Override
    public void onRemoteRejected() {
        remoteRejected = true;
        if ((contact != null) && !contact.getDisplayName().isEmpty()) {
            showToast(contact.getDisplayName() + " " + getResources().getString(R.string.userXRejectedCall));
        } else {
            showToast(R.string.remoteUserRejectedCall);
        }
        if (!callFinished) {
            hangUp();
        }
    }

    /**
     * The SurfaceHolder callbacks do no work.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Hands the remote video surface to the engine once the TextureView has its texture. It
     * applies the transform first, with 240 and 320 as frame width and height.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        setVideoTransform(240, 320);

        remoteSurface = new Surface(remoteVideoSurface.getSurfaceTexture());
        plHelper.setVideoSurface(remoteSurface);
        surfaceReady = true;
    }

    /**
     * Maps a frameW-wide strip centred on the screen to the full screen width, keeping the view
     * height. For example, with a 1080x1920 screen, viewH 600 and frameW 240, the rect
     * (420,660,660,1260) maps to (0,660,1080,1260), scaling x by 4.5 and y by 1.
     */
    private void setVideoTransform(int frameW, int frameH) {
        remoteVideoSurface.getWidth();
        int viewH = remoteVideoSurface.getHeight();

        Matrix transform = new Matrix();
        RectF viewRect = new RectF(screenWidth / 2 - frameW / 2, screenHeight / 2 - viewH / 2, screenWidth / 2 + frameW / 2, screenHeight / 2 + viewH / 2);
        RectF contentRect = new RectF(0, screenHeight / 2 - viewH / 2, screenWidth, screenHeight / 2 + viewH / 2);

        transform.setRectToRect(viewRect, contentRect, Matrix.ScaleToFit.FILL);
        remoteVideoSurface.setTransform(transform);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself. The wrapping Surface
     * is released here, and surfaceReady goes false.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (remoteSurface != null) {
            remoteSurface.release();
        }

        surfaceReady = false;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Audio frames are ignored.
     */
    @Override
    public void onAudioFrame(int[] samples, int sampleRate, int channelsNr) {

    }

    // background should become black
    private void showVideoMode() {
        // Hides the contact details, resizes the remote view for video and schedules hiding the
        // controls after 5 seconds.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                contactImage.setVisibility(View.INVISIBLE);
                contactName.setVisibility(View.INVISIBLE);
                contactNumber.setVisibility(View.INVISIBLE);
                callStatusIcon.setVisibility(View.INVISIBLE);
                statusLabel.setVisibility(View.INVISIBLE);
                timer.setTextColor(colorWhite);

                CallController.resetTextureViewSize(remoteVideoSurface);

                videoHidden = true;

                hideHandler.postDelayed(hideViewsRunnable, 5000);
            }
        });
    }

    /**
     * The pending hide is cancelled before the restore is posted, so a queued hide cannot blank
     * the controls right after they return.
     */
    private void showContactMode() {
        // remove pending actions
        hideHandler.removeCallbacks(hideViewsRunnable);

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                CallController.setTextureViewSize(remoteVideoSurface, density);

                videoHidden = false;
                showControls();
                contactImage.setVisibility(View.VISIBLE);
                contactName.setVisibility(View.VISIBLE);
                contactNumber.setVisibility(View.VISIBLE);
                callStatusIcon.setVisibility(View.VISIBLE);
                statusLabel.setVisibility(View.VISIBLE);
                timer.setTextColor(colorWhite);

            }
        });
    }

    /**
     * Starts timing a video stretch, sizes the local preview and enables the camera. The 15-minute
     * timeout is replaced, not stacked.
     */
    private void startVideo() {
        videoStartMillis = System.currentTimeMillis();

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                CallController.sizeSurfaceViewForDisplay(inputCameraSurface, windowManager);
            }
        });
        plHelper.enableCamera();

        // clear the video timeout from handler
        videoHandler.removeCallbacks(videoTimeoutRunnable);
        // start video timeout after 15 minutes
        videoHandler.postDelayed(videoTimeoutRunnable, 15 * 60 * 1000);
    }

    private void stopVideo() {
        // clear the video timeout from handler
        videoHandler.removeCallbacks(videoTimeoutRunnable);
        // update video seconds
        if (videoStartMillis != 0) {
            // Adds the finished stretch to the total. For example, 900,000 ms of video adds 900
            // seconds.
            videoSeconds += (int) (System.currentTimeMillis() - videoStartMillis) / 1000;
            // reset video start time
            videoStartMillis = 0;
        }
        plHelper.disableCamera();

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                CallController.setSurfaceViewSize(inputCameraSurface, density);
            }
        });
    }

    /**
     * Visibility only. Enabled state is handled separately.
     */
    private void showControls() {
        ivLeftButton.setVisibility(View.VISIBLE);
        ivRightButton.setVisibility(View.VISIBLE);
        ivMiddleButton.setVisibility(View.VISIBLE);
        ivEndButton.setVisibility(View.VISIBLE);
        timer.setVisibility(View.VISIBLE);
    }

    private void hideControls() {
        ivLeftButton.setVisibility(View.INVISIBLE);
        ivRightButton.setVisibility(View.INVISIBLE);
        ivMiddleButton.setVisibility(View.INVISIBLE);
        ivEndButton.setVisibility(View.INVISIBLE);
        timer.setVisibility(View.INVISIBLE);
    }

    /**
     * Back rejects or ends the call instead of leaving it running.
     */
    @Override
    public void onBackPressed() {
        executeEndCallButtonBehaviour();
    }

    /**
     * Warns when the user leaves by Home. An unanswered incoming call warns only after its window
     * has had focus.
     */
    @Override
    protected void onUserLeaveHint() {
        // if not launched from history show the toast
        if (!isLaunchedFromHistory()) {
            if (!incoming || (incoming && focusGained)) {
                showToast(R.string.userLeftApp);
            }
        }
    }

    /**
     * A call cancelled while paused is torn down 500 ms after resume. Otherwise the sensor,
     * overlay and proximity lock that onPause dropped are restored.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (plHelper.isCallCancelled()) {
            logger.info(tag, "Call has been cancelled...");
            postHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onCallCancelled();
                }
            }, 500);
        } else {
            // Reopens teardown for a call still in progress when the activity resumes.
            callFinished = false;

            if (!sensorRegistered) {
                if (sensorManager != null) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
                    sensorRegistered = true;
                }
            }

            if (!useProximityLock && windowManager != null && blackView != null) {
                if ((blackViewParams != null) && !blackViewAdded) {
                    try {
                        windowManager.addView(blackView, blackViewParams);
                        blackViewAdded = true;
                    } catch (Exception e) {
                        logger.debug(tag, "Failed to add black view");
                    }
                }
            }
            updateProximityLock();

            // An unanswered incoming call restarts the busy poll without delay.
            if (incoming) {
                // remove status poller
                statusHandler.removeCallbacks(statusPollRunnable);
                // don't impose delay on first try, but run on UI thread
                statusHandler.post(statusPollRunnable);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        logger.debug("CallActivity", "onWindowFocusChanged() hasFocus=" + hasFocus);
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            focusGained = true;
        }
    }

    /**
     * Leaving the screen ends the call, unless an incoming call is still ringing before its window
     * ever had focus. The sensor, overlay, proximity lock and busy poll are always dropped.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (!callFinished) {
            // dialing or call already established
            if(!incoming || (incoming && focusGained)) {
                // Clears focusGained before ending the call, so a later pause does not count on an
                // old focus.
                focusGained = false;
                executeEndCallButtonBehaviour();
            }
        }

        if (sensorRegistered) {
            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
                sensorRegistered = false;
            }
        }

        if (!useProximityLock && windowManager != null && blackView != null) {
            if (blackViewAdded) {
                try {
                    windowManager.removeView(blackView);
                    blackViewAdded = false;
                } catch (IllegalArgumentException e) {
                }

            }
        }

        updateWakeLock(true);

        statusHandler.removeCallbacks(statusPollRunnable);
    }

    /**
     * Takes the proximity lock when in audio mode or with the speaker off, if the lock is used and
     * not already held. Otherwise it releases it through updateWakeLock(true), which cannot call
     * back here.
     */
    private void updateProximityLock() {
        // If video mode, no need for proximity lock
        if (callMode == CallMode.AUDIO || !audioManager.isSpeakerphoneOn()) {
            // only for audio mode
            if (useProximityLock && proximityWakeLock != null && !proximityWakeLock.isHeld()) {
                proximityWakeLock.acquire();
            }
        } else {
            updateWakeLock(true);
        }
    }

    /**
     * In video mode or with the speaker on, the lock is released. Otherwise updateWakeLock(false)
     * falls through to updateProximityLock, which acquires it.
     */
    private void releaseProximityLockOff() {
        // If video mode, no need for proximity lock
        if (callMode == CallMode.VIDEO || audioManager.isSpeakerphoneOn()) {
            // only for video mode
            updateWakeLock(true);
        } else {
            updateWakeLock(false);
        }
    }

    /**
     * Releases a held proximity lock when off is true, in video mode or with the speaker on. Any
     * other case defers to updateProximityLock, which then acquires.
     */
    private void updateWakeLock(boolean off) {
        // If video mode, no need for proximity lock
        if (callMode == CallMode.VIDEO || audioManager.isSpeakerphoneOn() || off) {
            if (useProximityLock && proximityWakeLock != null && proximityWakeLock.isHeld()) {
                proximityWakeLock.release();
            }
        } else {
            updateProximityLock();
        }
    }

    /**
     * Dismissing the dialog clears the pending action, so the call continues.
     */
    @Override
    public void onCancelled() {
        super.onCancelled();
        pendingDialogAction = 0;
    }

    /**
     * Hangs up only for the identity dialog. Other confirmations go to the base class, and the
     * pending action is cleared in both cases.
     */
    @Override
    public void onConfirmed(Object tag) {
        if (pendingDialogAction == 1) {
            if (!callFinished) {
                hangUp();
            }
        } else {
            super.onConfirmed(tag);
        }
        pendingDialogAction = 0;
    }
}
