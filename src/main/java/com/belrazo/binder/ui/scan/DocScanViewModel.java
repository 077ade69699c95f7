/*
 * Turns camera preview frames and captured photos into document page images, keeps the ordered
 * list of saved page paths, and writes those pages into a PDF. The submit and scan methods wrap
 * their arguments in small request objects and post them to a single worker HandlerThread, where
 * messageCallback runs decodePage, cropPage, PreviewScanner.scan or initScanDir one message at a
 * time. Worker results are posted back through mainHandler, and those posted runnables are where
 * pagePaths grows and where callbacks and listeners fire. Page PNGs and the PDF share scanDir,
 * which is emptied of plain files at construction, and page files are deleted again in onCleared.
 */
package com.belrazo.binder.ui.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.pdf.PdfDocument;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSIllegalArgumentException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Size;

import androidx.lifecycle.ViewModel;

import app.core2.ApplicationDelegate;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.pqpo.smartcropperlib.SmartCropper;

public class DocScanViewModel extends ViewModel {
    private static final String TAG = "f";

    /**
     * Message codes for the worker looper; messageCallback maps each one to a single task.
     */
    private static final int EVENT_CLEAR = 0x1109;
    private static final int EVENT_PAGE_SUBMITTED = 0x1110;
    private static final int EVENT_CROP_SUBMITTED = 0x1111;
    private static final int EVENT_SCAN_SUBMITTED = 0x1116;

    /**
     * Codes passed to ScanResultCallback.onScanResult; scan starts from RESULT_ERROR and only
     * moves to another code once a bitmap and valid crop points exist.
     */
    private static final int RESULT_ERROR = 0;
    private static final int RESULT_NOT_LARGE_ENOUGH = 2;
    private static final int RESULT_NOT_PROPER_PERSPECTIVE = 3;
    private static final int RESULT_OK = 4;

    /**
     * Bounds used by computeScale: the longer image side is compared to WIDTH_BASE and the shorter
     * side to HEIGHT_BASE.
     */
    private static final int WIDTH_BASE = 1080;
    private static final int HEIGHT_BASE = 1440;

    /**
     * Pixel distance used by isValidCropPoints both for "near an image corner" and for "two points
     * nearly coincide".
     */
    private static final int TOUCH_DUMMY_SIZE = 8;

    /**
     * Milliseconds that consecutive RESULT_OK scans must span before scan auto-captures a page;
     * for example, a first OK at 10000 ms and another at 11600 ms make the crop ready.
     */
    private static final long DETECT_THRESHOLD = 1500L;

    /**
     * Runs on the worker looper, so tasks execute strictly in posting order; returning false for
     * an unknown code leaves the message to the Handler's own handleMessage.
     */
    private Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_CLEAR:
                    initScanDir();
                    return true;
                case EVENT_PAGE_SUBMITTED:
                    PageRequest request = (PageRequest) msg.obj;
                    decodePage(request.data, request.callback);
                    return true;
                case EVENT_CROP_SUBMITTED:
                    CropRequest request1 = (CropRequest) msg.obj;
                    cropPage(request1.bitmap, request1.points, request1.file, request1.callback);
                    return true;
                case EVENT_SCAN_SUBMITTED:
                    ScanRequest request2 = (ScanRequest) msg.obj;
                    scanner.scan(request2.data, request2.previewSize, request2.targetSize, request2.rotation, request2.callback);
                    return true;
                default:
                    return false;
            }
        }
    };

    /**
     * Builds the default title lazily from the Doc_scan string plus the current date and time
     * formatted with the user's time-format flags; once set, the value sticks, and createPdf uses
     * the field as the PDF file name.
     */
    String getTitle() {
        if (TextUtils.isEmpty(title)) {
            Context context = ApplicationDelegate.getInstance().getApplication();
            int flags = AndroidUtils.getTimeFormatFlags(context) | 0x80015;
            title = context.getString(R.string.Doc_scan) + " " + DateUtils.formatDateTime(context, System.currentTimeMillis(), flags);
        }
        return title;
    }

    int getPageLimit() {
        return pageLimit;
    }

    /**
     * Returns the backing list itself, so callers see later additions and removals made by the
     * posted worker results and by removePage.
     */
    List<String> getPages() {
        return pagePaths;
    }

    boolean getAutoCapture() {
        return autoCapture;
    }

    /*
     * Under the names the camera screen (ScanDocFragment) uses: the auto mode is the auto capture
     * switch, and pageLimit holds the flash mode it picks (CameraView FLASH_* values; 3 = auto).
     */

    boolean isAutoMode() {
        return getAutoCapture();
    }

    void setAutoMode(boolean auto) {
        setAutoCapture(auto);
    }

    int getFlashMode() {
        return getPageLimit();
    }

    /**
     * Leaves the scanner without a document (the host finishes).
     */
    void close() {
        // Only reports cancellation to the host; captured page files stay on disk until onCleared
        // deletes them.
        cancelPdf();
    }

    /**
     * Asks the host to show the captured pages (after a capture, or from the pages label).
     */
    void showPages() {
        if (pdfListener != null) {
            pdfListener.onPagesRequested();
        }
    }

    /**
     * The listener hears about the removal only when the path was in the list, but the file is
     * deleted whenever it exists, listed or not.
     */
    void removePage(String pagePath) {
        if (pagePaths.remove(pagePath) && pageListener != null) {
            pageListener.onPageRemoved(pagePath);
        }

        File file = new File(pagePath);
        if (file.exists()) {
            try {
                boolean deleted = file.delete();
                Log.d(TAG, "file is Deleted =" + "{}", deleted);
            } catch (Exception e) {
                Log.w(TAG, "removePage, delete file({}) failed!", pagePath);
            }
        }
    }

    /**
     * The frame array is queued as is, not copied, so its contents are read whenever the worker
     * reaches this message.
     */
    void scanPreview(byte[] data, Size previewSize, Size targetSize, int rotation, final ScanResultCallback callback) {
        ScanRequest request = new ScanRequest();
        request.data = data;
        request.previewSize = previewSize;
        request.targetSize = targetSize;
        request.rotation = rotation;
        request.callback = callback;
        workerHandler.obtainMessage(EVENT_SCAN_SUBMITTED, request).sendToTarget();
    }

    void setAutoCapture(boolean autoCapture) {
        this.autoCapture = autoCapture;
    }

    void setPageListener(PageListener pageListener1) {
        this.pageListener = pageListener1;
    }

    void setPageLimit(int pageLimit1) {
        this.pageLimit = pageLimit1;
    }

    void setPdfListener(PdfListener pdfListener1) {
        this.pdfListener = pdfListener1;
    }

    void setTitle(String title1) {
        this.title = title1;
    }

    /**
     * Queues encoded image bytes; decodePage later reports through pageCallback on the main thread
     * whether a page was added.
     */
    void submitPage(byte[] data, PageCallback pageCallback) {
        PageRequest request = new PageRequest();
        request.data = data;
        request.callback = pageCallback;
        workerHandler.obtainMessage(EVENT_PAGE_SUBMITTED, request).sendToTarget();
    }

    void cancelPdf() {
        if (pdfListener != null) {
            pdfListener.onCanceled();
        }
    }

    /**
     * Runs on the calling thread and decodes every page file in list order, so page order in the
     * PDF is the order of pagePaths.
     */
    void createPdf() {
        PdfDocument pdfDocument = new PdfDocument();
        Paint paint = new Paint();
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);

        final float MEDIUM_DPI = 160.0f;
        // Converts pixels to PDF units relative to 160 dpi; for example, at densityDpi 480 the
        // scale is 1/3 and a 1080x810 page becomes a 360x270 PDF page.
        float pdfScale = MEDIUM_DPI / ApplicationDelegate.getContext().getResources().getDisplayMetrics().densityDpi;
        Matrix pdfMatrix = new Matrix();
        // The same scale is used for the page size and the draw matrix, so each bitmap exactly
        // fills its page.
        pdfMatrix.setScale(pdfScale, pdfScale);

        int pageNo = 1;
        for (String pagePath : pagePaths) {
            Bitmap bitmap = BitmapFactory.decodeFile(pagePath);
            int pdfWidth = (int) (bitmap.getWidth() * pdfScale);
            int pdfHeight = (int) (bitmap.getHeight() * pdfScale);

            PdfDocument.PageInfo pdfPageInfo = new PdfDocument.PageInfo.Builder(pdfWidth, pdfHeight, pageNo).create();
            PdfDocument.Page pdfPage = pdfDocument.startPage(pdfPageInfo);
            pdfPage.getCanvas().drawBitmap(bitmap, pdfMatrix, paint);
            pdfDocument.finishPage(pdfPage);
            pageNo++;
        }

        // The PDF is written into scanDir beside the page images, so the constructor's directory
        // cleanup removes it the next time the view model is created.
        File pdfFile = new File(scanDir, title + ".pdf");
        try {
            OutputStream fos = new FileOutputStream(pdfFile);
            pdfDocument.writeTo(fos);
            pdfDocument.close();
            Log.d(TAG, "PDF document created at " + pdfFile.getAbsolutePath());
            // The listener is told only after a successful write; failures are just logged.
            if (pdfListener != null) {
                pdfListener.onPdfCreated(pdfFile.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.w(TAG, "create PDF document failed!", e);
        }
    }

    /**
     * The crop result overwrites the cropTo file in place; the page list itself does not change.
     */
    void submitCrop(Bitmap bitmap, Point[] points, String cropTo, PageCallback callback) {
        CropRequest request = new CropRequest();
        request.bitmap = bitmap;
        request.points = points;
        request.file = new File(cropTo);
        request.callback = callback;
        workerHandler.obtainMessage(EVENT_CROP_SUBMITTED, request).sendToTarget();
    }

    /**
     * Ordered paths of the saved page PNGs; decodePage and scan append to it only inside runnables
     * posted to mainHandler.
     */
    private final List<String> pagePaths = new ArrayList<>();
    private final File scanDir;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs this view model.
     */
    private final Handler mainHandler;
    private final PreviewScanner scanner;

    private Handler workerHandler;
    private String title;
    private int pageLimit;
    private boolean autoCapture;
    private PageListener pageListener;
    private PdfListener pdfListener;

    /**
     * The worker is started and EVENT_CLEAR is queued as its first message, so the directory
     * cleanup always runs before any later page, crop or scan request; initScanDir is also called
     * here so the directory is ready at once.
     */
    public DocScanViewModel() {
        scanDir = new File(new File(ApplicationDelegate.getLogDirectory()), "scan");
        mainHandler = new Handler();
        scanner = new PreviewScanner();
        pageLimit = 3;
        autoCapture = true;

        HandlerThread workerThread = new HandlerThread("DocScanWorkerThread");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper(), messageCallback);
        workerHandler.obtainMessage(EVENT_CLEAR).sendToTarget();

        initScanDir();
    }

    /**
     * Deletes only plain files, leaving subdirectories alone, or creates the directory when it is
     * missing; errors are logged and not rethrown.
     */
    private void initScanDir() {
        try {
            if (scanDir.exists()) {
                File[] files = scanDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return !pathname.isDirectory();
                    }
                });

                if (files != null) {
                    for (File f : files) {
                        boolean deleted = f.delete();
                        Log.d(TAG, "initDir file is delete =" + "{}", deleted);
                    }
                }
            } else {
                scanDir.mkdirs();
            }
        } catch (Exception e) {
            Log.w(TAG, "Initialize scan directory error caught!", e);
        }
    }

    /**
     * Returns null when scanDir neither exists nor can be created; otherwise a PNG path named from
     * the current local time.
     */
    private File newPageFile() {
        File exists = scanDir;
        boolean isE = exists.exists();
        if (!isE) {
            isE = scanDir.mkdirs();
        }
        if (isE) {
            String fileName = newFileName() + ".png";
            return new File(scanDir, fileName);
        }
        return null;
    }

    /**
     * Downscales so the longer side fits WIDTH_BASE and the shorter side fits HEIGHT_BASE, never
     * upscales, then rotates by the given degrees; for example, a 4000x3000 image gets scale
     * 4000/1080 ≈ 3.70, inverse ≈ 0.27, and becomes about 1080x810.
     */
    private static Bitmap scaleAndRotate(Bitmap bitmap, int rotation) {
        Size imageSize;
        if (bitmap.getWidth() > bitmap.getHeight()) {
            // Landscape
            imageSize = new Size(bitmap.getWidth(), bitmap.getHeight());
        } else {
            // Portrait
            imageSize = new Size(bitmap.getHeight(), bitmap.getWidth());
        }
        float scale = computeScale(imageSize.getWidth(), imageSize.getHeight());
        // computeScale never returns less than 1, so the inverse stays at or below 1 and small
        // images keep their size.
        float inverseScale = 1.0F / scale > 1.0F ? 1.0F : 1.0F / scale;

        Matrix matrix = new Matrix();
        matrix.setScale(inverseScale, inverseScale);
        Bitmap b1 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        if (rotation != 0) {
            Matrix rotateMatrix = new Matrix();
            rotateMatrix.postRotate(rotation);
            b1 = Bitmap.createBitmap(b1, 0, 0, b1.getWidth(), b1.getHeight(), rotateMatrix, true);
        }

        return b1;
    }

    /**
     * Quitting the looper drops any requests still queued, after which the page files are deleted;
     * the PDF is not in pagePaths and is left in place.
     */
    @Override
    protected void onCleared() {
        super.onCleared();
        workerHandler.getLooper().quit();

        clearPages();
    }

    private void clearPages() {
        for (String pagePath : pagePaths) {
            File file = new File(pagePath);
            if (file.exists()) {
                try {
                    boolean deleted = file.delete();
                    Log.d(TAG, "remove pages file is delete =" + "{}", deleted);
                } catch (Exception e) {
                    Log.w(TAG, "removePage, delete file({}) failed!", pagePath);
                }
            }
        }
        pagePaths.clear();
    }

    /**
     * Writes a lossless PNG and returns the file, or null when no file could be made or the write
     * threw.
     */
    private File savePage(Bitmap bitmap) {
        File file = newPageFile();
        if (file != null) {
            try {
                OutputStream os = new FileOutputStream(file);
                if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, os)) {
                    os.flush();
                    os.close();
                    Log.d(TAG, "new page write to " + file.getAbsolutePath());
                }
            } catch (Exception e) {
                Log.w(TAG, "write new page to file failed!", e);
                file = null;
            }
        } else {
            Log.w(TAG, "create file for new page failed!");
        }

        return file;
    }

    /**
     * Runs on the worker: decodes the full image as ARGB_8888, reads its EXIF orientation from the
     * same bytes, scales and rotates it, then saves it as a new page.
     */
    private void decodePage(byte[] data, PageCallback callback) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

        int rotation = readExifRotation(data);
        Bitmap b1 = scaleAndRotate(bitmap, rotation);

        File file = savePage(b1);

        // The list change is deferred to the main thread; the callback runs before
        // pageListener.onPageAdded, so a callback sees the new path already in the list.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean pageAdded = file != null;
                if (pageAdded) {
                    pagePaths.add(file.getAbsolutePath());
                }

                callback.onComplete(pageAdded);

                if (pageAdded && pageListener != null) {
                    pageListener.onPageAdded(file.getAbsolutePath());
                }
            }
        });
    }

    /**
     * Returns the largest shrink factor needed, at least 1; for 800x600, widthScale is 0.74 and
     * heightScale 0.42, so the result is 1.
     */
    private static float computeScale(int width, int height) {
        float widthScale = width * 1.0F / WIDTH_BASE;
        float heightScale = height * 1.0F / HEIGHT_BASE;
        float scale = Math.max(1.0F, Math.max(heightScale, widthScale));
        return scale;
    }

    /**
     * Runs on the worker: crops with SmartCropper, deletes the target file and rewrites it; if the
     * delete fails, nothing is written and the callback receives false.
     */
    private void cropPage(Bitmap bitmap, Point[] points, File file, PageCallback callback) {
        boolean cropped = false;
        try {
            Bitmap bitmap1 = SmartCropper.crop(bitmap, points);
            boolean deleted = file.delete();
            if (deleted) {
                OutputStream os = new FileOutputStream(file);
                if (bitmap1.compress(Bitmap.CompressFormat.PNG, 100, os)) {
                    os.flush();
                    os.close();
                    cropped = true;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "crop page failed!", e);
        }

        final boolean succeeded = cropped;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(succeeded);

                if (succeeded && pageListener != null) {
                    pageListener.onPageCropped(file.getAbsolutePath());
                }
            }
        });
    }

    private static String newFileName() {
        String suffix = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        return suffix;
    }

    /**
     * Maps only the 90, 180 and 270 EXIF orientations to degrees; every other value gives 0, and
     * an IOException is rethrown unchecked instead of being treated as no rotation.
     */
    private static int readExifRotation(byte[] data) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        try {
            int rotation = 0;
            // Reading EXIF from a stream needs API level 24; older devices get no rotation
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ExifInterface exif = new ExifInterface(bais);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotation = 270;
                        break;
                    default:
                        break;
                }
            }

            return rotation;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Called on the main thread for both submitPage and submitCrop with the success of that
     * request.
     */
    interface PageCallback {
        void onComplete(boolean added);
    }

    /**
     * onScanResult fires for every processed frame; onCropResult follows only for frames whose
     * scan set cropReady.
     */
    interface ScanResultCallback {
        void onScanResult(int result, Point[] points, boolean cropReady);

        void onCropResult(boolean succeeded);
    }

    interface PageListener {
        void onPageAdded(String pagePath);

        void onPageCropped(String pagePath);

        void onPageRemoved(String pagePath);
    }

    interface PdfListener {
        void onPdfCreated(String pdfPath);

        void onCanceled();

        void onPagesRequested();
    }


    /**
     * Lives on the worker thread and keeps its RenderScript allocations across frames; scanTime
     * holds the start of the current unbroken run of RESULT_OK frames, with Long.MAX_VALUE meaning
     * no run is in progress.
     */
    private class PreviewScanner {
        private RenderScript rs;
        private ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic;
        private Allocation inputAllocation;
        private Allocation outputAllocation;
        private int length;

        private int count;
        private long scanTime;

        PreviewScanner() {
            rs = RenderScript.create(ApplicationDelegate.getContext());
            yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));

            length = 0;

            count = 0;
            scanTime = Long.MAX_VALUE;
        }

        /**
         * Z component of (p1 - p0) x (p2 - p1); its sign gives the turn direction at p1, for
         * example (0,0), (10,0), (10,10) gives 10*10 - 0*0 = 100.
         */
        private int crossProduct(Point p0, Point p1, Point p2) {
            return (p1.x - p0.x) * (p2.y - p1.y) - (p1.y - p0.y) * (p2.x - p1.x);
        }

        /**
         * Allocations are rebuilt only when the frame's byte length changes, so frames of the same
         * length reuse them; returns null when RenderScript rejects the copy or conversion.
         */
        private Bitmap yuvToBitmap(byte[] data, Size previewSize) {
            if (length != data.length) {
                Type.Builder yuvTypeBuilder = new Type.Builder(rs, Element.U8(rs)).setX(data.length);
                Type inputType = yuvTypeBuilder.create();

                inputAllocation = Allocation.createTyped(rs, inputType, Allocation.USAGE_SCRIPT);

                Type.Builder rgbaTypeBuilder = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(previewSize.getWidth()).setY(previewSize.getHeight());
                Type outType = rgbaTypeBuilder.create();
                outputAllocation = Allocation.createTyped(rs, outType, Allocation.USAGE_SCRIPT);

                length = data.length;
            }

            Bitmap bitmap = Bitmap.createBitmap(previewSize.getWidth(), previewSize.getHeight(), Bitmap.Config.ARGB_8888);

            try {
                inputAllocation.copyFrom(data);

                yuvToRgbIntrinsic.setInput(inputAllocation);
                yuvToRgbIntrinsic.forEach(outputAllocation);

                outputAllocation.copyTo(bitmap);
            } catch (RSIllegalArgumentException e) {
                Log.e(TAG, "PreviewScanner.data2Bitmap failed!", e);
                return null;
            }

            int rotation = readExifRotation(data);
            return scaleAndRotate(bitmap, rotation);
        }

        private double distance(Point p1, Point p2) {
            return Math.sqrt(Math.pow((double) p1.x - p2.x, 2) + Math.pow((double) p1.y - p2.y, 2));
        }

        /**
         * Uses one ratio, the larger of the two axis ratios, for both coordinates; from 480x640 to
         * 1080x1920 the ratios are 2.25 and 3.0, so (100,200) becomes (300,600), truncated toward
         * zero.
         */
        private Point[] scalePoints(Point[] points, Size from, Size to) {
            float widthRatio = to.getWidth() * 1.0F / from.getWidth();
            float heightRatio = to.getHeight() * 1.0F / from.getHeight();

            float ratio = Math.max(widthRatio, heightRatio);

            Point[] result = new Point[points.length];
            for (int i = 0; i < result.length; i++) {
                Point p = points[i];
                result[i] = new Point((int) (p.x * ratio), (int) (p.y * ratio));
            }

            return result;
        }

        /**
         * Walks every cyclic triple of points; a zero cross product counts as a negative turn.
         */
        private boolean isConvex(Point[] points) {
            boolean positions = false;
            boolean negative = false;

            for (int i = 0; i < points.length; i++) {
                Point p0 = points[i];
                Point p1 = points[(i + 1) % points.length];
                Point p2 = points[(i + 2) % points.length];
                int crossProduct = crossProduct(p0, p1, p2);
                if (crossProduct > 0) {
                    positions = true;
                } else {
                    negative = true;
                }
            }

            // True only when exactly one turn sign was seen across all triples.
            return positions != negative;
        }

        /**
         * Compares the midpoint of points 0 and 2 with the midpoint of points 1 and 3; with a
         * width of 1080, they may be at most 108 pixels apart.
         */
        private boolean isPerspectiveSkewed(Point[] points, Size previewSize) {
            Point centerLeft = new Point((points[0].x + points[2].x) / 2, (points[0].y + points[2].y) / 2);
            Point centerRight = new Point((points[1].x + points[3].x) / 2, (points[1].y + points[3].y) / 2);
            double horizontalOffset = distance(centerLeft, centerRight);
            final float ratio = 0.1F;
            boolean unbalanced = horizontalOffset > previewSize.getWidth() * ratio;
            return unbalanced;
        }

        /**
         * Small only when both the 0-2 and the 1-3 distances fall below 70% of the view diagonal;
         * for 1080x1920 the diagonal is about 2203, so the limit is about 1542.
         */
        private boolean isSmallArea(Point[] points, Size previewSize) {
            double d01 = distance(points[0], points[2]);
            double d13 = distance(points[1], points[3]);
            double diagonal = Math.sqrt(Math.pow(previewSize.getWidth(), 2) + Math.pow(previewSize.getHeight(), 2));
            final double MIN = diagonal * 0.7;
            boolean smallArea = d01 < MIN && d13 < MIN;
            if (smallArea) {
                Log.d(TAG, "PreviewScanner.isSmallArea: d01={}, d13={}, MIN={}", d01, d13, MIN);
            }
            return smallArea;
        }

        /**
         * Applies four checks in order (no null point, not all hugging the corners, no
         * near-duplicate points, convex shape), and the index loops below expect exactly four
         * points.
         */
        private boolean isValidCropPoints(Point[] cropPoints, Size size) {
            // cropPoints can not be null
            for (Point p : cropPoints) {
                if (p == null) {
                    Log.d(TAG, "PreviewScanner.isValidCropPoints: null point found!");
                    return false;
                }
            }

            // cropPoints can not be close to the border
            final Point[] boundaryPoints = new Point[]{
                    new Point(0, 0),
                    new Point(size.getWidth(), 0),
                    new Point(size.getWidth(), size.getHeight()),
                    new Point(0, size.getHeight()),
            };
            int boundaryCount = 0;
            for (final Point p : cropPoints) {
                // Starts at the image height as an upper bound and keeps the distance to the
                // nearest image corner; a point counts when it lies within TOUCH_DUMMY_SIZE of any
                // corner, not a distinct one.
                double closed = size.getHeight();
                for (Point c : boundaryPoints) {
                    closed = Math.min(closed, distance(p, c));
                }
                if (closed < TOUCH_DUMMY_SIZE) {
                    boundaryCount++;
                }
            }
            if (boundaryCount == 4) {
                Log.d(TAG, "PreviewScanner.isValidCropPoints: four crop points are near the border!");
                return false;
            }

            // cropPoints can not be too close
            for (int c = 0; c < 4; c++) {
                for (int t = c + 1; t < 4; t++) {
                    double distance = distance(cropPoints[c], cropPoints[t]);
                    if (distance < TOUCH_DUMMY_SIZE) {
                        Log.d(TAG, "PreviewScanner.isValidCropPoints: too near crop points found!");
                        return false;
                    }
                }
            }

            // concave quadrangle is not welcome
            if (!isConvex(cropPoints)) {
                Log.d(TAG, "PreviewScanner.isValidCropPoints: concave quadrangle scanned!");
                return false;
            }

            return true;
        }

        /**
         * Runs on the worker: converts the frame, detects corners, rejects invalid, small or
         * skewed shapes, and times how long RESULT_OK holds; every non-OK outcome resets scanTime,
         * so the DETECT_THRESHOLD window must be unbroken.
         */
        private void scan(byte[] data, Size previewSize, Size targetSize, int rotation, final ScanResultCallback callback) {
            Bitmap bitmap = yuvToBitmap(data, previewSize);
            Point[] rawPoints = null;
            Point[] points = null;
            int result = RESULT_ERROR;
            boolean cropReady = false;
            if (bitmap == null) {
                Log.w(TAG, "PreviewScanner.scan: create bitmap failed!");
                scanTime = Long.MAX_VALUE;
            } else {
                Size imageSize = new Size(bitmap.getWidth(), bitmap.getHeight());
                rawPoints = SmartCropper.scan(bitmap);
                if (!isValidCropPoints(rawPoints, imageSize)) {
                    Log.d(TAG, "PreviewScanner.scan: invalid crop points({}) scanned!", Arrays.toString(rawPoints));
                    rawPoints = null;
                    scanTime = Long.MAX_VALUE;
                } else {
                    points = scalePoints(rawPoints, imageSize, targetSize);
                    Log.d(TAG, "Crop:{}, view:{}", Arrays.toString(rawPoints), Arrays.toString(points));
                    if (isSmallArea(points, targetSize)) {
                        result = RESULT_NOT_LARGE_ENOUGH;
                        scanTime = Long.MAX_VALUE;
                        Log.d(TAG, "PreviewScanner.scan: doc is not large enough!");
                    } else if (isPerspectiveSkewed(points, targetSize)) {
                        result = RESULT_NOT_PROPER_PERSPECTIVE;
                        scanTime = Long.MAX_VALUE;
                        Log.d(TAG, "PreviewScanner.scan: improper perspective!");
                    } else {
                        result = RESULT_OK;
                        final long now = SystemClock.elapsedRealtime();
                        if (scanTime == Long.MAX_VALUE) {
                            scanTime = now;
                        } else if (now - scanTime >= DETECT_THRESHOLD) {
                            cropReady = true;
                        }
                    }
                }
            }

            // Final copies let the posted runnable report this frame's values.
            final int resultC = result;
            final Point[] pointsC = points;
            final boolean cropReadyC = cropReady;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onScanResult(resultC, pointsC, cropReadyC);
                }
            });

            // The scan result is posted before the slower crop and save, so the UI hears about the
            // detection first.
            if (!cropReady) {
                return;
            }

            // Crops with rawPoints, which are in preview-bitmap coordinates, not the scaled view
            // points.
            Bitmap b = SmartCropper.crop(bitmap, rawPoints);
            File f = savePage(b);

            // Resetting scanTime means the next automatic capture needs another full
            // DETECT_THRESHOLD run of OK frames.
            scanTime = Long.MAX_VALUE;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (f != null) {
                        pagePaths.add(f.getAbsolutePath());
                        if (pageListener != null) {
                            pageListener.onPageAdded(f.getAbsolutePath());
                        }
                    }
                    // Always notify the decision
                    callback.onCropResult(f != null);
                }
            });
        }
    }


    /**
     * Filled by the matching submit method on the caller's thread and read once by the worker.
     */
    private static class PageRequest {
        byte[] data;
        PageCallback callback;
    }

    private static class ScanRequest {
        byte[] data;
        Size previewSize;
        Size targetSize;
        int rotation;
        ScanResultCallback callback;
    }

    private static class CropRequest {
        Bitmap bitmap;
        Point[] points;
        File file;
        PageCallback callback;
    }
}
