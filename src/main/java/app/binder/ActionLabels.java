/*
 * Holds the inputs of one task as final fields set once here: a feeds callback, a copy item, a
 * page and its id, a token, a timestamp, an owner and a result listener.
 */
package app.binder;

import app.copy.CopyItem;
import app.tasks.Task;
import app.model.EntityBase;
import app.model.Feed2;

public final class ActionLabels implements Task {

    public final EntityBase owner;


    public final String token;

    public final ResultCallback2 listener;
    public final BinderFeedsInteractor callback;

    public final CopyItem repository;

    public final Feed2 page;
    public final String pageId;
    public final long timestamp;

    /**
     * The arguments come in a different order from the fields, so callers must match them by
     * position rather than by field order.
     */
    public ActionLabels(BinderFeedsInteractor callback, CopyItem repository, Feed2 page, String token, long timestamp, String pageId, EntityBase owner, ResultCallback2 listener) {
        this.repository = repository;
        this.callback = callback;
        this.timestamp = timestamp;
        this.pageId = pageId;
        this.page = page;
        this.owner = owner;
        this.token = token;
        this.listener = listener;
    }
}
