/*
 * Holds a PageProfileInteractor and the arguments of one updateComment2 call, and acts as a
 * Callback. When onComplete runs, it passes the stored values to updateComment2 whatever session,
 * data and error it receives.
 */
package app.binder;

import app.model.Feed;
import app.update.Callback;
import app.copy.CopyItem;
import flow.TextMessagePayload;

import java.util.List;

public final class UploadTaskArgs implements Callback {
    public final String richText;
    public final ResultCallback2 callback;
    public final CopyItem copyItem;
    public final Feed comment;
    public final TextMessagePayload payload;
    public final List mentionUsers;
    public final PageProfileInteractor interactor;
    public final String message;
    public final int x;
    public final int y;

    /**
     * Each parameter is stored in the field of the same name.
     */
    public UploadTaskArgs(PageProfileInteractor interactor, Feed comment, int x, int y, String message, String richText, List mentionUsers, CopyItem copyItem, TextMessagePayload payload, ResultCallback2 callback) {
        // Unlike FetchTaskArgs, this constructor takes copyItem after mentionUsers.
        this.interactor = interactor;
        this.comment = comment;
        this.x = x;
        this.y = y;
        this.message = message;
        this.richText = richText;
        this.mentionUsers = mentionUsers;
        this.copyItem = copyItem;
        this.payload = payload;
        this.callback = callback;
    }

    /** The data listener is done: the interactor carries on with the same arguments. */
    @Override
    @SuppressWarnings("unchecked")
    public void onComplete(Object session, Object data, Object error) {
        // The arguments go out in the constructor's order after interactor. The raw List and
        // ResultCallback2 are passed on as they are, which is why the unchecked warning is
        // suppressed.
        interactor.updateComment2(comment, x, y, message, richText, mentionUsers, copyItem, payload, callback);
    }
}
