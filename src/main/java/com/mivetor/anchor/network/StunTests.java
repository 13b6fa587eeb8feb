/*
 * Runs STUN discoveries in two phases. start picks a random base port and runs one SIP discovery.
 * Once that succeeds, runMediaTests runs four discoveries for audio and video RTP and RTCP, on
 * ports derived from the SIP discovery's local port. When every discovery of a phase has a result,
 * onTestFinished records successes in completedTests for the port getters, then moves on, retries
 * or gives up. Outcomes reach the MediaControls listener and MessageView callback on new threads.
 * Phase state is guarded by lock, and stop() uses cancelled and active to end a run.
 */
package com.mivetor.anchor.network;

import de.tinysip.stun.STUNInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import unnamed.AndroidLogger;
import unnamed.ComponentHolder;
import unnamed.Logger;
import unnamed.MediaControls;
import unnamed.MessageView;
import unnamed.SettingsStore;
import unnamed.StunDiscovery;

/**
 * Performs (multiple) stun discovery tests at a time
 */
public class StunTests {



    /**
     * Injected in the constructor. start reads getTurnUrl from it and gives that address to every
     * discovery of the run.
     */
    SettingsStore addressProvider;


    private final String logTag = this.getClass().getSimpleName();
    private final Logger log = new AndroidLogger();

    /**
     * Counts media-phase retries in the current round. After 3, the next failure moves to a new
     * round.
     */
    private int sipRetryCount = 0;
    /**
     * Counts SIP restarts in this run. After 5, a further failure ends the run.
     */
    private int retryRound = 0;
    /**
     * The port last given to runSipTests; media retries and new rounds are offset from it.
     */
    private int basePort = 0;

    private String publicAddress = "";
    /**
     * Local IP that the SIP discovery reported; getSipAddress returns it.
     */
    private String mappedAddress = "";

    /**
     * Discoveries of the current phase, keyed by type and replaced whenever a phase starts. It is
     * null until the first runSipTests gets past its cancel check.
     */
    private Map<STUNInfo.TYPE, StunDiscovery> testsInProgress = null;
    /**
     * Each type's latest successful discovery. Entries persist across runs until the same type
     * succeeds again.
     */
    private Map<STUNInfo.TYPE, StunDiscovery> completedTests = null;
    /**
     * cancelled makes late callbacks and pending phases return after stop(). active marks a run
     * between start and its end.
     */
    private volatile boolean cancelled = false;
    private volatile boolean active = false;
    /**
     * Guards testsInProgress and the phase changes made by runSipTests, runMediaTests,
     * onTestFinished and stop.
     */
    private final Object lock = new Object();

    /**
     * Either may be null, and every notification checks each one before calling it.
     */
    private MediaControls listener = null;
    MessageView callback = null;

    public StunTests() {

        this.completedTests = new HashMap<STUNInfo.TYPE, StunDiscovery>();
        ComponentHolder.INSTANCE.getComponent().inject(this);
    }

    public String getPublicAddress() {
        return publicAddress;
    }

    public synchronized void start() {
        // Reread on every start, so a changed setting applies to the next run.
        this.publicAddress = this.addressProvider.getTurnUrl();
        // A still-active run is stopped first. That stop sets cancelled, which the following line
        // clears so this run can proceed.
        if (this.active) {
            log.debug(logTag, "ERROR: STUN tests already active... terminating and restarting");
            stop();
        }
        // clear cancel after previous run
        this.cancelled = false;
        this.active = true;
        this.sipRetryCount = 0;
        this.retryRound = 0;
        // The base port lies between 9050 and 14049 inclusive, because nextInt(5000) yields 0 to
        // 4999.
        int port = 9050 + new Random().nextInt(5000);
        runSipTests(port);
    }

    private void runSipTests(int port) {
        synchronized (lock) {
            // Once stop() has set cancelled, no new discovery is created.
            if (this.cancelled) {
                return;
            }
            this.basePort = port;
            this.testsInProgress = new HashMap<STUNInfo.TYPE, StunDiscovery>();
            try {
                this.testsInProgress.put(STUNInfo.TYPE.SIP, new StunDiscovery(STUNInfo.TYPE.SIP, port, publicAddress, 3478));
            } catch(Exception ex) {
                // If creating the discovery throws, listener.startVideo and callback.hideProgress
                // run on a new thread, and the phase returns with no discovery started.
                if(this.listener != null || this.callback != null){
                    new Thread(new Runnable() {
                        public void run() {
                            if(listener != null)
                                listener.startVideo();
                            if(callback != null)
                                callback.hideProgress();
                        }
                    }).start();
                }
                return;
            }
            // The map is complete before any discovery starts, and lock is still held, so
            // allTestsFinished always sees the whole phase.
            for (Map.Entry<STUNInfo.TYPE, StunDiscovery> entry : this.testsInProgress.entrySet()) {
                entry.getValue().startDiscovery();
            }
        }
    }

    private void runMediaTests(int port) {
        synchronized (lock) {
            if (this.cancelled) {
                return;
            }

            this.testsInProgress = new HashMap<>();
            try{
                // Media ports sit just above the given port. For 10000: audio RTP 10041, audio
                // RTCP 10042, video RTP 10043, video RTCP 10044.
                this.testsInProgress.put(STUNInfo.TYPE.VIDEO_RTCP, new StunDiscovery(STUNInfo.TYPE.VIDEO_RTCP, port + 44, this.publicAddress, 3478));
                this.testsInProgress.put(STUNInfo.TYPE.VIDEO_RTP, new StunDiscovery(STUNInfo.TYPE.VIDEO_RTP, port + 43, this.publicAddress, 3478));
                this.testsInProgress.put(STUNInfo.TYPE.AUDIO_RTCP, new StunDiscovery(STUNInfo.TYPE.AUDIO_RTCP, port + 42, this.publicAddress, 3478));
                this.testsInProgress.put(STUNInfo.TYPE.AUDIO_RTP, new StunDiscovery(STUNInfo.TYPE.AUDIO_RTP, port + 41, this.publicAddress, 3478));
            } catch(Exception ex) {
                // On failure, listener.stopAudio and callback.hideProgress run on a new thread,
                // and the run ends with active cleared.
                if(this.listener != null || this.callback != null){
                    new Thread(new Runnable() {
                        public void run() {
                            if(listener != null)
                                listener.stopAudio();
                            if(callback != null)
                                callback.hideProgress();
                        }
                    }).start();

                }
                this.active = false;
                return;
            }

            for (Map.Entry<STUNInfo.TYPE, StunDiscovery> entry : this.testsInProgress.entrySet()) {
                entry.getValue().startDiscovery();
            }
        }
    }

    /**
     * A discovery counts as finished once hasResult is true. The call comes before the && so that
     * every entry is queried.
     */
    private boolean allTestsFinished() {
        synchronized (lock) {
            boolean allFinished = true;
            for (Map.Entry<STUNInfo.TYPE, StunDiscovery> entry : this.testsInProgress.entrySet()) {
                allFinished = entry.getValue().hasResult() && allFinished;
            }
            return allFinished;
        }
    }

    /**
     * Succeeded means every discovery of the phase reports isDone. Before any phase exists,
     * testsInProgress is null and the answer is false.
     */
    public boolean allTestsSucceeded() {
        synchronized (lock) {
            boolean allFinished = false;

            if(!(this.testsInProgress == null)) {
                allFinished = true;
                for (Map.Entry<STUNInfo.TYPE, StunDiscovery> entry : this.testsInProgress.entrySet()) {
                    allFinished = entry.getValue().isDone() && allFinished;
                }
            }

            return allFinished;
        }
    }

    /**
     * Called as each discovery finishes, and ignored after stop(). Nothing happens until every
     * discovery of the phase has finished. When all of them succeeded, the results are recorded
     * and the run either moves from SIP to media or ends. Otherwise it goes to the retry branches.
     */
    public void onTestFinished() {
        // Read without lock; stop() sets it inside lock, and because the field is volatile the
        // change is visible here.
        if (this.cancelled) {
            return;
        }
        if (!allTestsFinished()) {
            return;
        }
        if (allTestsSucceeded()) {
            synchronized (lock) {
                for (Map.Entry<STUNInfo.TYPE, StunDiscovery> entry : this.testsInProgress.entrySet()) {
                    // Results are copied before branching, so getSipPort already works while the
                    // media phase runs.
                    completedTests.put(entry.getKey(), entry.getValue());
                }
                // The phase that just ended was SIP exactly when the map holds a SIP entry, since
                // each phase builds its own map.
                if (this.testsInProgress.containsKey(STUNInfo.TYPE.SIP)) {
                    StunDiscovery sip = this.testsInProgress.get(STUNInfo.TYPE.SIP);
                    this.mappedAddress = sip.getLocalIp();
                    // The media phase starts from the SIP discovery's local port, not from
                    // basePort.
                    runMediaTests(sip.getLocalPort());
                } else {
                    // The audio RTP discovery supplies the NAT description and restricted flag
                    // that the callback shows.
                    final StunDiscovery finishedAudioRtp = this.testsInProgress.get(STUNInfo.TYPE.AUDIO_RTP);
                    if(listener != null || callback != null){
                        new Thread(new Runnable() {
                            public void run() {
                                if(listener != null)
                                    listener.startAudio();
                                if(callback != null) {
                                    callback.showMessage(finishedAudioRtp.getNatDescription(), finishedAudioRtp.isRestrictedNat());
                                }
                            }
                        }).start();
                    }

                    log.verbose(logTag, "Tests with media ports completed");
                    // Clearing active marks the run as complete, so a later stop() does nothing.
                    this.active = false;
                }
            }
        } else if (sipRetryCount < 3 && !this.testsInProgress.containsKey(STUNInfo.TYPE.SIP)) {            sipRetryCount++;
            // Media retry, allowed only when the failed phase was media, up to 3 per round. It
            // uses basePort plus 0 to 49: base 9100 gives 9100 to 9149, and the media ports then
            // land 41 to 44 above that.
            runMediaTests(this.basePort + (int) (Math.random() * 50.0d));
        } else if(retryRound < 5) {
            sipRetryCount = 0;
            retryRound++;
            runSipTests(this.basePort + 5000);
        } else {
            // Counters are reset so the next start begins with the full set of retries.
            sipRetryCount = 0;
            retryRound = 0;
            // Giving up sends listener.startVideo and callback.showProgress on a new thread.
            if(this.listener != null || this.callback != null){
                new Thread(new Runnable(){
                    public void run() {
                        if(listener != null)
                            listener.startVideo();
                        if(callback != null)
                            callback.showProgress();
                    }
                }).start();
            }
            this.active = false;
        }
    }

    
    public String getSipAddress() {
        return mappedAddress;
    }

    /**
     * Each port getter needs its type to have succeeded at least once. Otherwise get returns null
     * and the getLocalPort call throws.
     */
    public int getSipPort() {
        return completedTests.get(STUNInfo.TYPE.SIP).getLocalPort();
    }

    public int getVideoRtpPort() {
        return completedTests.get(STUNInfo.TYPE.VIDEO_RTP).getLocalPort();
    }

    public int getVideoRtcpPort() {
        return completedTests.get(STUNInfo.TYPE.VIDEO_RTCP).getLocalPort();
    }

    public int getAudioRtpPort() {
        return completedTests.get(STUNInfo.TYPE.AUDIO_RTP).getLocalPort();
    }

    public int getAudioRtcpPort() {
        return completedTests.get(STUNInfo.TYPE.AUDIO_RTCP).getLocalPort();
    }

    public void stop() {
        synchronized (lock) {
            // Only an active run is stopped: every discovery of the current phase is told to stop,
            // and cancelled makes pending phases and late results return. After a run has ended,
            // cancelled keeps its value.
            if (this.active) {
                for (Map.Entry<STUNInfo.TYPE, StunDiscovery> entry : this.testsInProgress.entrySet()) {
                    entry.getValue().stopDiscovery();
                }

                this.active = false;
                this.cancelled = true;
            }
        }
    }

    public void setListener(MediaControls listener) {
        this.listener = listener;
    }

    public void setCallback(MessageView callback) {
        this.callback = callback;
    }
}
