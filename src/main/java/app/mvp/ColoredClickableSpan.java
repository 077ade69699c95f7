package app.mvp;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * A link drawn in the given colour, not underlined, that hands its click on (with the view and the
 * span).
 */
public class ColoredClickableSpan extends ClickableSpan {
    private final int color;
    private final Function2<View, ColoredClickableSpan, Unit> onClick;

    public ColoredClickableSpan(int color, Function2<View, ColoredClickableSpan, Unit> onClick) {
        this.color = color;
        this.onClick = onClick;
    }

    @Override
    public void onClick(@NonNull View widget) {
        if (onClick != null) {
            onClick.invoke(widget, this);
        }
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        ds.setColor(color);
        ds.setUnderlineText(false);
    }
}
