/*
 * Callbacks the presenter uses to report code delivery, failures and a finished update.
 */
package app.profile;

import app.mvp.MxView;

public interface EditEmailView extends MxView {

    void showVerification(String target, boolean isPhone);

    void showFetchCodeError(int errorCode);

    void finishWithResult();

    void showUpdateError(int errorCode);

}
