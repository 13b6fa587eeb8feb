package unnamed;

/**
 * Told whether the peer of a one-to-one chat is composing (XEP-0085 chat state).
 */
public interface StateListener
{
    void onStateChanged(boolean isTyping);
}
