package com.belrazo.meetsdk.screenshare;

import api.Remote.ApiClient;
import app.binder.SessionEventSubscriber;

/**
 * The screen share's state as the meet session publishes it: a SessionEventSubscriber on the
 * meet's binder whose document-share events (the desktop share's conference and pages) are
 * passed on in the share's terms. start() subscribes, release() ends the subscription.
 */
public class ScreenShareModel {

    /** The share's events, in the order a share goes through them. */
    public interface ScreenShareModelListener {
        /** The share's conference was set up. */
        void onScreenShareInit();

        /** The presenter shares a (new) page: the share started or moved on. */
        void onPageChanged(String pageItemId);

        void onScreenShareConfUpdated();

        void onScreenSharePaused();

        void onScreenShareResumed();

        /** The shared page was removed: the share stopped. */
        void onScreenShareStopped(String pageItemId);

        void onScreenShareConfEnded();
    }

    private final SessionEventSubscriber subscriber;
    private ScreenShareModelListener listener;
    private boolean started;

    public ScreenShareModel(ApiClient client, String binderId) {
        subscriber = new SessionEventSubscriber(client, binderId);
        subscriber.setDocumentListener(new SessionEventSubscriber.DocumentShareListener() {
            @Override
            public void onDocumentPageChanged(String pageId) {
                if (listener != null) {
                    listener.onPageChanged(pageId);
                }
            }

            @Override
            public void onDocumentSessionEnded() {
                if (listener != null) {
                    listener.onScreenShareConfEnded();
                }
            }

            @Override
            public void onDocumentSessionStarted() {
                if (listener != null) {
                    listener.onScreenShareInit();
                }
            }

            @Override
            public void onDocumentSessionUpdated() {
                if (listener != null) {
                    listener.onScreenSharePaused();
                }
            }

            @Override
            public void onDocumentStarted() {
                if (listener != null) {
                    listener.onScreenShareResumed();
                }
            }

            @Override
            public void onDocumentStopped(String pageId) {
                if (listener != null) {
                    listener.onScreenShareStopped(pageId);
                }
            }

            @Override
            public void onDocumentUpdated() {
                if (listener != null) {
                    listener.onScreenShareConfUpdated();
                }
            }
        });
    }

    public void setListener(ScreenShareModelListener listener) {
        this.listener = listener;
    }

    /** Subscribes the meet's events (once). */
    public void start() {
        if (!started) {
            started = true;
            subscriber.subscribeEvents();
        }
    }

    /** Ends the subscription; no more events reach the listener. */
    public void release() {
        listener = null;
        if (started) {
            started = false;
            subscriber.cleanup();
        }
    }
}
