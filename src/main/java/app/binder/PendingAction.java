/*
 * Carries one voice-message send as plain data: the copy item and the arguments of the send. Each
 * is a public final field set only by the constructor and read by whoever receives the task.
 */
package app.binder;

import app.copy.CopyItem;
import app.model.EntityBase;
import app.model.Feed2;
import app.tasks.Task;

/**
 * The pending voice message a host copy manager is handed (BinderFeedsInteractor.sendVoiceMessage).
 */
public final class PendingAction implements Task {
    public final BinderFeedsInteractor owner;
    public final CopyItem options;
    public final Feed2 feed;
    public final String url;
    public final long duration;
    public final String fileName;
    public final EntityBase original;
    public final ResultCallback2 callback;

    /**
     * Stores each argument as given, with no checks, so null values reach whoever reads the
     * fields.
     */
    public PendingAction(final BinderFeedsInteractor owner, final CopyItem options, final Feed2 feed, final String url, final long duration, final String fileName, final EntityBase original, final ResultCallback2 callback) {
        this.owner = owner;
        this.options = options;
        this.feed = feed;
        this.url = url;
        this.duration = duration;
        this.fileName = fileName;
        this.original = original;
        this.callback = callback;
    }
}
