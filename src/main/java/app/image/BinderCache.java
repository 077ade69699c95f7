package app.image;

import app.model.BinderEntity;
import app.model.Board;

/**
 * The routing channel (live-chat / ACD channel, a BinderEntity of the org) a conversation belongs
 * to, looked up by the channel's sequence or by the conversation's board.
 */
public final class BinderCache {

    private BinderCache() {
    }

    /** The routing channel with that sequence; null if the org has none such. */
    public static BinderEntity getBinder(long routingChannel) {
        return RoutingUtil.getChannelEntity(routingChannel);
    }

    /** The routing channel the board with that id is routed through; null if none. */
    public static BinderEntity getBinder(String boardId) {
        if (boardId == null) {
            return null;
        }
        Board board = new Board();
        board.setObjectId(boardId);
        return getBinder(board.getRoutingChannel());
    }
}
