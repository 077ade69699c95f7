package app.item;

/**
 * A search result the host's result hook is handed: the chat it is in and the sequence of the
 * feed (message) to show there ("" or "0" = the chat itself).
 */
public class Message2 {

    private final ChatItem chat;
    private final String feed;

    public Message2(ChatItem chat, String feedSequence) {
        this.chat = chat;
        this.feed = feedSequence;
    }

    public ChatItem getChat() {
        return chat;
    }

    /**
     * The feed sequence.
     */
    public String getFeed() {
        return feed;
    }

    @Override
    public String toString() {
        return "Message2{chat=" + chat + ", feed=" + feed + "}";
    }
}
