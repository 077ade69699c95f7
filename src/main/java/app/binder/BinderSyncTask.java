package app.binder;

import app.update.Callback;
import app.copy.CopyItem;
import app.model.Feed2;

import java.util.List;

import flow.TextMessagePayload;

/**
 * Holds the same kind of member-change arguments as BinderMembersTask, but as a Callback and with
 * an explicit id.
 */
public final class BinderSyncTask implements Callback {

    public final BinderFeedsInteractor owner;

    public final Feed2 binder;

    public final String id;

    public final String name;

    public final List members;

    public final boolean notify;

    public final String message;

    public final CopyItem options;

    public final TextMessagePayload attachment;

    public final String token;

    public final ResultCallback2 callback;

    public BinderSyncTask(BinderFeedsInteractor owner, final Feed2 binder, final String id, final String name, final List members, final boolean notify, final String message, final CopyItem options, final TextMessagePayload attachment, final String token, final ResultCallback2 callback) {
        this.owner = owner;
        this.binder = binder;
        this.id = id;
        this.name = name;
        this.members = members;
        this.notify = notify;
        this.message = message;
        this.options = options;
        this.attachment = attachment;
        this.token = token;
        this.callback = callback;
    }

    /** The data listener is done: the interactor carries on with the same arguments. */
    @Override
    @SuppressWarnings("unchecked")
    public void onComplete(Object session, Object data, Object error) {
        owner.updateTextMessage(binder, id, name, members, notify, message, options, attachment, token, callback);
    }
}
