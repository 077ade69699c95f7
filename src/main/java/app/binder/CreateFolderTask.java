package app.binder;

import chat.CheckCallback;
import java.util.concurrent.atomic.AtomicReference;

import app.model.Folder;
import app.copy.CopyItem;
import app.tasks.Task;

/**
 * Immutable bundle of the arguments for one folder creation. The instance is only handed to the
 * task runner and does nothing by itself.
 */
public final class CreateFolderTask implements Task {
    public final CheckCallback operation;
    public final CopyItem binder;
    public final String binderId;
    public final Folder folder;
    public final String title;
    public final String description;
    public final long startTime;
    public final long endTime;
    public final String ownerId;
    public final String token;
    public final boolean forced;
    /**
     * Raw AtomicReference shared with the caller. It is stored by reference, not copied, so both
     * sides see the same slot.
     */
    public final AtomicReference pendingRequest;
    /**
     * Raw ResultCallback2, so the result type is not checked at compile time.
     */
    public final ResultCallback2 listener;

    public CreateFolderTask(CheckCallback operation,
                     CopyItem binder,
                     String binderId,
                     Folder folder,
                     String title,
                     String description,
                     long startTime,
                     long endTime,
                     String ownerId,
                     String token,
                     boolean forced,
                     ResultCallback2 listener,
                     AtomicReference pendingRequest) {
        this.operation = operation;
        this.binder = binder;
        this.binderId = binderId;
        this.folder = folder;
        this.title = title;
        this.description = description;
        this.startTime = startTime;
        this.endTime = endTime;
        this.ownerId = ownerId;
        this.token = token;
        this.forced = forced;
        this.listener = listener;
        this.pendingRequest = pendingRequest;
    }
}
