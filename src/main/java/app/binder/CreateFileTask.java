/*
 * Carries one file-creation request as public final fields, set once by the constructor. The
 * constructor copies each argument in declaration order with no checks, so nulls are stored as
 * given. Final fixes the references, but the contents of the map and the AtomicReference can still
 * change after construction.
 */
package app.binder;

import chat.CheckCallback;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import app.model.Folder;
import app.copy.CopyItem;
import app.tasks.Task;

/**
 * Immutable bundle of the arguments for one location file; the metadata map is kept by reference.
 */
public final class CreateFileTask implements Task {

    public final CheckCallback operation;
    public final CopyItem copyItem;
    public final String requestId;
    public final Folder parent;
    public final String path;
    public final String name;
    public final long width;
    public final long height;
    public final String thumbnailPath;
    /**
     * Map, ResultCallback2 and AtomicReference are raw types here, so code reading them must cast
     * what it takes out.
     */
    public final Map metadataMap;
    public final boolean supressFeed;
    public final ResultCallback2 callback;
    /**
     * The same AtomicReference instance can be handed to several tasks; a value set through one is
     * seen through all of them.
     */
    public final AtomicReference pendingRequest;

    public CreateFileTask(CheckCallback operation,
                   CopyItem copyItem,
                   String requestId,
                   Folder parent,
                   String path,
                   String name,
                   long width,
                   long height,
                   String thumbnailPath,
                   Map metadataMap,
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
        this.metadataMap = metadataMap;
        this.supressFeed = supressFeed;
        this.callback = callback;
        this.pendingRequest = pendingRequest;
    }
}
