package app.binder;

import app.update.Callback;
import app.copy.CopyItem;

import java.util.List;

import flow.TextMessagePayload;

public final class BinderInviteTask implements Callback {
    public final TodoProfileInteractor owner;

    public final String message;

    public final String html;

    public final List mentionedUserIds;

    public final String mediaFile;

    public final long duration;

    public final CopyItem copyItem;

    public final TextMessagePayload payload;

    public final ResultCallback2 callback;

    /**
     * Values are stored as given, with no checks; mentionedUserIds and callback are raw types.
     */
    public BinderInviteTask(TodoProfileInteractor owner, final String message, final String html, final List mentionedUserIds, final String mediaFile, final long duration, final CopyItem copyItem, final TextMessagePayload payload, final ResultCallback2 callback) {
        this.owner = owner;
        this.message = message;
        this.html = html;
        this.mentionedUserIds = mentionedUserIds;
        this.mediaFile = mediaFile;
        this.duration = duration;
        this.copyItem = copyItem;
        this.payload = payload;
        this.callback = callback;
    }

    /** The data listener is done: the interactor carries on with the same arguments. */
    @Override
    @SuppressWarnings("unchecked")
    public void onComplete(Object session, Object data, Object error) {
        // Ignores session, data and error, so creation is repeated with identical arguments
        // whatever the earlier result was. The values go back in createComment's parameter order.
        owner.createComment(message, html, mentionedUserIds, mediaFile, duration, copyItem, payload, callback);
    }
}
