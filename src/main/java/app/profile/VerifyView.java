/*
 * View callbacks for a verified update, an error code or completion.
 */
package app.profile;

import app.model.UserEntity;
import app.mvp.MxView;

public interface VerifyView extends MxView {

    void onVerified(UserEntity user);

    void showError(int errorCode);

    void finishWithResult();
}
