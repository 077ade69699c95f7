/*
 * Mutable LiveChat holding a name and a status, which LiveChatManager fills and then changes in
 * place before handing the same objects to the chat list listener.
 */
package app.livechat;

import app.chatdata.LiveChat;
import app.chatdata.LiveChatStatus;

public class MEPLiveChatImpl implements LiveChat {
    private String name;
    /**
     * Starts closed, so a chat whose status is never set reports MEPLiveChatClosed rather than
     * null.
     */
    private LiveChatStatus status = LiveChatStatus.MEPLiveChatClosed;

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(LiveChatStatus status) {
        this.status = status;
    }

    @Override
    public LiveChatStatus getStatus() {
        return status;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "MEPLiveChatImpl{" +
                "mName='" + name + '\'' +
                ", mStatus=" + status +
                '}';
    }
}
