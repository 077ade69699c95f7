package app.binder;

import app.update.Callback;
import app.copy.CopyItem;
import app.model.EntityBase;

import java.util.List;

import flow.TextMessagePayload;

/**
 * Immutable holder, used as a Callback, for creation arguments that include a file and
 * notification settings.
 */
public final class BinderCreateTask implements Callback {

    public final BinderFeedsInteractor owner;

    public final String binderId;

    public final String name;

    public final List members;

    public final String message;

    public final EntityBase file;

    public final CopyItem options;

    public final TextMessagePayload settings;

    public final String token;

    public final boolean notify;

    public final String reason;

    public final ResultCallback2 callback;

    public BinderCreateTask(BinderFeedsInteractor owner, final String binderId, final String name, final List members, final String message, final EntityBase file, final CopyItem options, final TextMessagePayload settings, final String token, final boolean notify, final String reason, final ResultCallback2 callback) {
        this.owner = owner;
        this.binderId = binderId;
        this.name = name;
        this.members = members;
        this.message = message;
        this.file = file;
        this.options = options;
        this.settings = settings;
        this.token = token;
        this.notify = notify;
        this.reason = reason;
        this.callback = callback;
    }

    /** The data listener is done: the interactor carries on with the same arguments. */
    @Override
    @SuppressWarnings("unchecked")
    public void onComplete(Object session, Object data, Object error) {
        owner.sendTextMessage(binderId, name, members, message, file, options, settings, token, notify, reason, callback);
    }
}
