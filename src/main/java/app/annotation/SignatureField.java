/*
 * Draws a form field as a rounded box whose look depends on the value kind of the wrapped
 * fieldData: kind 120 draws a tinted stamp icon, kind 100 draws an image decoded from a path held
 * by AppConfig, kind 90 lays out wrapped text whose ${name} placeholders become spans, and any
 * other kind draws one centred line of content. draw gives the filled look and then adds resize
 * handles, while drawShape gives the edit look with white text and no handles. Paints are cached
 * in fields and recoloured on each fetch from AppConfig's view mode and disabled flag and from the
 * colour returned by lookupIndex. getBackgroundPaint and getSignedFillPaint share one
 * backgroundPaint object, so each call overwrites the colour that the other one set.
 */
package app.annotation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Pair;

import com.belrazo.core.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.binder.Variables;
import app.config.AppConfig;
import app.span.DropDownIconSpan;
import app.span.SplitTextSpan;
import app.ui.util.DdrUtil;

public class SignatureField extends SvgTextArea {
    /**
     * Set once by the constructor; its value kind (90, 100, 120 or other) and its unique id decide
     * the shape, the paint colours and the handles.
     */
    private SvgElement fieldData;
    /**
     * When false, getPoints returns no handle points, so drawHandles draws nothing.
     */
    private boolean handlesEnabled = true;
    /**
     * Border paint cached by getBorderPaint; createBorderPaint overwrites it, which is why
     * drawShape saves and restores this field around that call.
     */
    private Paint strokePaint;
    /**
     * Used as the border colour outside view mode 1, and only read when getBorderPaint first
     * builds strokePaint, so setting it later has no effect on an already cached paint.
     */
    private int fallbackColor;
    /**
     * Any of 110, 130, 140, 150 or 160 makes isInteractive return false whatever the superclass
     * says.
     */
    private int mode2 = 0;

    public SignatureField(final SvgElement fieldData) {
        this.fieldData = fieldData;
        this.truncate = true;
        setCentered(true);
    }

    // Puts the clamped alpha fraction into the top byte of the given RGB color.
    private int blendAlpha(final float alpha, final int color) {
        // For alpha 0.9, 0.9 * 255 = 229.5 truncates to 229 (0xE5), so an RGB of 0x112233 becomes
        // 0xE5112233; alphas below 0 or above 1 clamp to 0 or 255.
        return (Math.min(255, Math.max(0, (int) (alpha * 255.0f))) << 24) + (color & 0xffffff);
    }
    
    /**
     * Returns the paint untouched when text is the field's own content; otherwise it restarts at 9
     * scaled units and steps down one scaled unit at a time until the text fits, never going below
     * 6 scaled units.
     */
    private TextPaint shrinkTextToFit(final TextPaint textPaint, final String text) {
        if (this.getContent().equals(text)) {
            return textPaint;
        }
        textPaint.setTextSize(this.scale * 9.0f);
        // Fits by wrapped layout height unless single-line mode is on, or the field is at most
        // 14.05 unscaled units tall without single-line-off set; in those cases only the one-line
        // width is checked. At scale 2, a height of 40 (20 units) wraps and a height of 25 (12.5
        // units) does not.
        if (!this.isSingleLineOn() && (!(this.height / this.scale <= 14.05) || this.isSingleLineOff())) {
            while (new StaticLayout(text, textPaint, (int)this.width, this.alignment, 1.0f, 0.0f, true).getHeight() > this.height) {
                // The floor check comes before the step: at scale 2 a size of 14 would drop to 12,
                // the floor, so it is pinned at 12 and the loop ends even if the text still
                // overflows.
                if (textPaint.getTextSize() - this.scale * 1.0f <= this.scale * 6.0f) {
                    textPaint.setTextSize(this.scale * 6.0f);
                    break;
                }
                textPaint.setTextSize(textPaint.getTextSize() - this.scale * 1.0f);
            }
        }
        else {
            // Same step-and-floor rule as the height loop, but measured against the width on a
            // single line.
            for (float textWidth = textPaint.measureText(text); textWidth > this.width; textWidth = textPaint.measureText(text)) {
                if (textPaint.getTextSize() - this.scale * 1.0f <= this.scale * 6.0f) {
                    textPaint.setTextSize(this.scale * 6.0f);
                    break;
                }
                textPaint.setTextSize(textPaint.getTextSize() - this.scale * 1.0f);
            }
        }
        return textPaint;
    }

    /**
     * The Boolean is true when the caller should only cap the text size rather than shrink it to
     * fit, which happens for placeholder spans or for a resolved value that differs from the
     * content; tint and tint2 only colour the drop-down icon span.
     */
    private Pair<Boolean, SpannableString> buildLabel(int tint, int tint2) {
        final String draftValue = this.getDraftValue();
        boolean isOFR = false;
        // Top-layer fields with no variable mapping show plain text and always return false.
        if (this.isTopLayer() && !DdrUtil.hasVariableMapping(this.getName(), this.getUniqueIdValue())) {
            if (AppConfig.getInstance().getViewMode() == 1 && !TextUtils.isEmpty(draftValue) && this.fieldData.getValueKind() == 90) {
                return Pair.create(Boolean.FALSE, new SpannableString(draftValue));
            }
            // Shows the content label unless the view mode is 1 or 2, the kind is 90 and a field
            // value exists, in which case the field value is shown as it is.
            if (AppConfig.getInstance().getViewMode() != 1 && AppConfig.getInstance().getViewMode() != 2 || this.fieldData.getValueKind() != 90 || TextUtils.isEmpty(this.getFieldValue())) {
                String label = this.getContent();
                if (this.isInteractive()) {
                    // Interactive fields get a leading asterisk.
                    label = "*" + label;
                }
                if (!TextUtils.isEmpty(this.getDropDownText())) {
                    final SpannableString value = new SpannableString(label);
                    // Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE; the icon span covers the whole
                    // label.
                    value.setSpan(new DropDownIconSpan(tint, 3, this.width, this.height, tint2), 0, label.length(), 33);
                    return Pair.create(Boolean.FALSE, value);
                }
                return Pair.create(Boolean.FALSE, new SpannableString(label));
            }
            return Pair.create(Boolean.FALSE, new SpannableString(this.getFieldValue()));
        }

        // The same three-way choice as the top-layer branch, but it yields a map from display text
        // to the variables it contains.
        final Map<String, List<Variables>> variableMap;
        if (AppConfig.getInstance().getViewMode() == 1 && !TextUtils.isEmpty(draftValue) && this.fieldData.getValueKind() == 90) {
            variableMap = new HashMap<>();
            variableMap.put(draftValue, new ArrayList<>());
        }
        else if (AppConfig.getInstance().getViewMode() != 1 && AppConfig.getInstance().getViewMode() != 2 || this.fieldData.getValueKind() != 90 || TextUtils.isEmpty(this.getFieldValue())) {
            variableMap = DdrUtil.getVariableMap(this.getName(), this.getContent(), this.getUniqueIdValue(), this.getText(), draftValue);
        }
        else {
            variableMap = new HashMap<>();
            variableMap.put(this.getFieldValue(), new ArrayList<>());
        }
        String mContent = null;
        List<Variables> mVaribales = null;

        if (!variableMap.isEmpty()) {
            // Only the first entry the iterator gives is used as the text and its variables.
            final Map.Entry<String, List<Variables>> entry = variableMap.entrySet().iterator().next();
            mContent = entry.getKey();
            mVaribales = entry.getValue();
        }
        // An empty map yields an empty label.
        if (mContent == null) {
            return Pair.create(Boolean.FALSE, new SpannableString(""));
        }
        if (mVaribales != null && !mVaribales.isEmpty()) {
            final SpannableString value = new SpannableString(mContent);
            for (Variables mVaribale : mVaribales) {
                // Every occurrence is spanned because the search resumes one past the last hit: in
                // "Hi ${a} ${a}" matches are found at 3 and 8. The span shows "..." for a deleted
                // source, "undefined" for a missing label, and the source as "parent / source"
                // when a parent name exists.
                final String placeholder = "${" + mVaribale.getName() + "}";
                int index = -1;
                while ((index = mContent.indexOf(placeholder, index + 1)) != -1) {
                    final int end = index + placeholder.length();
                    String name = (mVaribale.isSourceDeleted() ? "..." : (TextUtils.isEmpty(mVaribale.getLabel()) ? "undefined" : mVaribale.getLabel()));
                    value.setSpan(new SplitTextSpan(-1, -16777216, this.width, TextUtils.isEmpty(mVaribale.getParentSourceName()) ? mVaribale.getSourceName() : (mVaribale.getParentSourceName() + " / " + mVaribale.getSourceName()), name, this.scale), index, end, 33);
                }
            }
            return Pair.create(Boolean.TRUE, value);
        }
        // The unresolved content gets an arrow by the same height rule as shrinkTextToFit: → for
        // single-line fields, ↓ for wrapping ones.
        if (mContent.equals(this.getContent())) {
            if (this.isSingleLineOn()) {
                mContent = (this.isInteractive() ? "*" : "") + mContent + " →";
            }
            else if (this.isSingleLineOff()) {
                mContent = (this.isInteractive() ? "*" : "") + mContent + " ↓";
            }
            else if (this.height / this.scale <= 14.05) {
                mContent = (this.isInteractive() ? "*" : "") + mContent + " →";
            }
            else {
                mContent = (this.isInteractive() ? "*" : "") + mContent + " ↓";
            }
        }
        else {
            // Any other resolved text is a filled value, so callers cap its size instead of
            // shrinking it.
            isOFR = true;
        }
        final SpannableString value2 = new SpannableString(mContent);
        return Pair.create(isOFR, value2);
    }
    
    /**
     * Fills rectF with the signed paint or the background paint, adds a border only when signed,
     * then centres a stamp icon scaled to 33/74 of the width and 45/74 of the height; a 148 by 148
     * field gets a 66 by 90 bitmap.
     */
    private void drawStamp(final Canvas canvas, final RectF rectF, final boolean signed) {
        final int cornerRadius = (int) (1.0f * this.scale);
        Paint paint;
        if (signed) {
            paint = this.getSignedFillPaint();
        }
        else {
            paint = this.getBackgroundPaint();
        }
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
        if (signed) {
            canvas.drawRoundRect(this.getBounds(), cornerRadius, cornerRadius, this.getBorderPaint());
        }
        final Drawable drawable = AppConfig.getInstance().getResources().getDrawable(R.drawable.ic_esign_stamp);
        // LightingColorFilter ignores alpha, and multiplying by 0xFF000000 zeroes every colour
        // channel, so the icon takes the RGB of the fill colour when signed and white when not.
        drawable.setColorFilter(new LightingColorFilter(-16777216, this.blendAlpha(0.2f, signed ? paint.getColor() : -1)));
        // 102 and 153 are 40% and 60% of 255.
        drawable.setAlpha(signed ? 102 : 153);
        final Bitmap bitmap = Bitmap.createBitmap((int)(this.width * 33.0f / 74.0f), (int)(this.height * 45.0f / 74.0f), Bitmap.Config.ARGB_8888);
        final Canvas canvas2 = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas2.getWidth(), canvas2.getHeight());
        drawable.draw(canvas2);

        canvas.drawBitmap(bitmap, rectF.left + (rectF.width() - bitmap.getWidth()) / 2.0f, rectF.top + (rectF.height() - bitmap.getHeight()) / 2.0f, new Paint());
    }
    
    /**
     * The width-only fit from shrinkTextToFit, but it always restarts at 9 scaled units, even when
     * the text is the field's own content.
     */
    private TextPaint fitTextWidth(final TextPaint textPaint, final String text) {
        textPaint.setTextSize(this.scale * 9.0f);
        for (float textWidth = textPaint.measureText(text); textWidth > this.width; textWidth = textPaint.measureText(text)) {
            if (textPaint.getTextSize() - this.scale * 1.0f <= this.scale * 6.0f) {
                textPaint.setTextSize(this.scale * 6.0f);
                break;
            }
            textPaint.setTextSize(textPaint.getTextSize() - this.scale * 1.0f);
        }
        return textPaint;
    }
    
    /**
     * Built only once; later view mode or colour changes do not reach the cached paint.
     */
    private Paint getBorderPaint() {
        if (this.strokePaint == null) {
            this.strokePaint = new Paint();
            // lookupIndex returns a colour, with -1 meaning none, which falls back to the default
            // colour.
            int lookupIndex = lookupIndex(this.fieldData.getUniqueIdValue());
            if (AppConfig.getInstance().getViewMode() != 1) {
                lookupIndex = this.fallbackColor;
            }
            this.strokePaint.setColor(((lookupIndex == -1) ? AppConfig.getInstance().getDefaultColor() : lookupIndex));
            this.strokePaint.setAntiAlias(true);
            this.strokePaint.setStyle(Paint.Style.STROKE);
            // setAlpha after setColor replaces the colour's own alpha with 127, about half
            // opacity.
            this.strokePaint.setAlpha(127);
            this.strokePaint.setStrokeWidth((float)AppConfig.getInstance().getResources().getDimensionPixelSize(R.dimen.e_sign_field_default_stroke_width));
        }

        return this.strokePaint;
    }
    
    /**
     * Builds a new paint on every call and replaces the cached strokePaint, so drawShape puts the
     * cached paint back afterwards. It has no 127 alpha and ignores the fallback colour.
     */
    private Paint createBorderPaint() {
        this.strokePaint = new Paint();
        final int lookupIndex = lookupIndex(this.fieldData.getUniqueIdValue());
        this.strokePaint.setColor(((lookupIndex == -1) ? AppConfig.getInstance().getDefaultColor() : lookupIndex));
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth((float)AppConfig.getInstance().getResources().getDimensionPixelSize(R.dimen.e_sign_field_default_stroke_width));
        return this.strokePaint;
    }
    
    @Override
    public List<PointF> getPoints() {
        final List<PointF> list = new ArrayList<>();
        if (!this.handlesEnabled) {
            return list;
        }
        if (AppConfig.getInstance().getViewMode() == 2 || fieldData.getValueKind() == 100) {
            return list;
        }
        list.add(new PointF(this.posX + this.width, this.posY));
        return list;
    }
    
    @Override
    protected Paint createStrokePaint() {
        // Created once but recoloured on every call: blue when isVisibleTo accepts the unique id,
        // dark otherwise, always 3 density units wide.
        if (this.borderPaint == null) {
            (this.borderPaint = new Paint()).setAntiAlias(true);
            this.borderPaint.setStyle(Paint.Style.STROKE);
            this.borderPaint.setStrokeWidth(3.0f * AppConfig.getInstance().getDensity());
            this.borderPaint.setColor(Color.parseColor("#5392FF"));
        }
        if (this.isVisibleTo(this.fieldData.getUniqueIdValue())) {
            this.borderPaint.setStrokeWidth( 3.0F * AppConfig.getInstance().getDensity());
            this.borderPaint.setColor(Color.parseColor("#5392FF"));
        }
        else {
            this.borderPaint.setStrokeWidth(3.0f * AppConfig.getInstance().getDensity());
            this.borderPaint.setColor(Color.parseColor("#1F2126"));
        }
        return this.borderPaint;
    }
    
    @Override
    public RectF getBounds() {
        // The path is built lazily; if it stays null the result is an empty rect at the origin.
        if (this.path == null) {
            this.updatePath();
        }
        final RectF rectF = new RectF();
        if (this.path != null) {
            this.path.computeBounds(rectF, true);
        }
        if (this.getStrokeColor() != null) {
            // A negative inset grows the box: a 100 by 40 path with strokeWidth 2 gives 104 by 44.
            rectF.inset(-this.strokeWidth, -this.strokeWidth);
        }
        return rectF;
    }
    
    @Override
    protected Paint getBackgroundPaint() {
        // The blur mask is added only if this method creates the shared paint; if
        // getSignedFillPaint created it first, it has no blur.
        if (this.backgroundPaint == null) {
            (this.backgroundPaint = new Paint()).setAntiAlias(true);
            this.backgroundPaint.setStyle(Paint.Style.FILL);
            this.backgroundPaint.setMaskFilter(new BlurMaskFilter(10.0f, BlurMaskFilter.Blur.SOLID));
            this.backgroundPaint.setColor(this.blendAlpha(0.9f, AppConfig.getInstance().getDefaultColor()));
        }
        if (AppConfig.getInstance().isDisabled()) {
            // Disabled mode forces light grey; otherwise the field colour is applied at 90% alpha
            // on every call.
            this.backgroundPaint.setColor(Color.parseColor("#F0F2F5"));
        }
        else {
            final int lookupIndex = lookupIndex(this.fieldData.getUniqueIdValue());
            this.backgroundPaint.setColor(this.blendAlpha(0.9f, lookupIndex == -1 ? AppConfig.getInstance().getDefaultColor() : lookupIndex));
        }
        return this.backgroundPaint;
    }

    @Override
    public boolean isInteractive() {
        // The listed modes force false; any other mode defers to the superclass.
        return mode2 == 110 || mode2 == 140 || mode2 == 150 || mode2 == 130 || mode2 == 160 ? false : super.isInteractive();
    }


    /**
     * Grey text overrides the given colour when disabled; kind 90 text is left-aligned at the base
     * font size for the callers to fit, and other kinds are centred and sized here.
     */
    public TextPaint createTextPaint(final int color) {
        final TextPaint textPaint = new TextPaint();
        if (AppConfig.getInstance().isDisabled()) {
            textPaint.setColor(Color.parseColor("#BCC2CC"));
        }
        else {
            textPaint.setColor(color);
        }
        textPaint.setAntiAlias(true);

        if (this.fieldData.getValueKind() != 90) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            // Kinds other than 90 start at 30% of the height and drop by 2 until the content fits
            // the width. The size can go to zero or below, and the loop stops once the text
            // measures narrower than the field or the size is no longer positive.
            float textSize = this.height * 0.3f;
            textPaint.setTextSize(textSize);

            // A 40-high field starts at 12 and tries 10, 8 and so on until the content measures
            // narrower than the width.
            while (textSize > 0 && textPaint.measureText(getContent()) >= this.width) {
                textSize -= 2;
                textPaint.setTextSize(textSize);
            }

        }
        else {
            textPaint.setTextSize(getBaseFontSize());
            textPaint.setTextAlign(Paint.Align.LEFT);
        }
        return textPaint;
    }
    
    /**
     * Shares backgroundPaint with getBackgroundPaint and sets it to 20% alpha, so the same object
     * shows whichever colour was set last.
     */
    protected Paint getSignedFillPaint() {
        if (this.backgroundPaint == null) {
            (this.backgroundPaint = new Paint()).setAntiAlias(true);
            this.backgroundPaint.setStyle(Paint.Style.FILL);
            this.backgroundPaint.setColor(this.blendAlpha(0.9f, AppConfig.getInstance().getDefaultColor()));
        }
        if (AppConfig.getInstance().isDisabled()) {
            this.backgroundPaint.setColor(Color.parseColor("#F0F2F5"));
        }
        else {
            final int lookupIndex = lookupIndex(this.fieldData.getUniqueIdValue());
            this.backgroundPaint.setColor(this.blendAlpha(0.2f, lookupIndex == -1 ? AppConfig.getInstance().getDefaultColor() : lookupIndex));
        }
        return this.backgroundPaint;
    }
    
    /**
     * Only affects a border paint built after this call.
     */
    public void setFallbackColor(final int fallbackColor) {
        this.fallbackColor = fallbackColor;
    }
    
    public void setMode2(final int mode2) {
        this.mode2 = mode2;
    }
    
    @Override
    public void resizeByHandle(final float posX, final float posY) {
        if (this.dragPoint.x == this.posX && this.dragPoint.y == this.posY) {
            this.width = this.width + this.dragPoint.x - posX;
            this.height = this.height + this.dragPoint.y - posY;
            this.posX = posX;
            this.posY = posY;
        }
        else if (this.dragPoint.x == this.posX && this.dragPoint.y == this.posY + this.height) {
            this.width = this.width + this.dragPoint.x - posX;
            this.height = this.height - this.dragPoint.y + posY;
            this.posX = posX;
        }
        else if (this.dragPoint.x == this.posX + this.width && this.dragPoint.y == this.posY) {
            this.width = this.width - this.dragPoint.x + posX;
            this.height = this.height + this.dragPoint.y - posY;
            this.posY = posY;
        }
        else if (this.dragPoint.x == this.posX + this.width && this.dragPoint.y == this.posY + this.height) {
            this.width = this.width - this.dragPoint.x + posX;
            this.height = this.height - this.dragPoint.y + posY;
        }
        // Rebuilding the path keeps getBounds in step with the new size.
        this.updatePath();
        // After any matched drag the moved corner lands exactly on (posX, posY), so storing it
        // keeps the next call matching the same corner.
        this.dragPoint.x = posX;
        this.dragPoint.y = posY;
    }
    
    @Override
    public void drawShape(final Canvas canvas) {
        final RectF bounds = this.getBounds();
        if (this.fieldData.getValueKind() == 120) {
            this.drawStamp(canvas, bounds, false);
            return;
        }
        if (this.fieldData.getValueKind() == 100) {
            final int cornerRadius = (int)(1.0f * this.scale);
            canvas.drawRoundRect(bounds, (float)cornerRadius, (float)cornerRadius, this.getBackgroundPaint());
            final int padding = (int)(this.width * 0.33 / 2.0);
            // Flag bit 0x8000 selects the alternate image path.
            final Bitmap bitmap = BitmapFactory.decodeFile(((this.getFlags() & 0x8000) == 32768) ? AppConfig.getInstance().getAlternateImagePath() : AppConfig.getInstance().getImagePath());
            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect((int)(bounds.left + padding), (int)(bounds.top + padding), (int)(bounds.right - padding), (int)(bounds.bottom - padding)), new Paint());
            return;
        }
        final int cornerRadius = (int)(2.0f * this.scale);
        if (this.hasOptions()) {
            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(-1);
            canvas.drawRoundRect(bounds, (float)cornerRadius, (float)cornerRadius, paint);
        }
        final Paint cachedStrokePaint = this.strokePaint;
        // createBorderPaint replaces strokePaint, so the cached paint is put back right after the
        // draw.
        canvas.drawRoundRect(bounds, (float)cornerRadius, (float)cornerRadius, this.createBorderPaint());
        this.strokePaint = cachedStrokePaint;
        canvas.drawRoundRect(bounds, (float)cornerRadius, (float)cornerRadius, this.getBackgroundPaint());

        final TextPaint textPaint = this.createTextPaint(-1);

        if (this.fieldData.getValueKind() == 90) {
            canvas.save();
            final Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            // Counts the lines whose full height fits, with at least one; a height of 30 with
            // ascent -9.3 and descent 2.4 gives 2 lines.
            final int fittingLines = (int)(this.height / (fontMetrics.descent - fontMetrics.ascent));
            int maxLines;
            if (fittingLines < 1) {
                maxLines = 1;
            }
            else {
                maxLines = fittingLines;
            }
            final Pair<Boolean, SpannableString> label = this.buildLabel(-1, -1);
            final SpannableString second = label.second;
            TextPaint shrinkTextToFit;
            // Top-layer text is fitted by width only; other text is capped at getHeight2 when
            // buildLabel returned true, and shrunk to fit otherwise.
            if (this.isTopLayer()) {
                shrinkTextToFit = this.fitTextWidth(textPaint, second.toString());
            }
            else {
                if ((boolean)label.first) {
                    final TextPaint textPaint2 = textPaint;
                    if (textPaint2.getTextSize() >= this.getHeight2()) {
                        textPaint2.setTextSize(this.getHeight2());
                    }
                    shrinkTextToFit = textPaint2;
                }
                else {
                    shrinkTextToFit = this.shrinkTextToFit(textPaint, second.toString());
                }
            }
            StaticLayout build;
            // From API 23 the builder can end the text with an ellipsis and limit its lines; break
            // strategy 2 is Layout.BREAK_STRATEGY_BALANCED. The older constructor has neither
            // option, so its text can run past maxLines.
            if (Build.VERSION.SDK_INT >= 23) {
                build = StaticLayout.Builder.obtain(second, 0, second.length(), shrinkTextToFit, Math.round(this.width)).setAlignment(this.alignment).setLineSpacing(1.0f, 1.0f).setBreakStrategy(2).setEllipsize(TextUtils.TruncateAt.END).setEllipsizedWidth(Math.round(this.width)).setIncludePad(true).setMaxLines(maxLines).build();
            }
            else {
                build = new StaticLayout(second, shrinkTextToFit, Math.round(this.width), this.alignment, 1.0f, 0.0f, true);
            }
            // StaticLayout draws at the origin, so the canvas is moved to the box and the save and
            // restore undo that move.
            canvas.translate(bounds.left, bounds.top);
            build.draw(canvas);
            canvas.restore();
        }
        else {
            final String str = (this.isInteractive() ? "*" : "") + this.getContent();
            // Adding -(ascent + descent) / 2 to the centre puts the glyphs in the middle; with
            // ascent -10 and descent 3 the baseline sits 3.5 below the centre.
            canvas.drawText(str, bounds.left + (bounds.right - bounds.left) / 2.0f, bounds.top + (bounds.bottom - bounds.top) / 2.0f - (textPaint.ascent() + textPaint.descent()) / 2.0f, textPaint);
        }
    }
    
    @Override
    protected void drawHandles(final Canvas canvas) {
        // No handles are drawn in view mode 3; the handle bitmap is decoded again for each point.
        if (AppConfig.getInstance().getViewMode() == 3) {
            return;
        }

        List<PointF> points = getPoints();
        if (points != null) {
            for (PointF point1 : points) {
                Bitmap bitmap = BitmapFactory.decodeResource(AppConfig.getInstance().getResources(), R.drawable.resize_handler);
                canvas.drawBitmap(bitmap, point1.x - bitmap.getWidth() / 2, point1.y - bitmap.getHeight() / 2, new Paint());
            }
        }
    }

    @Override
    public void draw(final Canvas canvas) {
        final RectF bounds = this.getBounds();
        if (this.fieldData.getValueKind() == 120) {
            this.drawStamp(canvas, bounds, true);
        }
        else if (this.fieldData.getValueKind() == 100) {
            final int cornerRadius = (int)(1.0f * this.scale);
            final RectF bounds2 = this.getBounds();
            canvas.drawRoundRect(bounds2, (float)cornerRadius, (float)cornerRadius, this.getSignedFillPaint());
            canvas.drawRoundRect(this.getBounds(), (float)cornerRadius, (float)cornerRadius, this.getBorderPaint());
            final int padding = (int)(this.width * 0.33 / 2.0);
            final Bitmap bitmap = BitmapFactory.decodeFile((this.getFlags() & 0x8000) == 32768 ? AppConfig.getInstance().getAlternateImagePath() : AppConfig.getInstance().getImagePath());
            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect((int)(bounds.left + padding), (int)(bounds.top + padding), (int)(bounds.right - padding), (int)(bounds.bottom - padding)), new Paint());
        }
        else {
            final int cornerRadius = (int)(2.0f * this.scale);
            if (this.hasOptions()) {
                final Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setColor(-1);
                canvas.drawRoundRect(bounds, (float)cornerRadius, (float)cornerRadius, paint);
            }
            canvas.drawRoundRect(this.getBounds(), (float)cornerRadius, (float)cornerRadius, this.getBorderPaint());
            // In view mode 4 a top-layer field keeps only its border, with no fill or text.
            if (AppConfig.getInstance().getViewMode() != 4 || !this.isTopLayer()) {
                canvas.drawRoundRect(this.getBounds(), (float)cornerRadius, (float)cornerRadius, this.getSignedFillPaint());

                final TextPaint textPaint = this.createTextPaint(-16777216);
                if (this.fieldData.getValueKind() == 90) {
                    canvas.save();
                    final Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
                    int maxLines = (int)(this.height / (fontMetrics.descent - fontMetrics.ascent));
                    if (maxLines < 1) {
                        maxLines = 1;
                    }
                    // Black text, with #616161 as the second drop-down icon tint.
                    final Pair<Boolean, SpannableString> label = this.buildLabel(-16777216, Color.parseColor("#616161"));
                    SpannableString second = label.second;
                    if ((boolean)label.first) {
                        final TextPaint textPaint2 = textPaint;
                        if (textPaint2.getTextSize() >= this.getHeight2()) {
                            textPaint2.setTextSize(this.getHeight2());
                        }
                    }
                    else {
                        // The result is ignored because the paint is changed in place.
                        this.shrinkTextToFit(textPaint, second.toString());
                    }
                    StaticLayout build;
                    if (Build.VERSION.SDK_INT >= 23) {
                        build = StaticLayout.Builder.obtain(second, 0, second.length(), textPaint, Math.round(this.width)).setAlignment(this.alignment).setLineSpacing(1.0f, 1.0f).setEllipsize(TextUtils.TruncateAt.END).setEllipsizedWidth(Math.round(this.width)).setIncludePad(true).setMaxLines(maxLines).build();
                    }
                    else {
                        build = new StaticLayout(second, textPaint, Math.round(this.width), this.alignment, 1.0f, 0.0f, true);
                    }
                    canvas.translate(bounds.left, bounds.top);
                    build.draw(canvas);
                    canvas.restore();
                }
                else {
                    final String s = (this.isInteractive() ? "*" : "") + this.getContent();
                    canvas.drawText(s, bounds.left + (bounds.right - bounds.left) / 2.0f, bounds.top + (bounds.bottom - bounds.top) / 2.0f - (textPaint.ascent() + textPaint.descent()) / 2.0f, textPaint);
                }
            }
        }
        this.drawHandles(canvas);
    }

    /**
     * The value typed into the field.
     */
    public String getFieldValue() {
        return getText();
    }

    /**
     * The choices of a drop-down field, empty for other fields.
     */
    public String getDropDownText() {
        return getOptions();
    }

    /**
     * Forwards to setFontSizeValue.
     */
    public void setTextSize(float size) {
        setFontSizeValue(size);
    }
}
