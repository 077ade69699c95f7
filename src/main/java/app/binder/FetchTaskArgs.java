package app.binder;

import app.model.Feed;
import app.copy.CopyItem;
import flow.TextMessagePayload;
import app.tasks.Task;

import java.util.List;

/**
 * Immutable holder for the arguments of a task callback. Fields are assigned once in the
 * constructor, in the same order as the parameters.
 */
public final class FetchTaskArgs implements Task {
    public final String boardId;
    public final int dispatcher2;
    public final ResultCallback2 listener;
    public final List pages;
    public final PageProfileInteractor paramDispatcher;
    public final int paramListener;
    public final TextMessagePayload resultCallback;
    public final CopyItem retryCount;
    public final String sessionKey;
    public final Feed timeoutMs;

    /**
     * Parameter names do not match the field types and roles; assignment is by position.
     */
    public FetchTaskArgs(PageProfileInteractor paramDispatcher, CopyItem retryCount, Feed timeoutMs, int paramListener, int dispatcher2, String sessionKey, String boardId, List pages, TextMessagePayload resultCallback, ResultCallback2 listener) {
        this.paramDispatcher = paramDispatcher;
        this.retryCount = retryCount;
        this.timeoutMs = timeoutMs;
        this.paramListener = paramListener;
        this.dispatcher2 = dispatcher2;
        this.sessionKey = sessionKey;
        this.boardId = boardId;
        this.pages = pages;
        this.resultCallback = resultCallback;
        this.listener = listener;
    }
}
