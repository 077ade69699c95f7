package app.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import app.branding.BrandingManager;
import app.model.GroupObject;

import java.util.Locale;

/**
 * The org logo drawn when an org has no logo image: a rounded shape in the brand colour behind the
 * first letter of the org's name in the brand's foreground colour.
 */
public final class BinderManager {

    private static final float CORNER_RADIUS_DP = 8f;

    private BinderManager() {
    }

    /** The logo's background: a rounded shape in the brand colour. */
    public static Drawable createLogoBackground(Context context, View view) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(CORNER_RADIUS_DP * context.getResources().getDisplayMetrics().density);
        shape.setColor(BrandingManager.getInstance().getBrandingColor2());
        return shape;
    }

    /** The org name's initial, drawn in the brand's foreground colour over the background. */
    public static Drawable createLogoDrawable(Context context, GroupObject org) {
        String name = org == null ? null : org.getBrandNameOrName();
        return new InitialDrawable(getInitial(name), BrandingManager.getInstance().getCustomOnPrimaryColor());
    }

    // The pages call them under these names too.

    public static Drawable getBackgroundDrawable(Context context, View view) {
        return createLogoBackground(context, view);
    }

    public static Drawable createInitialsBackground(Context context, View view) {
        return createLogoBackground(context, view);
    }

    public static Drawable createDefaultBackground(Context context) {
        return createLogoBackground(context, null);
    }

    public static Drawable getInitialLogoDrawable(Context context, GroupObject org) {
        return createLogoDrawable(context, org);
    }

    static String getInitial(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        String trimmed = name.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        return trimmed.substring(0, trimmed.offsetByCodePoints(0, 1)).toUpperCase(Locale.getDefault());
    }

    /** A letter centred in its bounds, half their height tall. */
    static final class InitialDrawable extends Drawable {
        private final String text;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        InitialDrawable(String text, int color) {
            this.text = text;
            paint.setColor(color);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setFakeBoldText(true);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect b = getBounds();
            paint.setTextSize(Math.min(b.width(), b.height()) * 0.5f);
            float y = b.exactCenterY() - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(text, b.exactCenterX(), y, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
