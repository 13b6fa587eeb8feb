package unnamed;

/**
 * Typing marks for the conversation list. conversationId is the group id, or null for a
 * one-to-one chat, whose peer is then from.
 */
public abstract interface TypingListener
{
    public abstract boolean isLoaded();
    public abstract void onTypingAdded(String conversationId, String from);
    public abstract void onTypingRemoved(String conversationId, String from);
}
