package app.binder;

import chat.CheckCallback;
import java.util.concurrent.atomic.AtomicReference;

import app.model.Folder;
import app.copy.CopyItem;
import app.tasks.Task;

/**
 * Immutable bundle for a page update, including the lock flag and a shared pending request slot.
 */
public final class UpdatePageTask implements Task {
    public final CheckCallback operation;
    public final CopyItem binder;
    public final String pageId;
    public final Folder folder;
    public final String title;
    public final String token;
    public final boolean locked;
    public final AtomicReference pendingRequest;
    /**
     * The listener comes before pendingRequest in the constructor arguments but is declared after
     * it.
     */
    public final ResultCallback2 listener;

    public UpdatePageTask(CheckCallback operation,
                   CopyItem binder,
                   String pageId,
                   Folder folder,
                   String title,
                   String token,
                   boolean locked,
                   ResultCallback2 listener,
                   AtomicReference pendingRequest) {
        this.operation = operation;
        this.binder = binder;
        this.pageId = pageId;
        this.folder = folder;
        this.title = title;
        this.token = token;
        this.locked = locked;
        this.listener = listener;
        this.pendingRequest = pendingRequest;
    }
}
