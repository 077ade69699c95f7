package app.binder;

import app.copy.CopyItem;
import app.model.EntityBase;
import app.tasks.Task;

import java.util.List;

import flow.TextMessagePayload;

/**
 * Immutable holder for the arguments of attaching a file to a binder, with an optional message and
 * a notify flag.
 */
public final class BinderAttachTask implements Task {
    public final BinderFeedsInteractor owner;

    public final CopyItem options;

    public final String binderId;

    public final String name;

    public final List members;

    public final String token;

    public final EntityBase file;

    public final TextMessagePayload settings;

    public final String message;

    public final boolean notify;

    public final String reason;

    public final ResultCallback2 callback;

    public BinderAttachTask(BinderFeedsInteractor owner, final CopyItem options, final String binderId, final String name, final List members, final String token, final EntityBase file, final TextMessagePayload settings, final String message, final boolean notify, final String reason, final ResultCallback2 callback) {
        this.owner = owner;
        this.options = options;
        this.binderId = binderId;
        this.name = name;
        this.members = members;
        this.token = token;
        this.file = file;
        this.settings = settings;
        this.message = message;
        this.notify = notify;
        this.reason = reason;
        this.callback = callback;
    }
}
