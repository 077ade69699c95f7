package app.binder;

import app.copy.CopyItem;
import app.model.Feed;
import app.tasks.Task;

import java.util.List;

import flow.TextMessagePayload;

public final class CreateBinderTask implements Task {

    public final TodoProfileInteractor owner;

    public final CopyItem binderInfo;

    public final Feed entry;

    public final String name;

    public final String type;

    public final List members;

    public final TextMessagePayload options;

    public final ResultCallback2 callback;

    public CreateBinderTask(TodoProfileInteractor owner, final CopyItem binderInfo, final Feed entry, final String name, final String type, final List members, final TextMessagePayload options, final ResultCallback2 callback) {
        this.owner = owner;
        this.binderInfo = binderInfo;
        this.entry = entry;
        this.name = name;
        this.type = type;
        this.members = members;
        this.options = options;
        this.callback = callback;
    }
}
