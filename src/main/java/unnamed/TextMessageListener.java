/*
 * Two callbacks, each passed the user id of the other party.
 */
package unnamed;

public interface TextMessageListener
{
    public abstract void onTextReceived(String fromUser);
    public abstract void onTextSent(String toUser);
}
