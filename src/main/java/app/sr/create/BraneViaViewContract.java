/*
 * Screen operations behind the request-creation presenter contract: showing file lists, sub-files,
 * attachments and status, submitting and loading states, and rejections for file type, file size
 * and other errors.
 */
package app.sr.create;

import app.model.File2;
import app.model.Feed2;
import app.mvp.MxView;

import java.util.List;

public interface BraneViaViewContract extends MxView {
    void showFiles(List<Feed2> fileList);

    void showEmpty();

    void showMarkedCompleted();

    void hideLoading();

    void showSubmitting();

    void showFileTypeNotAllowed();

    void showFileSizeNotAllowed();

    void showError(int errorCode, final String errorMessage);

    void showAttachments(List<Feed2> fileList);

    void showSubFiles(List<File2> subFileList);

    void showStatus(int status);

    void showUnsupportedFiles(List<Feed2> list);

    void showRemovedFiles(final List<Feed2> list);
}
