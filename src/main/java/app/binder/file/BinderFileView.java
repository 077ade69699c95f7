/*
 * Callbacks through which the presenter reports the file ready or deleted.
 */
package app.binder.file;

import app.mvp.MxView;

public interface BinderFileView extends MxView {
    void onFileReady();

    void onFileDeleted();
}
