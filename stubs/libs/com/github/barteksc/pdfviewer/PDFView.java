// Stand-in for android-pdf-viewer (com.github.barteksc:android-pdf-viewer; no registry serves it):
// shows the pages of a PDF file one below the other in a scrolling column, each drawn at the width
// of the view by the platform's android.graphics.pdf.PdfRenderer on a background thread.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The library's PDFView is a RelativeLayout that scrolls and zooms through its own drawing; here
 * it is a ScrollView without zoom.
 */
public class PDFView extends ScrollView {

    private final LinearLayout mPages;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mRenderThread = Executors.newSingleThreadExecutor();
    private volatile int mGeneration;

    public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        setBackgroundColor(Color.LTGRAY);
        mPages = new LinearLayout(context);
        mPages.setOrientation(LinearLayout.VERTICAL);
        addView(mPages, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Starts the settings of a document read from this file; load() shows it. */
    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public class Configurator {
        private final File file;
        private String password;
        private boolean annotationRendering;
        private OnErrorListener onErrorListener;
        private OnPageErrorListener onPageErrorListener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator password(String password) {
            this.password = password;
            return this;
        }

        /** The platform renderer draws annotations in its display mode; kept as asked. */
        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            // The flag is stored but never read here, whereas the library turns annotation drawing
            // on or off with it.
            this.annotationRendering = annotationRendering;
            return this;
        }

        public Configurator onError(OnErrorListener onErrorListener) {
            this.onErrorListener = onErrorListener;
            return this;
        }

        public Configurator onPageError(OnPageErrorListener onPageErrorListener) {
            this.onPageErrorListener = onPageErrorListener;
            return this;
        }

        /** Drops what the view showed and draws the pages of this document. */
        public void load() {
            mPages.removeAllViews();
            final int generation = ++mGeneration;
            final int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
            mRenderThread.execute(() -> render(generation, width));
        }

        private void render(int generation, int width) {
            PdfRenderer renderer;
            try {
                ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                // Below API 35 the password is dropped and the file is opened without it, unlike
                // the library, whose Pdfium core takes the password on every version.
                if (password != null && Build.VERSION.SDK_INT >= 35) {
                    renderer = new PdfRenderer(fd, new LoadParams.Builder().setPassword(password).build());
                } else {
                    renderer = new PdfRenderer(fd);
                }
            } catch (Throwable t) {
                post(generation, () -> {
                    if (onErrorListener != null) {
                        onErrorListener.onError(t);
                    }
                });
                return;
            }
            try {
                // Every page is drawn up front at full view width, while the library draws only
                // the visible parts of pages, as tiles, on demand.
                for (int i = 0; i < renderer.getPageCount() && generation == mGeneration; i++) {
                    final int index = i;
                    try (PdfRenderer.Page page = renderer.openPage(i)) {
                        int height = Math.max(1, Math.round((float) width * page.getHeight() / page.getWidth()));
                        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        bitmap.eraseColor(Color.WHITE);
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        post(generation, () -> addPage(bitmap));
                    } catch (Throwable t) {
                        post(generation, () -> {
                            if (onPageErrorListener != null) {
                                onPageErrorListener.onPageError(index, t);
                            }
                        });
                    }
                }
            } finally {
                renderer.close();
            }
        }
    }

    private void post(int generation, Runnable action) {
        mMainHandler.post(() -> {
            if (generation == mGeneration) {
                action.run();
            }
        });
    }

    private void addPage(Bitmap bitmap) {
        ImageView page = new ImageView(getContext());
        page.setAdjustViewBounds(true);
        page.setScaleType(ImageView.ScaleType.FIT_CENTER);
        page.setImageBitmap(bitmap);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Math.round(2 * getResources().getDisplayMetrics().density);
        mPages.addView(page, lp);
    }
}
