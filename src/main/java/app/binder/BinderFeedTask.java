package app.binder;

import app.update.Callback;
import app.copy.CopyItem;
import app.model.Feed;

import java.util.List;

import flow.TextMessagePayload;

public final class BinderFeedTask implements Callback {
    public final TodoProfileInteractor owner;

    public final Feed comment;

    public final String message;

    public final String html;

    public final List mentionedUserIds;

    public final CopyItem copyItem;

    public final TextMessagePayload payload;

    public final ResultCallback2 callback;

    /**
     * The values are kept by reference, so later changes to the comment Feed are seen when the
     * update reruns.
     */
    public BinderFeedTask(TodoProfileInteractor owner, final Feed comment, final String message, final String html, final List mentionedUserIds, final CopyItem copyItem, final TextMessagePayload payload, final ResultCallback2 callback) {
        this.owner = owner;
        this.comment = comment;
        this.message = message;
        this.html = html;
        this.mentionedUserIds = mentionedUserIds;
        this.copyItem = copyItem;
        this.payload = payload;
        this.callback = callback;
    }

    /** The data listener is done: the interactor carries on with the same arguments. */
    @Override
    @SuppressWarnings("unchecked")
    public void onComplete(Object session, Object data, Object error) {
        // The three callback parameters are ignored, so the update runs again whether the step
        // being waited on succeeded or failed. Unchecked warnings are suppressed because
        // mentionedUserIds and callback are raw types.
        owner.updateComment(comment, message, html, mentionedUserIds, copyItem, payload, callback);
    }
}
