package app.common;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * A clickable piece of text (a mention, a tag) that LinkTouchListener highlights while it is
 * pressed; the subclass says what a click does. The text keeps its own colour.
 */
public abstract class SelectableSpan extends ClickableSpan {

    /** The pressed highlight: translucent grey over the text. */
    private static final int HIGHLIGHT_COLOR = Color.argb(0x33, 0x80, 0x80, 0x80);

    private boolean highlighted;

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    @Override
    public void updateDrawState(TextPaint drawState) {
        if (highlighted) {
            drawState.bgColor = HIGHLIGHT_COLOR;
        }
        drawState.setUnderlineText(false);
    }
}
