package app.binder;

import app.copy.CopyItem;
import app.model.Feed2;
import app.tasks.Task;

import java.util.List;

import flow.TextMessagePayload;

/**
 * Immutable holder for the arguments of a member change; notify says whether members are told,
 * along with the optional message and attachment.
 */
public final class BinderMembersTask implements Task {

    public final BinderFeedsInteractor owner;

    public final CopyItem options;

    public final Feed2 binder;

    public final String name;

    public final String description;

    public final List members;

    public final boolean notify;

    public final String message;

    public final TextMessagePayload attachment;

    public final String token;

    public final ResultCallback2 callback;

    public BinderMembersTask(BinderFeedsInteractor owner, final CopyItem options, final Feed2 binder, final String name, final String description, final List members, final boolean notify, final String message, final TextMessagePayload attachment, final String token, final ResultCallback2 callback) {
        this.owner = owner;
        this.options = options;
        this.binder = binder;
        this.name = name;
        this.description = description;
        this.members = members;
        this.notify = notify;
        this.message = message;
        this.attachment = attachment;
        this.token = token;
        this.callback = callback;
    }
}
