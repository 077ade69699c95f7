/*
 * Captures the screen about once a second and hands RGBA pixel buffers to a listener, in one of
 * two modes. With a MediaProjection it mirrors the display through a VirtualDisplay into an
 * ImageReader, and rebuilds both when the real display size changes. Without one it composites the
 * app's own root windows from their drawing caches. A UI timer calls onTimer to produce frames
 * into the single slot mBmpScreen. A HandlerThread runs refresh every second to copy that slot
 * into a reused direct buffer, pass it to the sink and clear the slot. startCaptureView or
 * startMediaProjection begins the cycle, and stopCapture tears it down.
 */
package com.belrazo.mxds;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.belrazo.mxtracer.MXTracer;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MXDSCaptureProvider implements MXUITimer.OnTimerListener {
    static final String TAG = "MXDSCaptureProvider";

    private boolean mStartCapture = false;
    private boolean mCapturePaused = false;

    /**
     * Root view whose context supplies the window manager in view mode; its drawing cache is also
     * the fallback frame.
     */
    private View mSharedView;
    /**
     * Root views read by reflection from the global window manager; reset to null at the start of
     * each capture.
     */
    private List<View> mViews = null;
    /**
     * Simple class names of root views to leave out of the composite.
     */
    private List<String> viewClasses;

    private Context mContext = null;

    private ImageReader mImageReader;
    private MediaProjection mMediaProjection = null;
    private VirtualDisplay mVirtualDisplay = null;

    /**
     * Real display size the current virtual display was built for; a change triggers a rebuild.
     */
    private int mLastWidth = 0;
    private int mLasheight = 0;

    private OnDSCaptureEventListener mCaptureSink;

    private HandlerThread mCaptureThread;
    private Handler mDSHandler = null;
    private Runnable mTimerRunnable = null;
    /**
     * Guards reader and virtual display replacement against the image callback, and serialises
     * start and stop.
     */
    private final Object mLock = new Object();
    /**
     * Reused between refreshes and reallocated only when the frame size differs from bufferRect.
     */
    private ByteBuffer mByteBuffer = null;
    private Rect bufferRect = new Rect(0, 0, 0, 0);

    /**
     * Refresh drops frames while this exceeds 16000.
     */
    private int mNetworkBufferedSize = 0;

    /**
     * One-frame hand-off slot: producers fill it, refresh sends it and sets it back to null.
     */
    private Bitmap mBmpScreen;

    private MXUITimer mTimer;

    public MXDSCaptureProvider(Context context, OnDSCaptureEventListener captureSink) {
        mContext = context;
        mCaptureSink = captureSink;
    }

    /**
     * Composites every root window of the app into one screen-sized bitmap. Returns null without a
     * shared view, and returns the shared view's own drawing cache when reflection fails.
     */
    private Bitmap captureSingle() {

        if (null == mSharedView) {
            return null;
        }

        WindowManager wmLocal = (WindowManager) mSharedView.getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wmLocal.getDefaultDisplay();
        Point size = new Point();
        // getSize gives the app-usable area, which sets the size of the composite bitmap.
        display.getSize(size);

        mViews = null;
        try {
            Class wmCls = wmLocal.getClass();
            boolean isAmazonDevice = wmCls.getName().equals(
                    "amazon.view.AmazonWindowManagerImpl");
            // When the window manager is this wrapper class, the real implementation is taken from
            // its mDelegate field and used instead.
            if (isAmazonDevice) {
                // This is a Amazon device;
                Field aComp = wmCls.getDeclaredField("mDelegate");
                aComp.setAccessible(true);
                Object aCompWindowManagerImpl = aComp.get(wmLocal);
                wmCls = aCompWindowManagerImpl.getClass();
                wmLocal = (WindowManager) aCompWindowManagerImpl;
            }

            // mGlobal is the process-wide window manager, and its mViews list holds one root view
            // per window.
            Field f = wmCls.getDeclaredField("mGlobal");
            f.setAccessible(true);
            Object aCompWindowManagerGlobal = f.get(wmLocal);

            Field viewsFiled = aCompWindowManagerGlobal.getClass().getDeclaredField("mViews");
            viewsFiled.setAccessible(true);
            mViews = (List<View>) viewsFiled.get(aCompWindowManagerGlobal);
        } catch (NoSuchFieldException e) {
            Log.w(TAG, e.getMessage());
        } catch (IllegalAccessException e) {
            Log.w(TAG, e.getMessage());
        }

        if (mViews == null) {
            return mSharedView.getDrawingCache();
        }

        int[] compLoc = new int[2];
        int[] offsetLoc = new int[2];
        // Orders window indices bottom-most first. Only pairs of DecorViews are ranked; every
        // other pair compares equal.
        Comparator<Integer> comparator = new Comparator<Integer>() {
            @Override
            public int compare(Integer index1, Integer index2) {

                View view1 = mViews.get(index1);
                View view2 = mViews.get(index2);

                if (view1.getClass().getName().contains("DecorView")
                        && view2.getClass().getName().contains("DecorView")) {
                    try {

                        // mDefaultOpacity holds a PixelFormat constant for the window.
                        Field pagerField = view1.getClass().getDeclaredField("mDefaultOpacity");
                        pagerField.setAccessible(true);
                        int opaque1 = (Integer) pagerField.get(view1);
                        int opaque2 = (Integer) pagerField.get(view2);
                        // If opaque == PixelFormat.Opaque, it's a full screen
                        // View should be on bottom.
                        if (opaque1 == opaque2) {
                            // Case the DecorView is the main activity, this activity
                            // is most bottom of the DecorViews.
                            String act1 = view1.getContext().getClass().getName();
                            // On an opacity tie, this specific activity's window is placed below
                            // the other.
                            if (act1.equals("com.belrazo.binder.tabs.MainActivity")) {
                                return -1;
                            }
                            String act2 = view2.getContext().getClass().getName();
                            if (act2.equals("com.belrazo.binder.tabs.MainActivity")) {
                                return 1;
                            }

                            return 0;
                        }

                        // A higher opacity value sorts first and is drawn lower. For example
                        // OPAQUE (-1) against TRANSLUCENT (-3) returns -1, so the opaque window is
                        // painted beneath.
                        return opaque1 < opaque2 ? 1 : (opaque1 > opaque2 ? -1 : 0);
                    } catch (NoSuchFieldException e) {
                        Log.w(TAG, e.getMessage());

                    } catch (IllegalArgumentException e) {
                        Log.w(TAG, e.getMessage());
                    } catch (IllegalAccessException e) {
                        Log.w(TAG, e.getMessage());
                    }
                }

                return 0;
            }
        };

        // Sorting indices instead of views leaves the reflected list itself unmodified.
        List<Integer> sortedIDIndex = new ArrayList<Integer>(mViews.size());

        for (int i = 0; i < mViews.size(); i++) {
            sortedIDIndex.add(i);
        }
        // Collections.sort is stable, so windows that compare equal keep their window list order.
        Collections.sort(sortedIDIndex, comparator);

        Bitmap bmpFullScreen = null;
        Canvas canvasFullScreen = null;
        // The first view drawn creates the canvas. Every view is placed at its own screen
        // location.
        for (int viewIdx : sortedIDIndex) {
            final View targetView = mViews.get(viewIdx);

            // Ignore the view.
            if (null != viewClasses && viewClasses.contains(targetView.getClass().getSimpleName())) {
                continue;
            }

            if (null == targetView) {
                continue;
            }

            // The first view that is not ignored allocates the composite bitmap and canvas.
            if (targetView != null && bmpFullScreen == null) {
                // draw the new view.
                bmpFullScreen = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);

                canvasFullScreen = new Canvas(bmpFullScreen);

                // Refresh the drawing cache.
                if (targetView.isDrawingCacheEnabled()) {
                    targetView.setDrawingCacheEnabled(false);
                }

                targetView.setDrawingCacheEnabled(true);
                Bitmap bitmpInScreen = targetView.getDrawingCache();
                // The view's screen position becomes its drawing offset inside the composite.
                targetView.getLocationOnScreen(offsetLoc);
                // getDrawingCache may return null here.
                if (null != bitmpInScreen) {
                    canvasFullScreen.drawBitmap(bitmpInScreen, offsetLoc[0], offsetLoc[1], new Paint());
                }

            } else {
                compLoc[0] = 0;
                compLoc[1] = 0;
                targetView.getLocationOnScreen(compLoc);

                // Refresh the drawing cache.
                if (targetView.isDrawingCacheEnabled()) {
                    targetView.setDrawingCacheEnabled(false);
                }

                targetView.setDrawingCacheEnabled(true);
                Bitmap coponentBmp = targetView.getDrawingCache();

                if (null != coponentBmp) {
                    canvasFullScreen.drawBitmap(coponentBmp, compLoc[0],
                            compLoc[1], new Paint());
                }
            }
        }
        // Null when every view was ignored or the list was empty.
        return bmpFullScreen;
    }

    /**
     * Rebuilds the capture pipeline when there is no virtual display yet or the real display size
     * changed. The longer side is capped at 1800 with the aspect ratio kept. For example,
     * 2400x1080 scales by 0.75 to 1800x810, and 1080x2400 becomes 810x1800.
     */
    private void checkAndRestartMediaCapture() {
        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int mDensity = displayMetrics.densityDpi;
        int SDK_INT = Build.VERSION.SDK_INT;

        int width, height;
        Point size = new Point();
        display.getRealSize(size);
        width = size.x;
        height = size.y;

        if (mVirtualDisplay == null || mLastWidth != width || mLasheight != height) {
            mLastWidth = width;
            mLasheight = height;
            synchronized (mLock) {
                // Below API 34 the display is released and recreated; from 34 it is kept and
                // resized in restartCaptureDisplay.
                if (SDK_INT < 34 && null != mVirtualDisplay) {
                    mVirtualDisplay.release();
                    mVirtualDisplay = null;
                }

                // The listener is cleared before close so the old reader cannot deliver a late
                // frame.
                if (mImageReader != null) {
                    mImageReader.setOnImageAvailableListener(null, null);
                    mImageReader.close();
                    mImageReader = null;
                }

                int rect = 1800;
                if (width > rect) {
                    float scaled = (float) rect / (float) width;
                    int scaleHeight = (int) (scaled * height);
                    height = scaleHeight;
                    width = rect;
                }

                if (height > rect) {
                    float scaled = (float) rect / (float) height;
                    int scaledWidth = (int) (scaled * width);
                    width = scaledWidth;
                    height = rect;
                }

                Log.d(TAG, "--- * * * ---> media projection width:" + mLastWidth + " height:"
                        + mLasheight + " scaled:(" + width + "," + height + ") dpi:" + mDensity);

                // Runs under mLock, so the image callback cannot observe a half-replaced reader.
                restartCaptureDisplay(width, height, mDensity);
            }
        }
    }

    private void disableDrawCache() {
        if (null == mSharedView) {
            return;
        }

        if (mSharedView.isDrawingCacheEnabled()) {
            mSharedView.setDrawingCacheEnabled(false);
        }
    }

    private void enableDrawCache() {
        if (null == mSharedView) {
            return;
        }
        if (!mSharedView.isDrawingCacheEnabled()) {
            mSharedView.setDrawingCacheEnabled(true);
        }
    }

    /**
     * Runs on the capture thread each second. It needs a live reader and display in projection
     * mode, or a shared view otherwise, plus a pending frame.
     */
    private void refresh() {
        if (mMediaProjection != null) {
            if (mImageReader == null || mVirtualDisplay == null) {
                return;
            }
        } else if (null == mSharedView) {
            return;
        }

        // A null slot means no new frame since the last send.
        if (mBmpScreen == null || mCapturePaused == true) {
            return;
        }

        // Skip while the network buffered size is too large.
        if (mNetworkBufferedSize > 16000) {
            Log.w(TAG, "Stop capture, because of buffered size:" + mNetworkBufferedSize);
            return;
        }

        int width, height;
        if (!mBmpScreen.isRecycled() && mCaptureSink != null) {
            width = mBmpScreen.getWidth();
            height = mBmpScreen.getHeight();

            // bufferRect records the allocated size; left and top stay 0. For example, 1800x810
            // needs 5,832,000 bytes.
            if (bufferRect.width() != width || bufferRect.height() != height) {
                mByteBuffer = null;
                // VGA * 32 = 1228800(1.2MB)
                mByteBuffer = ByteBuffer.allocateDirect(width * height * 4);
                bufferRect.right = width;
                bufferRect.bottom = height;
            }

            if (mByteBuffer == null) {
                return;
            }

            ((Buffer) mByteBuffer).position(0);
            // Position is reset before the copy so it fills from byte 0, and after it so the sink
            // reads from byte 0.
            mBmpScreen.copyPixelsToBuffer(mByteBuffer);
            ((Buffer) mByteBuffer).position(0);

            mCaptureSink.OnScreenCaptured(width, height, mByteBuffer);
        }

        // Clearing the slot marks the frame consumed, so onTimer captures again. A recycled frame,
        // or one with no sink, is simply dropped.
        mBmpScreen = null;
    }

    @TargetApi(19)
    private void restartCaptureDisplay(final int width, final int height, int mDensity) {

        if (null == mMediaProjection) {
            return;
        }

        // At most two images are held, and acquireLatestImage discards older ones.
        mImageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                synchronized (mLock) {
                    // Callbacks from a reader that has since been replaced are ignored.
                    if (reader == mImageReader) {
                        Bitmap bitmap = null;
                        Image image = reader.acquireLatestImage();
                        if (image != null) {
                            try {
                                int actualWidth = image.getWidth();
                                int actualHeight = image.getHeight();

                                Image.Plane[] planes = image.getPlanes();
                                ByteBuffer buffer = planes[0].getBuffer();
                                int pixelStride = planes[0].getPixelStride();
                                int rowStride = planes[0].getRowStride();
                                // Rows may end in padding bytes. For example, width 810,
                                // pixelStride 4 and rowStride 3264 give 24 bytes, or 6 pixels, so
                                // the bitmap is first made 816 wide to match the buffer layout,
                                // then cropped to 810.
                                int rowPadding = rowStride - pixelStride * actualWidth;

                                // create bitmap
                                bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride,
                                        height, Bitmap.Config.ARGB_8888);
                                bitmap.copyPixelsFromBuffer(buffer);
                                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
                                // Overwrites any unsent frame, so the newest image wins.
                                mBmpScreen = bitmap;

                                // Closing returns the image to the reader; with only two slots,
                                // unclosed images would stall delivery.
                                image.close();
                            } catch (Exception e) {
                                MXTracer.outputServerLog(TAG,
                                        "read ds data exception and exception is:" + e.getMessage());
                                // The image is closed here as well so the reader can hand out frames.
                                image.close();
                                return;
                            }
                        }
                    }
                }
            }
        }, mDSHandler);

        // From API 34 an existing display is resized and pointed at the new reader surface instead
        // of being recreated.
        if (Build.VERSION.SDK_INT >= 34) {
            if (mVirtualDisplay == null) {
                mVirtualDisplay = mMediaProjection.createVirtualDisplay("DSMediaProjection", width,
                        height, mDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        mImageReader.getSurface(), null, null);
            } else {
                mVirtualDisplay.resize(width, height, mDensity);
                mVirtualDisplay.setSurface(mImageReader.getSurface());
            }
        } else {
            mVirtualDisplay = mMediaProjection.createVirtualDisplay("DSMediaProjection", width,
                    height, mDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    mImageReader.getSurface(), null, null);
        }

        // Logs when the pipeline could not be fully built.
        if (mMediaProjection == null || mImageReader == null || mVirtualDisplay == null) {
            MXTracer.outputServerLog(TAG, "--- * * * ---> 2: media projection width:" + width
                    + " height:" + height + " dpi:" + mDensity);
        }
    }

    /**
     * Creates and starts the capture thread and its handler only if absent, then posts a runnable
     * that calls refresh and reposts itself every 1000 ms.
     */
    private void startCaptureThread() {
        if (mCaptureThread == null) {
            Log.d(TAG, "createCaptureThread");
            mCaptureThread = new HandlerThread("DSCaptureThread");
            Log.w(TAG, "createCaptureThread end");
        }

        // A HandlerThread must be started before getLooper can return its looper.
        if (false == mCaptureThread.isAlive()) {
            mCaptureThread.start();
        }

        if (null == mDSHandler) {
            mDSHandler = new Handler(mCaptureThread.getLooper());
        }

        if (null == mTimerRunnable) {
            mTimerRunnable = new Runnable() {
                @Override
                public void run() {
                    refresh();
                    if (null != mDSHandler) {
                        mDSHandler.postDelayed(this, 1000);
                    }
                }
            };
        }

        mDSHandler.post(mTimerRunnable);
    }

    /**
     * Removing all callbacks ends the refresh loop, and quitSafely lets already-due messages
     * finish. The fields are nulled because a quit thread cannot be restarted, so the next start
     * builds a new one.
     */
    private void stopCaptureThread() {
        if (null != mDSHandler) {
            mDSHandler.removeCallbacksAndMessages(null);
        }

        if (mCaptureThread != null) {
            Log.w(TAG, "stopCapture interrupt");
            mCaptureThread.quitSafely();
            mCaptureThread.interrupt();
            if (mCaptureThread.isInterrupted() == false && mCaptureThread.isAlive() == true) {
                Log.w(TAG, "stopCapture thread isAlive");
            }
        }

        mCaptureThread = null;
        mDSHandler = null;
        mTimerRunnable = null;
    }

    public boolean isCapturePaused() {
        return mCapturePaused;
    }

    /**
     * In projection mode this only checks for a display size change, since frames arrive through
     * the reader callback. In view mode it composites a new frame when the slot is free.
     */
    @Override
    public void onTimer() {
        if (mMediaProjection != null) {
            checkAndRestartMediaCapture();
            return;
        }

        // Capture current view
        if (null == mSharedView) {
            return;
        }

        if (isCapturePaused()) {
            return;
        }

        disableDrawCache();

        // mBmpScreen == null, means the has been proceed before.
        if (mBmpScreen == null) {
            enableDrawCache();

            long startCaptureTS = System.currentTimeMillis();
            mBmpScreen = captureSingle();
            long captureDuration = System.currentTimeMillis() - startCaptureTS;
            Log.w(TAG, "Screen Capture took time=" + captureDuration);

            // reset drawing cache while capture failed.
            if (null == mBmpScreen) {
                disableDrawCache();
            }
        }
    }

    /**
     * The old view's drawing cache is switched off before the view is replaced.
     */
    public void onViewChanged(View sharedView) {
        if (sharedView != mSharedView) {
            disableDrawCache();
            mSharedView = sharedView;
        }
    }

    public void setCapturePaused(boolean paused) {
        mCapturePaused = paused;
    }

    public void setIgnoredViews(List<String> viewClasses) {
        this.viewClasses = viewClasses;
    }

    /**
     * Updates the current network buffered size.
     *
     * @param size The buffered size.
     */
    public void setNetworkBufferedSize(final int size) {

        mNetworkBufferedSize = size;
    }

    /**
     * Starts view-mode capture: the refresh loop plus a 1000 ms timer that drives onTimer.
     */
    public boolean startCaptureView(View sharedView) {

        MXTracer.outputServerLog(TAG, "--- * * * --->: start capture: to ....");
        Log.d(TAG, "startCapture sharedView=" + sharedView);

        synchronized (mLock) {
            mStartCapture = true;

            mSharedView = sharedView;
            startCaptureThread();

            if (mTimer == null) {
                mTimer = new MXUITimer();
            }

            mTimer.startTimer(this, 1000);
        }
        return true;
    }

    @TargetApi(19)
    public boolean startMediaProjection(MediaProjection mediaProjection) {
        Log.d(TAG, "--- * * * --->: start media projection ....");

        synchronized (mLock) {
            mMediaProjection = mediaProjection;

            if (mediaProjection != null) {
                mStartCapture = true;

                startCaptureThread();
                // set image reader to be notified when a new image is available.
                checkAndRestartMediaCapture();

                if (mTimer == null) {
                    mTimer = new MXUITimer();
                }

                mTimer.startTimer(this, 1000);

            } else {
                return false;
            }
        }

        Log.d(TAG, "--- * * * ---> 3: media projection finished");

        return true;
    }

    /**
     * The timer stops first so no new frame is produced. The reader is closed before the thread
     * stops, then the projection is stopped and the virtual display released.
     */
    public boolean stopCapture() {
        synchronized (mLock) {

            Log.w(TAG, "stopCapture");
            if (mTimer != null) {
                mTimer.stopTimer();
            }

            mTimer = null;

            disableDrawCache();

            Log.w(TAG, "stopCapture clear mStartCapture");
            mStartCapture = false;
            mSharedView = null;

            if (mImageReader != null) {
                mImageReader.setOnImageAvailableListener(null, null);
                mImageReader.close();
                mImageReader = null;
            }

            stopCaptureThread();

            if (mMediaProjection != null) {
                mMediaProjection.stop();
                mMediaProjection = null;
            }

            if (mVirtualDisplay != null) {
                mVirtualDisplay.release();
                mVirtualDisplay = null;
            }

            Log.d(TAG, "stopCapture thread stopped");
        }
        return true;
    }

    /**
     * data is the provider's reused direct buffer, at position 0, holding width*height*4 bytes;
     * later frames of the same size refill it.
     */
    public interface OnDSCaptureEventListener {
        public void OnScreenCaptured(int vptWidth, int vptHeight, ByteBuffer data);
    }

}
