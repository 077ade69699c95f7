/*
 * Captures every argument of a PageProfileInteractor.createPositionComment call so the call can be
 * made later. As an app.update.Callback it is handed on as a listener, and onComplete replays the
 * call with exactly the captured values.
 */
package app.binder;

import flow.TextMessagePayload;
import app.copy.CopyItem;
import app.update.Callback;

import java.util.List;

/**
 * Immutable bundle of the arguments of a position comment creation; every field is set once in the
 * constructor and the list is stored by reference.
 */
public final class BinderRequest implements Callback {
    /**
     * The interactor that receives the replayed call. It is unrelated to the session argument of
     * onComplete.
     */
    public final PageProfileInteractor session;
    public final int          x;
    public final int          y;
    public final String       message;
    public final String       richText;
    public final String       audioPath;
    public final long         length;
    public final List         mentionUsers;
    public final CopyItem     copyItem;
    public final TextMessagePayload payload;
    /**
     * A raw ResultCallback2, passed through unchanged as the final argument of the replayed call.
     */
    public final ResultCallback2 callback;

    public BinderRequest(final PageProfileInteractor session,
                         final int x,
                         final int y,
                         final String message,
                         final String richText,
                         final String audioPath,
                         final long length,
                         final List mentionUsers,
                         final CopyItem copyItem,
                         final TextMessagePayload payload,
                         final ResultCallback2 callback) {
        this.session        = session;
        this.x              = x;
        this.y              = y;
        this.message        = message;
        this.richText       = richText;
        this.audioPath      = audioPath;
        this.length         = length;
        this.mentionUsers   = mentionUsers;
        this.copyItem       = copyItem;
        this.payload        = payload;
        this.callback       = callback;
    }


    /** The data listener is done: the interactor carries on with the same arguments. */
    @Override
    @SuppressWarnings("unchecked")
    public void onComplete(Object session, Object data, Object error) {
        // All three onComplete arguments are ignored, and the parameter named session shadows the
        // field, so this.session is what selects the interactor. Each onComplete call issues one
        // more createPositionComment.
        this.session.createPositionComment(x, y, message, richText, audioPath, length, mentionUsers, copyItem, payload, callback);
    }
}
