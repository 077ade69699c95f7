package app.image;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.files.PageElementsSource;
import app.model.BinderPage;
import app.model.Feed2;
import app.model.File2;
import app.model.Resource;
import app.model.SignatureFile;
import dialog.AlertDialogBuilder;

/**
 * Downloads of binder content. A file, page or e-sign is downloaded either as its original
 * resource ({@link DownloadCallback#onBinderLink}) or as a PDF of its pages with their
 * annotations ({@link DownloadCallback#onPdfLink}); when both make sense the user picks one. The
 * paths handed on are relative to the binder ("/board/{binder id}" + path): the presenters turn
 * them into signed links and hand those to {@link #downloadUri}, which saves the link to the
 * device's Downloads folder.
 */
public final class DownloadHelper {

    private static final String TAG = "DownloadHelper";

    /**
     * Where a download goes once its form is chosen.
     */
    public interface DownloadCallback {
        /**
         * Download the pages as one document: a PDF, or their original form when
         * {@code keepOriginal}.
         */
        void onPdfLink(String path, List<BinderPage> pages, boolean keepOriginal);

        /**
         * Download the resource as it was uploaded.
         */
        void onBinderLink(String path, Resource resource);
    }

    private DownloadHelper() {
    }

    /** The path of a file's resource: "/{file sequence}/{resource sequence}?type=original". */
    static String resourcePath(File2 file, Resource resource) {
        return "/" + file.getSequence() + "/" + resource.getSequence() + "?type=original";
    }

    /** The path of the PDF made of the file's pages: "/{file sequence}/pdf?type=annotated". */
    static String pdfPath(File2 file) {
        return "/" + file.getSequence() + "/pdf?type=annotated";
    }

    /** Whether any of the pages holds annotations (elements drawn on it). */
    static boolean hasAnnotations(PageElementsSource source, List<BinderPage> pages) {
        if (source == null || pages == null) {
            return false;
        }
        for (BinderPage page : pages) {
            List<?> elements = source.getPageElements(page);
            if (elements != null && !elements.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A file: its original resource when its pages hold no annotations; with annotations the user
     * picks the original or a PDF with the annotations. A file with no original resource (a
     * whiteboard, a web note) is downloaded as a PDF.
     */
    public static void downloadItem(Context context, PageElementsSource source, File2 file, DownloadCallback callback) {
        if (file == null || callback == null) {
            return;
        }
        List<BinderPage> pages = file.getPages();
        Resource original = file.getOriginalResource();
        if (original == null) {
            callback.onPdfLink(pdfPath(file), pages, false);
        } else if (!hasAnnotations(source, pages)) {
            callback.onBinderLink(resourcePath(file, original), original);
        } else {
            choose(context, () -> callback.onBinderLink(resourcePath(file, original), original),
                    () -> callback.onPdfLink(pdfPath(file), pages, false));
        }
    }

    public static void downloadFile(Context context, PageElementsSource source, File2 file, DownloadCallback callback) {
        downloadItem(context, source, file, callback);
    }

    /**
     * An e-sign: its signed PDF (with the completion certificate when there is one), else the
     * PDF of its pages.
     */
    public static void downloadSignatureFile(Context context, PageElementsSource source, SignatureFile file,
                                             DownloadCallback callback) {
        if (file == null || callback == null) {
            return;
        }
        Resource signed = file.getConvertedPdfWithCoc();
        if (signed == null) {
            signed = file.getConvertedPdf();
        }
        if (signed != null) {
            callback.onBinderLink(resourcePath(file, signed), signed);
        } else {
            callback.onPdfLink(pdfPath(file), file.getPages(), false);
        }
    }

    /**
     * One page: in its original form when it holds no annotations, else the user picks that or a
     * PDF of the page with its annotations.
     */
    public static void downloadPage(Context context, PageElementsSource source, BinderPage page, DownloadCallback callback) {
        if (page == null || callback == null) {
            return;
        }
        List<BinderPage> pages = Collections.singletonList(page);
        File2 file = page.getFile();
        String path = file != null ? pdfPath(file) : "/pdf?type=annotated";
        if (!hasAnnotations(source, pages)) {
            callback.onPdfLink(path, pages, true);
        } else {
            choose(context, () -> callback.onPdfLink(path, pages, true), () -> callback.onPdfLink(path, pages, false));
        }
    }

    /** What a message carries: its file, else its page. */
    public static void downloadSelection(Context context, PageElementsSource source, Feed2 feed, DownloadCallback callback) {
        if (feed == null) {
            return;
        }
        File2 file = feed.getFile();
        if (file instanceof SignatureFile) {
            downloadSignatureFile(context, source, (SignatureFile) file, callback);
        } else if (file != null) {
            downloadItem(context, source, file, callback);
        } else if (feed.getPage() != null) {
            downloadPage(context, source, feed.getPage(), callback);
        }
    }

    /** Asks which form to download: the original or a PDF with the annotations. */
    private static void choose(Context context, Runnable original, Runnable pdf) {
        List<String> items = new ArrayList<>();
        items.add(context.getString(R.string.Original_File));
        items.add(context.getString(R.string.PDF_File));
        new AlertDialogBuilder(context)
                .setTitle(R.string.Download)
                .setItems(items.toArray(new CharSequence[0]), (dialog, which) -> {
                    if (which == 0) {
                        original.run();
                    } else {
                        pdf.run();
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    /**
     * Saves the link to the device's Downloads folder under that name (the link's last path
     * segment when none), with the system download manager.
     *
     * @return the download's id, or -1 if it could not be started
     */
    public static long downloadUri(Context context, Uri uri, String name) {
        if (context == null || uri == null) {
            return -1;
        }
        String fileName = name;
        if (TextUtils.isEmpty(fileName)) {
            fileName = uri.getLastPathSegment();
        }
        if (TextUtils.isEmpty(fileName)) {
            fileName = String.valueOf(System.currentTimeMillis());
        }
        fileName = BitmapUtil.toFileName(fileName);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) {
            Log.w(TAG, "downloadUri: no download manager");
            return -1;
        }
        DownloadManager.Request request = new DownloadManager.Request(uri)
                .setTitle(fileName)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        String extension = BitmapUtil.getExtension(fileName);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        if (mimeType != null) {
            request.setMimeType(mimeType);
        }
        try {
            long id = manager.enqueue(request);
            Log.i(TAG, "downloadUri: id={}, name={}", id, fileName);
            return id;
        } catch (RuntimeException e) {
            Log.w(TAG, "downloadUri: failed, uri={}", uri, e);
            return -1;
        }
    }

    public static long saveToDownloads(Context context, Uri uri, String name) {
        return downloadUri(context, uri, name);
    }

    public static long download(Context context, Uri uri, String name) {
        return downloadUri(context, uri, name);
    }
}
