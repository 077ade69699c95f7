/*
 * Keeps the list of out-of-office messages and passes save, disable, delete and backup-user
 * requests to the org and chat managers, reporting results to an attached OooView. Two built-in
 * messages come first in the list, followed by the repository templates that pass isBadRequest. A
 * template listener keeps the local copy current while a view is attached. detachView and destroy
 * remove that listener, and attachView adds it back and reloads the templates. Every callback
 * checks that a view is still attached before touching it.
 */
package app.conversations;

import app.binder.ResultCallback2;
import app.collab.MepCoreManager;
import app.collab.PresenceManager;
import app.collab.UserDirectory;
import app.model.BizGroupMember;
import app.model.UserEntity;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

class OooMessagePresenterImpl implements OooRepository {
    private static final String TAG = "r";
    /**
     * Two built-in messages, created once per presenter, that getMessages always places ahead of
     * the repository entries.
     */
    private final PresenceMessage[] defaultMessages = {
            PresenceMessage.oooMessage(0), PresenceMessage.oooMessage(1),
    };
    private OooView view;
    private final PresenceManager repository;
    /**
     * Local copy of the repository templates, replaced as a whole on listener updates, on
     * re-attach and after a successful delete.
     */
    private List<PresenceManager.PresenceStatus> messages = new ArrayList<>();
    /**
     * Tracks whether the listener is registered, so that adding and removing it stay paired across
     * attach, detach and destroy.
     */
    private boolean listening;
    private final PresenceManager.TemplateListener messagesListener = new PresenceManager.TemplateListener() {
        @Override
        public void onTemplatesChanged(final List<PresenceManager.PresenceStatus> templates) {
            messages.clear();
            messages.addAll(templates);
            if (view != null) {
                view.updateMessages();
            }
        }
    };
    private UserDirectory contactService;
    /**
     * Shared by save and disable: on success it hides the floating view and closes; on failure it
     * hides the floating view and shows the error code.
     */
    private final ResultCallback2<Void> saveCallback = new ResultCallback2<Void>() {
        @Override
        public void onResult(final Void data) {
            if (view != null) {
                view.hideFloatingView();
                view.close();
            }
        }

        @Override
        public void onError(final int errCode, final String errMsg) {
            if (view != null) {
                view.hideFloatingView();
                view.showError(errCode);
            }
        }
    };


    /**
     * Registers the listener and loads the current templates at once, so getMessages has data
     * before any view attaches; the user parameter is not read.
     */
    OooMessagePresenterImpl(final UserEntity user) {
        repository = MepCoreManager.getInstance().getOrgManager();
        repository.addTemplateListener(messagesListener);
        listening = true;
        messages.addAll(repository.getPresenceTemplates());
        contactService = MepCoreManager.getInstance().getChatManager();
    }

    @Override
    public List<PresenceMessage> getMessages() {
        // Example: with 3 stored templates of which 1 passes isBadRequest, the result has 3
        // entries, the two built-ins followed by that one.
        List<PresenceMessage> ret = new ArrayList<>(defaultMessages.length + messages.size());
        ret.addAll(Arrays.asList(defaultMessages));
        for (PresenceManager.PresenceStatus status : messages) {
            if (status.isBadRequest()) {
                ret.add(PresenceMessage.fromStatus(status));
            }
        }
        return ret;
    }

    /** The user is given to the constructor: there is nothing more to set. */
    @Override
    public void setData(Void data) {
    }

    @Override
    public void detachView() {
        stopListening();
        view = null;
    }

    /**
     * Guarded by the flag, so calls from both detachView and destroy remove the listener only
     * once.
     */
    private void stopListening() {
        if (listening) {
            repository.removeTemplateListener(messagesListener);
            listening = false;
        }
    }

    @Override
    public void save(final long from, final long to, final long[] recurring, final PresenceMessage message, final String rid) {
        repository.updateSelfPresence(from, to, message.index, message.content, rid, recurring, saveCallback);
    }

    @Override
    public void destroy() {
        stopListening();
        view = null;
    }

    @Override
    public void disable() {
        repository.resetSelfPresence(saveCallback);
    }

    @Override
    public void deleteMessage(final PresenceMessage message) {
        // Works on a copy, so the local list changes only after the repository accepts the update;
        // only the first matching entry is removed.
        final List<PresenceManager.PresenceStatus> remaining = new ArrayList<>(messages);
        Iterator<PresenceManager.PresenceStatus> iterator = remaining.iterator();
        while (iterator.hasNext()) {
            if (message.matches(iterator.next())) {
                iterator.remove();
                break;
            }
        }
        if (view != null) {
            view.ensureFloatView();
        }
        // On failure, the local list is left as it was and the message text is logged with the
        // error code.
        repository.updateTemplates(remaining, new ResultCallback2<Void>() {
            @Override
            public void onResult(final Void data) {
                messages.clear();
                messages.addAll(remaining);
                if (view != null) {
                    view.hideFloatingView();
                    view.updateMessages();
                }
            }

            @Override
            public void onError(final int errCode, final String errMsg) {
                Log.e(TAG, "delete OOO message(title={}, content={}) failed, code={}, msg={}", message.title, message.content, errCode, errMsg);
                if (view != null) {
                    view.hideFloatingView();
                    view.showError(errCode);
                }
            }
        });
    }

    @Override
    public void setBackupUser(final String rid) {
        // A failed lookup still updates the view, passing null as the user.
        contactService.fetchUser(rid, new ResultCallback2<BizGroupMember>() {
            @Override
            public void onResult(final BizGroupMember user) {
                if (view != null) {
                    view.updateBackupUser(user);
                }
            }

            @Override
            public void onError(final int errCode, final String errMsg) {
                if (view != null) {
                    view.updateBackupUser(null);
                }
            }
        });
    }

    @Override
    public void attachView(final OooView view) {
        this.view = view;
        // Reloads because any template changes made while detached were not received.
        if (!listening) {
            repository.addTemplateListener(messagesListener);
            listening = true;
            messages.clear();
            messages.addAll(repository.getPresenceTemplates());
        }
    }
}
