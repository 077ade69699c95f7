/*
 * Drives RectangleTool with single-pointer touches on a 400 by 400 page and checks the Box it
 * builds. Each test builds a tool whose callback counts commits. A drag in any direction becomes a
 * box with a top-left origin and the pen's colour. A copy of the box moves on its own. A press off
 * the page starts nothing and leaves the earlier box unchanged.
 */
package annotation.tools2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.annotation.Box;
import app.ui.callback.PresenterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Dragging out a rectangle on a page builds the box element with the pen's style.
 */
@RunWith(RobolectricTestRunner.class)
public class RectangleToolTest {

    /**
     * This counts commitDrawing calls. JUnit makes a new instance for each test, so the count
     * starts at 0 every time.
     */
    private int finished;

    private RectangleTool newTool() {
        RectangleTool tool = new RectangleTool();
        // The page spans 0 to 400 on both axes, so a press at x 450 lands outside it.
        tool.setBounds(new RectF(0, 0, 400, 400));
        tool.setStrokeColor(Color.RED);
        tool.setStrokeWidth(3f);
        tool.setDrawCallback(new PresenterView() {
            @Override
            public void requestRender() {
            }

            @Override
            public void editCurrentElement() {
            }

            @Override
            public void commitDrawing() {
                finished++;
            }

            @Override
            public boolean isTextEditing() {
                return false;
            }

            @Override
            public void finishEditing() {
            }
        });
        return tool;
    }

    private static TouchState touch(RectangleTool tool, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A one-pointer event with meta state 0. It is recycled in finally, so it goes back to the
        // pool even if onTouch throws.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        try {
            return tool.onTouch(event);
        } finally {
            event.recycle();
        }
    }

    @Test
    public void aDragUpAndLeftGivesTheNormalisedStyledBox() {
        RectangleTool tool = newTool();

        touch(tool, MotionEvent.ACTION_DOWN, 50, 80);
        touch(tool, MotionEvent.ACTION_MOVE, 40, 60);
        TouchState state = touch(tool, MotionEvent.ACTION_UP, 20, 30);

        // The press was at (50,80) and the release at (20,30). The box therefore spans x 20 to 50
        // and y 30 to 80, giving origin (20,30), width 30 and height 50.
        Box box = (Box) tool.getCurrentSvgElement();
        assertEquals(20f, box.getOriginX(), 0f);
        assertEquals(30f, box.getOriginY(), 0f);
        assertEquals(30f, box.getWidth(), 0f);
        assertEquals(50f, box.getHeight(), 0f);
        assertEquals(4f, box.getRx(), 0f);
        assertEquals(Integer.valueOf(Color.RED), box.getStrokeColor());
        assertTrue(state.selected);
        // One finished drag gives exactly one commit.
        assertEquals(1, finished);
    }

    /** The page view draws the box through moved copies; moving a copy leaves the box where it was drawn. */
    @Test
    public void movingACopyOfTheBoxLeavesTheBoxInPlace() {
        RectangleTool tool = newTool();
        touch(tool, MotionEvent.ACTION_DOWN, 20, 30);
        touch(tool, MotionEvent.ACTION_UP, 50, 80);
        Box box = (Box) tool.getCurrentSvgElement();
        RectF drawn = box.getBounds();

        // The copy needs its own bounds; otherwise moveBy(100, 100) would also shift the drawn box
        // and the equality would fail.
        Box copy = (Box) box.copyElement();
        copy.moveBy(100, 100);

        assertEquals(drawn, box.getBounds());
    }

    @Test
    public void aPressOutsideThePageStartsNoBox() {
        RectangleTool tool = newTool();

        // The press at x 450 is beyond the page's 400 width, so the tool reports itself inactive
        // and creates no element.
        boolean active = touch(tool, MotionEvent.ACTION_DOWN, 450, 20).active;
        touch(tool, MotionEvent.ACTION_UP, 460, 30);

        assertFalse(active);
        assertNull(tool.getCurrentSvgElement());
        assertEquals(0, finished);
    }

    @Test
    public void aPressOutsideAfterABoxLeavesThatBoxAsDrawn() {
        RectangleTool tool = newTool();
        touch(tool, MotionEvent.ACTION_DOWN, 50, 80);
        touch(tool, MotionEvent.ACTION_UP, 150, 130);
        Box box = (Box) tool.getCurrentSvgElement();

        // The next press lands off the page, and the finger then moves onto it.
        touch(tool, MotionEvent.ACTION_DOWN, 450, 20);
        // After a press off the page, moving onto the page must neither start a new box nor
        // reshape the earlier one.
        touch(tool, MotionEvent.ACTION_MOVE, 300, 300);
        touch(tool, MotionEvent.ACTION_UP, 300, 300);

        assertEquals(50f, box.getOriginX(), 0f);
        assertEquals(80f, box.getOriginY(), 0f);
        assertEquals(100f, box.getWidth(), 0f);
        assertEquals(50f, box.getHeight(), 0f);
        // The tool no longer holds a current element. The first box keeps its 50,80 origin and 100
        // by 50 size, and only that first drag was committed.
        assertNull(tool.getCurrentSvgElement());
        assertEquals(1, finished);
    }
}
