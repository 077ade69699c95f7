/*
 * A view group that shows a remote screen image with a cursor overlay and a thin progress bar,
 * scaling the images to fit the view while keeping their aspect ratio. Callers get a pixel buffer
 * from createMonitorBuffer, then call renderMonitorRect for each changed region; cursor images
 * arrive through createCursorBuffer and positions through moveCursorRect. All rectangles are in
 * source-image pixels and are mapped to view pixels by layoutImageView, which onLayout and the
 * update methods share. The progress bar is kept in front of the images, and cleanup removes the
 * children and releases both bitmap holders.
 */
package com.belrazo.mxds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import java.nio.ByteBuffer;

public class MXDSAttendeeView extends ViewGroup  {
    private static final String		TAG = MXDSAttendeeView.class.getSimpleName();

    private ImageView mMonitorView;
    private ImageView mCursorView;
    private ImageView mProgressIndicator;

    /**
     * Delays showing the progress bar; created on the first zero-percent report and reused after
     * that.
     */
    CountDownTimer mCountDownTimer;

    private MXDSDataBitmap mMonitorBitmap;
    private MXDSDataBitmap mCursorBitmap;
    /**
     * Last cursor bounds in source-image pixels, kept so onLayout can place the cursor again after
     * a size change; empty until moveCursorRect runs.
     */
    Rect mCursorRect = new Rect();

    Context mContext;

    public MXDSAttendeeView(Context context) {
        super(context);
        // This colour shows in the margins left when the image's aspect ratio differs from the
        // view's.
        super.setBackgroundColor(0xFF333333);

        mContext = context;
        mMonitorBitmap = new MXDSDataBitmap();
        mCursorBitmap = new MXDSDataBitmap();

        mProgressIndicator = new ImageView(context);
        mProgressIndicator.setBackgroundColor(Color.GREEN);
        addView(mProgressIndicator);
    }

    /**
     * Maps a rectangle in source-image pixels to view pixels using one scale factor, the smaller
     * of the two axis ratios, and centres the result. For example, a 1920x1080 source in a
     * 1000x1000 view gives ratio 0.5208, horizontal margin 0 and vertical margin 218, so
     * (0,0,1920,1080) becomes (0,218,1000,780). If either size is zero, the view keeps its
     * previous bounds.
     */
    private void layoutImageView(ImageView imageView, int l, int t, int r, int b)
    {
        int nDSViewWidth 	= getAttendeeViewWidth();
        int nDSViewHeight 	= getAttendeeViewHeight();
        int nParentWidth 	= getWidth();
        int nParentHeight 	= getHeight();
        if (nDSViewHeight == 0 || nDSViewWidth == 0) {
            Log.w(TAG, "Unable to layout DS view(" + l + "," + t + " " + r + "," + b
                    + "): invalid DS size(" + nDSViewWidth + ", " + nDSViewHeight + ") ");
            return;
        }
        if (nParentWidth == 0 || nParentHeight == 0) {
            Log.w(TAG, "Unable to layout DS view(" + l + "," + t + " " + r + "," + b
                    + "): invalid parent size(" + nParentWidth + ", " + nParentHeight + ") ");
            return;
        }

        float scaleWidth 		= nParentWidth * 1.0f / nDSViewWidth;
        float scaleHeight 		= nParentHeight * 1.0f / nDSViewHeight;
        float scaleRatio 		= (scaleWidth < scaleHeight) ? scaleWidth : scaleHeight;
        // The float difference is cast to int before the division by 2, so the halving is integer
        // division and drops any odd pixel.
        int 	horizontalMargin 	= (int) (getWidth() - (nDSViewWidth * scaleRatio)) / 2;
        int 	verticalMargin 		= (int) (getHeight() - (nDSViewHeight * scaleRatio)) / 2;

        imageView.layout(horizontalMargin + ((int)(scaleRatio * l)), verticalMargin + ((int)(scaleRatio * t)),
                horizontalMargin + ((int)(scaleRatio * r)),	verticalMargin + ((int)(scaleRatio * b)));
    }

    /**
     * Grows the bar across the top in proportion to the percentage. A report of 100 or more fades
     * it out. A report of zero or less hides it and restarts the delay timer. Nothing happens
     * while the view's horizontal scale is 0.01 or less.
     */
    public void OnDSDataPercent(int nPercent)
    {
        if (mProgressIndicator == null) {
            return;
        }

        float ratio = getScaleX();
        if (ratio > 0.01f) {
            // The thickness is divided by the view's own scale so the bar keeps a similar
            // on-screen height. A scale of 0.5 gives 6, and a scale of 0.1 gives 30, which is
            // clamped to 16.
            int indicatorHeight = (int) (3 / getScaleX());
            if (indicatorHeight < 4) {
                indicatorHeight = 4;
            }
            if (indicatorHeight > 16) {
                indicatorHeight = 16;
            }
            // Multiplying before dividing keeps the integer result exact enough. A width of 1000
            // at 37 percent gives 370.
            int progressWidth = getWidth() * nPercent / 100;
            mProgressIndicator.layout(0, 0, progressWidth, indicatorHeight);
            if (nPercent >= 100) {

                // Cancelling here stops a pending onFinish from showing the bar again once the
                // transfer is complete.
                if (mCountDownTimer != null) {
                    mCountDownTimer.cancel();
                }

                mProgressIndicator.animate()
                        .setDuration(300)
                        .alpha(0.0f)
                        .setInterpolator(new DecelerateInterpolator());
            }       
            if (nPercent <= 0) {
                // Hide and reset the indicator; the timer makes it visible again
                mProgressIndicator.setAlpha(0.0f);
                mProgressIndicator.layout(0, 0, 0, indicatorHeight);

                if (mCountDownTimer == null) {
                    mCountDownTimer = new CountDownTimer(3000, 3000) {

                        // The finish comes at the end of the 3000 ms interval, so the bar appears
                        // only if a transfer lasts that long; cancel stops further callbacks.
                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            mProgressIndicator.setAlpha(1.0f);
                        }
                    };
                }

                // A start on the reused timer begins a fresh 3000 ms countdown from this report.
                mCountDownTimer.start();
            }                    
        }
    }

    public void cleanup() {

        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        mCountDownTimer = null;

        // Each child is removed only while it is still attached, and each field is cleared so
        // later calls see the view as empty.
        if (mCursorView != null && indexOfChild(mCursorView) != -1) {
            removeView(mCursorView);
        }
        mCursorView = null;

        if (mMonitorView != null && indexOfChild(mMonitorView) != -1) {
            removeView(mMonitorView);
        }
        mMonitorView = null;

        if (mProgressIndicator != null && indexOfChild(mProgressIndicator) != -1) {
            removeView(mProgressIndicator);
        }
        mProgressIndicator = null;

        if (mMonitorBitmap != null) {
            mMonitorBitmap.cleanup();
            mMonitorBitmap = null;
        }

        if (mCursorBitmap != null) {
            mCursorBitmap.cleanup();
            mCursorBitmap = null;
        }

        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }

    }

    /**
     * A null image removes the cursor view and returns null. Otherwise the cursor view is created
     * on first use and shows the bitmap the holder builds from the given bytes.
     */
    public Bitmap createCursorBuffer(byte[] bMBS, int nSize) {
        Log.d(TAG, "createCursorBuffer length:" + nSize);

        if (bMBS == null) {
            if (indexOfChild(mCursorView) != -1) {
                removeView(mCursorView);
                mCursorView.setImageBitmap(null);
                mCursorView = null;
            }
            Log.w(TAG, "createCursorBuffer cursor invisible");
            return null;
        }

        if (mCursorView == null) {
            mCursorView = new ImageView(mContext);
            addView(mCursorView);
            // The new child has no bounds yet; the layout pass positions it from mCursorRect.
            requestLayout();
            // Adding a child puts it on top, so the bar is raised again to stay visible.
            mProgressIndicator.bringToFront();
        }

        Bitmap cursorBmp = mCursorBitmap.createBitmap(bMBS, nSize);
        mCursorView.setImageBitmap(mCursorBitmap.getBitmap());

        return cursorBmp;
    }

    /**
     * Allocates the source-sized bitmap and returns the buffer the caller fills with pixels. The
     * monitor view is created once and laid out at once over the full image so it has a size
     * before the first render. Returns null after cleanup.
     */
    public ByteBuffer createMonitorBuffer(int nWidth, int nHeight)	{
        Log.d(TAG, "createMonitorBuffer size(" + nWidth + "," + nHeight + ")");

        if (mMonitorView == null && mMonitorBitmap != null) {
            mMonitorView = new ImageView(mContext);
            addView(mMonitorView);
            mMonitorView.setWillNotDraw(false);
            mProgressIndicator.bringToFront();
        }

        if (mMonitorBitmap != null) {
            ByteBuffer byteBuffer = mMonitorBitmap.createBitmap(nWidth, nHeight);
            mMonitorView.setImageBitmap(mMonitorBitmap.getBitmap());
            layoutImageView(mMonitorView, 0, 0, getAttendeeViewWidth(), getAttendeeViewHeight());
            return byteBuffer;
        }
        else {
            return null;
        }
    }

    public Bitmap getAttendeeBitmap() {
        if (mMonitorBitmap != null) {
            return mMonitorBitmap.getBitmap();
        }
        else {
            return null;
        }
    }

    /**
     * Source dimensions come from the monitor bitmap holder; zero after cleanup, which makes
     * layoutImageView skip layout.
     */
    public int getAttendeeViewHeight() {
        if (mMonitorBitmap != null) {
            return mMonitorBitmap.getHeight();
        }
        else {
            return 0;
        }
    }

    public int getAttendeeViewWidth() {
        if (mMonitorBitmap != null) {
            return mMonitorBitmap.getWidth();
        }
        else {
            return 0;
        }
    }

    /**
     * The rectangle is stored by reference, so later changes the caller makes to that Rect object
     * affect the next layout pass. Does nothing until a cursor image exists.
     */
    public void moveCursorRect(Rect cursorRect) {
        Log.d(TAG, "renderBitmapWithByteBuffer rect:"+cursorRect.toString());

        if(mCursorView != null) {
            mCursorBitmap.updateBitmap(cursorRect);
            mCursorRect = cursorRect;
            layoutImageView(mCursorView,
                    mCursorRect.left, mCursorRect.top,
                    mCursorRect.right, mCursorRect.bottom);
        }
    }

    /**
     * The passed bounds are ignored; layoutImageView works from this view's current width and
     * height. The progress bar is not placed here.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        if (mMonitorView != null) {
            layoutImageView(mMonitorView,  0, 0, getAttendeeViewWidth(), getAttendeeViewHeight());
        }

        if(mCursorView != null) {
            layoutImageView(mCursorView,
                    mCursorRect.left, mCursorRect.top,
                    mCursorRect.right, mCursorRect.bottom);
        }
    }

    /**
     * Re-attaches any child that was detached while its field was still set, and gives it back its
     * bitmap. The bar comes back hidden and zero-sized until the next progress report.
     */
    public void recheckChild() {

        if (mMonitorView != null && indexOfChild(mMonitorView) == -1) {
            addView(mMonitorView);
            mMonitorView.setImageBitmap(mMonitorBitmap.getBitmap());
        }

        if (mCursorView != null && indexOfChild(mCursorView) == -1) {
            addView(mCursorView);
            mCursorView.setImageBitmap(mCursorBitmap.getBitmap());
        }

        if (mProgressIndicator != null && indexOfChild(mProgressIndicator) == -1) {
            addView(mProgressIndicator);
            mProgressIndicator.setAlpha(0.0f);
            mProgressIndicator.layout(0, 0, 0, 0);
        }
    }

    /**
     * Marks the changed region as dirty in the holder, then redraws only that part of the monitor
     * view, scaled by view width over source width. With a 1920 source in a 960 view,
     * (100,50,300,150) becomes (49,24,151,76). The extra pixel on each side covers rounding.
     */
    public void renderMonitorRect(Rect rect)	{
        Log.d(TAG, "renderMonitorRect rect:"+rect.toString());

        if (mMonitorBitmap == null || mMonitorView == null) {
            return;
        }

        mMonitorBitmap.updateBitmap(rect);

        int dsWidth = getAttendeeViewWidth();
        int viewSize = mMonitorView.getWidth();
        if (dsWidth > 0) {
            float ration = (viewSize)*1.0f/(dsWidth);
            Rect viewRect = new Rect(
                    (int)(rect.left * ration - 1), (int)(rect.top * ration - 1),
                    (int)(rect.right * ration + 1), (int)(rect.bottom * ration + 1));
            mMonitorView.invalidate(viewRect);
        }

    }

}
