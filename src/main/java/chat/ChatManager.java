package chat;

import androidx.annotation.Nullable;

/**
 * Chat message that arrived (by push) for the followed order and is not read yet.
 */
public class ChatManager {

    private static ChatManager instance;

    @Nullable
    private String pendingMessage;

    public static synchronized ChatManager getInstance() {
        if (instance == null) {
            instance = new ChatManager();
        }
        return instance;
    }

    public synchronized boolean hasUnreadMessages() {
        return pendingMessage != null;
    }

    public synchronized void setPendingMessage(@Nullable String message) {
        pendingMessage = message;
    }

    @Nullable
    public synchronized String getPendingMessage() {
        return pendingMessage;
    }
}
