package app.binder;

import app.model.Feed;
import flow.TextMessagePayload;
import app.tasks.Task;
import app.copy.CopyItem;

import java.util.List;

/**
 * Immutable holder for the arguments of a comment creation. Fields are stored as given, with no null
 * checks, and the list is not copied.
 */
public final class FetchParams implements Task {
    public final PageProfileInteractor session;

    public final CopyItem copyItem;

    public final String text;

    public final String richText;
    /**
     * Raw List; the element type is not checked here.
     */
    public final List mentionUsers;
    public final String mediaPath;

    /**
     * Units are not fixed by this class; the value is stored as passed.
     */
    public final long length;

    public final Feed comment;

    public final TextMessagePayload payload;
    public final ResultCallback2 callback;

    public FetchParams(PageProfileInteractor session, CopyItem copyItem,
               String text, String richText,
               List mentionUsers, String mediaPath, long length, Feed comment,
               TextMessagePayload payload, ResultCallback2 callback) {
        this.session = session;
        this.copyItem = copyItem;
        this.text = text;
        this.richText = richText;
        this.mentionUsers = mentionUsers;
        this.mediaPath = mediaPath;
        this.length = length;
        this.comment = comment;
        this.payload = payload;
        this.callback = callback;
    }
}
