/*
 * Gets a local copy of a resource, downloading it first when needed, and hands it to the system
 * share sheet. onPreExecute, on the UI thread, queues the resource in pendingDownloads, shows a
 * progress dialog and starts the download; the download listener drops it from the queue on
 * completion or error. doInBackground tries to copy the file into a cache directory, and if that
 * yields nothing it polls every 500 ms until the queue is empty and tries once more. onPostExecute
 * dismisses the dialog, notifies the listener and shares the file with the MIME type chosen during
 * the copy.
 */
package app.binder.share;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.core2.ApplicationDelegate;
import app.image.FilePathUtil;
import app.model.BinderPage;
import app.model.EntityBase;
import app.model.Resource;

import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;
import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public class FileShareTask extends AsyncTask<Void, Integer, File> {
    private static final String TAG = "e";

    private final Resource resource;
    private final Context context;
    /**
     * Holds at most the one resource; an empty queue is what ends the polling in doInBackground.
     * The UI thread adds to it while the worker thread reads it, which Vector's synchronized
     * methods allow.
     */
    private final Vector<Resource> pendingDownloads = new Vector<>();
    private final boolean annotated;
    /**
     * Set by the download listener; for annotated exports this is the only source of the file
     * path.
     */
    private String downloadedPath;
    private String mimeType;
    private String fileName;
    private ProgressDialog progressDialog;
    private OnDoneListener listener;

    public FileShareTask(Context context, Resource resource, boolean annotated, OnDoneListener listener) {
        this.context = context;
        this.resource = resource;
        this.annotated = annotated;
        this.listener = listener;
    }

    private void startFileDownload() {
        // Each callback first checks that the resource is still queued, so events arriving after
        // completion or failure are ignored.
        final EntityBase.OnDownloadListener listener = new EntityBase.OnDownloadListener() {
            @Override
            public void onProgress(String objID, long completed, long total) {
                if (resource != null && pendingDownloads.contains(resource)) {
                    onDownloadProgress(completed, total);
                }
            }

            @Override
            public void onComplete2(String objID, String path) {
                if (resource != null && pendingDownloads.contains(resource)) {
                    onDownloadComplete(resource);
                    downloadedPath = path;
                }
            }

            @Override
            public void onError10(String objID, int errorCode, String errorMessage) {
                if (resource != null && pendingDownloads.contains(resource)) {
                    onDownloadFailed(resource);
                }
            }
        };

        if (annotated) {
            resource.ensureAnnotationPath(listener);
        } else {
            resource.ensureContentPath(listener);
        }
    }

    private String getMimeType(Resource resource) {
        if (resource == null) {
            return null;
        }
        if (resource.getContentType() != null && resource.getContentType().equals("application/pdf")) {
            return resource.getContentType();
        }
        if (annotated) {
            return "application/pdf";
        }
        BinderPage bp = null;
        if (resource.getResourceFile() != null) {
            bp = resource.getResourceFile().getFirstPage();
        }
        if (bp != null) {
            switch (bp.getPageType()) {
                case 0:
                case 10:
                case 80:
                    return "image/*";
                case 30:
                case 70:
                    return "video/*";
                case 40:
                    return "audio/*";
                case 60:
                    return "text/plain";
                case 50:
                    return "application/pdf";
                case 20:
                    return "text/html";
            }
        }

        if (resource.getContentType() != null) {
            return resource.getContentType();
        }
        return "text/plain";
    }

    private boolean needsDownload() {
        if (resource == null) {
            return false;
        }
        // Annotated exports always need a download because the path is forced empty; otherwise
        // only a missing content path triggers one.
        String path = annotated ? "" : resource.getContentPath();
        return TextUtils.isEmpty(path);
    }

    private void onDownloadComplete(Resource item) {
        super.publishProgress(100);
        pendingDownloads.remove(item);
    }

    private void onDownloadFailed(Resource item) {
        pendingDownloads.remove(item);
    }

    private void onDownloadProgress(long completed, long total) {
        // A zero total gives no usable ratio, so such updates are dropped. Example: 512 of 2048
        // gives (int)(0.25 * 100) = 25.
        if (total == 0) {
            return;
        }
        int percentage = (int) (completed * 1.0 / total * 100);
        super.publishProgress(percentage);
    }

    private File prepareLocalFile() {
        if (resource == null) {
            Log.w(TAG, "process(), no this file");
            return null;
        }
        File local = copyToCache(resource);
        return local;
    }

    private File copyToCache(Resource file) {
        if (file == null) {
            Log.w(TAG, "saveResource(), failed");
            return null;
        }
        String path;
        // Before the annotated download finishes, downloadedPath is null, so the copy is skipped
        // and doInBackground falls back to waiting.
        if (annotated) {
            path = this.downloadedPath;
        } else {
            path = file.getContentPath();
        }
        if (!TextUtils.isEmpty(path)) {
            // mimeType is assigned only here, so it stays null when no copy is attempted;
            // shareFile then shows the not-ready toast anyway because the file is null.
            mimeType = getMimeType(file);
            String name;
            // A name from setFileName takes precedence over the resource title, and an empty
            // result aborts the copy.
            if (TextUtils.isEmpty(fileName)) {
                name = file.getTitle();
            } else {
                name = fileName;
            }
            if (TextUtils.isEmpty(name)) {
                return null;
            }
            if (annotated) {
                name += ".pdf";
            }
            String cacheDirPath = ApplicationDelegate.getLogDirectory();

            if(TextUtils.isEmpty(cacheDirPath)){
                return null;
            }

            File sourcePath = new File(path);
            File targetPath = new File(cacheDirPath, name);
            try {
                // Rejects names that resolve outside the cache directory, such as ones containing
                // "../" segments, before anything is written.
                if (!isInsideDirectory(new File(cacheDirPath), targetPath)) {
                    Log.w(TAG, "copyToCache(), invalid file name");
                    return null;
                }
                FileUtilsCompat.copyFile(sourcePath, targetPath, false);
                return targetPath;
            } catch (IOException e) {
                // IO failures, including a failed canonical path lookup, end with null, which
                // leads to the not-ready toast.
                e.printStackTrace();
            }
        }
        return null;
    }

    private static boolean isInsideDirectory(File dir, File target) throws IOException {
        String base = dir.getCanonicalPath();
        // The trailing separator keeps a sibling directory from passing the prefix test: base
        // "/data/cache/" does not match target "/data/cache2/x".
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return target.getCanonicalPath().startsWith(base);
    }

    private void shareFile(File file, String mimeType) {
        if (context == null) {
            return;
        }

        if (null != file && file.exists()) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, FilePathUtil.getFileUri(ApplicationDelegate.getContext(), file));
            intent.setType(mimeType);
            context.startActivity(Intent.createChooser(intent, ApplicationDelegate.getString2(R.string.Open_in)));
        } else {
            UIDeviceHelper.showLongToast(ApplicationDelegate.getContext(), ApplicationDelegate.getString2(R.string.Resource_are_not_ready_for_sharing_Please_try_again));
        }
    }

    private void showProgress(int max) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(ApplicationDelegate.getString2(R.string.Downloading));
        progressDialog.setMax(max);
        progressDialog.setProgress(0);
        progressDialog.setIndeterminate(false);
        progressDialog.show();
    }

    @Override
    protected File doInBackground(Void... args) {
        File file = prepareLocalFile();
        if (file != null) {
            Log.d(TAG, "doInBackground(), local path: " + file);
            return file;
        }

        Log.d(TAG, "doInBackground(), downloading...");
        try {
            // If the first attempt failed for a reason other than a pending download, the queue is
            // already empty and this loop exits at once.
            while (!pendingDownloads.isEmpty()) {
                Thread.sleep(500);
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "interrupt!");
            // Restores the interrupt flag, then falls through to a final attempt with whatever has
            // arrived.
            Thread.currentThread().interrupt();
        }
        Log.d(TAG, "doInBackground(), downloaded");

        return prepareLocalFile();
    }

    @Override
    protected void onPostExecute(File file) {
        Log.d(TAG, "onPostExecute(), local path: " + file);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (listener != null) {
            // The listener learns whether the annotated variant was shared before the share sheet
            // opens.
            listener.onDone(annotated);
        }
        shareFile(file, mimeType);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (values != null && values.length > 0) {
            int progress = values[0];
            if (progressDialog != null) {
                progressDialog.setProgress(progress);
            }
        }
    }

    @Override
    protected void onPreExecute() {
        Log.d(TAG, "onPreExecute()");
        // Runs on the UI thread before doInBackground, so the resource is queued and the download
        // started before polling begins.
        if (needsDownload()) {
            pendingDownloads.add(resource);
            showProgress(100);
            startFileDownload();
        }
    }

    /**
     * Must be called before execute, because the name is read during doInBackground.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
