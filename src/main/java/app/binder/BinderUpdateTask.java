package app.binder;

import app.copy.CopyItem;
import app.tasks.Task;

/**
 * Immutable holder for the arguments of a binder update; flags is passed on without change.
 */
public final class BinderUpdateTask implements Task {
    public final BinderFeedsInteractor owner;

    public final CopyItem options;

    public final String binderId;

    public final String name;

    public final String description;

    public final String extra;

    public final int flags;

    public final ResultCallback2 callback;

    public BinderUpdateTask(BinderFeedsInteractor owner, final CopyItem options, final String binderId, final String name, final String description, final String extra, final int flags, final ResultCallback2 callback) {
        this.owner = owner;
        this.options = options;
        this.binderId = binderId;
        this.name = name;
        this.description = description;
        this.extra = extra;
        this.flags = flags;
        this.callback = callback;
    }
}
