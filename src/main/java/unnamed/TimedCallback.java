/*
 * Can be scheduled after a millisecond delay and asked if pending.
 */
package unnamed;

public abstract interface TimedCallback
{
    public abstract boolean isScheduled();
    public abstract void schedule(long delayMillis);
}
