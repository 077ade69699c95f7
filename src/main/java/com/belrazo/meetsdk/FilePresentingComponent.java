package com.belrazo.meetsdk;

/**
 * The file presenting (shared pages) part of a joined meeting. app.meet.pager.PagerView extends it.
 */
public interface FilePresentingComponent {

    /** Told about the shared pages. */
    interface FilePresentingListener {
        void onPageChanged(FilePresentingComponent component);

        void onPresentingStopped(FilePresentingComponent component);
    }

    void quitShare(MeetCallback<Void> callback);
}
