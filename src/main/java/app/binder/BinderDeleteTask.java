package app.binder;

import app.copy.CopyItem;
import app.model.Feed2;
import app.tasks.Task;

/**
 * Immutable holder for the arguments of a delete operation on a Feed2.
 */
public final class BinderDeleteTask implements Task {
    public final BinderFeedsInteractor owner;

    public final CopyItem options;


    public final Feed2 binder;

    public final String reason;

    public final ResultCallback2 callback;

    public BinderDeleteTask(BinderFeedsInteractor owner, final CopyItem options, final Feed2 binder, final String token, final ResultCallback2 callback) {
        this.owner = owner;
        this.options = options;
        this.binder = binder;
        // The constructor parameter named token is stored in the field named reason.
        this.reason = token;
        this.callback = callback;
    }
}
