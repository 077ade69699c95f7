/*
 * Carries one creation request as public final fields, like CreateFileTask, but holds a compressed
 * string where that class has a metadata map. The constructor stores every argument unchecked, so
 * nulls are kept as given.
 */
package app.binder;

import chat.CheckCallback;
import java.util.concurrent.atomic.AtomicReference;

import app.model.Folder;
import app.copy.CopyItem;
import app.tasks.Task;

/**
 * Immutable bundle of the arguments for one image file creation. The instance is only handed to the
 * task runner and does nothing by itself.
 */
public final class CreateFolderTask implements Task {
    public final CheckCallback operation;
    public final CopyItem copyItem;
    public final String requestId;
    public final Folder parent;
    public final String path;
    public final String name;
    public final long width;
    public final long height;
    public final String thumbnailPath;
    public final String compressed;
    /**
     * The fields declare pendingRequest before callback, while the constructor takes callback
     * before pendingRequest. Positional callers must follow the constructor order; since one
     * argument is ResultCallback2 and the other AtomicReference, a swapped pair does not compile.
     */
    public final boolean supressFeed;
    public final AtomicReference pendingRequest;
    public final ResultCallback2 callback;

    public CreateFolderTask(CheckCallback operation,
                     CopyItem copyItem,
                     String requestId,
                     Folder parent,
                     String path,
                     String name,
                     long width,
                     long height,
                     String thumbnailPath,
                     String compressed,
                     boolean supressFeed,
                     ResultCallback2 callback,
                     AtomicReference pendingRequest) {
        this.operation = operation;
        this.copyItem = copyItem;
        this.requestId = requestId;
        this.parent = parent;
        this.path = path;
        this.name = name;
        this.width = width;
        this.height = height;
        this.thumbnailPath = thumbnailPath;
        this.compressed = compressed;
        this.supressFeed = supressFeed;
        this.callback = callback;
        this.pendingRequest = pendingRequest;
    }
}
