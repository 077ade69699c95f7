/*
 * Plain data carrier with public final fields and no behavior.
 */
package app.binder;

import app.copy.CopyItem;
import app.tasks.Task;

import java.util.List;

import flow.TextMessagePayload;

/**
 * Immutable holder for the copy item and the arguments of a to-do comment creation, handed to
 * the message sender.
 */
public final class BinderRenameTask implements Task {
    public final TodoProfileInteractor owner;

    public final CopyItem copyItem;


    public final String message;

    public final String html;

    public final List mentionedUserIds;

    public final String mediaFile;

    /**
     * duration travels with mediaFile, as the pair that createComment receives in
     * BinderInviteTask.
     */
    public final long duration;


    public final TextMessagePayload payload;

    public final ResultCallback2 callback;

    public BinderRenameTask(TodoProfileInteractor owner, final CopyItem copyItem, final String message, final String html, final List mentionedUserIds, final String mediaFile, final long duration, final TextMessagePayload payload, final ResultCallback2 callback) {
        this.owner = owner;
        this.copyItem = copyItem;
        this.message = message;
        this.html = html;
        this.mentionedUserIds = mentionedUserIds;
        this.mediaFile = mediaFile;
        this.duration = duration;
        this.payload = payload;
        this.callback = callback;
    }
}
