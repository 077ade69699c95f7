/*
 * Queued action that shows the fragment's no-longer-exists dialog in the Activity it runs with,
 * reaching the fragment through the callback.
 */
package app.mentions;

import android.app.Activity;

import app.image.Action;

class ShowMissingDialogAction extends Action {
    final OpenMentionCallback callback;

    ShowMissingDialogAction(OpenMentionCallback callback) {
        this.callback = callback;
    }

    public void run(Activity activity) {
        this.callback.fragment.showNoLongerExistsDialog(activity);
    }
}
