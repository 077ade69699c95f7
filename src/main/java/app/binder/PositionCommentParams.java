package app.binder;

import app.copy.CopyItem;
import app.tasks.Task;
import flow.TextMessagePayload;

import java.util.List;

/**
 * The pending creation of a position comment that PageProfileInteractor hands to a host
 * CopyManager: the copy item built for it and every argument of the call, in call order.
 */
public final class PositionCommentParams implements Task {
    public final PageProfileInteractor owner;
    public final CopyItem copyItem;
    public final int x;
    public final int y;
    public final String message;
    public final String richText;
    public final String audioPath;
    public final long length;
    public final List<String> mentionUsers;
    public final TextMessagePayload payload;
    public final ResultCallback2 callback;

    public PositionCommentParams(PageProfileInteractor owner, CopyItem copyItem, int x, int y, String message, String richText,
                                 String audioPath, long length, List<String> mentionUsers, TextMessagePayload payload,
                                 ResultCallback2 callback) {
        this.owner = owner;
        this.copyItem = copyItem;
        this.x = x;
        this.y = y;
        this.message = message;
        this.richText = richText;
        this.audioPath = audioPath;
        this.length = length;
        this.mentionUsers = mentionUsers;
        this.payload = payload;
        this.callback = callback;
    }
}
