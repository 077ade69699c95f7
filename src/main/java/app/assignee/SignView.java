/*
 * Calls the signing presenter makes to report errors, success, signature paths and names, a signer
 * mismatch and a finished upload.
 */
package app.assignee;

import app.mvp.MxView;

public interface SignView extends MxView {
    void showError();

    void showSuccess();

    void showSignaturePath(String path);

    void onSignerMismatch();

    void onNameUpdateFinished();

    void showTitle(String title);

    void showSignatureName(String name);

    void onImageUploaded();
}
