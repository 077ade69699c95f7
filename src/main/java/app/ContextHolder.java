package app;

import android.content.Context;

import java.lang.ref.WeakReference;

/** Keeps the context of the screen that was attached last (the QR scanner attaches itself). */
public final class ContextHolder {

    private static final ContextHolder INSTANCE = new ContextHolder();

    private WeakReference<Context> context = new WeakReference<>(null);

    public static ContextHolder getInstance() {
        return INSTANCE;
    }

    public void attach(Context context) {
        this.context = new WeakReference<>(context);
    }
}
