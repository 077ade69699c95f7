/*
 * Receives the result of a download-link request for one file. Success starts an asynchronous
 * OkHttp call to the returned download URL. Failure reports the file as finished, so the
 * presenter's pending count still drops.
 */
package app.files;

import java.util.List;

import app.binder.ResultCallback;
import app.model.File2;
import okhttp3.OkHttpClient;
import okhttp3.Request;

class DownloadLinkCallback implements ResultCallback {
    final FilesPresenter presenter;
    final List downloadedFiles;
    final File2 file;

    DownloadLinkCallback(FilesPresenter presenter, List downloadedFiles, File2 file) {
        this.presenter = presenter;
        this.downloadedFiles = downloadedFiles;
        this.file = file;
    }

    @Override
    public void onSuccess(String viewUrl, String picurl, String downloadUrl) {
        // Sends a custom DOWNLOAD method with no body, and the reply goes to
        // DownloadResponseCallback.
        Request request = (new Request.Builder()).url(downloadUrl).method("DOWNLOAD", null).build();
        OkHttpClient httpClient = new OkHttpClient();
        httpClient.newCall(request).enqueue(new DownloadResponseCallback(this));
    }

    @Override
    public void onFailure(int result, String errorMsg) {
        this.presenter.onDownloadDone(this.downloadedFiles);
    }
}
