/*
 * Presenter contract that verifies a code, updates a field and exposes the current session.
 */
package app.profile;

import app.model.UserEntity;
import app.mvp.Presenter;

public interface VerifyPresenter extends Presenter<VerifyView, Void> {

    void verifyAndUpdate(String type, String value, String country, String code, String password);

    UserEntity getSession();
}
