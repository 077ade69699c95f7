/*
 * Callbacks through which ESignPresenter shows, refreshes and closes a signature file and reports
 * decline and signing errors.
 */
package app.esign;

import app.action.FlowView;

import app.model.SignatureFile;

public interface ESignView extends FlowView {

    void showSignatureFile(SignatureFile mBaseObject);

    void refreshSignatureFile();

    void onItemNotFound();

    void onDeclineFailed();

    void onSignFileError(int errCode, SignatureFile file);

    void onSignFileFound(SignatureFile signatureFile);

    void showAlreadySigned();
}
