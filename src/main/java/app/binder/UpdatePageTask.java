package app.binder;

import chat.CheckCallback;
import java.util.concurrent.atomic.AtomicReference;

import app.model.Folder;
import app.copy.CopyItem;
import app.tasks.Task;

/**
 * Immutable bundle for an upload by path, with the feed flag and a shared pending request slot.
 */
public final class UpdatePageTask implements Task {
    public final CheckCallback operation;
    public final CopyItem copyItem;
    public final String requestId;
    public final Folder parent;
    public final String uploadPath;
    public final String name;
    public final boolean supressFeed;
    public final AtomicReference pendingRequest;
    /**
     * The callback comes before pendingRequest in the constructor arguments but is declared after
     * it.
     */
    public final ResultCallback2 callback;

    public UpdatePageTask(CheckCallback operation,
                   CopyItem copyItem,
                   String requestId,
                   Folder parent,
                   String uploadPath,
                   String name,
                   boolean supressFeed,
                   ResultCallback2 callback,
                   AtomicReference pendingRequest) {
        this.operation = operation;
        this.copyItem = copyItem;
        this.requestId = requestId;
        this.parent = parent;
        this.uploadPath = uploadPath;
        this.name = name;
        this.supressFeed = supressFeed;
        this.callback = callback;
        this.pendingRequest = pendingRequest;
    }
}
