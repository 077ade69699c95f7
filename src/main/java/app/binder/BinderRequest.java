package app.binder;

import flow.TextMessagePayload;
import app.copy.CopyItem;
import app.update.Callback;

import java.util.List;

/**
 * Immutable bundle of paging, query and callback arguments; every field is set once in the
 * constructor and the list is stored by reference.
 */
public final class BinderRequest implements Callback {
    public final PageProfileInteractor session;
    public final int          pageSize;
    public final int          pageNumber;
    public final String       query;
    public final String       sortOrder;
    public final String       filter;
    public final long         timestamp;
    /**
     * Raw List and raw ResultCallback2 mean element and result types are not checked by the
     * compiler.
     */
    public final List         items;
    public final CopyItem     listener;
    public final TextMessagePayload options;
    public final ResultCallback2 resultCallback;

    public BinderRequest(final PageProfileInteractor session,
                         final int pageSize,
                         final int pageNumber,
                         final String query,
                         final String sortOrder,
                         final String filter,
                         final long timestamp,
                         final List items,
                         final CopyItem listener,
                         final TextMessagePayload options,
                         final ResultCallback2 resultCallback) {
        this.session        = session;
        this.pageSize       = pageSize;
        this.pageNumber     = pageNumber;
        this.query          = query;
        this.sortOrder      = sortOrder;
        this.filter         = filter;
        this.timestamp      = timestamp;
        this.items          = items;
        this.listener       = listener;
        this.options        = options;
        this.resultCallback = resultCallback;
    }


    /** The data listener is done: the interactor carries on with the same arguments. */
    @Override
    @SuppressWarnings("unchecked")
    public void onComplete(Object session, Object data, Object error) {
        this.session.createPositionComment(pageSize, pageNumber, query, sortOrder, filter, timestamp, items, listener, options, resultCallback);
    }
}
