/*
 * Implements PasswordPresenter by delegating to the profile singleton and the server API, then
 * reporting results to the PasswordView stored by attachView. detachView, destroy and setData
 * leave all state untouched. Callbacks from verifyPassword check the view for null before use.
 * changePassword shows a floating view before the request and hides it on both success and error.
 */
package com.belrazo.mepsdk.profile.password;

import com.belrazo.util.Log;

import api.json.JsonWrapper;

import app.binder.MyProfile;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.binder.ServerApi;
import app.core.InteractorFactory;

public class PasswordPresenterImpl implements PasswordPresenter {
    private final static String TAG = "d";
    private PasswordView view;
    private ServerApi passwordRepository;
    @Override
    public void attachView(PasswordView passwordView) {
        this.view = passwordView;
    }

    @Override
    public void detachView() {
    }

    @Override
    public void destroy() {

    }

    @Override
    public void setData(Void data) {

    }

    @Override
    public void loadPasswordRules(ResultCallback2<JsonWrapper> callback) {
        // The rules source is fetched on the first request and reused after that.
        if (passwordRepository == null) {
            passwordRepository = InteractorFactory.getInstance().getTermsInteractor();
        }

        // The callback is handed straight to the API with a null first argument, so this presenter
        // never sees the rules itself.
        passwordRepository.getPasswordRule(null, callback);
    }

    @Override
    public void verifyPassword(String password) {
        MyProfile myProfileManager = MyProfileInteractorImpl.getInstance();
        // If the profile singleton is null, no request is made and the view gets no result.
        if (myProfileManager != null) {
            myProfileManager.verifyPassword(password, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void entity) {
                    if (view != null) {
                        // Both outcomes echo the submitted password back, with a flag telling the
                        // view whether it was accepted.
                        view.onVerifyPasswordResult(true, password);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "verify password: errorCode={}, message={}", errorCode, errorMessage);
                    if (view != null) {
                        view.onVerifyPasswordResult(false, password);
                    }
                }
            });
        }
    }

    @Override
    public void changePassword(String currentPassword, String newPassword) {
        // The floating view is shown before the request, and both callbacks below hide it before
        // reporting.
        view.ensureFloatView();
        MyProfile myProfileManager = MyProfileInteractorImpl.getInstance();
        if (myProfileManager != null) {
            myProfileManager.updatePassword(currentPassword, newPassword, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void entity) {
                    view.hideFloatingView();
                    view.onSuccess();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "changePassword: errorCode={}, message={}", errorCode, errorMessage);
                    view.hideFloatingView();
                    view.onChangePasswordError(errorCode, errorMessage);
                }
            });
        }
    }
}
