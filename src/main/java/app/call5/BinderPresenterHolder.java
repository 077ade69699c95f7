package app.call5;

import java.lang.ref.WeakReference;

/**
 * The presenter of the workspace screen the user sees: BinderFragment publishes its presenter here
 * when it is created and on every resume, so the holder follows the visible workspace. Held weakly,
 * so a closed screen's presenter is not kept alive.
 */
public final class BinderPresenterHolder {

    private static WeakReference<BinderPresenterImpl> current = new WeakReference<>(null);

    private BinderPresenterHolder() {
    }

    public static void set(BinderPresenterImpl presenter) {
        current = new WeakReference<>(presenter);
    }
}
