package signature;

import app.mvp.MxView;

/**
 * The interface Sign view.
 */
public interface SignatureView extends MxView {
    /**
     * Show the signature.
     *
     * @param userName the signature file path
     */
    void showSignature(String userName);
}
