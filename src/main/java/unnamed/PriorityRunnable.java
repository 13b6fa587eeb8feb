package unnamed;

import android.os.Process;

/**
 * Runnable that runs its work at background thread priority.
 */
public abstract class PriorityRunnable implements Runnable {

    @Override
    public final void run() {
        // The priority is set on the current thread before onRun and is not restored, so a pooled
        // thread keeps it.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        onRun();
    }

    protected abstract void onRun();
}
