/*
 * Callbacks for reporting clip upload success, errors and closing the screen.
 */
package mivoza;

import app.mvp.MxView;
import app.model.File2;

public interface MivoZaView extends MxView {
    void onClipCreated(File2 file);
    void showError(int errorCode, String errorMessage);
    void dismiss();
}
