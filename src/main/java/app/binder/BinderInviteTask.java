package app.binder;

import app.update.Callback;
import app.copy.CopyItem;

import java.util.List;

import flow.TextMessagePayload;

public final class BinderInviteTask implements Callback {
    public final TodoProfileInteractor owner;

    public final String binderId;

    public final String name;

    public final List members;

    public final String message;

    public final long timestamp;

    public final CopyItem options;

    public final TextMessagePayload settings;

    public final ResultCallback2 callback;

    public BinderInviteTask(TodoProfileInteractor owner, final String binderId, final String name, final List members, final String message, final long timestamp, final CopyItem options, final TextMessagePayload settings, final ResultCallback2 callback) {
        this.owner = owner;
        this.binderId = binderId;
        this.name = name;
        this.members = members;
        this.message = message;
        this.timestamp = timestamp;
        this.options = options;
        this.settings = settings;
        this.callback = callback;
    }

    /** The data listener is done: the interactor carries on with the same arguments. */
    @Override
    @SuppressWarnings("unchecked")
    public void onComplete(Object session, Object data, Object error) {
        owner.createBoardFromTemplate(binderId, name, members, message, timestamp, options, settings, callback);
    }
}
