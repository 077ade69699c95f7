/*
 * Backs the edit-presence screen. It keeps a local copy of the organization's presence templates,
 * builds the displayed list from the presets plus those templates, and sends selections and
 * deletions to PresenceManager. The template listener registered in the constructor replaces the
 * local copy on each change and asks the view to refresh, and detachView unregisters it. Server
 * calls show the view's floating progress first and hide it on completion or error, passing errors
 * to showError as codes. The view becomes null after destroy, so each use of it checks for null
 * first.
 */
package app.conversations;

import app.binder.ResultCallback2;
import app.cyneza.UserPresencePresenterImpl;
import app.collab.MepCoreManager;
import app.collab.PresenceManager;
import app.model.UserEntity;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

class PresenceStatusPresenter implements OooMessagesView {
    private static final String TAG = "D";
    private final UserPresencePresenterImpl messageController;
    private final PresenceManager service;
    /**
     * Changed in place by the template listener and by a successful removal, and read by
     * getMessages.
     */
    private List<PresenceManager.PresenceStatus> statuses = new ArrayList<>();
    private EditPresenceView view;
    private PresenceMessage[] presets;
    private final PresenceManager.TemplateListener statusListener = new PresenceManager.TemplateListener() {
        @Override
        public void onTemplatesChanged(List<PresenceManager.PresenceStatus> statusList) {
            PresenceStatusPresenter.this.statuses.clear();
            PresenceStatusPresenter.this.statuses.addAll(statusList);
            if (PresenceStatusPresenter.this.view != null) {
                PresenceStatusPresenter.this.view.refresh();
            }

        }
    };

    PresenceStatusPresenter(UserEntity session) {
        this.messageController = new UserPresencePresenterImpl(session);
        this.service = MepCoreManager.getInstance().getOrgManager();
        // Subscribes and copies the current templates at construction, so the first refresh
        // already has data.
        this.service.addTemplateListener(this.statusListener);
        this.statuses.addAll(this.service.getPresenceTemplates());
        this.presets = PresenceMessage.getPresets();
    }

    public void onMessageSelected(final PresenceMessage message) {
        // Presets carry an index. The title is sent for custom messages and for the away preset,
        // and the content only for custom messages. For example, the Busy preset sends 200, "",
        // "", null, and Away sends 200, its title, "", "away".
        boolean isPreset = message.hasIndex();
        boolean isCustomized = !isPreset || "away".equals(message.type);
        if (this.view != null) {
            this.view.ensureFloatView();
        }

        this.service.updateStatus(message.status, isCustomized ? message.title : "", isPreset ? "" : message.content, message.type, new ResultCallback2<Void>() {
            public void onResult(Void data) {
                Log.d(TAG, "setStatus() onCompleted");
            }

            public void onError(int errorCode, String error) {
                Log.e(TAG, "set status(status={}) failed, code={}, msg={}", message, errorCode, error);
                if (PresenceStatusPresenter.this.view != null) {
                    PresenceStatusPresenter.this.view.hideFloatingView();
                    PresenceStatusPresenter.this.view.showError(errorCode);
                }

            }
        });
    }

    /**
     * Presets come first, so they always occupy the leading positions. Templates that are bad
     * requests are left out.
     */
    public List<PresenceMessage> getMessages() {
        List<PresenceMessage> ret = new ArrayList<>(this.presets.length + this.statuses.size());
        ret.addAll(Arrays.asList(this.presets));
        Iterator it = this.statuses.iterator();

        while (it.hasNext()) {
            PresenceManager.PresenceStatus status = (PresenceManager.PresenceStatus) it.next();
            if (!status.isBadRequest()) {
                ret.add(PresenceMessage.fromStatus(status));
            }
        }

        return ret;
    }

    /** The session is given to the constructor: there is nothing more to set. */
    public void setData(Void data) {
    }

    public void detachView() {
        this.service.removeTemplateListener(this.statusListener);
        this.messageController.detachView();
    }

    public void destroy() {
        this.view = null;
        this.messageController.destroy();
    }

    public void onMessageRemoved(final PresenceMessage message) {
        // Works on a copy, so the local list changes only once the server accepts. Only the first
        // matching template is removed, and an identical second one stays.
        final List<PresenceManager.PresenceStatus> remaining = new ArrayList<>(this.statuses);
        Iterator it = remaining.iterator();

        while (it.hasNext()) {
            PresenceManager.PresenceStatus status = (PresenceManager.PresenceStatus) it.next();
            if (message.matches(status)) {
                it.remove();
                break;
            }
        }

        if (this.view != null) {
            this.view.ensureFloatView();
        }

        this.service.updateTemplates(remaining, new ResultCallback2<Void>() {
            public void onResult(Void data) {
                PresenceStatusPresenter.this.statuses.clear();
                // The local list becomes exactly what was sent to the server.
                PresenceStatusPresenter.this.statuses.addAll(remaining);
                if (PresenceStatusPresenter.this.view != null) {
                    PresenceStatusPresenter.this.view.hideFloatingView();
                }

            }

            public void onError(int errorCode, String error) {
                Log.e(TAG, "delete status(status={}, title={}, content={}) failed, code={}, msg={}", message.status, message.title, message.content, errorCode, error);
                if (PresenceStatusPresenter.this.view != null) {
                    PresenceStatusPresenter.this.view.hideFloatingView();
                    PresenceStatusPresenter.this.view.showError(errorCode);
                }

            }
        });
    }

    /**
     * Refreshes at once so the list appears before any template change, then attaches the message
     * controller to the same view.
     */
    public void attachView(EditPresenceView presenceView) {
        this.view = presenceView;
        presenceView.refresh();
        this.messageController.attachView(this.view);
    }
}
