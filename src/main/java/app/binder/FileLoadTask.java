package app.binder;

import android.net.Uri;

import app.copy.CopyItem;
import app.model.Folder;

import java.util.concurrent.atomic.AtomicReference;

import app.tasks.Task;
import chat.CheckCallback;

/**
 * Holds every input for one Uri upload. All fields are final and set once in the constructor.
 * The result callback and the result reference are raw types, so callers must agree on their
 * element types.
 */
public final class FileLoadTask implements Task {
    public final CheckCallback operation;
    public final CopyItem copyItem;
    public final String requestId;
    public final Folder parent;
    public final Uri uri;
    public final String name;
    public final boolean isMessage;
    public final ResultCallback2 callback;
    public final AtomicReference resultRef;

    public FileLoadTask(final CheckCallback operation, final CopyItem copyItem,
                        final String requestId, final Folder parent, final Uri uri, final String name,
                        final boolean isMessage, final ResultCallback2 callback, final AtomicReference resultRef) {
        this.operation = operation;
        this.copyItem = copyItem;
        this.requestId = requestId;
        this.parent = parent;
        this.uri = uri;
        this.name = name;
        this.isMessage = isMessage;
        this.callback = callback;
        this.resultRef = resultRef;
    }
}
