/*
 * Display operations a chat screen offers: showing single messages, history, errors and notices,
 * clearing and scrolling, plus a per-chat mute query.
 */
package unnamed;

import java.util.ArrayList;

public interface ChatView
{
    /**
     * Display an incoming text message.
     */
    public abstract void showMessage(String from, String text);

    public abstract void showMessageFrom(String from, String to, String text);

    public abstract void showHistory(ArrayList<ChatMessage> details, String disc);

    public abstract boolean isMuted(String chatId);

    public abstract void showError(String text);

    public abstract void showNotice(String username, String text);

    public abstract void clearMessages();

    public abstract void scrollToLatest();
}
