package app.meeting.joininfo;

import app.mvp.MxView;

import app.model.UserBinder;

interface TeamMemberListViewContract extends MxView {

    void onLoadingStarted();

    void onLoadingFinished();

    void onErrorShown(int status, String message);

    /**
     * Adding and removing let the view update single rows instead of refreshing the whole list.
     */
    void onMemberAdded(UserBinder user);

    void onMemberRemoved(int position);

    void onEmptyStateShown();

    void onListRefreshed();
}
