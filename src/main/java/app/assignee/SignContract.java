/*
 * Declares what a signing presenter offers for one signature file: watching its board, setting the
 * signature name, applying a signature to an element and submitting the file.
 */
package app.assignee;

import app.model.Board;
import app.model.SignatureFile;
import app.mvp.Presenter;

public interface SignContract extends Presenter<SignView, SignatureFile> {
    void bindDocument(Board owner);
    void updateSignatureName(String name, boolean isLocal);
    void submitSignature();
    String getFileName();
    String getDisplayName();
    void getSignaturePath();
    void applySignature(String signatureName, int elementId, boolean isLocalId);
}
