/*
 * Carries one batch request as public final fields, set once by the constructor in declaration
 * order with no checks. Unlike the CheckCallback-based tasks, it holds a concrete interactor, and
 * it has no request id or pending request slot.
 */
package app.binder;

import java.util.List;

import app.model.Folder;
import app.copy.CopyItem;
import app.tasks.Task;

/**
 * Immutable bundle for a copy. The operation field holds the interactor implementation itself, not
 * an operation type.
 */
public final class MoveItemsTask implements Task {
    public final BinderFileFolderInteractorImpl operation;
    public final CopyItem copyItem;
    /**
     * finishedCopies, files and fileNames are raw Lists held by reference, so items added
     * elsewhere appear here too.
     */
    public final List finishedCopies;
    /**
     * count is the number of copies in the whole batch.
     */
    public final int count;
    public final List files;
    public final String boardId;

    public final Folder folder;
    public final List fileNames;
    /**
     * The two feed flags are stored independently; nothing in this class ties one to the other.
     */
    public final boolean enableSuppressFeedNew;
    public final boolean supressFeedNew;
    public final ResultCallback2 callback;

    public MoveItemsTask(BinderFileFolderInteractorImpl operation,
                   CopyItem copyItem,
                   List finishedCopies,
                   int count,
                   List files,
                   String boardId,
                   Folder folder,
                   List fileNames,
                   boolean enableSuppressFeedNew,
                   boolean supressFeedNew,
                   ResultCallback2 callback) {
        this.operation = operation;
        this.copyItem = copyItem;
        this.finishedCopies = finishedCopies;
        this.count = count;
        this.files = files;
        this.boardId = boardId;
        this.folder = folder;
        this.fileNames = fileNames;
        this.enableSuppressFeedNew = enableSuppressFeedNew;
        this.supressFeedNew = supressFeedNew;
        this.callback = callback;
    }
}
