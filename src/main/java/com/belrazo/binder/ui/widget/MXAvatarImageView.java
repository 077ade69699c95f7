/*
 * Pictures are loaded through Glide with a circle crop. Every path that has no picture ends in
 * showAvatar, which uses an InitialsDrawable as both the loading and the error image. Over
 * whatever image is set, onDraw paints decorations kept in fields: a ring, a presence dot and a
 * suspended badge, the last two at the same lower-right point on the circle. Their setters only
 * store the value and invalidate, so the next draw picks it up.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import theme.ThemeColors;

/**
 * A round avatar: the picture (a file path or URL, bytes or a drawable resource) when there is one,
 * else the person's initials on a circle in the theme's primary colour.
 */
public class MXAvatarImageView extends AppCompatImageView {

    public MXAvatarImageView(Context context) {
        this(context, null);
    }

    public MXAvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    /**
     * The picture at the path or URL, the initials while it loads or when there is none.
     */
    public void showAvatar(String pathOrUrl, String initials) {
        // A new placeholder is built on each call, with the theme colours looked up each time and
        // fixed fallbacks when the theme lacks them.
        Drawable placeholder = new InitialsDrawable(initials,
                ThemeColors.getColor(getContext(), com.google.android.material.R.attr.colorPrimary, 0xFF3F51B5),
                ThemeColors.getColor(getContext(), com.google.android.material.R.attr.colorOnPrimary, 0xFFFFFFFF));
        if (TextUtils.isEmpty(pathOrUrl)) {
            // Clearing the pending Glide request first stops an earlier load from replacing the
            // initials when it finishes later.
            Glide.with(this).clear(this);
            setImageDrawable(placeholder);
            return;
        }
        // The initials show while the picture loads and stay if the load fails.
        Glide.with(this).load(pathOrUrl)
                .apply(RequestOptions.circleCropTransform().placeholder(placeholder).error(placeholder))
                .into(this);
    }

    public void showAvatarUrl(String url, String initials) {
        showAvatar(url, initials);
    }

    /**
     * The picture, else the initials of the name.
     */
    public void setAvatar(String pathOrUrl, String name) {
        // For example, " ada lovelace king " gives "AL".
        showAvatar(pathOrUrl, initialsOf(name));
    }

    public void setAvatarBytes(byte[] bytes, String initials) {
        // Decoding runs on the calling thread; empty bytes, or bytes BitmapFactory cannot decode
        // (it returns null), fall back to the initials.
        Bitmap bitmap = bytes != null && bytes.length > 0 ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
        if (bitmap == null) {
            showAvatar(null, initials);
            return;
        }
        Glide.with(this).load(bitmap).apply(RequestOptions.circleCropTransform()).into(this);
    }

    public void setAvatarPicture(String path) {
        // InitialsDrawable turns null initials into "", so without a path the view shows a plain
        // circle in the primary colour.
        showAvatar(path, null);
    }

    /**
     * A drawable resource as the picture; 0 clears it.
     */
    public void setAvatarPictureResource(int resId) {
        // Cancels any Glide request so it cannot overwrite the resource; the resource is then
        // shown as is, without the circle crop.
        Glide.with(this).clear(this);
        if (resId == 0) {
            setImageDrawable(null);
        } else {
            setImageResource(resId);
        }
    }

    /**
     * A white ring of this width (px) drawn over the avatar's edge; 0 = none.
     */
    public void setBorderWidth(int widthPx) {
        // Negative widths count as 0, which draws no ring.
        borderWidth = Math.max(0, widthPx);
        invalidate();
    }

    /** A ring of this width (px) and colour over the avatar's edge. */
    public void setBorderColor(int widthPx, int color) {
        // The colour is stored first, so the single invalidate from setBorderWidth draws both new
        // values.
        borderColor = color;
        setBorderWidth(widthPx);
    }

    /** The badge of a suspended user (a grey disc with a bar) at the lower right corner. */
    public void setShowSuspendedBadge(boolean show) {
        suspendedBadge = show;
        invalidate();
    }

    /**
     * The presence dot at the lower right corner (in the theme's primary colour).
     */
    public void setIndicatorVisible(boolean visible) {
        indicatorVisible = visible;
        invalidate();
    }

    private int borderWidth;
    private int borderColor = 0xFFFFFFFF;
    private boolean indicatorVisible;
    private boolean suspendedBadge;
    private final Paint decorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        // Decorations are sized from the smaller side, so they stay on the visible circle in a
        // non-square view.
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        if (borderWidth > 0) {
            decorPaint.setStyle(Paint.Style.STROKE);
            decorPaint.setStrokeWidth(borderWidth);
            decorPaint.setColor(borderColor);
            // The radius is pulled in by half the stroke so the whole ring stays inside: size 100
            // and width 4 give radius 48, with the stroke spanning 46 to 50.
            canvas.drawCircle(cx, cy, (size - borderWidth) / 2f, decorPaint);
        }
        if (indicatorVisible) {
            float r = size / 10f;
            // 0.7071 is about cos 45°, so the dot's centre sits on the circle's lower-right edge:
            // size 100 puts it 35.4 px right of and below the centre, with radius 10 on a white
            // halo of 14.
            float x = cx + size / 2f * 0.7071f;
            float y = cy + size / 2f * 0.7071f;
            decorPaint.setStyle(Paint.Style.FILL);
            decorPaint.setColor(0xFFFFFFFF);
            canvas.drawCircle(x, y, r * 1.4f, decorPaint);
            // The theme colour is looked up on every draw.
            decorPaint.setColor(ThemeColors.getColor(getContext(), com.google.android.material.R.attr.colorPrimary, 0xFF3F51B5));
            canvas.drawCircle(x, y, r, decorPaint);
        }
        if (suspendedBadge) {
            // Drawn after the presence dot at the same point and larger (size 100: r ≈ 14.3 and
            // halo ≈ 17.1 against 14), so it covers the dot when both are on.
            float r = size / 7f;
            float x = cx + size / 2f * 0.7071f;
            float y = cy + size / 2f * 0.7071f;
            decorPaint.setStyle(Paint.Style.FILL);
            decorPaint.setColor(0xFFFFFFFF);
            canvas.drawCircle(x, y, r * 1.2f, decorPaint);
            decorPaint.setColor(0xFF757575);
            canvas.drawCircle(x, y, r, decorPaint);
            decorPaint.setColor(0xFFFFFFFF);
            // A white bar 1.2r wide and 0.3r tall, centred on the grey disc.
            canvas.drawRect(x - r * 0.6f, y - r * 0.15f, x + r * 0.6f, y + r * 0.15f, decorPaint);
        }
    }

    /**
     * Up to two code points: the upper-cased first letter of each of the first two words, e.g.
     * "mary ann smith" gives "MA". Null, empty or all-space names give "". Working in code points
     * keeps a letter outside the basic plane whole.
     */
    static String initialsOf(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        StringBuilder sb = new StringBuilder(2);
        for (String part : name.trim().split("\\s+")) {
            if (!part.isEmpty() && sb.length() < 2) {
                sb.appendCodePoint(Character.toUpperCase(part.codePointAt(0)));
            }
        }
        return sb.toString();
    }

    /**
     * Initials centred on a filled circle.
     */
    static final class InitialsDrawable extends Drawable {
        private final String text;
        private final Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint letters = new Paint(Paint.ANTI_ALIAS_FLAG);

        InitialsDrawable(String text, int background, int foreground) {
            this.text = text == null ? "" : text;
            circle.setColor(background);
            letters.setColor(foreground);
            letters.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect b = getBounds();
            // The circle fills the smaller side of the bounds, and the text size is 0.8 of its
            // radius.
            float radius = Math.min(b.width(), b.height()) / 2f;
            canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius, circle);
            letters.setTextSize(radius * 0.8f);
            // Centres the text's ascent-to-descent box on the circle; ascent is negative, so an
            // ascent of −30 and a descent of 8 put the baseline 11 px below the centre.
            float y = b.exactCenterY() - (letters.descent() + letters.ascent()) / 2f;
            canvas.drawText(text, b.exactCenterX(), y, letters);
        }

        @Override
        public void setAlpha(int alpha) {
            circle.setAlpha(alpha);
            letters.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            circle.setColorFilter(colorFilter);
            letters.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Translucent because the corners outside the circle are transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
