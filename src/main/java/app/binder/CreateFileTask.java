package app.binder;

import chat.CheckCallback;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import app.model.Folder;
import app.copy.CopyItem;
import app.tasks.Task;

/**
 * Immutable bundle of the arguments for one file creation. The extras map is stored by reference.
 */
public final class CreateFileTask implements Task {

    public final CheckCallback operation;
    public final CopyItem binder;
    public final String binderId;
    public final Folder folder;
    public final String name;
    public final String description;
    public final long startTime;
    public final long endTime;
    public final String ownerId;
    /**
     * Raw Map, so key and value types are not checked.
     */
    public final Map extras;
    public final boolean forced;
    public final ResultCallback2 listener;
    public final AtomicReference pendingRequest;

    public CreateFileTask(CheckCallback operation,
                   CopyItem binder,
                   String binderId,
                   Folder folder,
                   String name,
                   String description,
                   long startTime,
                   long endTime,
                   String ownerId,
                   Map extras,
                   boolean forced,
                   ResultCallback2 listener,
                   AtomicReference pendingRequest) {
        this.operation = operation;
        this.binder = binder;
        this.binderId = binderId;
        this.folder = folder;
        this.name = name;
        this.description = description;
        this.startTime = startTime;
        this.endTime = endTime;
        this.ownerId = ownerId;
        this.extras = extras;
        this.forced = forced;
        this.listener = listener;
        this.pendingRequest = pendingRequest;
    }
}
