/*
 * Receives the result of opening a mention's chat. Success finishes the host activity. A not-found
 * error queues the no-longer-exists dialog and then finishes the activity, and any other error is
 * ignored.
 */
package app.mentions;

import app.events3.Callback;
import app.image.ActionQueue;
import app.meet.client.MeetingError;

class OpenMentionCallback implements Callback<Void> {
    final MentionsListFragment fragment;

    OpenMentionCallback(MentionsListFragment fragment) {
        this.fragment = fragment;
    }

    public void onSuccess(Void unused) {
        if (this.fragment.getHostActivity() != null) {
            this.fragment.getHostActivity().finish();
        }
    }

    public void onError(int errorCode, String errorMessage) {
        if (errorCode == MeetingError.MEPObjectNotFoundError.getErrorCode()) {
            // Queued rather than shown directly, so the dialog is shown in the Activity the queued
            // action receives and not in this host, which is finished next.
            ActionQueue.getInstance().enqueue(new ShowMissingDialogAction(this));
            if (this.fragment.getHostActivity() != null) {
                this.fragment.getHostActivity().finish();
            }
        }

    }
}
