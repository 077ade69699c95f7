/*
 * Saves a list of binder pages to the device album in the background while a horizontal progress
 * dialog counts them. onPreExecute counts the pages it can save, shows the dialog and asks each
 * page to fetch its background image or vector file with a listener. doInBackground then saves
 * each page whose content is already present and queues the rest in pendingPages and
 * downloadingPages. The background thread polls every 500 ms until the download listeners have
 * emptied pendingPages, then saves the queued pages. The listeners and the background thread share
 * completedCount, which changes only in the synchronized nextCompletedCount, and pendingPages,
 * which is a Vector.
 */
package app.binder.share;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.files.PageElementsSource;

import app.model.BinderPage;
import app.model.EntityBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import app.image.FileListUtils;
import app.image.ImageRecycler;
import app.image.MediaUtil;
import app.image.PageHelper;

import app.core2.ApplicationDelegate;
import com.belrazo.binder.ui.util.UIDeviceHelper;

/**
 * The single Boolean parameter is whether annotations are rendered, progress values are the
 * running count of finished pages, and there is no result.
 */
public class SavePagesTask extends AsyncTask<Boolean, Integer, Void> {
    private final static String TAG = "g";

    private final Context context;
    private final List<BinderPage> pages;
    /**
     * Pages still waiting for a download; processPages adds them, the download listeners remove
     * them, and doInBackground waits until the list is empty.
     */
    private final Vector<BinderPage> pendingPages = new Vector<>();
    /** Pages queued for download by processPages, saved once the wait ends. */
    private final List<BinderPage> downloadingPages = new ArrayList<>();

    private ProgressDialog progressDialog;
    /**
     * Shared count of finished pages, published as dialog progress; saved, downloaded and failed
     * pages all advance it.
     */
    private int completedCount = 0;
    /**
     * Set in onPreExecute from countPagesToSave; it is the dialog maximum and the last progress
     * value published.
     */
    private int total;
    private PageElementsSource session;

    /**
     * Keeps the given list itself, not a copy; session is passed on to PageHelper.renderPage for
     * each page that is rendered.
     */
    public SavePagesTask(Context context, PageElementsSource session, List<BinderPage> pages) {
        this.context = context;
        this.session = session;
        this.pages = pages;
    }

    /**
     * Runs on the main thread from onPreExecute, before processPages queues anything. Null pages
     * and pages of other types get no listener, and each listener captures its page so its
     * callbacks can find that page in pendingPages.
     */
    private void registerCallbacks() {
        for(final BinderPage page: pages) {
            if (page == null) {
                continue;
            }

            // Types 0/10/50 need the background image and 20/30/40/70 need the vector file.
            switch (page.getPageType()) {
                case 0:
                case 10:
                case 50: {
                    EntityBase.OnDownloadListener downloadListener = new EntityBase.OnDownloadListener() {
                        @Override
                        public void onProgress(String requestId, long downloaded, long total) {
                            // Progress is forwarded only while the page is queued, so progress for
                            // a page that is not in pendingPages is ignored.
                            if (isPending(page)) {
                                onPageProgress(page, downloaded, total);
                            }
                        }

                        @Override
                        public void onComplete(String requestId, String result) {
                            // Completion counts the page and drops it from the queue, whether or
                            // not it was queued.
                            onPageDone(page);
                        }

                        @Override
                        public void onError(String requestId, int error, String message) {
                            onPageFailed(page);
                        }
                    };
                    page.ensureBackgroundPath(downloadListener);
                    break;
                }

                case 20:
                case 30:
                case 40:
                case 70: {
                    EntityBase.OnDownloadListener downloadListener = new EntityBase.OnDownloadListener() {
                        @Override
                        public void onProgress(String requestId, long downloaded, long total) {
                            if (isPending(page)) {
                                onPageProgress(page, downloaded, total);
                            }
                        }

                        @Override
                        public void onComplete(String requestId, String result) {
                            onPageDone(page);
                        }

                        @Override
                        public void onError(String requestId, int error, String message) {
                            onPageFailed(page);
                        }
                    };

                    page.ensureVectorPath(downloadListener);
                    break;
                }
            }
        }
    }

    /**
     * Type 20 is not counted, as processPages does not save it.
     */
    private int countPagesToSave() {
        // Example: pages of types 0, 20 and 70 give a count of 2; a null list gives 0.
        int count = 0;
        if (pages != null) {
            for (BinderPage page : pages) {
                switch (page.getPageType()) {
                    case 0:
                    case 10:
                    case 30:
                    case 40:
                    case 50:
                    case 70: {
                        count++;
                    }
                }
            }
        }

        return count;
    }

    private boolean isPending(BinderPage page) {
        // An empty queue answers false at once; otherwise this is a linear scan comparing with
        // equals.
        if (pendingPages != null && !pendingPages.isEmpty()) {
            for (Iterator<BinderPage> it = pendingPages.iterator(); it.hasNext(); ) {
                BinderPage pendingPage = it.next();
                if (pendingPage != null && pendingPage.equals(page)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Synchronized because the listeners and the background thread both advance the count, and ++
     * on the field alone is not atomic. Example: two calls starting from 3 return 4 and 5.
     */
    private synchronized int nextCompletedCount() {
        return ++completedCount;
    }

    /**
     * Counts the page before dropping it from the queue; onPageFailed does the same, so a failed
     * page still advances the dialog and ends the wait for it.
     */
    private void onPageDone(BinderPage page) {
        publishProgress(nextCompletedCount());

        removePending(page);
    }

    private void onPageFailed(BinderPage page) {
        publishProgress(nextCompletedCount());

        removePending(page);
    }

    private void onPageProgress(BinderPage page, long downloaded, long total) {
        // A zero total is ignored, which also keeps a 0 of 0 report from counting as done.
        if (total == 0) {
            return;
        }

        // Example: 2048 of 2048 bytes counts the page as done; a -1 in either value counts it as
        // failed.
        if (downloaded == total) {
            onPageDone(page);
        }

        if (downloaded == -1 || total == -1) {
            onPageFailed(page);
        }
    }

    /**
     * Runs on the background thread. Type 0 is rendered at once, types 10 and 50 are rendered when
     * the page has a name, and types 30, 40 and 70 are copied from the vector path when it is set;
     * otherwise the page is queued. Other types are skipped. An empty or null list logs and
     * returns with nothing queued, so the wait loop ends at once.
     */
    private void processPages(boolean showAnno) {
        if (pages == null || pages.isEmpty()) {
            Log.e(TAG, "process(), no pages");
            return;
        }

        for (BinderPage page : pages) {
            int pageType = page.getPageType();
            switch (pageType) {
                case 0: {
                    saveImage(page, showAnno);
                    publishProgress(nextCompletedCount());
                    break;
                }

                case 10:
                case 50: {
                    if (!TextUtils.isEmpty(page.getName())) {
                        saveImage(page, showAnno);
                        publishProgress(nextCompletedCount());
                    } else {
                        Log.i(TAG, "process(), type = " + pageType + ", downloading...");
                        // Added to both lists: the listeners empty pendingPages, while
                        // downloadingPages keeps the page for saveDownloaded after the wait.
                        pendingPages.add(page);
                        downloadingPages.add(page);
                    }

                    break;
                }

                case 30:
                case 40:
                case 70: {
                    String vector = page.getVectorPath();
                    if (!TextUtils.isEmpty(vector)) {
                        MediaUtil.saveFileToAlbum(ApplicationDelegate.getContext(), vector);
                        publishProgress(nextCompletedCount());
                    } else {
                        Log.i(TAG, "process(), type = " + pageType + ", downloading...");
                        pendingPages.add(page);
                        downloadingPages.add(page);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Called after the wait: types 10 and 50 are rendered as images and every other queued type is
     * copied from its vector path; a queued page whose vector path is still empty is skipped.
     */
    private void saveDownloaded(BinderPage page, boolean showAnno) {
        int pageType = page.getPageType();
        if (pageType == 10 || pageType == 50) {
            saveImage(page, showAnno);
        } else if (!TextUtils.isEmpty(page.getVectorPath())) {
            MediaUtil.saveFileToAlbum(ApplicationDelegate.getContext(), page.getVectorPath());
        }
    }

    private void removePending(BinderPage page) {
        // Removes at most one matching entry; a page that is not queued leaves the list unchanged.
        if (pendingPages != null) {
            for (Iterator<BinderPage> it = pendingPages.iterator(); it.hasNext(); ) {
                BinderPage pendingPage = it.next();
                if (pendingPage != null && pendingPage.equals(page)) {
                    it.remove();
                    break;
                }
            }
        }
    }

    /**
     * Returns false, saving nothing, when rendering yields no bitmap. The name is IMG_, the base
     * name and the current time in milliseconds, e.g. base p3 at time 1234 gives IMG_p3_1234, so
     * saves of one page at different times get different names.
     */
    private boolean saveImage(BinderPage page, boolean showAnno) {
        long timestamp = System.currentTimeMillis();
        String filename = FileListUtils.getFileBaseName(page);
        filename = String.format("IMG_%s_%s", filename, timestamp);
        Bitmap bitmap = PageHelper.renderPage(session, page, showAnno);
        if (bitmap == null) {
            return false;
        }

        saveBitmap(bitmap, filename);
        return true;
    }

    /**
     * The bitmap is recycled right after saving, so it must not be used afterwards; a null or
     * already recycled bitmap, or an empty name, skips both steps.
     */
    private void saveBitmap (Bitmap bitmap, String filename) {
        if (bitmap != null && !bitmap.isRecycled() && !TextUtils.isEmpty(filename)) {
            MediaUtil.saveImageToAlbum(ApplicationDelegate.getContext(), bitmap, filename);
            ImageRecycler.recycleBitmap(bitmap);
        }
    }

    /**
     * total is the maximum that the progress values from nextCompletedCount are measured against.
     */
    private void showProgressDialog(int total) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(ApplicationDelegate.getString2(R.string.Saving));
        progressDialog.setMax(total);
        progressDialog.setProgress(0);
        progressDialog.setIndeterminate(false);
        progressDialog.show();
    }

    @Override
    protected Void doInBackground(Boolean... params) {
        // With no Boolean argument nothing is processed, yet onPostExecute still runs.
        if (params == null || params.length == 0) {
            return null;
        }

        processPages(params[0]);
        try {
            // The listeners empty pendingPages from other threads. The loop has no timeout, so it
            // ends only when every queued page has been reported done or failed, or when the
            // thread is interrupted.
            while(!pendingPages.isEmpty()) {
                // Wait some milliseconds...
                Thread.sleep(500);
            }
            for (BinderPage page : downloadingPages) {
                saveDownloaded(page, params[0]);
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "Interrupted e={}" , e);
            Thread.currentThread().interrupt();
        }
        Log.d(TAG, "doInBackground(), exit");
        // Fills the dialog to its maximum, whatever count was reached.
        publishProgress(total);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // AsyncTask calls this on the main thread after doInBackground unless the task was
        // cancelled; the toast does not depend on how many pages were actually saved.
        Log.i(TAG, "onPostExecute()");
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        UIDeviceHelper.showLongToast(context, R.string.Saved_successfully);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // progressDialog stays null when total was 0, so updates are then dropped.
        if (values != null && values.length > 0) {
            int progress = values[0];
            if (progressDialog != null) {
                progressDialog.setProgress(progress);
            }
        }
    }

    @Override
    protected void onPreExecute() {
        Log.i(TAG, "onPreExecute()");
        // Counted here on the main thread before doInBackground, so the dialog maximum is known
        // when the dialog is shown. With a total of 0, no dialog is shown and no download is
        // started.
        total = countPagesToSave();
        Log.d(TAG, "onPreExecute(), total processing: " + total);
        if (total > 0) {
            showProgressDialog(total);
            registerCallbacks();
        }
    }
}
