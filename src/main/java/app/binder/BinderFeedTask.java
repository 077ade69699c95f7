package app.binder;

import app.update.Callback;
import app.copy.CopyItem;
import app.model.Feed;

import java.util.List;

import flow.TextMessagePayload;

public final class BinderFeedTask implements Callback {
    public final TodoProfileInteractor owner;

    public final Feed binder;

    public final String name;

    public final String description;

    public final List members;

    public final CopyItem options;

    public final TextMessagePayload settings;

    public final ResultCallback2 callback;

    public BinderFeedTask(TodoProfileInteractor owner, final Feed binder, final String name, final String description, final List members, final CopyItem options, final TextMessagePayload settings, final ResultCallback2 callback) {
        this.owner = owner;
        this.binder = binder;
        this.name = name;
        this.description = description;
        this.members = members;
        this.options = options;
        this.settings = settings;
        this.callback = callback;
    }

    /** The data listener is done: the interactor carries on with the same arguments. */
    @Override
    @SuppressWarnings("unchecked")
    public void onComplete(Object session, Object data, Object error) {
        owner.updateBoardInfo(binder, name, description, members, options, settings, callback);
    }
}
