/*
 * Bundles a PageProfileInteractor with the nine arguments of an updateComment2 call as public
 * final fields, so that a Task can carry them. The class itself calls nothing.
 */
package app.binder;

import app.model.Feed;
import app.copy.CopyItem;
import flow.TextMessagePayload;
import app.tasks.Task;

import java.util.List;

public final class FetchTaskArgs implements Task {
    public final String richText;
    public final int y;
    public final ResultCallback2 callback;
    public final List mentionUsers;
    public final PageProfileInteractor interactor;
    public final int x;
    public final TextMessagePayload payload;
    public final CopyItem copyItem;
    public final String message;
    public final Feed comment;

    /**
     * The interactor and the arguments of its updateComment2 call.
     */
    public FetchTaskArgs(PageProfileInteractor interactor, CopyItem copyItem, Feed comment, int x, int y, String message, String richText, List mentionUsers, TextMessagePayload payload, ResultCallback2 callback) {
        // The constructor takes copyItem second, while UploadTaskArgs takes it after mentionUsers.
        // Several neighbouring parameters share a type, so a swapped call still compiles.
        this.interactor = interactor;
        this.copyItem = copyItem;
        this.comment = comment;
        this.x = x;
        this.y = y;
        this.message = message;
        this.richText = richText;
        this.mentionUsers = mentionUsers;
        this.payload = payload;
        this.callback = callback;
    }
}
