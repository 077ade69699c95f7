package app.binder;

import app.copy.CopyItem;
import app.model.Folder;
import app.tasks.Task;
import chat.CheckCallback;

/**
 * Immutable holder for the arguments of an entry update owned by the content check that made it,
 * including its order, level and priority values.
 */
public final class EntryUpdateTask implements Task {

    public final CheckCallback owner;

    public final CopyItem options;

    public final Folder binder;

    public final String name;

    public final String description;

    public final int order;

    public final int level;

    public final String label;

    public final boolean enabled;

    public final int priority;

    public final ResultCallback2 callback;

    public EntryUpdateTask(final CheckCallback owner, final CopyItem options, final Folder binder, final String name, final String description, final int order, final int level, final String label, boolean enabled, final int priority, final ResultCallback2 callback) {
        this.owner = owner;
        this.options = options;
        this.binder = binder;
        this.name = name;
        this.description = description;
        this.order = order;
        this.level = level;
        this.label = label;
        this.enabled = enabled;
        this.priority = priority;
        this.callback = callback;
    }
}
