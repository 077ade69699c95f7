/*
 * Callbacks for a page's start, end and refresh. onPageEvent pairs a page id with a
 * PageEventCallback, whose methods report RSVP changes, joins, declines and the end of a meet.
 */
package app.binder;

public interface PageListener {
    void onStart();
    void onEnd();

    void onRefresh();

    interface PageEventCallback {
        void onUserNotJoin(int rsvpStatus, long updatedTime);

        void onRsvpStatusChanged(int rsvpStatus);

        void onMeetEnded();

        void onUserJoined();

        void onUserDeclined();
    }

    void onPageEvent(String pageId, PageEventCallback callback);
}
