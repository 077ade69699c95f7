/*
 * Carries a copy item and the arguments of a to-do comment update as public final fields for a
 * Task consumer. It has no behavior.
 */
package app.binder;

import app.copy.CopyItem;
import app.model.Feed;
import app.tasks.Task;

import java.util.List;

import flow.TextMessagePayload;

public final class CreateBinderTask implements Task {

    public final TodoProfileInteractor owner;

    public final CopyItem copyItem;

    public final Feed comment;

    public final String message;

    public final String html;

    public final List mentionedUserIds;

    public final TextMessagePayload payload;

    public final ResultCallback2 callback;

    public CreateBinderTask(TodoProfileInteractor owner, final CopyItem copyItem, final Feed comment, final String message, final String html, final List mentionedUserIds, final TextMessagePayload payload, final ResultCallback2 callback) {
        this.owner = owner;
        this.copyItem = copyItem;
        this.comment = comment;
        this.message = message;
        this.html = html;
        this.mentionedUserIds = mentionedUserIds;
        this.payload = payload;
        this.callback = callback;
    }
}
