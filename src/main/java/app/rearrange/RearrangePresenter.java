/*
 * Holds the file being rearranged and calls the file service for the fragment. setData finds the
 * parent folder, builds the service and subscribes it to a board carrying the file's board id.
 * attachView pushes the pages to the view, and the name check and the save both target that parent
 * folder. setData must run before the other calls, since file and fileModel are only set there.
 */
package app.rearrange;

import app.binder.BinderFileFolderInteractorImpl;
import app.binder.BinderFileFolderService;
import app.binder.ResultCallback2;
import app.model.Board;
import app.model.BinderPage;
import app.model.File2;
import app.model.Folder;
import app.mvp.Presenter;

import java.util.List;

public class RearrangePresenter implements Presenter<RearrangeView, File2> {

    private File2 file;
    private Folder fileInfo;
    private RearrangeView view;
    private BinderFileFolderService fileModel;

    public void setData(File2 file) {
        this.file = file;
        if (file != null) {
            fileInfo = file.getParent();
        }
        fileModel = new BinderFileFolderInteractorImpl();
        Board binder = new Board();
        if (file != null) {
            binder.setObjectId(file.getBoardId());
        }
        fileModel.subscribe(binder, null, null);
    }

    public void checkFileExists(String fileName, ResultCallback2<Boolean> callback) {
        fileModel.checkName(fileName, fileInfo, callback);
    }

    /**
     * On success the screen closes through onSaveSuccess, and on failure the message is shown.
     * Both are skipped once destroy has cleared the view.
     */
    public void saveAsNewFile(List<BinderPage> pages, final String fileName) {
        fileModel.addPages(pages, fileName, fileInfo, new ResultCallback2<Void>() {

            @Override
            public void onResult(Void result) {
                if (view != null) {
                    view.onSaveSuccess();
                }
            }

            @Override
            public void onError(int code, String msg) {
                if (view != null) {
                    view.showToast(msg);
                }
            }
        });
    }

    /**
     * file must be non-null here, since getPages is called on it without a check.
     */
    public void attachView(RearrangeView view) {
        this.view = view;
        if (this.view != null) {
            this.view.setListItems(file.getPages());
        }
    }

    @Override
    public void detachView() {

    }

    @Override
    public void destroy() {
        view = null;
    }


}
