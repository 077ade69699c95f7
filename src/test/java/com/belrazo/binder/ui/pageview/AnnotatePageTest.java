package com.belrazo.binder.ui.pageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.binder.ui.annotation.pageview.AnnotationView;
import com.belrazo.binder.ui.chat.ChatSteps;
import com.belrazo.mepsdk.R;

import standin.Host;
import standin.core.Core;

/** On a page whose panels hid by themselves, a tap brings them back; the user opens the annotation tools, picks the rectangle, draws one and is done: the page holds it. The pen's first stroke opens no comment; a pen stroke after the rectangle is kept beside it; Undo takes it away and Redo brings it back; the Eraser takes the rectangle away. A word typed where the Text tool taps shows at the tool's size, in its editor, on the page and on the page opened again; picked with the Text tool, it moves where it is dragged. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AnnotatePageTest {

    @Test
    public void aRectangleDrawnOnAPageIsKept() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "annotate-page-test"));
        Activity chat = PageFiles.workspaceWithPicture(host, "Dock photo.png");
        host.tap("Dock photo.png");
        Activity viewer = host.top();
        assertTrue(String.valueOf(viewer), viewer instanceof PagerActivity);

        // the page's panels hide by themselves after two seconds; a tap on the page brings them back
        host.waitFor(3);
        assertFalse(viewer.findViewById(R.id.page_annotation).isShown());
        AnnotationView shown = ViewFinder.find(viewer.getWindow().getDecorView(), AnnotationView.class);
        tap(viewer, shown, shown.getWidth() / 2f, shown.getHeight() / 2f);
        host.settle();
        assertTrue(viewer.findViewById(R.id.page_annotation).isShown());

        host.tap("page_annotation");
        // the tool list: pen, text, rectangle, arrow, eraser, highlighter
        assertTrue(viewer.findViewById(R.id.annotation_rectangle).isShown());
        assertTrue(viewer.findViewById(R.id.annotation_draw).isShown());
        // each tool says what it is
        assertTrue(host.texts().toString(), host.texts().containsAll(Arrays.asList(viewer.getString(R.string.Pen),
                viewer.getString(R.string.Text), viewer.getString(R.string.Rectangle), viewer.getString(R.string.Arrow),
                viewer.getString(R.string.Eraser), viewer.getString(R.string.Highlight_Pen))));
        host.tap("annotation_rectangle");
        assertTrue(viewer.findViewById(R.id.page_annotation_done).isShown());
        // the file's name lies above the picked tool and Done, not over them
        assertTrue(viewer.findViewById(R.id.MX_PageDetail_Secondary1).getBottom() <= viewer.findViewById(R.id.MX_PageDetail_Secondary2).getTop());
        // the picked tool beside Done says which it is
        assertEquals(viewer.getString(R.string.Rectangle), ((TextView) viewer.findViewById(R.id.page_detail_selected_tool)).getText().toString());

        AnnotationView page = ViewFinder.find(viewer.getWindow().getDecorView(), AnnotationView.class);
        int before = pixel(page, page.getWidth() / 2 - 50, page.getHeight() / 2);
        // across the middle of the picture (shown at 160 x 120 in the page's middle)
        drag(viewer, page, page.getWidth() / 2f - 50, page.getHeight() / 2f - 40, page.getWidth() / 2f + 50, page.getHeight() / 2f + 40);
        host.settle();
        host.tap("page_annotation_done");
        host.waitFor(1);
        assertFalse(viewer.findViewById(R.id.page_annotation_done).isShown());

        String board = ChatSteps.boardOf(chat);
        String[] elements = Core.get().arrayValue(board, "", "elements");
        assertEquals(Arrays.toString(elements), 1, elements.length);
        assertTrue(Core.get().stringValue(board, elements[0], "svg_tag").startsWith("<rect"));
        assertNotEquals(before, pixel(page, page.getWidth() / 2 - 50, page.getHeight() / 2));

        // then the pen (Annotate again): its stroke is an element of its own, and the page draws with both on it
        host.tap("page_annotation");
        host.tap("annotation_draw");
        Bitmap unstroked = drawn(page);
        drag(viewer, page, page.getWidth() / 2f + 10, page.getHeight() / 2f + 50, page.getWidth() / 2f + 60, page.getHeight() / 2f + 60);
        host.settle();
        assertFalse(drawn(page).sameAs(unstroked));
        // Undo takes the stroke away, from the page and the server; Redo brings it back to both
        host.tap(viewer.getString(R.string.Undo));
        assertEquals(1, Core.get().arrayValue(board, "", "elements").length);
        assertTrue(drawn(page).sameAs(unstroked));
        host.tap(viewer.getString(R.string.Redo));
        assertEquals(2, Core.get().arrayValue(board, "", "elements").length);
        assertFalse(drawn(page).sameAs(unstroked));
        host.snapshot();
        host.tap("page_annotation_done");
        host.waitFor(1);
        host.snapshot();
        elements = Core.get().arrayValue(board, "", "elements");
        assertEquals(Arrays.toString(elements), 2, elements.length);
        assertTrue(Core.get().stringValue(board, elements[1], "svg_tag").startsWith("<path"));

        // the eraser over the rectangle (the board's copy by now) takes it off the page and the board; the stroke stays
        host.tap("page_annotation");
        host.tap("annotation_eraser");
        drag(viewer, page, page.getWidth() / 2f - 30, page.getHeight() / 2f, page.getWidth() / 2f - 10, page.getHeight() / 2f);
        host.settle();
        host.snapshot();
        assertEquals(before, pixel(page, page.getWidth() / 2 - 50, page.getHeight() / 2));
        elements = Core.get().arrayValue(board, "", "elements");
        assertEquals(Arrays.toString(elements), 1, elements.length);
        assertTrue(Core.get().stringValue(board, elements[0], "svg_tag").startsWith("<path"));

        // a text typed where the Text tool taps; then the Text tool's tap on it picks it and a drag moves it 20 down (it is
        // 67 high on the 120 high picture): the page draws it there and no more where it was (while it moves and once
        // done), and the board holds the move
        host.tap("page_annotation_done");
        host.waitFor(1);
        host.tap("page_annotation");
        host.tap("annotation_text");
        tap(viewer, page, page.getWidth() / 2f - 60, page.getHeight() / 2f - 30);
        host.waitFor(1);
        // the word is typed into the editor the tap opened, as a keyboard types; the editor shows it (black) as it is typed
        EditText editor = ViewFinder.find(viewer.getWindow().getDecorView(), EditText.class);
        editor.onCreateInputConnection(new EditorInfo()).commitText("Dock", 1);
        host.settle();
        host.snapshot();
        Rect typed = ink(editor, Color.BLACK, 0, 0, editor.getWidth(), editor.getHeight());
        assertTrue(editor.getHeight() + " px high, ink " + typed, typed.height() >= 20 && typed.width() >= 40);
        host.tap("page_annotation_done");
        host.waitFor(1);
        host.snapshot();
        elements = Core.get().arrayValue(board, "", "elements");
        assertEquals(Arrays.toString(elements), 2, elements.length);
        String text = Core.get().stringValue(board, elements[1], "svg_tag");
        // the board holds the word at the Text tool's size (50 on the screen, where the page shows 4 times its size), and
        // the page draws it there in black (not the text's thin grey bar)
        assertTrue(text, text.contains("font-size:12;"));
        Rect picture = ink(page, Color.BLUE, 0, 0, page.getWidth(), page.getHeight());
        Rect word = ink(page, Color.BLACK, picture.left, picture.top, picture.right, picture.bottom);
        assertTrue("drawn " + word, word.height() >= 20 && word.width() >= 40);
        assertTrue(marked(page, before, page.getHeight() / 2 - 32));
        host.tap("page_annotation");
        host.tap("annotation_text");
        tap(viewer, page, page.getWidth() / 2f - 40, page.getHeight() / 2f - 29);
        host.settle();
        drag(viewer, page, page.getWidth() / 2f - 40, page.getHeight() / 2f - 29, page.getWidth() / 2f - 40, page.getHeight() / 2f - 9);
        host.settle();
        assertFalse("drawn where it was", marked(page, before, page.getHeight() / 2 - 32));
        assertTrue(marked(page, before, page.getHeight() / 2 + 40));
        host.tap("page_annotation_done");
        host.waitFor(1);
        assertFalse("drawn where it was", marked(page, before, page.getHeight() / 2 - 32));
        assertTrue(marked(page, before, page.getHeight() / 2 + 40));
        elements = Core.get().arrayValue(board, "", "elements");
        assertEquals(Arrays.toString(elements), 2, elements.length);
        String moved = Core.get().stringValue(board, elements[1], "svg_tag");
        assertEquals(text + " -> " + moved, y(text) + 5, y(moved), 0.5f);
        // the page opened again draws the word where it was moved (20 lower on the picture)
        host.back(); // hides the panels
        host.back();
        host.tap("Dock photo.png");
        host.waitFor(3);
        host.snapshot();
        AnnotationView again = ViewFinder.find(host.top().getWindow().getDecorView(), AnnotationView.class);
        Rect reopened = ink(again, Color.BLUE, 0, 0, again.getWidth(), again.getHeight());
        word.offset(reopened.left - picture.left, reopened.top - picture.top + 20);
        assertEquals(word, ink(again, Color.BLACK, reopened.left, reopened.top, reopened.right, reopened.bottom));
    }

    /** A tag's y attribute. */
    private static float y(String tag) {
        Matcher m = Pattern.compile(" y=\"([-0-9.]+)\"").matcher(tag);
        assertTrue(tag, m.find());
        return Float.parseFloat(m.group(1));
    }

    /** The bounds of what the view draws in that colour within the area (x0, y0)-(x1, y1), empty if nothing. */
    private static Rect ink(View v, int colour, int x0, int y0, int x1, int y1) {
        Bitmap b = drawn(v);
        Rect r = new Rect();
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if (b.getPixel(x, y) == colour) {
                    r.union(x, y, x + 1, y + 1);
                }
            }
        }
        return r;
    }

    /** Whether the view draws other than that colour in the band 12 high from top, across the picture's left half. */
    private static boolean marked(View v, int colour, int top) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        for (int y = top; y < top + 12; y++) {
            for (int x = v.getWidth() / 2 - 60; x < v.getWidth() / 2; x++) {
                if (b.getPixel(x, y) != colour) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The colour the view draws at (x, y). */
    private static int pixel(View v, int x, int y) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b.getPixel(x, y);
    }

    @Test
    public void aPenStrokeOpensNoComment() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "annotate-pen-test"));
        PageFiles.workspaceWithPicture(host, "Dock photo.png");
        host.tap("Dock photo.png");
        Activity viewer = host.top();
        host.waitFor(3);
        AnnotationView page = ViewFinder.find(viewer.getWindow().getDecorView(), AnnotationView.class);
        tap(viewer, page, page.getWidth() / 2f, page.getHeight() / 2f);
        host.settle();
        host.tap("page_annotation");
        host.tap("annotation_draw");

        // the pen's first stroke on the page is a stroke, not a long press: no "New comment" opens
        drag(viewer, page, page.getWidth() / 2f - 50, page.getHeight() / 2f, page.getWidth() / 2f + 50, page.getHeight() / 2f);
        host.settle();
        assertFalse(host.texts().toString(), host.texts().contains(viewer.getString(R.string.new_comment)));
    }

    /** A finger put down on the view at (x, y) and lifted. */
    static void tap(Activity a, View v, float x, float y) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        View root = a.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
    }

    /** The view as it draws. */
    private static Bitmap drawn(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** A finger drawn across the window, from (x0, y0) to (x1, y1) of the view. */
    private static void drag(Activity a, View v, float x0, float y0, float x1, float y1) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        View root = a.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + x0, at[1] + y0, 0));
        for (int i = 1; i <= 10; i++) {
            float x = at[0] + x0 + (x1 - x0) * i / 10f;
            float y = at[1] + y0 + (y1 - y0) * i / 10f;
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 240, MotionEvent.ACTION_UP, at[0] + x1, at[1] + y1, 0));
    }
}
