package app.binder;

import kotlin.jvm.functions.Function1;

import app.copy.CopyRequest;
import app.tasks.Task;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds the values one session step needs as final fields; the raw AtomicReference carries a
 * result between steps.
 */
public final class BoardSessionState implements Task {

    public final FileImportInteractorImpl interactor;

    public final CopyRequest copyRequest;

    public final boolean enabled;

    public final Function1 callback;

    public final AtomicReference resultRef;

    public final String key;

    /**
     * The arguments are stored in order: interactor, copy request, enabled flag, callback, result
     * reference, key.
     */
    public BoardSessionState(FileImportInteractorImpl fileImportInteractorImpl, CopyRequest copyRequest, boolean z, Function1 completionCallback, AtomicReference atomicReference, String str) {
        this.interactor = fileImportInteractorImpl;
        this.copyRequest = copyRequest;
        this.enabled = z;
        this.callback = completionCallback;
        this.resultRef = atomicReference;
        this.key = str;
    }
}
