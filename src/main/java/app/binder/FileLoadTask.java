package app.binder;

import android.net.Uri;

import app.copy.CopyItem;
import app.model.Folder;

import java.util.concurrent.atomic.AtomicReference;

import app.tasks.Task;
import chat.CheckCallback;

/**
 * Holds every input for one file load task. All fields are final and set once in the constructor.
 * The result callback and the result reference are raw types, so callers must agree on their
 * element types.
 */
public final class FileLoadTask implements Task {
    public final CheckCallback callback;
    public final CopyItem context;
    public final String path;
    public final Folder folder;
    public final Uri uri;
    public final String mimeType;
    public final boolean isShared;
    public final ResultCallback2 resultCallback;
    public final AtomicReference resultRef;

    public FileLoadTask(final CheckCallback callback, final CopyItem context,
                        final String path, final Folder folder, final Uri uri, final String mimeType,
                        final boolean isShared, final ResultCallback2 resultCallback, final AtomicReference resultRef) {
        this.callback = callback;
        this.context = context;
        this.path = path;
        this.folder = folder;
        this.uri = uri;
        this.mimeType = mimeType;
        this.isShared = isShared;
        this.resultCallback = resultCallback;
        this.resultRef = resultRef;
    }
}
