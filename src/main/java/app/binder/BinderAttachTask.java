/*
 * Carries the copy item and every argument of a text message send as public final fields, so a
 * Task can hold the send and later turn it back into the call. It has no behavior of its own.
 */
package app.binder;

import app.copy.CopyItem;
import app.model.EntityBase;
import app.tasks.Task;

import java.util.List;

import flow.TextMessagePayload;

/**
 * Immutable holder for the copy item and the arguments of BinderFeedsInteractor.sendTextMessage,
 * handed to the message sender.
 */
public final class BinderAttachTask implements Task {
    public final BinderFeedsInteractor owner;

    public final CopyItem copyItem;

    public final String text;

    public final String rawText;

    public final List emailIds;

    public final String urlPreview;

    public final EntityBase original;

    public final TextMessagePayload payload;

    public final String customData;

    public final boolean isChatAiMessage;

    public final String aiAgentUserId;

    public final ResultCallback2 callback;

    /**
     * Values are stored as given, with no null checks. emailIds and callback are raw types, so
     * their element and result types are not checked here. The values are the same set that
     * BinderCreateTask stores, but copyItem comes second here rather than after original.
     */
    public BinderAttachTask(BinderFeedsInteractor owner, final CopyItem copyItem, final String text, final String rawText, final List emailIds, final String urlPreview, final EntityBase original, final TextMessagePayload payload, final String customData, final boolean isChatAiMessage, final String aiAgentUserId, final ResultCallback2 callback) {
        this.owner = owner;
        this.copyItem = copyItem;
        this.text = text;
        this.rawText = rawText;
        this.emailIds = emailIds;
        this.urlPreview = urlPreview;
        this.original = original;
        this.payload = payload;
        this.customData = customData;
        this.isChatAiMessage = isChatAiMessage;
        this.aiAgentUserId = aiAgentUserId;
        this.callback = callback;
    }
}
