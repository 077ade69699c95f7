package events;

import app.model.UserBinder;

/** Posted on the EventBus once a binder was fetched by id (e.g. before a file is copied to it). */
public class BinderQueryEvent {

    public final Object source;
    public final String binderId;
    public final UserBinder binder;

    public BinderQueryEvent(Object source, String binderId, UserBinder binder) {
        this.source = source;
        this.binderId = binderId;
        this.binder = binder;
    }
}
