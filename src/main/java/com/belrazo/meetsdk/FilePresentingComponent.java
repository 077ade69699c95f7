package com.belrazo.meetsdk;

/**
 * The file presenting (shared pages) part of a joined meeting. app.meet.pager.PagerView extends it.
 */
public interface FilePresentingComponent {

    /** Told about the shared pages. */
    interface FilePresentingListener {
        /** The presenting of files ended (the presenter stopped, or the meeting's share ended). */
        void onSharingStopped(FilePresentingComponent component);

        /** Files still uploading for sharing were cancelled (the sharing stopped meanwhile). */
        default void onUploadingDenied() {
        }
    }

    void quitShare(MeetCallback<Void> callback);
}
