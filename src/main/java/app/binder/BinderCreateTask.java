/*
 * Stores the arguments of a text message send. When used as a Callback, it calls
 * BinderFeedsInteractor.sendTextMessage again with them. The owner is called directly from
 * onComplete, so it has to still be usable when the callback fires.
 */
package app.binder;

import app.update.Callback;
import app.copy.CopyItem;
import app.model.EntityBase;

import java.util.List;

import flow.TextMessagePayload;

/**
 * Immutable holder, used as a Callback, for the arguments of
 * BinderFeedsInteractor.sendTextMessage.
 */
public final class BinderCreateTask implements Callback {

    public final BinderFeedsInteractor owner;

    public final String text;

    public final String rawText;

    public final List emailIds;

    public final String urlPreview;

    public final EntityBase original;

    public final CopyItem copyItem;

    public final TextMessagePayload payload;

    public final String customData;

    public final boolean isChatAiMessage;

    public final String aiAgentUserId;

    public final ResultCallback2 callback;

    /**
     * The constructor takes the same values as BinderAttachTask, in a different order: copyItem
     * comes after original here, matching the order that sendTextMessage receives.
     */
    public BinderCreateTask(BinderFeedsInteractor owner, final String text, final String rawText, final List emailIds, final String urlPreview, final EntityBase original, final CopyItem copyItem, final TextMessagePayload payload, final String customData, final boolean isChatAiMessage, final String aiAgentUserId, final ResultCallback2 callback) {
        this.owner = owner;
        this.text = text;
        this.rawText = rawText;
        this.emailIds = emailIds;
        this.urlPreview = urlPreview;
        this.original = original;
        this.copyItem = copyItem;
        this.payload = payload;
        this.customData = customData;
        this.isChatAiMessage = isChatAiMessage;
        this.aiAgentUserId = aiAgentUserId;
        this.callback = callback;
    }

    /** The data listener is done: the interactor carries on with the same arguments. */
    @Override
    @SuppressWarnings("unchecked")
    public void onComplete(Object session, Object data, Object error) {
        // session, data and error are all ignored, so the send is repeated the same way whether
        // the step being waited on succeeded or failed. The stored callback, not this one,
        // receives the final result.
        owner.sendTextMessage(text, rawText, emailIds, urlPreview, original, copyItem, payload, customData, isChatAiMessage, aiAgentUserId, callback);
    }
}
