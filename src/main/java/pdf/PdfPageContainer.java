/*
 * Displays a single PDF page as a bitmap inside an image page container, drawing it off the main
 * thread with an AsyncTask through a PdfRenderer created at construction. A presenter, created
 * again on each attach, calls showBackground with the page's local file path and rotation; that
 * opens the document and renders at the current view size. The first positive onSizeChanged also
 * renders if a path is already set. Double taps and the end of a pinch re-render at the size the
 * annotation view asks for, capped at 4000 pixels per side. On detach the running render is
 * cancelled, the presenter dropped and the reader closed.
 */
package pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.ScaleGestureDetector;

import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.util.Log;

import app.model.BinderPage;

public class PdfPageContainer extends ImagePageContainer implements PdfPageView {

    private static final String TAG = "PdfPageContainer";

    /**
     * Set by showBackground and handed to the annotation view with each finished bitmap.
     */
    private int rotation = 0;
    private String backgroundPath;
    private PdfRenderer reader;
    private PdfPagePresenter presenter;
    /**
     * The latest render; it is checked so that overlapping requests are dropped or cancelled, and
     * it is cancelled on detach.
     */
    private AsyncTask<Void, Void, Bitmap> renderTask;

    /**
     * Size of the last requested render; once either side reaches 4000, reRender stops issuing new
     * renders.
     */
    private int renderWidth;
    private int renderHeight;
    /**
     * Last positive view size, which render2 uses as the render size.
     */
    private int pageWidth;
    private int pageHeight;

    /**
     * Set from openDocument returning 0; renderBitmap does nothing while it is false, and detach
     * closes the reader only when it is true.
     */
    private boolean pdfOpened = false;

    public PdfPageContainer(Context context, boolean annotationEnabled) {
        super(context);

        initGestures();
    }

    /**
     * Rendering is skipped if there is no annotation view, no open document, or a non-positive
     * size. If a render is already running, a new non-clearing request is dropped rather than
     * queued; a clearing request cancels the running render instead.
     */
    private void renderBitmap(int width, int height, boolean isRepositionAnnotations, boolean clearBeforeRender) {
        if (annotationView == null) {
            Log.w(TAG, "render(), <mAnnotationView> is null!");
            return;
        }

        if (!pdfOpened) {
            Log.w(TAG, "Pdf file not open");
            return;
        }

        if (width <= 0 || height <= 0) {
            return;
        }

        // onClose() runs before the running-task check, so a clearing request clears the view
        // before any running render is cancelled.
        if (clearBeforeRender){
            onClose();
        }

        if (renderTask != null && renderTask.getStatus() == AsyncTask.Status.RUNNING) {
            if (!clearBeforeRender) {
                return;
            }
            renderTask.cancel(true);
        }

        renderTask = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Log.i(TAG, "doInBackground createBitmap width=" + width + " ,height=" + height);

                // Only the first page of the document is drawn.
                return width > 0 && height > 0 ? reader.renderPage(0, width, height) : null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);

                onRefresh();
                if (bitmap != null && !bitmap.isRecycled()) {
                    annotationView.setBitmapWithRotation(bitmap, rotation, isRepositionAnnotations);
                } else {
                    Log.w(TAG, "render(), <bitmap> is null or recycled!");
                    annotationView.setBitmap(null);
                }

                // A render that finishes after the view has left its window closes the reader here
                // as well. The catch covers runtimes where View.isAttachedToWindow is unavailable.
                try {
                    if (!isAttachedToWindow()) {
                        Log.d(TAG, "isAttachedToWindow====false");
                        if (reader != null) {
                            reader.close();
                        }
                    } else {
                        Log.d(TAG, "isAttachedToWindow====TRUE");
                    }
                } catch (NoSuchMethodError e) {
                    Log.w(TAG, "", e);
                }
            }
        };
        renderTask.execute();
    }

    /**
     * Because the request does not clear, it is dropped if a render is still running. Example: a
     * reported size of 5000x3000 renders at 4000x3000 and blocks later re-renders; a size of
     * 3000x2000 renders and allows further ones.
     */
    private void reRender() {
        Log.d(TAG, "reRender()");
        if (renderWidth == 4000 || renderHeight == 4000) {
            return;
        }

        int[] size = annotationView.getBitmapSizeForPDFRender();

        renderWidth = Math.min(4000, size[0]);
        renderHeight = Math.min(4000, size[1]);

        renderBitmap(renderWidth, renderHeight, false, false);
    }

    /**
     * Renders at the view's own size, clearing first and repositioning annotations; resetting
     * renderWidth and renderHeight here lets reRender grow toward the cap again.
     */
    private void render2() {
        Log.d(TAG, "render()");

        renderWidth = pageWidth;
        renderHeight = pageHeight;

        renderBitmap(renderWidth, renderHeight, true, true);
    }

    /**
     * Creates the PdfiumCore-backed reader and the presenter; the reader is assigned inside the
     * log call's argument.
     */
    protected void initGestures() {
        Log.d(TAG, "init(), mReader={}", reader = new PdfReader(getContext()));
        this.presenter = new PdfPagePresenterImpl();
    }

    @Override
    protected void onDoubleTapped() {
        reRender();
    }

    /**
     * Before the first layout pageWidth is 0, so renderBitmap returns early here and onSizeChanged
     * does the first render later.
     */
    @Override
    public void showBackground(String path, int rotation) {
        Log.d(TAG, "showBackground()");
        this.rotation = rotation;
        this.backgroundPath = path;

        if (!TextUtils.isEmpty(path) && reader != null) {
            // openDocument returns 0 on success and -1 on failure.
            pdfOpened = reader.openDocument(path, null) == 0;
        } else {
            Log.w(TAG, "path is null");
        }

        if (annotationView != null) {
            annotationView.setBitmap(null);
        }

        render2();
    }

    /**
     * Always false for PDF pages.
     */
    @Override
    public boolean isAnnotationEnabled() {
        return false;
    }

    /**
     * The presenter is recreated here because detach sets it to null. The page from the view tag
     * must reach onPageAttached before attachView, since attachView starts the file download only
     * when a page is set.
     */
    @Override
    protected void onAttachedToWindow() {
        Log.d(TAG, "onAttachedToWindow()");
        if (presenter == null) {
            presenter = new PdfPagePresenterImpl();
        }
        Object tag = super.getTag();
        if (tag instanceof BinderPage) {
            presenter.onPageAttached((BinderPage) tag);
        }

        presenter.attachView(this);

        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d(TAG, "onDetachedFromWindow(), mReader={}, isPdfOpened={}", reader, pdfOpened);

        if (renderTask != null && renderTask.getStatus() == AsyncTask.Status.RUNNING) {
            renderTask.cancel(true);
        }

        // onStop drops the view so that late download callbacks skip it; onStart then clears the
        // page loader.
        if (presenter != null) {
            presenter.onStop();
            presenter.onStart();
            presenter = null;
        }

        if (annotationView != null) {
            annotationView.setBitmap(null);
        }

        super.onDetachedFromWindow();
        // A render that finishes after this point also tries to close the reader.
        if (reader != null && pdfOpened) {
            reader.close();
        }
    }

    /**
     * The end of a pinch zoom requests a render at the annotation view's new size.
     */
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        reRender();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // the size is changed first time. Do render
        if ((pageWidth == 0 && pageHeight == 0) && w > 0 && h > 0) {
            pageWidth = w;
            pageHeight = h;
            // With no path there is nothing to render, so any old bitmap is cleared.
            if (!TextUtils.isEmpty(backgroundPath)) {
                render2();
            } else {
                if (annotationView != null) {
                    annotationView.setBitmap(null);
                }
            }
            return;
        }

        // Later size changes are only stored and take effect at the next render2.
        if (w > 0 && h > 0) {
            pageWidth = w;
            pageHeight = h;
        }
    }
}
