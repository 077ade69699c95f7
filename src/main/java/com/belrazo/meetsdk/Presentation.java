package com.belrazo.meetsdk;

import android.net.Uri;

import androidx.fragment.app.Fragment;

/**
 * Results of close, presentFile and presentUrl arrive only through MeetCallback. Start and end of
 * a presentation are reported separately through PresentationListener.
 */
public interface Presentation {

    /**
     * Get the fragment for presenting.
     *
     * @return Fragment Object
     */
    Fragment getFragment();

    /**
     * Get Annotator of this Presentation.
     *
     * @return Annotator
     */
    Annotator getAnnotator();

    /**
     * Close this presentation.
     *
     * @param callback The callback for handling success and error.
     */
    void close(MeetCallback<Void> callback);

    /**
     * Present the file by file uri.
     *
     * @param uri      URI to the file.
     * @param callback The callback for handling success and error.
     */
    void presentFile(Uri uri, MeetCallback<Void> callback);

    /**
     * Present the url.
     *
     * @param url      URL.
     * @param callback The callback for handling success and error.
     */
    void presentUrl(String url, MeetCallback<Void> callback);

    /**
     * PresentationListener callback for presentation start and end events
     */
    interface PresentationListener {
        /**
         * Callback after presentation has started.
         *
         * @param presentation Presentation object.
         */
        void onPresentationStarted(Presentation presentation);

        /**
         * Callback after presentation has ended.
         */
        void onPresentationEnded();
    }
}
