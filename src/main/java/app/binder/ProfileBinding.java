/*
 * Task that carries a CopyRequest and an untyped Function1 callback as public final fields, set
 * once by the constructor.
 */
package app.binder;

import app.copy.CopyRequest;
import kotlin.jvm.functions.Function1;

import app.tasks.Task;

public final class ProfileBinding implements Task {

    public final CopyRequest listener;
    public final Function1 callback;

    public ProfileBinding(CopyRequest listener, Function1 callback) {
        this.listener = listener;
        this.callback = callback;
    }
}
