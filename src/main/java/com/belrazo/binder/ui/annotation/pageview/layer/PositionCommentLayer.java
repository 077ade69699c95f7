/*
 * Overlays numbered pin badges for position comments on a page view and lets the user drag them.
 * Comments carry page coordinates. onMatrixChanged stores the page-to-view matrix and the page's
 * mapped bounds, then posts a re-render, and renderComments turns each comment into a badge placed
 * by margins. Until a matrix has arrived, renderComments only caches the list. Pins owned by the
 * current user and the pending new pin get a touch listener: it moves the badge inside pageBounds
 * while dragging, and on release converts the screen travel back to page units and reports it
 * through PositionCommentDragListener, while a tap opens the comment through the page control.
 * setPageSize should run before onMatrixChanged, because pageBounds and the drag scale are
 * computed from the page size.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import app.span.NumberBadgeView;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.belrazo.util.Log;

import app.model.BinderPositionComment;
import app.ui.util.DisplayUtil;
import fileimport.view.FileImportView;

import java.util.List;

/**
 * The layer-level gesture callbacks (double tap, key, scale, scroll and isTouchable) all decline,
 * so interaction happens only through listeners set on the badge views themselves.
 */
public class PositionCommentLayer extends FrameLayout implements TouchLayer, TouchLayer.MatrixListener {
    private static final String TAG = PositionCommentLayer.class.getSimpleName();

    private Context context;
    private FileImportView pageControl;
    private List<BinderPositionComment> comments;
    private boolean touchActive = false;
    private boolean previewMode = false;
    private float pageWidth;
    private float pageHeight;
    /**
     * Zero on both axes means there is no pending pin. renderComments draws one only when both
     * values are above zero, and showPositionComments2 resets them to zero.
     */
    private float pendingX;             // 待添加comment的位置 pageviewcontroller坐标
    private float pendingY;
    private PositionCommentDragListener dragListener;
    private Matrix matrix;
    /**
     * This field is shared by every pin's listener, so only one drag is tracked at a time. It is
     * reset on ACTION_DOWN and after a drag ends.
     */
    private int dragState = 0;          // 0: click, 1: move
    /**
     * The pin size in pixels. Each badge is centred on its mapped point by pulling its margins
     * back by half of this value.
     */
    private int commentSize;
    /**
     * Recomputed in onMatrixChanged. The drag code clamps badge edges to it and derives the
     * page-to-view scale from its height.
     */
    private RectF pageBounds = new RectF();     //pageview的坐标
    private int downX = 0;
    private int downY = 0;
    private int deltaX = 0;
    private int deltaY = 0;
    /**
     * Raw screen coordinates of the press. They do not depend on the badge, which moves during the
     * drag, so the total travel on release is measured from them.
     */
    private float rawDownX = 0;
    private float rawDownY = 0;

    public PositionCommentLayer(Context context) {
        super(context);

        this.context = context;
        commentSize = DisplayUtil.dpToPx(context, 40);
    }

    @Override
    public boolean onDoubleTap(float x, float y) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode) {
        return false;
    }

    @Override
    public boolean onScale(float scaleFactor, float scale, float focusX, float focusY) {
        return false;
    }

    @Override
    public boolean isTouchable(float x, float y) {
        return false;
    }

    @Override
    public void onGestureStart() {

    }

    @Override
    public void onGestureEnd() {

    }

    /**
     * Page size in page units. onMatrixChanged maps it to pageBounds, and the release code divides
     * by pageHeight to get the view scale.
     */
    @Override
    public void setPageSize(float pageWidth, float pageHeight) {
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
    }

    @Override
    public boolean scrollBy(float dx, float dy) {
        return false;
    }

    public void setPageControl(FileImportView pageControl) {
        this.pageControl = pageControl;
    }

    public void setPositionCommentDragListener(PositionCommentDragListener listener) {
        this.dragListener = listener;
    }

    /**
     * 显示新建Pin前的UI, 添加/删除 pin时的UI
     */
    public void showCreatePositionComment2(float x, float y) {
        Log.i(TAG, "showCreatePositionComment() called with: x = {}, y = {}", x, y);
        // The pending point is in page coordinates. The render reuses whatever comment list was
        // last passed to renderComments.
        this.pendingX = x;
        this.pendingY = y;
        this.renderComments(comments, true);
    }

    /**
     * 显示Pin之前的UI， 添加/删除 pin时的UI
     */
    public void showPositionComments2(final List<BinderPositionComment> commentList) {
        Log.i(TAG, "showPositionComments() called with: positionComments = {}", commentList);
        // Zeroing the pending point means that later re-renders from onMatrixChanged, which pass
        // drawPendingPin as true, still draw no pending pin.
        this.pendingX = 0f;
        this.pendingY = 0f;
        this.renderComments(commentList, false);
    }

    public void renderComments(final List<BinderPositionComment> commentList, boolean drawPendingPin) {
        // The list is cached before the matrix check, so a list set early is drawn by the render
        // posted from the first onMatrixChanged.
        this.comments = commentList;    //先缓存下来
        if (this.matrix == null) {
            return;
        }

        // Every badge is rebuilt from scratch on each call, so old badges and their listeners are
        // discarded.
        removeAllViews();
        if (comments != null) {
            for (BinderPositionComment comment : comments) {
                // 获取对应的pin 坐标
                float[] pos = new float[]{comment.getX(), comment.getY()};
                //业务坐标转换成Pageview坐标
                this.matrix.mapPoints(pos);
                //add to pageview
                final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                // Example: a point mapped to (300, 500) with commentSize 120 gives margins 240 and
                // 440, which centres the badge on the point.
                params.leftMargin = (int) (pos[0] - commentSize / 2);
                params.topMargin = (int) (pos[1] - commentSize / 2);
                params.gravity = Gravity.TOP | Gravity.LEFT;

                NumberBadgeView pin = new NumberBadgeView(getContext(), comment.getPositionCommentIndex());
                // Only the current user's pins get the drag listener, which also handles taps.
                // Other users' pins only open on click, and they get no click listener at all in
                // preview mode.
                if (comment.getCreator().isMyself()) {
                    PositionCommentTouchListener positionCommentTouchListener = new PositionCommentTouchListener(comment, pin, false);
                    pin.setOnTouchListener(positionCommentTouchListener);
                } else {
                    if (!previewMode) {
                        pin.setOnClickListener(v -> onCommentClicked(comment, v));
                    }
                }

                addView(pin, params);
            }
        }
        //显示将在该点添加一个pin
        if (pendingX > 0 && pendingY > 0 && drawPendingPin) {
            // 获取对应的pin 坐标
            float[] pos = new float[]{pendingX, pendingY};

            //业务坐标转换成Pageview坐标
            this.matrix.mapPoints(pos);

            //add to pageview
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = (int) (pos[0] - commentSize / 2);
            params.topMargin = (int) (pos[1] - commentSize / 2);
            params.gravity = Gravity.TOP | Gravity.LEFT;

            // The pending pin shows index 0 and gets a null comment with creating set to true, so
            // dragging it updates pendingX and pendingY rather than a stored comment.
            NumberBadgeView pin = new NumberBadgeView(getContext(), 0, false);
            pin.setOnTouchListener(new PositionCommentTouchListener(null, pin, true));
            addView(pin, params);
        }
        invalidate();
    }

    /**
     * Opens the clicked comment through the page control. Nothing happens if no page control is
     * set.
     */
    private void onCommentClicked(BinderPositionComment comment, View v) {
        if (pageControl != null) {
            pageControl.showFolder(comment);
        }
    }

    /**
     * Affects only badges built after this call and taps handled after it. Click listeners already
     * attached stay until the next render.
     */
    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    @Override
    public void onMatrixChanged(Matrix matrix) {
        this.matrix = matrix;    //业务坐标到pageview坐标的转换Matrix

        // Example: a 600x800 page at scale 1.5 with a translation of (20, 40) maps to pageBounds
        // (20, 40, 920, 1240).
        RectF src = new RectF(0, 0, pageWidth, pageHeight);     //原始文件的坐标
        matrix.mapRect(pageBounds, src);    //  从原始文件的坐标转换成Pageview的坐标

        // Rendering is posted to run later on the UI thread. It passes drawPendingPin as true, so
        // a pending pin set by showCreatePositionComment2 is redrawn after zoom and pan.
        this.post(() -> refreshComments());
    }


    private void refreshComments() {
        this.renderComments(comments, true);
    }

    /**
     * onCommentMoved reports the new page coordinates of a dragged existing pin, clamped inside
     * the page. onDragEnd reports the new page coordinates of the pending pin.
     */
    public interface PositionCommentDragListener {
        void onCommentMoved(BinderPositionComment comment, float x, float y);

        void onDragEnd(float x, float y);
    }

    /**
     * 添加/删除 pin时的手势拖拽
     */
    class PositionCommentTouchListener implements View.OnTouchListener {
        private BinderPositionComment comment;
        private View commentView;
        private boolean creating; //添加PIN时的标记

        /**
         * For the pending pin, comment is null and creating is true. Otherwise comment is the
         * pin's own comment and creating is false.
         */
        public PositionCommentTouchListener(BinderPositionComment comment, View view, boolean creating) {
            this.comment = comment;
            this.commentView = view;
            this.creating = creating;
        }

        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Each press starts as a click. It becomes a drag only after a later move
                    // exceeds the threshold.
                    dragState = 0;
                    rawDownX = event.getRawX();
                    rawDownY = event.getRawY();

                    downX = x;
                    downY = y;
                    deltaX = 0;
                    deltaY = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    //移动超过2像素后进入拖拽状态
                    if (Math.abs(deltaX) > 2 || Math.abs(deltaY) > 2) {
                        // deltaX and deltaY still hold the previous move's offset here, so the
                        // first move event after a press can never start a drag on its own.
                        if (dragState != 1) {
                            dragState = 1;
                        }
                    }
                    // move当前view
                    // 由屏幕坐标计算坐标offset
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    // The offset is measured from the down point in the badge's local coordinates.
                    // Those coordinates shift as the badge is laid out at each move.
                    deltaX = x - downX;
                    deltaY = y - downY;

                    float left = commentView.getLeft() + deltaX;
                    float top = commentView.getTop() + deltaY;
                    float right = commentView.getRight() + deltaX;
                    float bottom = commentView.getBottom() + deltaY;

                    // Clamps the badge's box to pageBounds. Edges are pushed back inside, and when
                    // less than 40dp would remain on a side, the box is reset to a span of 40dp
                    // plus 10px against that edge. Example at 120px per 40dp: pageBounds.left 20
                    // and a box from 5 to 125 give left 20 and right 150.
                    if (left <= pageBounds.left) {
                        left = pageBounds.left;
                    }

                    if (right - DisplayUtil.dpToPx(context, 40) <= pageBounds.left) {
                        left = pageBounds.left;
                        right = pageBounds.left + DisplayUtil.dpToPx(context, 40) + 10;
                    }

                    if (right >= pageBounds.right) {
                        right = pageBounds.right;
                    }

                    if (left + DisplayUtil.dpToPx(context, 40) > pageBounds.right) {
                        left = pageBounds.right - DisplayUtil.dpToPx(context, 40) - 10;
                        right = pageBounds.right;
                    }

                    if (top <= pageBounds.top) {
                        top = pageBounds.top;
                    }

                    if (bottom - DisplayUtil.dpToPx(context, 40) < pageBounds.top) {
                        top = pageBounds.top;
                        bottom = pageBounds.top + DisplayUtil.dpToPx(context, 40) + 10;
                    }

                    if (bottom >= pageBounds.bottom) {
                        bottom = pageBounds.bottom;
                    }

                    if (top + DisplayUtil.dpToPx(context, 40) >= pageBounds.bottom) {
                        top = pageBounds.bottom - DisplayUtil.dpToPx(context, 40) - 10;
                        bottom = pageBounds.bottom;
                    }

                    // 根据偏移量来更新组件的位置
                    commentView.layout((int) left, (int) top, (int) right, (int) bottom);
                    break;
                case MotionEvent.ACTION_UP:
                    // Lets the parent intercept touches again, since each move had blocked it.
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    // After a drag, the total screen travel since ACTION_DOWN is converted to page
                    // units by dividing by the view scale, which is pageBounds height over
                    // pageHeight; this height-based scale is used for both axes. Example:
                    // pageBounds 1600px tall for an 800-unit page gives scale 2, so a 60px raw
                    // move shifts the point by 30 units.
                    if (dragState == 1) {    //触屏效应
                        // pin跟随手移动
                        if (creating) {     //创建pin时的拖拽
                            // 触摸弹起时，当前坐标等于移动前坐标加累计平移向量(event.getRawY() - rawDownY)
                            pendingX = pendingX + (event.getRawX() - rawDownX) / ((pageBounds.bottom - pageBounds.top) / pageHeight);
                            pendingY = pendingY + (event.getRawY() - rawDownY) / ((pageBounds.bottom - pageBounds.top) / pageHeight);

                            // 通知点的位置
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            if (dragListener != null) {
                                // The pending pin is not relaid here. The listener receives the
                                // new page point, and pendingX and pendingY keep it for the next
                                // render.
                                dragListener.onDragEnd(pendingX, pendingY);
                            }
                        } else {    //拖拽已有的pin
                            // 通知已有的Pin移动位置
                            if (comment != null) {
                                int x1 = comment.getX();
                                int y1 = comment.getY();

                                matrix.mapPoints(new float[]{x1, y1});

                                float scale = (pageBounds.bottom - pageBounds.top) / pageHeight;
                                //topMargin最大的间隙是commentSize/2
                                int topMargin = (int) (commentSize / 2 / scale);    //move最小动态大小
                                int currentLeft = (int) (x1 + ((event.getRawX() - rawDownX) / scale));
                                int currentTop = (int) (y1 + ((event.getRawY() - rawDownY) / scale));

                                // Keeps a gap of topMargin from the left and top edges, and a gap
                                // of topMargin plus 5 from the right and bottom. Example:
                                // pageWidth 600 and topMargin 30 turn a computed 590 into 565.
                                if (currentLeft <= topMargin) { //if left is less than half of Pin width
                                    currentLeft = topMargin;
                                }

                                if (currentLeft > pageWidth - topMargin) { //if right is less than Pin width
                                    currentLeft = (int) (pageWidth - topMargin - 5);
                                }

                                if (currentTop >= pageHeight - topMargin) { //if bottom is less than half Pin height
                                    currentTop = (int) (pageHeight - topMargin) - 5;
                                }

                                if (currentTop <= topMargin) { //if top is less than half Pin height
                                    currentTop = topMargin;
                                }

                                if (dragListener != null) {
                                    dragListener.onCommentMoved(comment, currentLeft, currentTop);
                                }
                            }
                        }

                        // Resets the state so the next press starts as a click.
                        dragState = 0;
                    } else {    //idle状态下的click
                        // A press without a drag is a tap, which opens the comment unless preview
                        // mode is on. For the pending pin the comment passed is null.
                        if (!previewMode) {
                            // 点击pin 显示详情
                            if (pageControl != null) {
                                pageControl.showFolder(comment);
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled drag is handled like a release and commits the moved position,
                    // while a cancelled tap opens nothing.
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    if (dragState == 1) {    //触屏效应
                        if (creating) {     //添加pin通知当前的坐标
                            pendingX = pendingX + (event.getRawX() - rawDownX) / ((pageBounds.bottom - pageBounds.top) / pageHeight);
                            pendingY = pendingY + (event.getRawY() - rawDownY) / ((pageBounds.bottom - pageBounds.top) / pageHeight);

                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            if (dragListener != null) {
                                dragListener.onDragEnd(pendingX, pendingY);
                            }
                        } else {
                            if (comment != null) {
                                // 通知已有的Pin移动位置
                                int x1 = comment.getX();
                                int y1 = comment.getY();

                                matrix.mapPoints(new float[]{x1, y1});

                                float scale = (pageBounds.bottom - pageBounds.top) / pageHeight;
                                //topMargin最大的间隙是commentSize/2
                                int topMargin = (int) (commentSize / 2 / scale);    //move时最小
                                int currentLeft = (int) (x1 + ((event.getRawX() - rawDownX) / scale));
                                int currentTop = (int) (y1 + ((event.getRawY() - rawDownY) / scale));

                                if (currentLeft <= topMargin) { //if left is less than half of Pin width
                                    currentLeft = topMargin;
                                }

                                if (currentLeft > pageWidth - topMargin) { //if right is less than Pin width
                                    currentLeft = (int) (pageWidth - topMargin - 5);
                                }

                                if (currentTop >= pageHeight - topMargin) { //if bottom is less than half Pin height
                                    currentTop = (int) (pageHeight - topMargin) - 5;
                                }

                                if (currentTop <= topMargin) { //if top is less than half Pin height
                                    currentTop = topMargin;
                                }

                                dragListener.onCommentMoved(comment, currentLeft, currentTop);
                            }
                        }

                        dragState = 0;
                    }
                default:
                    break;
            }

            return true;     //这里不能是false，不然后续收不到事件了
        }
    }
}
