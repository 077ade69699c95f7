package com.belrazo.meetsdk;

import androidx.fragment.app.Fragment;

/**
 * FragmentHost listens the fragment lifecycle.
 *
 */
public interface FragmentHost {
    /**
     * Get the fragment to be shown, included as UI.
     *
     * @return Fragment object contains sdk UI.
     */
    Fragment getFragment();

    /**
     * Completion is reported through the callback, not by a return value.
     */
    void load(
            MeetCallback<Void> callback);

    void unload(
            MeetCallback<Void> callback);

    /**
     * FragmentHostListener listens to fragment events, such as onFragmentCreated and onFragmentFailed.
     */
    interface FragmentHostListener {
        void onFragmentCreated(FragmentHost fragmentHost);

        /**
         * Carries the error explaining why the fragment could not be created.
         */
        void onFragmentFailed(FragmentHost fragmentHost, MeetError meetError);
    }
}
