/*
 * Produces a shareable file for one binder page, or another action for pages without one, and
 * launches it. Depending on page type, onPreExecute queues the page and starts a background or
 * vector download with a progress dialog. doInBackground, given whether to render overlays, builds
 * a local file, polling every 500 ms for the queue to empty if the first attempt yields nothing,
 * then tries again. Pages of types 0, 10 and 50 are rendered to a PNG in the cache directory,
 * while types 20, 30 and 70 use their vector file directly. onPostExecute dismisses the dialog,
 * notifies the listener and sends a file, map location or web link to another app.
 */
package app.binder.share;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.image.BitmapUtil;
import app.core2.ApplicationDelegate;
import app.files.PageElementsSource;
import app.image.FilePathUtil;
import app.image.FileUtils2;
import app.image.JsonUtils;
import app.image.PageHelper;
import app.model.BinderPage;
import app.model.EntityBase;

import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class PageShareTask extends AsyncTask<Boolean, Integer, File> {
    private static final String TAG = "d";

    private final BinderPage page;
    private final Context context;
    private ProgressDialog progressDialog;
    /**
     * Holds at most this page; downloads remove it on completion or failure, and an empty queue
     * ends the wait in doInBackground.
     */
    private final Vector<BinderPage> pendingDownloads = new Vector<>();
    private OnDoneListener listener;
    private PageElementsSource elementsSource;
    /**
     * Taken from the first execute argument in doInBackground and later reported to the listener.
     */
    private boolean renderOverlays;

    public PageShareTask(Context context, PageElementsSource source, BinderPage page, OnDoneListener listener) {
        this.context = context;
        elementsSource = source;
        this.page = page;
        this.listener = listener;
    }

    private void startPageDownload() {
        if (page == null) {
            return;
        }

        // The types handled here must match those needsDownload reports, since a page queued
        // without a download started would never leave the queue and doInBackground would poll
        // without end.
        switch (page.getPageType()) {
            case 0:
            case 10:
                page.ensureBackgroundPath(new EntityBase.OnDownloadListener() {

                    @Override
                    public void onProgress(String objID, long completed, long total) {
                        // Progress for a page already removed from the queue is ignored, so a late
                        // event cannot complete or fail it twice.
                        if (isDownloading(page)) {
                            onDownloadProgress(page, completed, total);
                        }
                    }

                    @Override
                    public void onComplete2(String objID, String path) {
                        // download complete, no doing here, will handle it in onDownloadProgress
                    }

                    @Override
                    public void onError10(String objID, int errorCode, String errorMsg) {
                        // An error removes the page from pendingDownloads, so doInBackground
                        // stops polling.
                        Log.e("OnDownloadListener", "downloadBackgroundPath errorCode={}, errorMessage={}", errorCode, errorMsg);
                        onDownloadFailed(page);
                    }
                });
                break;
            case 20:
            case 30:
            case 50:
            case 70:
                page.ensureVectorPath(new EntityBase.OnDownloadListener() {

                    @Override
                    public void onProgress(String objID, long completed, long total) {
                        if (isDownloading(page)) {
                            onDownloadProgress(page, completed, total);
                        }
                    }

                    @Override
                    public void onComplete2(String objID, String path) {
                        // download complete, no doing here, will handle it in onDownloadProgress
                    }

                    @Override
                    public void onError10(String objID, int errorCode, String errorMsg) {
                        Log.e("OnDownloadListener", "downloadVectorPath errorCode={}, errorMessage={}", errorCode, errorMsg);
                        onDownloadFailed(page);
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Every type that can yield a file in prepareLocalFile has a mapping here; other types return
     * null.
     */
    private String getMimeType(BinderPage page) {
        if (page == null) {
            return null;
        }
        String mimeType = null;
        switch (page.getPageType()) {
            case 0:
            case 10:
            case 80:
                mimeType = "image/*";
                break;
            case 30:
            case 70:
                mimeType = "video/*";
                break;
            case 40:
                mimeType = "audio/*";
                break;
            case 60:
                mimeType = "text/plain";
                break;
            case 50:
                mimeType = "image/png";
                break;
            case 20:
                mimeType = "text/html";
                break;
        }
        return mimeType;
    }

    /**
     * Fixed suffixes for types 20 and 50; otherwise the extension of the original resource name,
     * then of the page name, and an empty suffix when neither is set.
     */
    private String getFileExtension(BinderPage page) {
        String fileext = "";
        switch (page.getPageType()) {
            case 20:
                fileext = ".html";
                break;
            case 50:
                fileext = ".pdf";
                break;
            default:
                String ext = page.getOriginalResourceName();
                if (!TextUtils.isEmpty(ext)) {
                    fileext = "." + BitmapUtil.getExtension(ext);
                } else {
                    String name = page.getName();
                    if (!TextUtils.isEmpty(name)) {
                        fileext = "." + BitmapUtil.getExtension(name);
                    }
                }
                break;
        }
        return fileext;
    }

    /**
     * preferredExt overrides the page-derived extension whenever it is not empty.
     */
    private File createTempFile(Context context, BinderPage page, String preferredExt) {
        File file;
        try {
            String title = PageHelper.getPageTitle(page);
            title = BitmapUtil.normalizeFileName(title);
            // A title that normalizes to empty falls back to the page id, so the temp file still
            // gets a stem.
            if (TextUtils.isEmpty(title)) {
                title = page.getId();
            }
            String fileext = preferredExt;
            if (TextUtils.isEmpty(preferredExt)) {
                fileext = getFileExtension(page);
            }
            // Created under the context's cache directory with a "tmp_" prefix on the title; an
            // IOException yields null.
            String tmpname = "tmp_" + title;
            file = FileUtils2.createTempFile(context.getCacheDir(), tmpname, fileext);
        } catch (IOException e) {
            Log.e(TAG, "Error when create temp file.", e);
            file = null;
        }
        return file;
    }

    private boolean needsDownload() {
        if (page == null) {
            return false;
        }
        // Types outside these two groups never download, so they reach doInBackground with an
        // empty queue.
        boolean ret = false;
        switch (page.getPageType()) {
            case 0:
            case 10:
                ret = TextUtils.isEmpty(page.getBackgroundPath());
                break;
            case 20:
            case 30:
            case 50:
            case 70:
                ret = TextUtils.isEmpty(page.getVectorPath());
                break;
            default:
                break;
        }
        return ret;
    }

    private boolean isDownloading(BinderPage page) {
        if (pendingDownloads == null || pendingDownloads.isEmpty()) {
            return false;
        }

        // Compares with equals, so a distinct but equal page object still counts as queued.
        for (BinderPage item : pendingDownloads) {
            if (item != null && item.equals(page)) {
                return true;
            }
        }
        return false;
    }

    private void onDownloadComplete(BinderPage item) {
        super.publishProgress(100);

        removeFromQueue(item);
    }

    private void onDownloadFailed(BinderPage item) {
        removeFromQueue(item);
    }

    private void onDownloadProgress(BinderPage item, long completed, long total) {
        // Zero totals are skipped before any division.
        if (total == 0) {
            return;
        }

        // Reaching the total publishes 100 and dequeues the page; the percentage below is then
        // published again, also 100.
        if (completed == total) {
            onDownloadComplete(item);
        }
        // A -1 on either side marks failure. Example: completed -1 of 200 dequeues the page and
        // then publishes (int)(-0.5) = 0.
        if (completed == -1 || total == -1) {
            onDownloadFailed(item);
        }
        // Example: 150 of 600 gives (int)(0.25 * 100) = 25.
        int percentage = (int) (completed * 1.0 / total * 100);
        super.publishProgress(percentage);
    }

    private File prepareLocalFile() {
        if (page == null) {
            Log.w(TAG, "process(), no this page");
            return null;
        }

        File local = null;
        switch (page.getPageType()) {
            case 0:
            case 10:
            // PDF pages are also rendered to a PNG here, and getMimeType reports image/png
            // for them.
            case 50:
                // rendered to a PNG
                local = savePageAsBitmap();
                break;
            case 20:
            case 30:
            case 70:
                // These types share the downloaded vector file in place rather than a copy.
                String path = page.getVectorPath();
                if (!TextUtils.isEmpty(path)) {
                    local = new File(path);
                }
                break;
            // Other types, including 40, 60, 80 and 90, yield no file; shareFile opens 60 and 90
            // without one and shows the not-ready toast for the rest.
            default:
                break;
        }
        return local;
    }

    private File savePageAsBitmap() {
        // Reads renderOverlays, so this must run only after doInBackground has set it.
        Bitmap bitmap = PageHelper.renderPage(elementsSource, page, renderOverlays);
        if (bitmap == null) {
            return null;
        }

        // Always ".png", since the bitmap is written as PNG whatever the page type.
        File localPath = createTempFile(ApplicationDelegate.getContext(), page, ".png");
        if (localPath == null) {
            return null;
        }

        // try-with-resources closes the stream on both paths; a write error yields null.
        try (FileOutputStream out = new FileOutputStream(localPath)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return localPath;
        } catch (IOException e) {
            Log.e(TAG, "Error when save bitmap.", e);
        }
        return null;
    }

    /**
     * Only the first equal entry is removed, which is enough because onPreExecute queues the page
     * at most once.
     */
    private void removeFromQueue(BinderPage item) {
        if (pendingDownloads != null) {
            Iterator<BinderPage> iterator = pendingDownloads.iterator();
            while (iterator.hasNext()) {
                BinderPage event = iterator.next();
                if (event != null && event.equals(item)) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    private void shareFile(File file, String mimeType) {
        if (context == null) {
            return;
        }

        // Type 90 pages are checked before any file and never use one; they open a geo: URI built
        // from the "geo_location" tag.
        if (page != null && page.getPageType() == 90) {
            String geo_location = (String) page.getPageTags().get("geo_location");
            if (TextUtils.isEmpty(geo_location)) {
                Log.e(TAG, "getLocation() geoLocation null ");
                return;
            }
            Map<String, Object> geo_map = JsonUtils.parseJsonToMap(geo_location);
            if (geo_map == null) {
                Log.e(TAG, "getLocation() map null ");
                return;
            }
            String title = (String) geo_map.get("title");
            if (TextUtils.isEmpty(title)) {
                title = "";
            }
            // lat and lng default to 0 and a JSON error is only printed, so a missing coordinate
            // leaves it and any later one at 0. Example: lat 1.5, lng 2.5 and title "A B" give
            // "geo:1.5,2.5?q=A%20B".
            Object location = geo_map.get("location");
            if (location instanceof JSONObject) {
                double lat = 0;
                double lng = 0;
                try {
                    lat = ((JSONObject) location).getDouble("lat");
                    lng = ((JSONObject) location).getDouble("lng");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Uri uri = Uri.parse("geo:" + lat + "," + lng + "?q=" + Uri.encode(title));
                Intent geo_intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(geo_intent);
            } else {
                Log.e(TAG, "getLocation() ! location instanceof JSONObject ");
            }
        } else if (null != file && file.exists()) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, FilePathUtil.getFileUri(context, file));
            intent.setType(mimeType);
            context.startActivity(Intent.createChooser(intent, ApplicationDelegate.getString2(R.string.Open_in)));
        } else if (page != null && page.getPageType() == 60) {
            String url = page.getUrl();
            Uri uri = Uri.parse(url);
            if (TextUtils.isEmpty(uri.getScheme())) {
                uri = Uri.parse("http://" + url);
            }
            UIDeviceHelper.openUri(context, uri);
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
    protected File doInBackground(Boolean... params) {
        // The overlay flag is required; without it the task ends with no file, and onPostExecute
        // shows the not-ready toast unless the page is type 60 or 90.
        if (params == null || params.length == 0) {
            return null;
        }
        renderOverlays = params[0];
        File file = prepareLocalFile();
        if (file != null) {
            Log.d(TAG, "doInBackground(), local path: " + file);
            return file;
        }

        Log.d(TAG, "doInBackground(), downloading...");
        try {
            // Pages that never queued a download leave this loop at once.
            while (!pendingDownloads.isEmpty()) {
                Thread.sleep(500);
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "doInBackground e={}", e.getMessage());
            // Restores the interrupt status and makes one last attempt.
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
            // Reports the overlay flag read in doInBackground; it stays false if execute got no
            // arguments.
            listener.onDone(renderOverlays);
        }
        shareFile(file, getMimeType(page));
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
        // Runs on the UI thread before doInBackground, so the page is queued before polling
        // starts.
        if (needsDownload()) {
            pendingDownloads.add(page);
            showProgress(100);
            startPageDownload();
        }
    }
}
