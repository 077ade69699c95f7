package app.binder;

/**
 * Receives page lifecycle events.
 */
public interface PageListener {
    void onStart();
    void onEnd();

    void onRefresh();

    /**
     * Element events carry an event code and an element id.
     */
    interface PageEventCallback {
        void onElementChanged(int event, long id);

        void onIndexChanged(int index);

        void onLoadStarted();

        void onLoadFinished();

        @Deprecated
        void onLoadFailed();
    }

    void onPageEvent(String pageId, PageEventCallback callback);
}
