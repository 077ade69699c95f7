/*
 * Saves a user's edited name through a BizGroupInteractorImpl and reports the outcome to
 * EditNameView. setData must run before saveName, because it stores the user and creates the
 * service that saveName calls. A view detached before the callback arrives gets no result.
 */
package app.cyneza;

import app.binder.BizGroupInteractorImpl;
import app.binder.ResultCallback2;
import app.model.User;

public class EditNamePresenterImpl implements EditNamePresenter {
    private EditNameView view;
    private BizGroupInteractorImpl service;
    private User userObject;

    @Override
    public void saveName(String displayName, String firstName, String lastName) {
        // Updates the member by the user's id. Either outcome maps to onNameSaved, and the error
        // code and message are not passed on.
        service.updateGroupMember2(userObject.getUserId(), displayName, firstName, lastName,
                new ResultCallback2<Void>() {
                    @Override
                    public void onResult(Void result) {
                        if (view != null) {
                            view.onNameSaved(true);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (view != null) {
                            view.onNameSaved(false);
                        }
                    }
                });
    }

    @Override
    public void detachView() {
        this.view = null;
        // The service exists only after setData, hence the null check before dispose.
        if (service != null) {
            service.dispose();
        }
    }

    @Override
    public void destroy() {
    }

    @Override
    public void setData(User userObject) {
        this.userObject = userObject;
        service = new BizGroupInteractorImpl();

    }

    @Override
    public void attachView(EditNameView view) {
        this.view = view;
    }
}
