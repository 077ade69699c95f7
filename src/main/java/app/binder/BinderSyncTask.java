/*
 * Stores everything needed to repeat a text message edit on one Feed2. When called back, it calls
 * owner.updateTextMessage again with the stored values.
 */
package app.binder;

import app.update.Callback;
import app.copy.CopyItem;
import app.model.Feed2;

import java.util.List;

import flow.TextMessagePayload;

/**
 * Holds the arguments of BinderFeedsInteractor.updateTextMessage, as a Callback that reruns it
 * once the URL preview is done.
 */
public final class BinderSyncTask implements Callback {

    public final BinderFeedsInteractor owner;

    public final Feed2 feed;

    public final String text;

    public final String rawText;

    public final List emailIds;

    public final boolean hasUrlPreview;

    public final String urlPreview;

    public final CopyItem copyItem;

    public final TextMessagePayload payload;

    public final String customData;

    public final ResultCallback2 callback;

    /**
     * Values are assigned by reference, so later changes to the feed or the emailIds list are seen
     * when the edit reruns.
     */
    public BinderSyncTask(BinderFeedsInteractor owner, final Feed2 feed, final String text, final String rawText, final List emailIds, final boolean hasUrlPreview, final String urlPreview, final CopyItem copyItem, final TextMessagePayload payload, final String customData, final ResultCallback2 callback) {
        this.owner = owner;
        this.feed = feed;
        this.text = text;
        this.rawText = rawText;
        this.emailIds = emailIds;
        this.hasUrlPreview = hasUrlPreview;
        this.urlPreview = urlPreview;
        this.copyItem = copyItem;
        this.payload = payload;
        this.customData = customData;
        this.callback = callback;
    }

    /** The data listener is done: the interactor carries on with the same arguments. */
    @Override
    @SuppressWarnings("unchecked")
    public void onComplete(Object session, Object data, Object error) {
        // session, data and error are not inspected, so the edit is reissued even if the step
        // being waited on reported an error. The stored callback, not this Callback, receives the
        // final result.
        owner.updateTextMessage(feed, text, rawText, emailIds, hasUrlPreview, urlPreview, copyItem, payload, customData, callback);
    }
}
