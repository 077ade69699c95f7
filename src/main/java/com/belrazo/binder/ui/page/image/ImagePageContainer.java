/*
 * Hosts one binder page as an Android view: an annotation view draws the page image and its
 * elements, an action layer on top shows progress, and a play button stands in for a deferred GIF
 * load. Most page, tool and element callbacks are forwarded straight to the annotation view. A
 * presenter is created in the constructor, set as the annotation view's model callback, and driven
 * by the window lifecycle. On attach, the page is read from the view tag and handed to the
 * presenter, which is then given the context and this view and resumed; on detach it is stopped
 * and dropped. Touches reach the annotation view first, and for user type 0 a long press inside
 * the page places a position comment.
 */
package com.belrazo.binder.ui.page.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.belrazo.binder.ui.annotation.pageview.AnnotationView;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.page.PageView;
import com.belrazo.binder.ui.page.layer.ActionLayer;
import com.belrazo.core.R;
import com.belrazo.util.Log;

import app.annotation.SvgElement;
import app.binder.ResultCallback2;
import app.annotation.Annotation;
import app.config.AppConfig;
import app.config.ElementType2;
import app.config.TextTagData;
import fileimport.view.FileImportView;
import app.model.BinderElement;
import app.model.BinderPage;
import app.model.BinderPositionComment;
import app.model.File2;

import java.util.List;

public class ImagePageContainer extends PageView implements ImagePageView, View.OnClickListener {
    private static final String TAG = "c";

    protected AnnotationView annotationView;
    private ImagePagePresenter pagePresenter;
    private ActionLayer actionLayer;

    private Context context;

    private ImageButton playButton;

    /**
     * Starts true, is changed only through setPositionCommentEnable, and is checked in
     * onLongPressed before a position comment may be placed.
     */
    private boolean positionCommentEnabled = true;

    public ImagePageContainer(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        // setForceDarkAllowed exists only from API 29, hence the guard; turning force dark off
        // keeps the system from recoloring the page, such as the white placeholder bitmap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setForceDarkAllowed(false);
        }
        this.context = context;

        // These lookups need a view hierarchy holding these ids to be present when initViews runs;
        // if btn_play were missing, the setOnClickListener call below would throw.
        actionLayer = super.findViewById(R.id.top);
        annotationView = findViewById(R.id.annotation_view);

        playButton = (ImageButton) super.findViewById(R.id.btn_play);
        playButton.setOnClickListener(this);

        // The same instance is both the presenter field and the annotation view's model callback;
        // onAttachedToWindow builds a new one the same way if a detach has cleared the field.
        PageImagePresenter presenter = new PageImagePresenter();
        pagePresenter = presenter;
        annotationView.setModelCallback(presenter);

    }

    /**
     * Only the point is used: it is the raw touch point captured in mapTouchPoints, so the laser
     * is redrawn at that same spot after each matrix change, and the matrix argument is ignored.
     */
    private void onMatrixChanged(final float[] point, final Matrix matrix) {
        // get the new point mapping after matrix changed
        onLaserMoved(point[0], point[1]);
    }

    @Override
    public void onPageHidden() {
        annotationView.onPageHidden();
    }

    @Override
    public void onAnnotationCancelled(boolean revert) {
        annotationView.cancelAnnotation(revert);
        super.onAnnotationCancelled(revert);
    }

    @Override
    public void onPageSelected() {
        annotationView.onPageSelected();
    }

    @Override
    public void onPageDeselected() {
        annotationView.onPageDeselected();
    }

    @Override
    public void onLoadCompleted(ResultCallback2<Void> callback) {
        annotationView.onLoadCompleted(callback);
    }

    @Override
    public void onToolReset() {
        annotationView.resetTool();
        super.onToolReset();
    }

    @Override
    public void onPageRecycled() {
        annotationView.recycle();
    }

    @Override
    public void addPage(BinderElement newPage) {
        pageControl.addEntry(newPage);
    }

    @Override
    public void onPageDestroyed() {
        if (annotationView != null) {
            annotationView.destroy();
        }
    }
    /**
     * User type 0 needs only annotation support; every other user type also needs zoom support.
     * onTouchEvent relies on this to decide whether an event is consumed.
     */
    @Override
    public boolean isZoomable() {
        if (AppConfig.getInstance().getUserType() == 0) {
            return annotationView.canSupportAnnotations();
        } else {
            return annotationView.canSupportAnnotations() && annotationView.supportsZoom();
        }
    }

    @Override
    public boolean isRotatable() {
        return annotationView.supportsZoom();
    }

    @Override
    public void showPages(List<BinderElement> pages) {
        if (pageControl != null) {
            pageControl.showEntries(pages);
        }

        // Each element is removed by id before it is set again, so sending an element that is
        // already shown replaces it instead of adding a second copy.
        for (BinderElement entry : pages) {

            annotationView.removeElement(entry.getId());

            // Type 100 is routed to setSignElement, which also reads getElementRef().getContent(),
            // so entries of that type need a non-null element ref.
            if (entry.getSvgTagType() == 100) {
                annotationView.setSignElement(entry.getId(), entry.getSvgTagType(),
                        entry.getSvgTag(), entry.getElementRef().getContent(),
                        entry.isReadonly(), entry.getDraftValue());


            } else {
                annotationView.setElement(entry.getId(), entry.getSvgTagType(),
                        entry.getSvgTag(), entry.isReadonly(), entry.getDraftValue());
            }
        }
    }

    @Override
    public boolean isEditable() {
        return annotationView.isEditable();
    }

    @Override
    public void showEmptyView() {

        Log.i(TAG, "width==" + page.getWidth() + " ,height==" + page.getHeight());
        // The long dimensions are cast to int, and any result of zero or less falls back to 1024;
        // for example, width 0 and height 800 give a 1024 by 800 bitmap, cleared to white below.
        Bitmap bitmap = Bitmap.createBitmap((int) page.getWidth() > 0 ? (int) page.getWidth() : 1024,
                (int) page.getHeight() > 0 ? (int) page.getHeight() : 1024, Bitmap.Config.ARGB_8888);

        bitmap.eraseColor(Color.WHITE);

        annotationView.setBitmap(bitmap);
    }

    @Override
    protected void mapTouchPoints(float[] point, boolean reverse) {
        // The incoming coordinates are copied before mapPoints is given the array, so the callback
        // keeps the values as they arrived; each call replaces the previous matrix-changed
        // callback.
        float[] realPoint = new float[]{point[0], point[1]};
        annotationView.mapPoints(point, reverse);
        // redraw the laser pointer whenever the matrix changes
        annotationView.setMatrixChangedCallback(matrix -> {
            onMatrixChanged(realPoint, matrix);
        });
    }

    @Override
    public void showMedia(String downloadUrl, int width, boolean autoPlay, boolean loop, String token) {
        // isAnnotationEnabled returns true here, so media is forwarded unless a subclass overrides
        // it.
        if (isAnnotationEnabled()) {
            annotationView.showMedia(downloadUrl, width, autoPlay, loop, token);
        }
    }

    @Override
    public void showError(String errorMessage) {
        if (annotationView != null) {
            annotationView.loadResourceForElement(errorMessage);
        }
    }

    @Override
    public void onToolSettingsChanged(final Annotation settings) {
        annotationView.onToolSettingsChanged(settings);
    }

    @Override
    public void showThumbnails(List<BinderPositionComment> positionComments) {
        Log.i(TAG, "showPositionComments() called with: positionComments = {}", positionComments);
        annotationView.showPositionComments(positionComments);
    }

    /**
     * Despite the name, true shows the play button and false hides it; showGifWarning routes
     * through here, and the button's click handler hides it again.
     */
    @Override
    public void setLoading(boolean loading) {
        if (playButton != null) {
            if (loading) {
                playButton.setVisibility(VISIBLE);
            } else {
                playButton.setVisibility(GONE);
            }
        }
    }

    @Override
    public void updatePages(List<BinderElement> pages) {

        for (BinderElement entry : pages) {

            if (entry.getSvgTagType() == 100) {
                annotationView.setSignElement(entry.getId(), entry.getSvgTagType(),
                        entry.getSvgTag(), entry.getElementRef().getContent(),
                        entry.isReadonly(), entry.getDraftValue());


            } else {
                annotationView.setElement(entry.getId(), entry.getSvgTagType(),
                        entry.getSvgTag(), entry.isReadonly(), entry.getDraftValue());
            }
        }
    }

    @Override
    public void removePages(List<BinderElement> pages) {
        for (BinderElement entry : pages) {
            annotationView.setElement(entry.getId(), entry.getSvgTagType(),
                    entry.getSvgTag(), entry.isReadonly(), entry.getDraftValue());
        }
    }

    @Override
    protected void onLongPressed(MotionEvent event) {
        // Position comments are placed only for user type 0, and only when the annotation view and
        // page exist, the flag is on and the page allows it.
        if (AppConfig.getInstance().getUserType() != 0) {
            return;
        }
        if (!(annotationView == null || !positionCommentEnabled || page == null || !page.canAddPositionComment())) {

            float x = event.getX();
            float y = event.getY();
            float[] point = new float[]{x, y};
            // call api to re-calculate the point coordinate
            annotationView.mapPoints(point, false);

            long width = page.getWidth();
            long height = page.getHeight();
            // A rotation of 90 or 270 degrees swaps the bounds; for example, an 800 by 600 page at
            // 90 degrees gives bounds 600 by 800, so a mapped point (700, 100) is rejected.
            if (page.getRotation() % 180 != 0L) {
                width = page.getHeight();
                height = page.getWidth();
            }

            // only within the page content's range can show the position comment
            if (point[0] > 0 && point[0] < width && point[1] > 0 && point[1] < height) {
                annotationView.setPointer(point[0], point[1]);
                pageControl.setScrollPosition(point[0], point[1]);
            }
        }
    }

    @Override
    public void showFile(String source, String downloadUrl) {
        Log.i(TAG, "idMap called with: oldId = {}, newId = {}", source, downloadUrl);
        annotationView.mapId(source, downloadUrl);
    }

    @Override
    public boolean hasPendingUpdate() {
        // Returns true only when there is an active network and its state is CONNECTED; with no
        // active network it returns false.
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null) {
            return false;
        }
        return activeNetwork.getState() == NetworkInfo.State.CONNECTED;
    }

    @Override
    public void appendPages(List<BinderElement> newPageId) {
        // Only removes the given elements by id; nothing is added back.
        for (BinderElement entry : newPageId) {
            annotationView.removeElement(entry.getId());
        }
    }

    @Override
    public void onElementSelected(String elementId) {
        annotationView.selectElement(elementId);
    }

    @Override
    public void onPageShown() {
        annotationView.onPageShown();
    }

    @Override
    public void onPageRendered() {
        if (annotationView != null) {
            annotationView.onPageRendered();
        }
    }

    @Override
    public void clearSignature() {
        pageControl.clearSignature();
    }

    @Override
    public void onTextChanged(String content) {
        if (annotationView != null) {
            annotationView.removeSvgElement(content);
        }
    }

    @Override
    public void showProgress() {
        if (actionLayer != null) {
            actionLayer.showProgress();
        }
    }

    @Override
    public void hideProgress() {
        if (actionLayer != null) {
            actionLayer.hideProgress();
        }
    }

    /**
     * The presenter is null between detach and the next attach, so this does nothing then.
     */
    public void stopPlaying() {
        if (pagePresenter != null) {
            pagePresenter.setPlaying(false);
        }
    }

    @Override
    public void onPageEdited() {
        annotationView.onPageEdited();
    }

    @Override
    public void value(String content) {
        annotationView.setValue(content);
    }

    @Override
    public void activatePanTool() {
        super.activatePanTool();
        // After the superclass switches to panning, the sign element type stays editable.
        annotationView.setEditableElementType(ElementType2.Sign);
    }

    @Override
    public void onPageDrawn() {

        // Editing is turned off before the presenter resumes, and its default resume loads the
        // page image again.
        annotationView.setEditableElementType(ElementType2.None);
        if (pagePresenter != null) {
            pagePresenter.resume();
        }
    }

    @Override
    public String getCurrentElementId() {
        if (annotationView != null) {
            return annotationView.getCurrentElementId();
        }

        // The superclass value is used only when there is no annotation view.
        return super.getCurrentElementId();
    }

    @Override
    public List<SvgElement> getGroupElements() {
        return annotationView.getGroupElements();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_image_page;
    }

    @Override
    public void onSizeChanged2(int w, int h) {
        if (actionLayer != null) {
            actionLayer.setSize(w, h);
        }
    }

    @Override
    public void setDrawMode(boolean enabled) {
        super.setDrawMode(enabled);
        annotationView.setEditableElementType(ElementType2.Sign);
    }

    // reset the pointer
    public void resetPointer() {
        if (annotationView != null) {
            // The value -1 lies outside the accepted range in onLongPressed, so the pointer is
            // placed off the page.
            annotationView.setPointer(-1.0f, -1.0f);
        }
    }

    /**
     * Public and not final, so a subclass can override it; it controls both showMedia and the
     * resume at the end of onAttachedToWindow.
     */
    public boolean isAnnotationEnabled() {
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The presenter is rebuilt only after onDetachedFromWindow has set it to null.
        if (pagePresenter == null) {
            PageImagePresenter presenter = new PageImagePresenter();
            pagePresenter = presenter;
            annotationView.setModelCallback(presenter);
        }

        // The page comes from the view tag, either a BinderPage or a File2's first page; any other
        // tag leaves the previous page in place.
        Object tag = super.getTag();
        if (tag instanceof BinderPage) {
            page = (BinderPage) tag;
        } else if (tag instanceof File2) {
            page = (((File2) tag).getFirstPage());
        }

        // Order matters: the page is initialized and its size passed on before the context and
        // view are attached and the load starts. With no page, initialize is skipped but resume
        // still runs.
        if (page != null) {
            pagePresenter.initialize(page);
        }

        if (annotationView != null && page != null) {
            annotationView.setPageSize(page.getWidth(), page.getHeight());
        }

        pagePresenter.attachContext(context);
        pagePresenter.onViewCreate(this);

        if (isAnnotationEnabled()) {
            pagePresenter.resume();
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping play ends playback through the presenter and hides the button.
        if (v.getId() == R.id.btn_play) {
            stopPlaying();
            playButton.setVisibility(GONE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // After stop the presenter reference is cleared; later calls null-check it, and the next
        // attach creates a new one.
        if (pagePresenter != null) {
            // By the presenter's default onStop, this unsubscribes its events.
            pagePresenter.onStop();
            pagePresenter = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The action layer always covers the whole view, in local coordinates, so its size is the
        // width and height of this view.
        actionLayer.layout(0, 0, right - left, bottom - top);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With the laser pointer tool, the annotation view is bypassed and the superclass handles
        // the event.
        if (annotationTool == ElementType2.LaserPointer) {
            return super.onTouchEvent(event);
        }
        if (annotationView != null) {
            boolean annotationConsumed = annotationView.handleTouchEvent(event);
            // An event the annotation view consumed is swallowed only on a zoomable page;
            // otherwise it continues below.
            if (isZoomable() && annotationConsumed) {
                return true;
            }
        }
        // For user type 0 on a zoomable page the event is consumed even when the annotation view
        // did not handle it; with no annotation tool on, its taps and long presses still reach the
        // page's gesture detector (a long press places a position comment).
        if (isZoomable() && AppConfig.getInstance().getUserType() == 0) {
            if (annotationTool == null || annotationTool == ElementType2.None) {
                detectGesture(event);
            }
            // consume the event
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setAnnotationTool(ElementType2 tool) {
        super.setAnnotationTool(tool);

        // Choosing the laser pointer leaves the annotation view's shape tool unchanged and clears
        // the matrix-changed callback set in mapTouchPoints.
        if (tool != ElementType2.LaserPointer) {
            annotationView.setShapeDrawTool(tool);
            // A drawing tool turns the page's draw layer on; None (annotation done) turns it off.
            if (tool == ElementType2.None) {
                annotationView.stopAnnotation2(true);
            } else {
                annotationView.startAnnotationWithTool(tool);
            }
        } else {
            annotationView.setMatrixChangedCallback(null);
        }
    }

    @Override
    public void setColor(int color) {
        annotationView.setColor(color);
    }

    @Override
    public void setPageControl(FileImportView pageControl) {
        Log.w("ImagePageContainer", "setPageControl pageControl=" + pageControl);
        super.setPageControl(pageControl);
        annotationView.setPageControl(pageControl);
    }

    public void setPositionCommentDragListener(PositionCommentLayer.PositionCommentDragListener positionCommentDragListener) {
        if (annotationView != null) {
            annotationView.setPositionCommentDragListener(positionCommentDragListener);
        }
    }

    @Override
    public void setPositionCommentEnable(boolean positionCommentEnabled) {
        this.positionCommentEnabled = positionCommentEnabled;
    }

    @Override
    public void setPrimary(boolean primary) {
        annotationView.setPrimary(primary);
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        annotationView.setStrokeWidth(strokeWidth);
    }

    @Override
    public void setTextTagData(TextTagData textTagData) {
        annotationView.setTextTagData(textTagData);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Playback is stopped when the page becomes visible and has media that has not started
        // yet.
        if (page != null && page.hasMedia() && !page.isMediaStarted() && isVisibleToUser) {
            stopPlaying();
        }
    }

    @Override
    public void addElement(String content) {
        annotationView.addImage(content);
    }

    @Override
    public void onShapeDrawn(int shape, float cx, float cy, float x, float y) {
        annotationView.drawShape(shape, cx, cy, x, y);
    }

    @Override
    public void onPageTouchReleased() {
        annotationView.onPageTouchReleased();
    }

    @Override
    public void onPageTouched() {
        annotationView.onPageTouched();
    }

    @Override
    public void dismissDialog() {
        pageControl.refreshToolbar();
    }

    @Override
    public void showNoPermission() {
        Toast.makeText(getContext(), R.string.msg_no_permissions, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showOperationFailed() {
        Toast.makeText(getContext(), R.string.Failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showPlaceholderPage() {
        showEmptyView();
    }

    /**
     * A GIF too big to load over the mobile network waits for a tap on the play button.
     */
    @Override
    public void showGifWarning(boolean show) {
        setLoading(show);
    }

    @Override
    public void refresh() {
        // Does nothing while the view is detached and the presenter is null.
        if (pagePresenter != null) {
            pagePresenter.refreshImage();
        }
    }

    /**
     * The page content is gone (closed, or about to be drawn anew): clear it.
     */
    @Override
    public void onClose() {
        if (annotationView != null) {
            annotationView.setBitmap(null);
        }
    }

    /**
     * The page content was drawn again.
     */
    @Override
    public void onRefresh() {
        hideProgress();
    }

    @Override
    public void onTitleChanged(String title) {
        setContentDescription(title);
    }
}
