/*
 * Holds every argument of one image-file creation so that it can run later, once the host has
 * processed the content. invoke hands the fields, in constructor order, followed by the processed
 * item, to the static FileImportInteractorImpl.invokeCreateImageFile and returns its result. All
 * fields are final and set only by the constructor.
 */
package app.binder;

import app.copy.CopyItem;
import app.model.Folder;
import kotlin.jvm.functions.Function1;

/**
 * Creates the image file once the host has processed its content (the action FileImportInteractorImpl.executeWithContent hands on).
 */
public final class ImageFileTask implements Function1 {
    public final FileImportInteractorImpl owner;
    /**
     * Forwarded right after owner, ahead of the folder; ClipFileTask carries no such value.
     */
    public final String requestId;
    public final Folder parent;
    public final String path;
    public final String name;
    public final long width;
    public final long height;
    public final String thumbnailPath;
    public final String compressed;
    public final boolean supressFeed;
    public final ResultCallback2 callback;

    public ImageFileTask(final FileImportInteractorImpl owner, final String requestId, final Folder parent, final String path, final String name, final long width, final long height, final String thumbnailPath, final String compressed, final boolean supressFeed, final ResultCallback2 callback) {
        this.owner = owner;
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
    }

    /**
     * A non-CopyItem argument throws ClassCastException from the cast before invokeCreateImageFile
     * runs; null passes through.
     */
    @Override
    public final Object invoke(Object item) {
        // The argument is the content the host has processed: a CopyItem.
        return FileImportInteractorImpl.invokeCreateImageFile(owner, requestId, parent, path, name, width, height, thumbnailPath, compressed, supressFeed, callback, (CopyItem) item);
    }
}
