package signature;

import app.mvp.Presenter;

import app.binder.ResultCallback2;

/**
 * Presenter for the signature screen; the Boolean start argument selects initials rather than
 * signature.
 */
public interface SignaturePresenter extends Presenter<SignatureView, Boolean> {
    /**
     * Update initials.
     *
     * @param file the initials
     */
    void updateInitials(String file);

    /**
     * Delete my signature.
     */
    void deleteSignature(ResultCallback2<Void> callback);

    /**
     * Update signature.
     *
     * @param signature the signature
     * @param type      the type
     */
    void updateSignature(String signature, int type);

    /**
     * Delete initials.
     */
    void deleteInitials(ResultCallback2<Void> callback);
}
