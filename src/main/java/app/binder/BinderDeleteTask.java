/*
 * Stores a copy item, a Feed2, a preview string and a callback for later use by a Task consumer.
 * It has no behavior.
 */
package app.binder;

import app.copy.CopyItem;
import app.model.Feed2;
import app.tasks.Task;

/**
 * Immutable holder for the arguments of a URL preview update on a Feed2.
 */
public final class BinderDeleteTask implements Task {
    public final BinderFeedsInteractor owner;

    public final CopyItem copyItem;


    public final Feed2 feed;

    public final String reason;

    public final ResultCallback2 callback;

    public BinderDeleteTask(BinderFeedsInteractor owner, final CopyItem copyItem, final Feed2 feed, final String urlPreview, final ResultCallback2 callback) {
        this.owner = owner;
        this.copyItem = copyItem;
        this.feed = feed;
        // The urlPreview argument is stored under the name reason.
        this.reason = urlPreview;
        this.callback = callback;
    }
}
