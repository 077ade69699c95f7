/*
 * Holds, in final fields, the interactor, copy request, message flag, callback, result reference
 * and request id together as one Task. The callback and result reference are raw types, so whoever
 * reads them must know their element types.
 */
package app.binder;

import kotlin.jvm.functions.Function1;

import app.copy.CopyRequest;
import app.tasks.Task;

import java.util.concurrent.atomic.AtomicReference;

public final class BoardSessionState implements Task {

    public final FileImportInteractorImpl interactor;

    public final CopyRequest copyRequest;

    public final boolean isMessage;

    public final Function1 callback;

    public final AtomicReference resultRef;

    public final String requestId;

    /**
     * The arguments are stored in order: interactor, copy request, message flag, callback, result
     * reference, request id.
     */
    public BoardSessionState(FileImportInteractorImpl interactor, CopyRequest copyRequest, boolean isMessage, Function1 callback, AtomicReference resultRef, String requestId) {
        this.interactor = interactor;
        this.copyRequest = copyRequest;
        this.isMessage = isMessage;
        this.callback = callback;
        this.resultRef = resultRef;
        this.requestId = requestId;
    }
}
