/*
 * Plain carrier with public final fields and no behavior.
 */
package app.binder;

import app.copy.CopyItem;
import app.model.Folder;
import app.tasks.Task;
import chat.CheckCallback;

/**
 * Immutable holder for the arguments of a web note creation, owned by the content check that made
 * it.
 */
public final class EntryUpdateTask implements Task {

    public final CheckCallback owner;

    public final CopyItem copyItem;

    public final Folder parent;

    public final String path;

    public final String name;

    /**
     * width and height are kept as plain ints next to background; no range is checked here.
     */
    public final int width;

    public final int height;

    public final String background;

    public final boolean supressFeed;

    public final int editorType;

    public final ResultCallback2 callback;

    /**
     * Every value is stored as passed. supressFeed is the only parameter not declared final, which
     * makes no difference to the stored field.
     */
    public EntryUpdateTask(final CheckCallback owner, final CopyItem copyItem, final Folder parent, final String path, final String name, final int width, final int height, final String background, boolean supressFeed, final int editorType, final ResultCallback2 callback) {
        this.owner = owner;
        this.copyItem = copyItem;
        this.parent = parent;
        this.path = path;
        this.name = name;
        this.width = width;
        this.height = height;
        this.background = background;
        this.supressFeed = supressFeed;
        this.editorType = editorType;
        this.callback = callback;
    }
}
