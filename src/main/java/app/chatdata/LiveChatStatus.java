/*
 * Live chat states, each tied to a fixed integer code from 10 to 60, which getCode returns.
 */
package app.chatdata;

public enum LiveChatStatus {
    MEPLiveChatOpen(10),

    MEPLiveChatOpenWithoutTimeout(12),

    MEPLiveChatInProgress(20),

    MEPLiveChatClosed(40),

    MEPLiveChatTimeoutClosed(50),

    MEPLiveChatOfficeClosed(60);

    private final int code;

    LiveChatStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
