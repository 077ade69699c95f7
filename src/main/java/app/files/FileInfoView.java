package app.files;

import app.mvp.MxView;
import app.model.File2;

public interface FileInfoView extends MxView {

    /**
     * Show file information
     */
    void showFileInfo(File2 file);
}
