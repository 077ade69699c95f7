/*
 * Adds or replaces one custom message template in the org's presence template list and saves the
 * whole list. The constructor finds which existing template the given message edits and leaves
 * editIndex at -1 to append. showPresenceError then skips duplicates, snapshots the list, updates
 * it and sends it to updateTemplates. saveCallback closes the view on success and restores the
 * snapshot on failure.
 */
package app.conversations;

import app.binder.ResultCallback2;
import app.collab.MepCoreManager;
import app.collab.PresenceManager;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

class OooMessagePresenter implements PresenceView {
    private static final String TAG = "c";
    private PresenceEditView view;
    private PresenceManager settings = MepCoreManager.getInstance().getOrgManager();
    /**
     * -1 appends the new template; any other value replaces the template at that position.
     */
    private int editIndex = -1;
    private final List<PresenceManager.PresenceStatus> messages = this.settings.getPresenceTemplates();
    /**
     * Copy of the list taken before each update, restored if the save fails.
     */
    private final List<PresenceManager.PresenceStatus> savedMessages = new ArrayList<>();
    private final ResultCallback2<Void> saveCallback = new ResultCallback2<Void>() {
        @Override
        public void onResult(Void result) {
            if (OooMessagePresenter.this.view != null) {
                OooMessagePresenter.this.view.onSuccess();
                OooMessagePresenter.this.view.close();
            }
        }

        @Override
        public void onError(int code, String message) {
            Log.d(OooMessagePresenter.TAG, "update customized ooo messages failed, code={}, msg={}", Integer.valueOf(code), message);
            // Rolls the shared list back, so a failed save leaves no local change.
            OooMessagePresenter.this.messages.clear();
            OooMessagePresenter.this.messages.addAll(OooMessagePresenter.this.savedMessages);
            if (OooMessagePresenter.this.view != null) {
                OooMessagePresenter.this.view.onSuccess();
                OooMessagePresenter.this.view.showSaveFailed();
            }
        }
    };

    @Override
    public void setData(Void data) {
        // The presenter works on the current user's presence templates; it takes no data.
    }

    @Override
    public void destroy() {
        this.view = null;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void attachView(PresenceEditView presenceEditView) {
        this.view = presenceEditView;
    }

    OooMessagePresenter(PresenceMessage presenceMessage) {
        if (presenceMessage == null) {
            return;
        }
        // A message that already has an index is not searched for, which leaves editIndex at -1.
        if (presenceMessage.hasIndex()) {
            return;
        }
        Iterator<PresenceManager.PresenceStatus> it = this.messages.iterator();
        int i = 0;
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            if (presenceMessage.matches(it.next())) {
                this.editIndex = i;
                break;
            }
            i += 1;
        }
    }

    /**
     * True when the template matches a built-in preset by status, title and content, or is already
     * in the list by its equality check.
     */
    private boolean isDuplicate(PresenceManager.PresenceStatus presenceStatus) {
        for (PresenceMessage presenceMessage : PresenceMessage.getPresets()) {
            if (presenceMessage.status == presenceStatus.status && Objects.equals(presenceMessage.title, presenceStatus.title) && Objects.equals(presenceMessage.content, presenceStatus.description)) {
                return true;
            }
        }
        return this.messages.contains(presenceStatus);
    }

    @Override
    public void showPresenceError(int status, String title, String description) {
        PresenceManager.PresenceStatus presenceStatus = new PresenceManager.PresenceStatus(status, title, description);
        if (isDuplicate(presenceStatus)) {
            Log.i(TAG, "Have the same presence message.");
            // A duplicate is reported as a successful save without updating the templates.
            this.saveCallback.onResult(null);
            return;
        }
        int index = this.editIndex;
        this.savedMessages.clear();
        this.savedMessages.addAll(this.messages);
        if (index < 0) {
            this.messages.add(presenceStatus);
        } else {
            // Replacing removes and then inserts at the same position, e.g. editIndex 2 keeps the
            // edited template third.
            this.messages.remove(index);
            this.messages.add(this.editIndex, presenceStatus);
        }
        Log.d(TAG, "update customized ooo messages...");
        this.settings.updateTemplates(this.messages, this.saveCallback);
    }
}
