/*
 * A Kotlin Function1 that captures the arguments of a location file creation. When invoked with a
 * CopyItem, it passes them together with that item to
 * FileImportInteractorImpl.invokeCreateLocationFile.
 */
package app.binder;

import kotlin.jvm.functions.Function1;

import app.copy.CopyItem;
import app.model.Folder;

import java.util.Map;

public final class TaskInvoker implements Function1 {
    public final FileImportInteractorImpl owner;

    public final String id;

    public final Folder request;

    public final String title;

    public final String note;

    public final long startTime;

    public final long endTime;

    public final String location;

    /**
     * extras is a raw Map kept by reference, so later changes to it are seen when invoke runs.
     */
    public final Map extras;

    public final boolean flag;

    public final ResultCallback2 callback;

    public TaskInvoker(final FileImportInteractorImpl owner, final String id, final Folder request, final String title, final String note, final long startTime, final long endTime, final String location, final Map extras, final boolean flag, final ResultCallback2 callback) {
        this.owner = owner;
        this.id = id;
        this.request = request;
        this.title = title;
        this.note = note;
        this.startTime = startTime;
        this.endTime = endTime;
        this.location = location;
        this.extras = extras;
        this.flag = flag;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object o) {
        // The argument is cast to CopyItem, so invoking with any other type throws
        // ClassCastException, while null passes the cast. The owner goes first, the captured
        // values follow, and the item goes last; the helper's return value is returned as is.
        return FileImportInteractorImpl.invokeCreateLocationFile(owner, id, request, title, note, startTime, endTime, location, extras, flag, callback, (CopyItem) o);
    }
}
