/*
 * Carries a copy item and every argument of a text message edit as public final fields, so a Task
 * consumer can replay the edit. It has no behavior.
 */
package app.binder;

import app.copy.CopyItem;
import app.model.Feed2;
import app.tasks.Task;

import java.util.List;

import flow.TextMessagePayload;

/**
 * Immutable holder for the copy item and the arguments of BinderFeedsInteractor.updateTextMessage,
 * handed to the message sender.
 */
public final class BinderMembersTask implements Task {

    public final BinderFeedsInteractor owner;

    public final CopyItem copyItem;

    public final Feed2 feed;

    public final String text;

    public final String rawText;

    public final List emailIds;

    /**
     * hasUrlPreview is kept separately from urlPreview, so the flag and the preview string travel
     * together unchanged.
     */
    public final boolean hasUrlPreview;

    public final String urlPreview;

    public final TextMessagePayload payload;

    public final String customData;

    public final ResultCallback2 callback;

    /**
     * Takes the same values as BinderSyncTask, which reruns updateTextMessage with them, but with
     * copyItem moved to second place.
     */
    public BinderMembersTask(BinderFeedsInteractor owner, final CopyItem copyItem, final Feed2 feed, final String text, final String rawText, final List emailIds, final boolean hasUrlPreview, final String urlPreview, final TextMessagePayload payload, final String customData, final ResultCallback2 callback) {
        this.owner = owner;
        this.copyItem = copyItem;
        this.feed = feed;
        this.text = text;
        this.rawText = rawText;
        this.emailIds = emailIds;
        this.hasUrlPreview = hasUrlPreview;
        this.urlPreview = urlPreview;
        this.payload = payload;
        this.customData = customData;
        this.callback = callback;
    }
}
