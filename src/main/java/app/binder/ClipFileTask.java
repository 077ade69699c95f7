/*
 * Holds every argument of one video-file creation so that the creation can run later, once the
 * host has processed the content. invoke passes the fields, in constructor order, followed by the
 * processed item, to the static FileImportInteractorImpl.invokeCreateVideoFile and returns what
 * that call returns. The task keeps no other state.
 */
package app.binder;

import app.copy.CopyItem;
import app.model.Folder;
import kotlin.jvm.functions.Function1;

/**
 * Creates the video file once the host has processed its content (the action FileImportInteractorImpl.dispatchWithContent hands on).
 */
public final class ClipFileTask implements Function1 {
    public final FileImportInteractorImpl owner;
    public final Folder folder;
    public final String path;
    public final String name;
    public final long width;
    public final long height;
    public final String thumbnail;
    public final String poster;
    public final long duration;
    public final boolean supressFeed;
    /**
     * Forwarded unchanged as the second-to-last argument; the task never calls it itself.
     */
    public final ResultCallback2 callback;

    public ClipFileTask(final FileImportInteractorImpl owner, final Folder folder, final String path, final String name, final long width, final long height, final String thumbnail, final String poster, final long duration, final boolean supressFeed, final ResultCallback2 callback) {
        this.owner = owner;
        this.folder = folder;
        this.path = path;
        this.name = name;
        this.width = width;
        this.height = height;
        this.thumbnail = thumbnail;
        this.poster = poster;
        this.duration = duration;
        this.supressFeed = supressFeed;
        this.callback = callback;
    }

    /**
     * A non-CopyItem argument makes the cast throw ClassCastException before any file is created;
     * null passes the cast.
     */
    @Override
    public final Object invoke(Object item) {
        // The argument is the content the host has processed: a CopyItem.
        return FileImportInteractorImpl.invokeCreateVideoFile(owner, folder, path, name, width, height, thumbnail, poster, duration, supressFeed, callback, (CopyItem) item);
    }
}
