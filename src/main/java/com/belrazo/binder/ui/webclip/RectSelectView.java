/*
 * Draws an adjustable selection rectangle over a dimmed view and reports it to a listener in the
 * coordinates of the frame given to setBounds. setBounds must run first: it stores a frame shifted
 * by half a handle bitmap and clears the eight points. initHandles, called from show or the first
 * press, then places the points on the middle half of that frame and wraps each in a CornerHandle
 * that holds the same Point object. Touches either move one handle, with neighbouring handles
 * following, or translate all of them, and onDraw rebuilds the shaded box from the shared points.
 * The listener hears onSelectStart on each press and onRectSelected on each release and after
 * initHandles.
 */
package com.belrazo.binder.ui.webclip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.ArrayList;

public class RectSelectView extends View {

    private static final String TAG = "a";

    /**
     * The eight handle positions in the order described at initHandles; each Point is the same
     * object a CornerHandle holds, so moving a handle also changes this array, which onDraw reads.
     */
    Point points[] = new Point[8];
    /**
     * Frame passed to setBounds moved up and left by half a handle bitmap; handle positions are
     * bitmap top-left corners kept inside it.
     */
    private Rect bounds;
    /**
     * Size of the handle bitmap, set in setBounds and used to turn a handle's top-left position
     * into its centre.
     */
    public int ballWidth;
    public int ballHeight;
    private OnRectSelectedListener listener;
    private int lastX;
    private int lastY;

    private ArrayList<CornerHandle> handles = new ArrayList<CornerHandle>();

    Canvas canvas;

    Paint paint;

    /**
     * Index of the handle being dragged, or -1 when a press missed every handle and moves drag the
     * whole selection.
     */
    private int activeHandle = 0;

    public RectSelectView(Context context) {
        super(context);
        setFocusable(true);
        paint = new Paint();
        canvas = new Canvas();
        handleCounter = 0;
    }


    private void notifySelectStart() {
        if (listener != null) {
            listener.onSelectStart();
        }
    }

    /**
     * Puts every odd (edge midpoint) handle halfway between its two neighbouring corners, wrapping
     * at the ends; for handle 7 these are 6 and 0, so with 6 at x 300 and 0 at x 100 it lands at x
     * 200. Assumes exactly eight handles.
     */
    private void updateMidpoints() {
        for (int i = 0; i < handles.size(); i++) {
            if (i % 2 == 1) {
                CornerHandle h1 = handles.get((i + 7) % 8);
                CornerHandle h2 = handles.get((i + 1) % 8);
                CornerHandle h = handles.get(i);
                int mx = (h1.getX() + h2.getX()) / 2;
                int my = (h1.getY() + h2.getY()) / 2;
                h.setX(mx);
                h.setY(my);
            }
        }
    }

    /**
     * Next id for a new CornerHandle, shared by all instances; initHandles resets it to 0 right
     * before creating the eight handles, so each id equals the handle's index in handles, which
     * onTouchEvent relies on when it uses the id as that index.
     */
    static int handleCounter = -1;

    /**
     * One draggable handle: a bitmap drawn with its top-left at position, which is kept by
     * reference, so setX and setY change the caller's Point.
     */
    public static class CornerHandle {

        Bitmap bitmap;
        Point position;
        Context context;
        int handleId;

        public CornerHandle(Context context, int resId, Point p) {
            handleId = handleCounter++;
            bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
            this.context = context;
            this.position = p;
        }



        public int getId() {
            return handleId;
        }

        public int getWidth() {
            return bitmap.getWidth();
        }

        public int getHeight() {
            return bitmap.getHeight();
        }

        public Bitmap getBitmap(){
            return bitmap;
        }

        public int getX() {
            return this.position.x;
        }

        public int getY() {
            return this.position.y;
        }

        public void setX(int x) {
            this.position.x = x;
        }

        public void setY(int y) {
            this.position.y = y;
        }
    }


    /**
     * Reports the rectangle between the centres of handles 0 and 4, adding half a ball back so the
     * result is in the setBounds frame; with a 40x40 ball and handle 0 at (80, 80), left and top
     * are 100.
     */
    private void notifySelected() {
        if (listener != null) {
            Rect rect = new Rect(
                    handles.get(0).getX() + ballWidth / 2,
                    handles.get(0).getY() + ballHeight / 2,
                    handles.get(4).getX() + ballWidth / 2,
                    handles.get(4).getY() + ballHeight / 2
                    );
            Log.d(TAG, "selected: " + rect);
            listener.onRectSelected(rect);
        }
    }

    // Handles run from the top-left corner down the left edge and around;
    // even indices are corners, odd indices are edge midpoints.
    public void initHandles() {
        // Needs bounds from setBounds. Starts with the middle half of the bounds: for bounds 0 to
        // 400 wide, left is 100 and sw is 300; midpoint coordinates halve each term separately, so
        // top 100 and sh 300 give 150 + 50 = 200.
        int w = bounds.width();
        int h = bounds.height();
        int left = bounds.left + w / 4;
        int top = bounds.top + h / 4;
        int sw = bounds.left + w / 4 * 3;
        int sh = bounds.top + h / 4 * 3;

        points[0] = new Point();
        points[0].x = left;
        points[0].y = top;
        points[1] = new Point();
        points[1].x = left;
        points[1].y = sh / 2 + top /2;
        points[2] = new Point();
        points[2].x = left;
        points[2].y = sh;
        points[3] = new Point();
        points[3].x = sw / 2 + left / 2;
        points[3].y = sh;
        points[4] = new Point();
        points[4].x = sw;
        points[4].y = sh;
        points[5] = new Point();
        points[5].x = sw;
        points[5].y = sh / 2 + top / 2;
        points[6] = new Point();
        points[6].x = sw;
        points[6].y = top;
        points[7] = new Point();
        points[7].x = sw / 2 + left / 2;
        points[7].y = top;

        // Resetting the counter keeps handle ids equal to list positions 0 to 7 after any earlier
        // call.
        handles.clear();
        handleCounter = 0;
        for (Point p: points) {
            handles.add(new CornerHandle(this.getContext(), R.drawable.ball, p));
        }
        this.invalidate();
        // Reports the initial selection so the listener has a rectangle before any touch.
        notifySelected();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // After setBounds the points are null until initHandles runs, so nothing, not even the dim
        // layer, is drawn.
        if (points[7] == null) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#75000000"));

        paint.setStrokeWidth(0);
        // Dims the whole view before the selected area is lightened on top.
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
        // Takes the box spanning all eight points rather than just handles 0 and 4, so the drawn
        // area covers every handle even when corners have been dragged past each other.
        int min_x = points[0].x;
        int min_y = points[0].y;
        int max_x = min_x;
        int max_y = min_y;
        for (int i = 1; i < points.length; i++) {
            int x = points[i].x;
            int y = points[i].y;

            if (min_x > x) {
                min_x = x;
            }
            if (min_y > y) {
                min_y = y;
            }
            if (max_x < x) {
                max_x = x;
            }
            if (max_y < y) {
                max_y = y;
            }
        }
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(5);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#33FFFFFF"));
        paint.setStrokeWidth(2);
        // Offsets by half a handle width so the outline runs through handle centres; the same
        // width is used for both axes.
        canvas.drawRect(
                min_x + handles.get(0).getWidth()/2,
                min_y + handles.get(0).getWidth()/2,
                max_x + handles.get(4).getWidth()/2,
                max_y + handles.get(4).getWidth()/2,
                paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#33FFFFFF"));

        paint.setStrokeWidth(0);
        canvas.drawRect(
                min_x + handles.get(0).getWidth()/2,
                min_y + handles.get(0).getWidth()/2,
                max_x + handles.get(4).getWidth()/2,
                max_y + handles.get(4).getWidth()/2,
                paint);

        paint.setColor(Color.BLUE);
        paint.setTextSize(18);
        paint.setStrokeWidth(0);
        // Handles are drawn last so they sit above the overlay and outline.
        for (int i = 0; i < handles.size(); i++) {
            CornerHandle b = handles.get(i);

            canvas.drawBitmap(b.getBitmap(),
                    b.getX(),
                    b.getY(),
                    paint);
        }


    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int eventX = (int) event.getX();
        int eventY = (int) event.getY();

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            notifySelectStart();
            // The first press after setBounds only creates the handles; it neither picks a handle
            // nor starts a drag.
            if (points[0] == null) {
                initHandles();
                break;
            }
            activeHandle = -1;
            // Scans from the last handle so the highest index wins where handles overlap; a hit is
            // a press within one bitmap width of the bitmap's bottom-right corner (position plus
            // width and height).
            for (int i = handles.size() - 1; i >= 0; i--) {
                CornerHandle b = handles.get(i);
                int bcx = b.getX() + b.getWidth();
                int bcy = b.getY() + b.getHeight();
                paint.setColor(Color.CYAN);
                int dx = (bcx - eventX);
                int dy = (bcy - eventY);
                double dist = Math.sqrt(dx * dx + dy * dy);
                if (dist < b.getWidth()) {
                    activeHandle = b.getId();
                    this.invalidate();
                    break;
                }
                this.invalidate();


            }
            // A press that hits no handle records its point as the origin for dragging the whole
            // selection.
            if (activeHandle == -1) {
                lastX = eventX;
                lastY = eventY;
            }
            break;
        case MotionEvent.ACTION_UP:
            // Release reports the final rectangle.
            notifySelected();
            break;
        case MotionEvent.ACTION_MOVE:

            // Clamps the pointer to bounds so neither a single handle nor the drag delta can take
            // a point outside them.
            if (eventX < bounds.left) {
                eventX = bounds.left;
            }
            if (eventX > bounds.right) {
                eventX = bounds.right;
            }
            if (eventY < bounds.top) {
                eventY = bounds.top;
            }
            if (eventY > bounds.bottom) {
                eventY = bounds.bottom;
            }
            if (activeHandle > -1) {
                CornerHandle b = handles.get(activeHandle);
                b.setX(eventX);
                b.setY(eventY);
                if ((activeHandle % 2) == 0)  {
                    Log.d(TAG, "Corner move");
                    // For a corner, (10 - a) % 8 is the corner sharing its x and (6 - a) % 8 the
                    // one sharing its y: dragging 0 moves 2 horizontally and 6 vertically,
                    // dragging 4 moves 6 horizontally and 2 vertically.
                    int opposite_index = (10 - activeHandle) % 8;
                    handles.get(opposite_index).setX(eventX);
                    opposite_index = (6 - activeHandle) % 8;
                    handles.get(opposite_index).setY(eventY);
                    updateMidpoints();
                } else {
                    Log.d(TAG, "No Corner move");
                    // Indices 1 and 5 sit on the left and right edges, so they carry both
                    // neighbouring corners horizontally; 3 and 7 carry them vertically.
                    // updateMidpoints then recentres the dragged handle between those corners, so
                    // it effectively moves along one axis only.
                    if (activeHandle % 4  == 1) {
                        // midpoint v move
                        handles.get((activeHandle + 7) % 8).setX(eventX);
                        handles.get((activeHandle + 1) % 8).setX(eventX);
                    } else {
                        // midpoint h move
                        handles.get((activeHandle + 7) % 8).setY(eventY);
                        handles.get((activeHandle + 1) % 8).setY(eventY);
                    }
                    updateMidpoints();
                }
                paint.setColor(Color.CYAN);
                invalidate();
            } else {
                // Moves every handle by the delta since the last event, but only if all would stay
                // within bounds; otherwise none moves, keeping the shape. lastX and lastY advance
                // either way, so a blocked step is dropped, not saved up.
                int dx = eventX - lastX;
                int dy = eventY - lastY;
                lastX = eventX;
                lastY = eventY;
                boolean inc = true;
                for (CornerHandle b: handles) {
                    int newX = b.getX() + dx;
                    int newY = b.getY() + dy;
                    if (newX < bounds.left || newX > bounds.right ||
                            newY < bounds.top || newY > bounds.bottom) {
                        inc = false;
                        break;
                    }
                }
                if (inc) {
                    for (CornerHandle b: handles) {
                        b.setX(b.getX() + dx);
                        b.setY(b.getY() + dy);
                    }
                }
                invalidate();
            }
            break;
        }
        this.invalidate();

        // Consumes every event so this view keeps receiving the move and up events of a gesture.
        return true;
    }

    public void setBounds(Rect displayFrame) {
        // Decodes the handle bitmap only to learn its size, then shifts the frame up and left by
        // half of it so a handle whose top-left sits on a bounds edge is centred on the frame
        // edge; a 40-pixel ball and frame left 0 give bounds left -20.
        Bitmap bitmapBall = BitmapFactory.decodeResource(getResources(), R.drawable.ball);
        ballWidth = bitmapBall.getWidth();
        ballHeight = bitmapBall.getHeight();
        bounds = new Rect(
                displayFrame.left - ballWidth / 2,
                displayFrame.top - ballHeight / 2,
                displayFrame.right - ballWidth / 2,
                displayFrame.bottom - ballHeight / 2
                );
        // Clearing the points hides the overlay and makes the next press or show rebuild the
        // handles for the new bounds.
        for (int i = 0; i < points.length; i++) {
            points[i] = null;
        }

    }

    /**
     * Shows the starting selection (the middle half of the bounds) right away, before any touch.
     */
    public void show() {
        // Builds handles for the current bounds, so setBounds must already have run; this also
        // sends the first onRectSelected.
        initHandles();
        setVisibility(VISIBLE);
        invalidate();
    }

    public void setOnRectSelectedListener(OnRectSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * onSelectStart fires on every press; onRectSelected fires after initHandles and on every
     * release.
     */
    public interface OnRectSelectedListener {
        public void onSelectStart();
        public void onRectSelected(Rect r);
    }

}
