/*
 * Presenter calls only work inside a set lifecycle. setData creates the interactor, and attachView
 * stores the view that results are reported to. checkDuplicate asks the interactor to copy a
 * conversation, then hands the copy to handleDuplicate, which either opens it straight away or
 * first invites the given contacts. detachView releases the interactor, after which checkDuplicate
 * returns without doing anything. destroy clears the view, so results that arrive later are only
 * logged.
 */
package app.conversation;

import android.text.TextUtils;

import app.binder.ResultCallback2;
import app.binder.TransactionManager;
import app.binder.UserBindersInteractorImpl;
import app.common.ContactListBuilder;
import app.feed.model.ContactInfo;
import app.model.UserBinder;
import app.mvp.Presenter;

import com.belrazo.util.Log;

import flow.Invitees;

import java.util.List;

/**
 * Duplicates a conversation under a new name, then invites contacts into the copy before opening it.
 */
public class DuplicateConversationPresenter implements Presenter<DuplicateConversationView, Void> {
    private static final String TAG = "DuplicateConversationContract.Presenter";
    private DuplicateConversationView view;
    private TransactionManager conversationApi;

    /**
     * Contacts that produce no invitees, or a null result from the builder, open the copy directly
     * with no invite step.
     */
    private void handleDuplicate(UserBinder binder, List<ContactInfo> contacts) {
        Invitees member = ContactListBuilder.buildContacts(contacts);
        if (member == null || member.isEmpty()) {
            if (view != null) {
                view.openConversation(binder);
            }
        } else {
            // Invitees are added to the copy; only on success is the conversation
            // opened.
            conversationApi.addStep(binder, member, 200, null, false, false, new ResultCallback2<Void>() {

                @Override
                public void onResult(Void v) {
                    if (view != null) {
                        view.openConversation(binder);
                    }
                }
                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "errorCode {} message {}", errorCode, errorMessage);
                    if (view != null) {
                        // A failed invite archives the copy so it is not left
                        // behind half set up, but only while a view is attached.
                        conversationApi.archiveTransaction(binder, null);
                        view.showError(errorCode, errorMessage);
                    }
                }
            });
        }
    }

    @Override
    public void setData(Void parentBinder) {
        // Creates the interactor that checkDuplicate needs; the Void argument carries nothing.
        conversationApi = new UserBindersInteractorImpl();
    }

    @Override
    public void attachView(DuplicateConversationView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        // Setting the interactor to null after release is what makes later checkDuplicate calls
        // return early.
        if (conversationApi != null) {
            conversationApi.release();
            conversationApi = null;
        }
    }

    @Override
    public void destroy() {
        this.view = null;
    }

    /**
     * A null binder or an empty new name is ignored silently, with no error sent to the view.
     */
    public void checkDuplicate(UserBinder binder, String newName, List<ContactInfo> contacts) {
        // Does nothing until setData has created the interactor or after detachView.
        if (conversationApi == null) {
            return;
        }
        if (binder == null || TextUtils.isEmpty(newName)) {
            return;
        }
        // On success the new copy, not the source binder, goes on to the invite step along with
        // the original contacts.
        conversationApi.duplicateBinder(binder, newName, new ResultCallback2<UserBinder>() {

            @Override
            public void onResult(UserBinder b) {
                handleDuplicate(b, contacts);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "errorCode {} message {}", errorCode, errorMessage);
                if (view != null) {
                    view.showError(errorCode, errorMessage);
                }
            }
        });
    }
}
