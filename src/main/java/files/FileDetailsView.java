/*
 * View contract the file details presenter calls back: openFile receives a resolved file URL, and
 * showError2 reports a failed load.
 */
package files;

import app.action.FlowView;
import app.files.PageListener;
import app.model.File2;
import com.belrazo.binder.ui.chat.ChatRequestCallback;

public interface FileDetailsView extends FlowView, ChatRequestCallback, PageListener {
    void openFile(File2 file, String url, String name, String type);

    void showError2(int errorCode, String message);
}
