/*
 * Reacts to an Activity event by asking MeetLinkHandler to check the clipboard for a meeting link
 * and, when its callback fires, opening MeetingLinkFragment for that link with both flags false,
 * ignoring the org and user ids.
 */
package app.meetinglink;

import app.common.MeetLinkHandler;

import android.app.Activity;
import android.net.Uri;

import app.events3.EventHandler;

public class MeetingLinkOpener implements EventHandler<Activity> {

    @Override
    public void onEvent(Activity activity) {
        MeetLinkHandler.getInstance().checkClipboard(activity, new MeetLinkHandler.LinkCallback() {
            @Override
            public void onLinkAction(Activity activity, Uri meetUri, String orgId, String userId) {
                MeetingLinkFragment.start(activity, meetUri, false, false);
            }
        });
    }
}
