/*
 * Creates a group chat in two asynchronous steps. First loadDetails with the name yields a binder;
 * then the contacts become invitees and are added through addStep. setData must run first, because
 * it fills chatService from the interactor factory. Results reach the view only while it is set:
 * destroy clears it, and each callback checks for null.
 */
package app.landing;

import app.core.InteractorFactory;

import com.belrazo.util.Log;

import app.model.UserBinder;

import java.util.List;

import app.binder.TransactionManager;
import app.binder.ResultCallback2;

import flow.Invitees;

import app.feed.model.ContactInfo;

import app.common.ContactListBuilder;

public class CreateChatPresenterImpl implements CreateChatPresenter {

    private TransactionManager chatService;
    private CreateChatView view;

    private void notifyError(int errorCode, String errorMessage) {
        if (this.view != null) {
            this.view.onError(errorCode, errorMessage);
        }
    }

    @Override
    public void setData(Void data) {
        this.chatService = InteractorFactory.getInstance().getNotificationInteractor();
    }

    @Override
    public void attachView(CreateChatView view) {
        this.view = view;
    }

    @Override
    public void createGroupChat(final String name, final List<ContactInfo> contactList) {
        this.chatService.loadDetails(name, new ResultCallback2<UserBinder>() {
            @Override
            public void onResult(final UserBinder binder) {
                Log.d("CreateChatPresenterImpl", "createGroupChat: success");
                Invitees invitees = ContactListBuilder.buildContacts(contactList);
                // With no invitees, the floating view is hidden and the chat is reported created
                // at once, skipping addStep entirely.
                if (invitees == null || invitees.isEmpty()) {
                    if (CreateChatPresenterImpl.this.view != null) {
                        CreateChatPresenterImpl.this.view.hideFloatingView();
                        CreateChatPresenterImpl.this.view.onGroupCreated(binder);
                        return;
                    }
                    return;
                }
                // Example: two contacts give a non-empty invitees list, so onGroupCreated fires
                // only after addStep succeeds.
                CreateChatPresenterImpl.this.chatService.addStep(binder, invitees, 200, null, false, false, new ResultCallback2<Void>() {
                    @Override
                    public void onResult(Void response) {
                        Log.v("CreateChatPresenterImpl", "inviteMembers() onCompleted");
                        if (CreateChatPresenterImpl.this.view != null) {
                            CreateChatPresenterImpl.this.view.onGroupCreated(binder);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e("CreateChatPresenterImpl", "inviteMembers() onError, errorCode={}, message={}", Integer.valueOf(errorCode), errorMessage);
                        // If inviting fails, the just-loaded binder is archived and then the error
                        // is passed to the view.
                        CreateChatPresenterImpl.this.chatService.archiveTransaction(binder, null);
                        CreateChatPresenterImpl.this.notifyError(errorCode, errorMessage);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e("CreateChatPresenterImpl", "createGroupChat: onError() called with: errorCode = {}, message = {}", Integer.valueOf(errorCode), errorMsg);
                CreateChatPresenterImpl.this.notifyError(errorCode, errorMsg);
            }
        });
    }

    @Override
    public void detachView() {
    }

    @Override
    public void destroy() {
        this.view = null;
    }
}
