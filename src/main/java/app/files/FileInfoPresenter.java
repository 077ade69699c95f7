package app.files;

import app.model.File2;

public class FileInfoPresenter implements FileInfoContract {

    private FileInfoView view;

    private File2 file;

    @Override
    public void setData(File2 file) {
        this.file = file;
    }

    @Override
    public void attachView(FileInfoView view) {
        this.view = view;

        // The file is pushed as soon as a view attaches; setData must come first or the view
        // receives null.
        view.showFileInfo(file);
    }

    @Override
    public void detachView() {
    }

    @Override
    public void destroy() {
        // detachView keeps the view reference; only destroy releases it.
        view = null;
    }
}
