/*
 * Handles the HTTP reply to a file download. It reads the body as a JSON upload response, and when
 * that names a local file path it copies the file into the log directory under the board file's
 * name, adding the copy to the shared download list. Both the failure path and a processed
 * response report one finished download to the presenter.
 */
package app.files;

import android.text.TextUtils;

import app.signing.model.FileUploadResponse;
import app.core2.ApplicationDelegate;
import app.image.BitmapUtil;
import app.model.BinderPage;

import com.google.gson.Gson;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.IOException;

class DownloadResponseCallback implements Callback {
    final DownloadLinkCallback linkCallback;

    DownloadResponseCallback(DownloadLinkCallback linkCallback) {
        this.linkCallback = linkCallback;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        this.linkCallback.presenter.onDownloadDone(this.linkCallback.downloadedFiles);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        ResponseBody body = response.body();
        FileUploadResponse fileUploadResponse = null;
        // A null body, an unreadable stream or malformed JSON all end as a null result, so the
        // file is skipped instead of failing the callback.
        try {
            fileUploadResponse = (new Gson()).fromJson(body.string(), FileUploadResponse.class);
        } catch (IOException | RuntimeException e) {
            fileUploadResponse = null;
        }
        if (fileUploadResponse != null && fileUploadResponse.getData() != null && !TextUtils.isEmpty(fileUploadResponse.getData().getLocalFilePath())) {
            BinderPage page = this.linkCallback.file.getFirstPage();
            String fileName = this.linkCallback.file.getName();
            // A first page of type 0 or 20, or one that has elements, makes the saved name end in
            // .pdf.
            if (page != null && (page.getPageType() == 0 || page.getPageType() == 20 || page.hasElements())) {
                fileName = fileName + BitmapUtil.toFileName(fileName) + ".pdf";
            }

            String savePath = ApplicationDelegate.getLogDirectory();
            File target = new File(savePath, fileName);
            // The copy is kept only if the joined path stays inside the log directory; a name such
            // as "../x" is dropped.
            if (isWithinDirectory(savePath, target)) {
                FilesPresenter.enqueueUploadedFile(new File(fileUploadResponse.getData().getLocalFilePath()), target, this.linkCallback.downloadedFiles);
            }
        }
        // Reached for skipped files too, so the presenter's counter still goes down.
        this.linkCallback.presenter.onDownloadDone(this.linkCallback.downloadedFiles);
    }

    /**
     * Canonical paths resolve ".." and links, and the added separator stops "/logs2/f" from
     * passing for base "/logs". An IOException counts as outside.
     */
    private static boolean isWithinDirectory(String dir, File target) {
        try {
            String base = new File(dir).getCanonicalPath();
            String path = target.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
