package unnamed;

/**
 * Listener type of SipStackStarter's sessionState field. Nothing is reported through it, so it
 * declares no method.
 */
public interface CallStateListener
{
}
