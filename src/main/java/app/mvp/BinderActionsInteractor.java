package app.mvp;

import app.model.Feed;

/**
 * The media preview of a comment that carries media (a voice message): kept by the chat row
 * (DecoratedFeed.getPreview) for as long as its comment has media.
 */
public final class BinderActionsInteractor {

    private final Feed mediaTarget;

    private BinderActionsInteractor(Feed mediaTarget) {
        this.mediaTarget = mediaTarget;
    }

    public static BinderActionsInteractor create(Feed mediaTarget) {
        return new BinderActionsInteractor(mediaTarget);
    }
}
