/*
 * Carries the copy item and the instant comment arguments, including an int text format, as public
 * final fields for a Task consumer. It has no behavior.
 */
package app.binder;

import app.copy.CopyItem;
import app.tasks.Task;

/**
 * Immutable holder for the arguments of BinderFeedsInteractor.createInstantComment.
 */
public final class BinderUpdateTask implements Task {
    public final BinderFeedsInteractor owner;

    public final CopyItem copyItem;

    public final String text;

    public final String rawText;

    public final String urlPreview;

    public final String appBoardId;

    public final int textFormat;

    public final ResultCallback2 callback;

    /**
     * Values are stored exactly as passed, with no checks on any of them.
     */
    public BinderUpdateTask(BinderFeedsInteractor owner, final CopyItem copyItem, final String text, final String rawText, final String urlPreview, final String appBoardId, final int textFormat, final ResultCallback2 callback) {
        this.owner = owner;
        this.copyItem = copyItem;
        this.text = text;
        this.rawText = rawText;
        this.urlPreview = urlPreview;
        this.appBoardId = appBoardId;
        this.textFormat = textFormat;
        this.callback = callback;
    }
}
