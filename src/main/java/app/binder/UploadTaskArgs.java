package app.binder;

import app.model.Feed;
import app.update.Callback;
import app.copy.CopyItem;
import flow.TextMessagePayload;

import java.util.List;

/**
 * Immutable holder for the arguments of a client callback. Each field is set once in the
 * constructor.
 */
public final class UploadTaskArgs implements Callback {
    public final String boardId2;
    public final ResultCallback2 callback;
    public final CopyItem dispatcher2;
    public final Feed index;
    public final TextMessagePayload limit;
    public final List listener;
    public final PageProfileInteractor paramDispatcher;
    public final String paramListener;
    public final int retryCount;
    public final int timeoutMs;

    /**
     * The boardId parameter is stored in boardId2 and dispatcher in dispatcher2; the other
     * parameters map to fields of the same name.
     */
    public UploadTaskArgs(PageProfileInteractor paramDispatcher, Feed index, int retryCount, int timeoutMs, String paramListener, String boardId, List listener, CopyItem dispatcher, TextMessagePayload limit, ResultCallback2 callback) {
        this.paramDispatcher = paramDispatcher;
        this.index = index;
        this.retryCount = retryCount;
        this.timeoutMs = timeoutMs;
        this.paramListener = paramListener;
        this.boardId2 = boardId;
        this.listener = listener;
        this.dispatcher2 = dispatcher;
        this.limit = limit;
        this.callback = callback;
    }

    /** The data listener is done: the interactor carries on with the same arguments. */
    @Override
    @SuppressWarnings("unchecked")
    public void onComplete(Object session, Object data, Object error) {
        paramDispatcher.updateComment2(index, retryCount, timeoutMs, paramListener, boardId2, listener, dispatcher2, limit, callback);
    }
}
