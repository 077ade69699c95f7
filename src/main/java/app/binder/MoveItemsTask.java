package app.binder;

import java.util.List;

import app.model.Folder;
import app.copy.CopyItem;
import app.tasks.Task;

/**
 * Immutable bundle for a move. The operation field holds the interactor implementation itself, not
 * an operation type.
 */
public final class MoveItemsTask implements Task {
    public final BinderFileFolderInteractorImpl operation;
    public final CopyItem binder;
    public final List files;
    /**
     * type is a bare int, and its values are defined elsewhere.
     */
    public final int type;
    public final List pages;
    public final String addressee;

    public final Folder target;
    public final List fileIds;
    public final boolean notify;
    public final boolean overwrite;
    public final ResultCallback2 listener;

    public MoveItemsTask(BinderFileFolderInteractorImpl operation,
                   CopyItem binder,
                   List files,
                   int type,
                   List pages,
                   String addressee,
                   Folder target,
                   List fileIds,
                   boolean notify,
                   boolean overwrite,
                   ResultCallback2 listener) {
        this.operation = operation;
        this.binder = binder;
        this.files = files;
        this.type = type;
        this.pages = pages;
        this.addressee = addressee;
        this.target = target;
        this.fileIds = fileIds;
        this.notify = notify;
        this.overwrite = overwrite;
        this.listener = listener;
    }
}
