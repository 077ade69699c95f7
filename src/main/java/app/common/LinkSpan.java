/*
 * Clickable span whose own click does nothing, used to style link text. On every redraw it picks
 * the dark-theme or the light colours for the text. When the highlight flag is set it also gives
 * the text a background colour. It always turns the underline off.
 */
package app.common;

import android.os.Build;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.R;

import app.core2.ApplicationDelegate;

public class LinkSpan extends ClickableSpan {
    /**
     * Read on each updateDrawState call, so a change shows the next time the text is drawn.
     */
    private boolean highlighted;

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void updateDrawState(TextPaint drawState) {
        // Dark colours need both a dark theme and API 29 or higher; a dark theme on an older
        // release gets the light colours.
        if (AndroidUtils.isDarkTheme(ApplicationDelegate.getContext()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // bgColor is written only when highlighted; otherwise the paint keeps whatever
            // background it already had.
            if (this.highlighted) {
                drawState.bgColor = ApplicationDelegate.getColor2(R.color.web_url_text_color_dark_bg);
            }
            drawState.setColor(ApplicationDelegate.getColor2(R.color.web_url_text_color_dark));
        } else {
            if (this.highlighted) {
                drawState.bgColor = ApplicationDelegate.getColor2(R.color.web_url_text_color_bg);
            }
            drawState.setColor(ApplicationDelegate.getColor2(R.color.web_url_text_color));
        }
        drawState.setUnderlineText(false);
    }
}
