package app.binder;

import app.copy.CopyItem;
import app.tasks.Task;

import java.util.List;

import flow.TextMessagePayload;

/**
 * Immutable holder for the arguments of a rename task, including its members, token, timestamp and
 * settings.
 */
public final class BinderRenameTask implements Task {
    public final TodoProfileInteractor owner;

    public final CopyItem options;


    public final String binderId;

    public final String name;

    public final List members;

    public final String token;

    public final long timestamp;


    public final TextMessagePayload settings;

    public final ResultCallback2 callback;

    public BinderRenameTask(TodoProfileInteractor owner, final CopyItem options, final String binderId, final String name, final List members, final String token, final long timestamp, final TextMessagePayload settings, final ResultCallback2 callback) {
        this.owner = owner;
        this.options = options;
        this.binderId = binderId;
        this.name = name;
        this.members = members;
        this.token = token;
        this.timestamp = timestamp;
        this.settings = settings;
        this.callback = callback;
    }
}
