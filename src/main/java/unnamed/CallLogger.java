package unnamed;

import android.content.Context;

import java.util.ArrayList;

public class CallLogger {

    /**
     * Per-call state that beginCall sets and endCall reads back when it builds the timed entry.
     */
    private Contact party;

    private CallHistoryEntry2.EventType callType;
    private long startTime;

    /**
     * Names joined into the timed entry when useRemote is set; each beginCall replaces it with a
     * fresh list.
     */
    private ArrayList<String> entries;


    private String remoteNumber;
    private boolean useRemote;

    /**
     * True from startRecording until stopRecording, and read through a synchronized accessor.
     */
    private volatile boolean started;
    private boolean paused;


    /**
     * Filled by the injector during construction; startRecording reads the current user's number
     * from it, so it must be set before that call.
     */
    ContactManager settings;

    private Context context;

    private MessageDatabaseHelper recorder;

    public CallLogger(Context context) {
        this.party = null;
        this.callType = null;
        this.startTime = 0;
        this.paused = false;
        this.started = false;

        // Injection runs inside the constructor, so settings is ready before any other method can
        // be called.
        ComponentHolder.INSTANCE.getComponent().inject(this);
        this.context = context;
    }

    public synchronized void startRecording(String connectLabel) {
        started = true;
        // The helper is chosen by the label and the current user's number; every queue, read and
        // delete call below goes to it.
        recorder = MessageDatabaseHelper.getInstance(context, connectLabel, settings.getCurrentUser().getNumber());
    }

    public synchronized boolean isRecording() {
        return started;
    }

    public ArrayList<CallHistoryEntry2> getEntries() {
        // Gives null rather than an empty list when recording has not started or has been stopped.
        return (recorder == null) ? null : recorder.getQueuedEntries();
    }

    public boolean deleteEntries(ArrayList<Long> ids) {
        return (recorder != null) && recorder.deleteQueuedEntries(ids);
    }

    public boolean deleteEntry(long id) {
        return (recorder != null) && recorder.deleteQueuedEntry(id);
    }

    /**
     * Clears the queue and sets paused only when a helper is open; with none, the paused flag
     * keeps its old value.
     */
    public void pause() {
        if (recorder != null) {
            recorder.clearQueuedEntries();
            paused = true;
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public void resume() {
        paused = false;
    }

    /**
     * Dropping the helper turns the later add, get and delete calls into no-ops until
     * startRecording runs again.
     */
    public synchronized void stopRecording() {
        if (recorder != null) {
            recorder.close();
            recorder = null;
        }
        started = false;
    }

    /**
     * Logs one event with zero duration, stamped with the current time.
     */
    public synchronized void addEntry(Contact party, CallHistoryEntry2.EventType type) {
        if (recorder != null) {
            CallHistoryEntry2 callHistoryEntry2 = new CallHistoryEntry2(party, 0L, type, System.currentTimeMillis());
            recorder.saveQueuedEntry(callHistoryEntry2);
        }
    }

    public void addEntryAt(Contact party, CallHistoryEntry2.EventType type, long time) {
        if (recorder != null) {
            CallHistoryEntry2 callHistoryEntry2 = new CallHistoryEntry2(party, 0L, type, time);
            recorder.saveQueuedEntry(callHistoryEntry2);
        }
    }

    /**
     * Resets all per-call state; endCall measures from the startTime set here, so without this
     * call the duration is counted from 0.
     */
    public void beginCall(Contact party, CallHistoryEntry2.EventType callType) {
        this.party = party;
        this.callType = callType;
        this.startTime = System.currentTimeMillis();
        this.entries = new ArrayList<>();
        this.remoteNumber = "";
        this.useRemote = false;
    }

    public synchronized void endCall() {
        if (recorder != null) {
            // Example: beginCall at 1000 ms and endCall at 61000 ms give a duration of 60000 ms.
            long duration = System.currentTimeMillis() - startTime;
            CallHistoryEntry2 callHistoryEntry2;

            // Without the remote flag the entry is built from the contact; with it, from the
            // remote number and the joined names.
            if (!useRemote) {
                callHistoryEntry2 = new CallHistoryEntry2(party, duration, callType, startTime);
            } else {
                callHistoryEntry2 = new CallHistoryEntry2(remoteNumber, ContactNameResolver.joinNamesSafe(entries), duration, callType, startTime);
            }

            recorder.saveQueuedEntry(callHistoryEntry2);
        }
    }
}
