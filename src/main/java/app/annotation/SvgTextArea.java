/*
 * Models a rectangular text box that draws itself on an Android Canvas and writes itself out as a
 * `<textArea>` markup element. Setters and `copyFrom` fill the geometry, font and form-field
 * state. `updatePath` turns that geometry into the element's rectangle path. `draw` paints a
 * rounded background and then calls `drawText`, which configures a shared `TextPaint` through
 * `initTextPaint` and lays the text out with `StaticLayout`. `toSvgElement` joins
 * `getStyleString`, `buildFieldAttributes` and `buildExtraAttributes` into one tag. `onPrepare`
 * builds a companion field stored in `filter`, and `moveBy` and `setScale` keep that companion in
 * step through `syncToFormField`.
 */
package app.annotation;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.Locale;
import java.util.Map;

import app.config.AppConfig;
import app.config.ElementType2;
import app.config.TextTagData;
import app.span.DropDownIconSpan;
import app.util.XmlEscaper;

/**
 * Keeps its own position, size and font state beside the inherited style and form-field
 * properties, and renders and serializes from that state.
 */
public class SvgTextArea extends SvgElement {
    /**
     * Top-left corner of the box; `updatePath`, `clampToBounds` and both draw paths read it, and
     * `setScale` multiplies it.
     */
    float posX;
    float posY;
    /**
     * Box size; `drawText` uses `width` as the wrap width and `height` for vertical centering and
     * for the line cap.
     */
    float width;
    float height;
    /**
     * Base font size; `setScale` multiplies it, and `initTextPaint` applies it through
     * `getFontSize`.
     */
    float fontSize;
    String fontFamily=null;
    String textAlign=null;
    String fontWeight=null;
    String fontStyle=null;
    String verticalAlign=null;
    /**
     * `text` is the value drawn on the canvas and written as the element body; `content` is the
     * placeholder written to the `placeholder` attribute and measured by `measureContentHeight`.
     */
    String text = "", content="";
    /**
     * Only "1" and "0" are recognised; any other value, null included, makes both `isSingleLineOn`
     * and `isSingleLineOff` false, so the singleline attribute is left out.
     */
    String singleLine;
    /**
     * Derived from `textAlign` by `setTextAlign`, but copied directly by `copyFrom`.
     */
    protected Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
    /**
     * When true, `drawText` centres the laid-out text vertically inside `height`.
     */
    private boolean vCentered = false;
    /**
     * Created once by `initTextPaint` and then reused; `drawText` changes its style and color on
     * every call.
     */
    protected TextPaint textPaint;
    /**
     * Built lazily by `getBackgroundPaint`, so it keeps the stroke width that was current when it
     * was first built.
     */
    protected Paint backgroundPaint;
    protected int cornerRadius=20;
    /**
     * Recomputed by each `initTextPaint` call; when true, `drawText` takes the outline branch.
     */
    protected boolean stroked;
    /**
     * `autoWidth` lets `drawText` widen the layout past `width`, `truncate` shortens outlined text
     * with "...", and `fixedHeight` blocks the widening; all three default to false here.
     */
    protected boolean autoWidth = false;
    protected boolean truncate = false;
    protected boolean fixedHeight = false;
    /**
     * Returned as it stands by `createStrokePaint`.
     */
    protected Paint borderPaint;

    /**
     * Keeps `getStyleString` from printing "null" for font properties that were never set.
     */
    private String nullToEmpty(String str) {
        return str == null ? "" : str;
    }

    /**
     * Leaves null as null rather than escaping it; used for extra attribute values and for
     * vertical-align.
     */
    private String escapeValue(String str) {
        return str == null ? null : XmlEscaper.escape(str);
    }

    /**
     * Writes each present form-field property as `name="value"` followed by a space, and returns
     * "" when none is set. The mapping is: `rawText` to options, `label` to dateFormat, `id` to
     * fieldName and `key` to fieldExportValue, each escaped. For example, options "A|B" with id
     * "f1" gives `options="A|B" fieldName="f1" `.
     */
    private String buildFieldAttributes() {
        StringBuffer stringBuffer = new StringBuffer();

        if (!TextUtils.isEmpty(rawText)) {
            stringBuffer.append("options=\""+ XmlEscaper.escape(rawText)+"\" ");
        }

        if (hasFieldFlags()) {
            stringBuffer.append("fieldFlags=\""+flags+"\" ");
        }

        if (!TextUtils.isEmpty(label)) {
            stringBuffer.append("dateFormat=\"");
            stringBuffer.append(XmlEscaper.escape(label));
            stringBuffer.append("\" ");
        }

        if(!TextUtils.isEmpty(id)){
            stringBuffer.append("fieldName=\""+XmlEscaper.escape(id)+"\" ");
        }

        if (!TextUtils.isEmpty(key)) {
            stringBuffer.append("fieldExportValue=\""+XmlEscaper.escape(key)+"\" ");
        }

        // The attribute is written only when `layer` is exactly 1, so its value is always 1.
        if (layer==1) {
            stringBuffer.append("fromPDFForm=\""+layer+"\" ");
        }

        return stringBuffer.toString();
    }

    /**
     * Does nothing until `onPrepare` has set `filter`. After that, it copies geometry, font size,
     * text and scale onto the companion so it follows this box.
     */
    private void syncToFormField() {
        if (this.filter != null) {
            SvgTextArea formField = this.filter;
            formField.setX(this.posX);
            formField.setY(this.posY);
            formField.setWidthValue(this.width);
            formField.setHeight(this.height);
            formField.setFontSizeValue(this.fontSize);
            formField.setText(this.text);
            formField.scale = this.scale;
        }
    }

    public boolean isBold() {
        // The check ignores case, so the lowercase "bold" written by `applyStyle` matches.
        return "Bold".equalsIgnoreCase(this.fontWeight);
    }

    @Override // app.annotation.SvgElement
    public void setId(String str) {
        this.id = str;
    }

    public boolean isSingleLineOff() {
        return "0".equals(this.singleLine);
    }

    public boolean isSingleLineOn() {
        return "1".equals(this.singleLine);
    }

    public boolean isItalic() {
        return "italic".equalsIgnoreCase(this.fontStyle);
    }

    /**
     * Needs both form-field status and non-empty options; `drawText` uses it to add the drop-down
     * icon span and to draw even when the text is empty.
     */
    public boolean hasOptions() {
        return isFormField() && !TextUtils.isEmpty(getOptions());
    }

    public boolean isNotMultiline() {
        // True only for a form field whose flags have the bit with value 4096 cleared; `drawText`
        // then caps the layout at one line.
        return isFormField() && (getFlags() & 4096) != 4096;
    }

    public boolean isRichText() {
        return false;
    }

    /**
     * Removes the keys that `toSvgElement` already writes, so they are not duplicated, then
     * serializes every remaining entry in the map's iteration order. The removal changes the
     * shared `attributes` map permanently. The first entry gets a leading space and every entry
     * gets a trailing space; for example {x:"1", data:"a"} becomes ` data="a" `.
     */
    public String buildExtraAttributes() {
        if (this.attributes != null && this.attributes.size() != 0) {
            this.attributes.remove("x");
            this.attributes.remove("y");
            this.attributes.remove("width");
            this.attributes.remove("height");
            this.attributes.remove("placeholder");
            this.attributes.remove("formExportValue");
            this.attributes.remove("options");
            this.attributes.remove("fieldExportValue");
            this.attributes.remove("fieldFlags");
            this.attributes.remove("fieldName");
            this.attributes.remove("fromPDFForm");
            this.attributes.remove("singleline");
            this.attributes.remove("autoFill");
            this.attributes.remove("dateFormat");
            if (this.attributes.size() == 0) {
                return "";
            }
            Boolean first = Boolean.TRUE;
            StringBuffer stringBuffer = new StringBuffer();
            for (Map.Entry<String, String> entry : this.attributes.entrySet()) {
                String key = entry.getKey();
                String value = escapeValue(entry.getValue());
                if (first.booleanValue()) {
                    first = Boolean.FALSE;
                    stringBuffer.append(String.format(Locale.US, " %s=\"%s\" ", key, value));
                } else {
                    stringBuffer.append(String.format(Locale.US, "%s=\"%s\" ", key, value));
                }
            }
            return stringBuffer.toString();
        }
        return "";
    }

    @Override // app.annotation.SvgElement
    public Integer getFillColor() {
        // Falls back to a fixed default color when no fill is set, so `drawText` and
        // `getStyleString` can unbox the result without a null check.
        return super.getFillColor() == null ? -16777216 : super.getFillColor();
    }

    /**
     * null and "start" map to normal alignment, "center" to centre, and "right" or "end"
     * (case-insensitive for "end" only) to opposite. Any other string, such as "left", is stored
     * in `textAlign` but leaves the previous `alignment` unchanged.
     */
    public void setTextAlign(String str) {
        this.textAlign = str;
        if (str == null) {
            this.alignment = Layout.Alignment.ALIGN_NORMAL;
        } else if (str.equals("start")) {
            this.alignment = Layout.Alignment.ALIGN_NORMAL;
        } else if (this.textAlign.equals("center")) {
            this.alignment = Layout.Alignment.ALIGN_CENTER;
        } else if (this.textAlign.equals("right")) {
            this.alignment = Layout.Alignment.ALIGN_OPPOSITE;
        } else if (this.textAlign.equalsIgnoreCase("end")) {
            this.alignment = Layout.Alignment.ALIGN_OPPOSITE;
        }
    }

    @Override // app.annotation.SvgElement
    public String getId() {
        return this.id;
    }

    public void setText(String str) {
        this.text = str;
    }

    public void setFontStyle(String str) {
        this.fontStyle = str;
    }

    @Override // app.annotation.SvgElement
    public String getName() {
        // Turns a null or empty inherited name into "", because `toSvgElement` escapes this value
        // as the id attribute.
        if (TextUtils.isEmpty(super.getName())) {
            return "";
        }
        return super.getName();
    }

    public void setFontWeight(String str) {
        this.fontWeight = str;
    }

    public void setFontFamily(String str) {
        this.fontFamily = str;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setOptions(String options) {
        // Options live in the inherited `rawText` field, which `getOptions` and
        // `buildFieldAttributes` both read.
        this.rawText = options;
    }

    @Override // app.annotation.SvgElement
    public ElementType2 getShapeType() {
        return ElementType2.Text;
    }

    @Override // app.annotation.SvgElement
    public String getStyleString() {
        // Stroke is written as "none" when the width is 0 or less or the color is null or
        // `Integer.MIN_VALUE`. Opacity is alpha/255 with six decimals, so alpha 128 gives
        // 0.501961. Font size is cut to an int, so 12.7 becomes 12; form fields use `getFontSize`
        // and others use `getBaseFontSize`. `Locale.US` keeps a dot as the decimal separator.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(String.format(Locale.US, "style=\"fill:%s;stroke:%s;stroke-width:%s;stroke-opacity:%f;font-family:%s;font-weight:%s;font-style:%s;font-size:%d;vertical-align:%s;text-align:%s\"", SvgElement.Style.toRgbString(getFillColor()), (getStrokeWidth() <= 0.0f || getStrokeColor() == null || getStrokeColor().intValue() == Integer.MIN_VALUE) ? "none" : SvgElement.Style.toRgbString(getStrokeColor()), getStrokeWidth() + "px", Float.valueOf(getAlphaValue().intValue() / 255.0f), XmlEscaper.escape(nullToEmpty(getFontFamily())), XmlEscaper.escape(nullToEmpty(getFontWeight())), XmlEscaper.escape(nullToEmpty(getFontStyle())), Integer.valueOf((int) (isFormField() ? getFontSize() : getBaseFontSize())), escapeValue(getVerticalAlign()), XmlEscaper.escape(nullToEmpty(getTextAlign()))));
        return stringBuffer.toString();
    }

    public void setScaleValue(float scale) {
        this.scale = scale;
    }

    @Override // app.annotation.SvgElement
    public String toSvgElement() {
        StringBuffer stringBuffer = new StringBuffer();
        // The id attribute carries `getName()`, not `getId()`. Height is rounded to two decimals
        // before formatting, so 10.456 becomes round(1045.6)/100 = 10.46 and is written as
        // "10.460000".
        stringBuffer.append(String.format(Locale.US, "<textArea id=\"%s\" x=\"%f\" y=\"%f\" width=\"%f\" height=\"%f\" placeholder=\"%s\" ", XmlEscaper.escape(getName()), Float.valueOf(this.posX), Float.valueOf(this.posY), Float.valueOf(this.width), Float.valueOf(Math.round(this.height * 100.0f) / 100.0f), XmlEscaper.escape(getContent())));
        // singleline is written only for elements that are not form fields, whose value kind is
        // 90, and whose `singleLine` is "0" or "1".
        if ((isSingleLineOn() || isSingleLineOff()) && !isFormField() && getValueKind() == 90) {
            stringBuffer.append(" ");
            stringBuffer.append("singleline=\"" + this.singleLine + "\" ");
        }
        if (hasAutoFill()) {
            stringBuffer.append("autoFill=\"");
            stringBuffer.append(XmlEscaper.escape(String.valueOf(getAutoFill())));
            stringBuffer.append("\" ");
        }
        stringBuffer.append(getStyleString());
        String buildFieldAttributes = buildFieldAttributes();
        if (!TextUtils.isEmpty(buildFieldAttributes)) {
            stringBuffer.append(" ");
            stringBuffer.append(buildFieldAttributes);
        }
        // Runs after the field attributes have been built. Because it strips the shared map,
        // calling `toSvgElement` again gives the same output.
        String buildExtraAttributes = buildExtraAttributes();
        if (buildExtraAttributes.length() > 0) {
            stringBuffer.append(" ");
            stringBuffer.append(buildExtraAttributes);
        }
        stringBuffer.append(">");
        // The body is the escaped text; empty text leaves the body empty.
        String text = getText();
        if (!TextUtils.isEmpty(text)) {
            stringBuffer.append(XmlEscaper.escape(text));
        }
        stringBuffer.append("</textArea>");
        return stringBuffer.toString();
    }

    public void setSingleLine(String str) {
        this.singleLine = str;
    }

    public void setVerticalAlignValue(String str) {
        this.verticalAlign = str;
    }

    public void setCentered(boolean centered) {
        this.vCentered = centered;
    }

    @Override // app.annotation.SvgElement
    public void moveBy(float deltaX, float deltaY) {
        // Moves the box, rebuilds the path so it matches the new position, and then moves the
        // companion field as well.
        this.posX += deltaX;
        this.posY += deltaY;
        updatePath();
        syncToFormField();
    }

    public void setFontSizeValue(float fontSize) {
        this.fontSize = fontSize;
    }

    public void setWidthValue(float width) {
        this.width = width;
    }

    public void setX(float x) {
        this.posX = x;
    }

    @Override // app.annotation.SvgElement
    protected Paint createStrokePaint() {
        return this.borderPaint;
    }

    public void setY(float y) {
        this.posY = y;
    }

    /**
     * Pulls the box inside the page bounds. Left and top are checked first, then right and bottom,
     * so a box larger than the bounds ends up aligned to the right or bottom edge. For example,
     * with bounds 0..100, width 120 and posX 10, the result is posX = 100 - 120 = -20. The path is
     * left as it was; `updatePath` rebuilds it.
     */
    public void clampToBounds() {
        RectF bounds = AppConfig.getInstance().getPageBounds();
        float f = this.posX;
        float f2 = bounds.left;
        if (f < f2) {
            this.posX = f2;
        }
        float f3 = this.posY;
        float f4 = bounds.top;
        if (f3 < f4) {
            this.posY = f4;
        }
        float f5 = this.posX;
        float f6 = this.width;
        float f7 = bounds.right;
        if (f6 + f5 > f7) {
            this.posX = f7 - f6;
        }
        float f8 = this.posY;
        float f9 = this.height;
        float f10 = bounds.bottom;
        if (f9 + f8 > f10) {
            this.posY = f10 - f9;
        }
    }

    /**
     * Each conversion creates a new instance and fills it from this box through `copyFrom`; this
     * box is left unchanged.
     */
    public MediumTextAnnotation toMediumTextAnnotation() {
        MediumTextAnnotation mediumTextAnnotation = new MediumTextAnnotation();
        mediumTextAnnotation.copyFrom(this);
        return mediumTextAnnotation;
    }

    /**
     * The inverse of `toStyle`. A stroke color of `Integer.MIN_VALUE` is stored as null, meaning
     * no stroke. Bold and italic become the strings that `isBold` and `isItalic` test. Alignment
     * goes through `setTextAlign`, so the layout alignment is updated too.
     */
    public void applyStyle(TextTagData textTagData) {
        setFillColor(textTagData.fillColor);
        if (textTagData.strokeColor == null || textTagData.strokeColor.intValue() == Integer.MIN_VALUE) {
            setStrokeColor(null);
        } else {
            setStrokeColor(textTagData.strokeColor);
        }
        setFontWeight(textTagData.bold ? "bold" : "normal");
        setFontStyle(textTagData.italic ? "italic" : "normal");
        setFontSizeValue(textTagData.fontSize);
        setFontFamily(textTagData.fontFamily);
        setTextAlign(textTagData.textAlign);
        setStrokeWidth(textTagData.strokeWidth);
    }

    public CenteredTextAnnotation toCenteredTextAnnotation() {
        CenteredTextAnnotation centeredTextAnnotation = new CenteredTextAnnotation();
        centeredTextAnnotation.copyFrom(this);
        return centeredTextAnnotation;
    }

    public LongTextAnnotation toLongTextAnnotation() {
        LongTextAnnotation longTextAnnotation = new LongTextAnnotation();
        longTextAnnotation.copyFrom(this);
        return longTextAnnotation;
    }

    @Override // app.annotation.SvgElement
    public SvgElement.Kind getType() {
        return SvgElement.Kind.svgText;
    }

    public DateField toDateField() {
        DateField dateField = new DateField();
        dateField.copyFrom(this);
        return dateField;
    }

    /**
     * Calls `initTextPaint` every time, so the measurement uses the current font. It wraps the
     * placeholder at `width` cut to an int, with font padding included, and returns 0 for empty
     * content.
     */
    public int measureContentHeight() {
        if (!TextUtils.isEmpty(this.content)) {
            initTextPaint();
            return new StaticLayout(this.content, this.textPaint, (int) this.width, this.alignment, 1.0f, 0.0f, true).getHeight();
        }
        return 0;
    }

    public SignatureFieldElement toSignatureFieldElement() {
        SignatureFieldElement signatureFieldElement = new SignatureFieldElement();
        signatureFieldElement.copyFrom(this);
        // Sets the font size again after `copyFrom`, so the new element carries this box's size
        // whatever its own copy step does.
        signatureFieldElement.setFontSizeValue(this.fontSize);
        return signatureFieldElement;
    }

    /**
     * Measures the drawn text the same way as `measureContentHeight`. It configures the paint only
     * when none exists yet, so font changes made since the last `initTextPaint` call are not
     * reflected.
     */
    public int measureTextHeight() {
        if (!TextUtils.isEmpty(getText())) {
            if (this.textPaint == null) {
                initTextPaint();
            }
            return new StaticLayout(getText(), this.textPaint, (int) this.width, this.alignment, 1.0f, 0.0f, true).getHeight();
        }
        return 0;
    }

    public ShortTextAnnotation toShortTextAnnotation() {
        ShortTextAnnotation shortTextAnnotation = new ShortTextAnnotation();
        shortTextAnnotation.copyFrom(this);
        return shortTextAnnotation;
    }

    public ExtraLongTextAnnotation toExtraLongTextAnnotation() {
        ExtraLongTextAnnotation extraLongTextAnnotation = new ExtraLongTextAnnotation();
        extraLongTextAnnotation.copyFrom(this);
        return extraLongTextAnnotation;
    }

    /**
     * Refreshes the paint and then returns early when the element is not renderable, when width is
     * 0 or less, when there is neither text nor options, or when the path is empty. Otherwise it
     * draws either an outlined layout or a filled one.
     */
    public void drawText(Canvas canvas, boolean isMe) {
        initTextPaint();
        if (!isRenderable()) {
            return;
        }
        if (this.width <= 0.0f) {
            return;
        }
        if (!TextUtils.isEmpty(getText()) || hasOptions()) {
            if (this.path == null) {
                updatePath();
            }
            if (this.path.isEmpty()) {
                return;
            }
            Rect rect = new Rect();
            this.textPaint.getTextBounds(getText(), 0, getText().length(), rect);
            // Width of the full text on a single line, used for widening and for truncation.
            float measureText = this.textPaint.measureText(getText());
            float f = this.width;
            float f2 = this.posY;
            // For example, with width 100 and a measured width of 140, the layout width becomes
            // 145.
            if (this.autoWidth && measureText > f && !this.fixedHeight) {
                f = 5.0f + measureText;
            }
            String text = getText();
            if (this.stroked) {
                // Removes one character at a time from the original text, appends "...", and
                // measures again until the result fits. If nothing fits, the loop stops at length
                // 0 with plain "...".
                if (this.truncate && measureText > f) {
                    int length = text.length();
                    while (measureText > f && length > 0) {
                        length--;
                        StringBuilder sb = new StringBuilder();
                        sb.append(getText().substring(0, length));
                        sb.append("...");
                        text = sb.toString();
                        measureText = this.textPaint.measureText(text);
                    }
                }
                // `stroked` is only true when the stroke color is non-null, so unboxing it here is
                // covered.
                this.textPaint.setStyle(Paint.Style.STROKE);
                this.textPaint.setStrokeWidth(getStrokeWidth());
                this.textPaint.setColor(getStrokeColor().intValue());
                StaticLayout staticLayout = new StaticLayout(text, this.textPaint, Math.round(f), this.alignment, 1.0f, 0.0f, false);
                canvas.save();
                // Centering offset is posY + (height - layoutHeight)/2; a height of 50 with a
                // layout of 20 starts the text at posY + 15, and a taller layout gives a negative
                // offset.
                float f3 = (this.vCentered || this.autoWidth) ? this.posY + (this.height - staticLayout.getHeight()) / 2.0f : f2;
                canvas.translate(this.posX, f3);
                staticLayout.draw(canvas);
                canvas.restore();
                return;
            }
            canvas.save();
            // Resets the style to FILL because the shared paint may still be set to STROKE from an
            // earlier outlined draw.
            this.textPaint.setStyle(Paint.Style.FILL);
            this.textPaint.setColor(getFillColor().intValue());
            StaticLayout build;
            if (Build.VERSION.SDK_INT >= 23) {
                CharSequence sequence;
                if (hasOptions()) {
                    // Two spaces give the span characters to cover when the field is empty, so the
                    // drop-down icon still shows.
                    if (TextUtils.isEmpty(text)) {
                        text = "  ";
                    }
                    SpannableString spannableString = new SpannableString(text);
                    sequence = spannableString;
                    spannableString.setSpan(new DropDownIconSpan(this.textPaint.getColor(), 3, this.width, this.height, Color.parseColor("#616161")), 0, text.length(), 33);
                } else {
                    sequence = text;
                }
                // Without `autoWidth`, the layout is 9 units wider than the box; with `autoWidth`,
                // it uses the possibly widened width.
                StaticLayout.Builder builder = StaticLayout.Builder.obtain(sequence, 0, text.length(), this.textPaint, this.autoWidth ? Math.round(f) : Math.round(this.width) + 9).setAlignment(this.alignment).setLineSpacing(1.0f, 1.0f).setIncludePad(true);
                if (isFormField() || (this.fixedHeight && this.autoWidth)) {
                    // number of whole lines that fit into the box, at least one
                    float lineHeight = this.textPaint.getFontMetrics().descent - this.textPaint.getFontMetrics().ascent;
                    int lines = (int) (this.height / lineHeight);
                    int maxLines = lines < 1 ? 1 : lines;
                    // `maxLines` applies only to multiline boxes without `autoWidth`; otherwise
                    // one line is drawn. For example, a height of 50 with a line height of 14
                    // allows 3 lines. The ellipsis is measured against the box width.
                    builder.setEllipsize(TextUtils.TruncateAt.END).setEllipsizedWidth(Math.round(this.width)).setMaxLines((!isNotMultiline() && !this.autoWidth) ? maxLines : 1);
                }
                build = builder.build();
            } else {
                // Older platforms get no drop-down span and no line cap, only plain wrapping.
                build = new StaticLayout(text, this.textPaint, Math.round(f) + 9, this.alignment, 1.0f, 0.0f, true);
            }
            // Uses the same vertical centering rule as the outlined branch.
            canvas.translate(this.posX, (this.vCentered || this.autoWidth) ? this.posY + (this.height - build.getHeight()) / 2.0f : f2);
            build.draw(canvas);
            canvas.restore();
        }
    }

    public void drawBackground(Canvas canvas) {
        // Rebuilds the path before drawing, whereas `draw` uses the bounds as they stand.
        updatePath();
        canvas.drawRoundRect(getBounds(), this.cornerRadius, this.cornerRadius, getBackgroundPaint());
    }

    /**
     * Hook for the paint and style font size; here it equals the base size.
     */
    protected float getFontSize() {
        return getBaseFontSize();
    }

    public String getTextAlign() {
        return this.textAlign;
    }

    public String getText() {
        return this.text;
    }

    /**
     * Built once with a fixed color and alpha forced to 64; the stroke width is captured at
     * creation and does not change afterwards.
     */
    protected Paint getBackgroundPaint() {
        if (this.backgroundPaint == null) {
            Paint paint = new Paint();
            this.backgroundPaint = paint;
            paint.setAntiAlias(true);
            this.backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            this.backgroundPaint.setStrokeWidth(getStrokeWidth());
            this.backgroundPaint.setColor(-7829368);
            this.backgroundPaint.setAlpha(64);
        }
        return this.backgroundPaint;
    }

    public String getFontStyle() {
        return this.fontStyle;
    }

    public String getFontWeight() {
        return this.fontWeight;
    }

    @Override // app.annotation.SvgElement
    public boolean isSelectable() {
        // Only boxes with non-empty text can be selected.
        return !TextUtils.isEmpty(this.text);
    }

    public String getFontFamily() {
        return this.fontFamily;
    }

    public float getHeight2() {
        return this.height;
    }

    /**
     * Casts the argument, so any element that is not an `SvgTextArea` throws `ClassCastException`.
     * Form-field properties are copied along with geometry and font. Paints, flags such as
     * `stroked` and the companion are not copied; the text paint is rebuilt lazily.
     */
    @Override // app.annotation.SvgElement
    public void copyFrom(SvgElement svgElement) {
        super.copyFrom(svgElement);
        SvgTextArea svgTextArea = (SvgTextArea) svgElement;
        this.posX = svgTextArea.posX;
        this.posY = svgTextArea.posY;
        this.width = svgTextArea.width;
        this.height = svgTextArea.height;
        this.fontFamily = svgTextArea.fontFamily;
        this.textAlign = svgTextArea.textAlign;
        this.alignment = svgTextArea.alignment;
        this.fontWeight = svgTextArea.fontWeight;
        this.fontStyle = svgTextArea.fontStyle;
        this.fontSize = svgTextArea.fontSize;
        this.text = svgTextArea.text;
        this.content = svgTextArea.content;
        this.vCentered = svgTextArea.vCentered;
        this.verticalAlign = svgTextArea.verticalAlign;
        this.mode = svgTextArea.mode;
        this.label = svgTextArea.label;
        this.flags = svgTextArea.flags;
        this.locked2 = svgTextArea.locked2;
        this.description = svgTextArea.description;
        this.id = svgTextArea.id;
        this.rawText = svgTextArea.rawText;
        this.key = svgTextArea.key;
        this.layer = svgTextArea.layer;
        this.singleLine = svgTextArea.singleLine;
    }

    public String getContent() {
        return this.content;
    }

    public String getOptions() {
        return this.rawText;
    }

    @Override // app.annotation.SvgElement
    public void drawShape(Canvas canvas) {
        drawText(canvas, false);
    }

    @Override // app.annotation.SvgElement
    public void setScale(float scale) {
        // The factor is relative: scaling twice by 2 makes posX 10 become 40. The path and the
        // companion are refreshed afterwards.
        super.setScale(scale);
        this.posX *= scale;
        this.posY *= scale;
        this.width *= scale;
        this.height *= scale;
        this.fontSize *= scale;
        updatePath();
        syncToFormField();
    }

    /**
     * Reports a null `textAlign` as "center", although the layout treats null as normal alignment.
     */
    public TextTagData toStyle() {
        TextTagData textTagData = new TextTagData();
        textTagData.fillColor = getFillColor();
        textTagData.strokeColor = getStrokeColor();
        textTagData.bold = isBold();
        textTagData.italic = isItalic();
        textTagData.fontFamily = this.fontFamily;
        textTagData.fontSize = getBaseFontSize();
        String str = this.textAlign;
        if (str == null) {
            str = "center";
        }
        textTagData.textAlign = str;
        textTagData.strokeWidth = getStrokeWidth();
        return textTagData;
    }

    public Typeface getTypeface() {
        // Builds the typeface from the current style data, with bold and italic taken from the
        // font strings.
        return toStyle().createTypeface();
    }

    @Override // app.annotation.SvgElement
    public void draw(Canvas canvas) {
        // Draws the rounded background first so the text is painted on top of it.
        canvas.drawRoundRect(getBounds(), this.cornerRadius, this.cornerRadius, getBackgroundPaint());

        drawText(canvas, true);
    }

    public String getVerticalAlign() {
        return this.verticalAlign;
    }

    public float getBaseFontSize() {
        return this.fontSize;
    }

    @Override // app.annotation.SvgElement
    public void updatePath() {
        // Reuses the existing `Path` by rewinding it instead of allocating a new one, then
        // publishes it through `setPath`.
        if (this.path == null) {
            this.path = new Path();
        } else {
            this.path.rewind();
        }
        Path path = this.path;
        float f = this.posX;
        float f2 = this.posY;
        path.addRect(f, f2, f + this.width, f2 + this.height, Path.Direction.CCW);
        setPath(this.path);
    }

    public float getWidth() {
        return this.width;
    }

    @Override // app.annotation.SvgElement
    public void onPrepare() {
        // Builds a companion field that mirrors this box's geometry and field properties, with
        // start alignment, no stroke, a fixed fill and no vertical centering. Value kind 90 uses
        // this box's content, or the configured text placeholder when it is empty. The other
        // listed kinds use their own configured placeholder with middle vertical alignment.
        // Unlisted kinds get no placeholder. Each call replaces `filter`.
        SignatureField signatureField = new SignatureField(this);
        signatureField.setCentered(false);
        signatureField.setFontSizeValue(this.fontSize);
        signatureField.setUniqueId(getUniqueIdValue());
        signatureField.setName(getName());
        signatureField.setX(this.posX);
        signatureField.setY(this.posY);
        signatureField.setText(this.text);
        signatureField.setWidthValue(this.width);
        signatureField.setHeight(this.height);
        signatureField.setTextAlign("start");
        signatureField.updatePath();
        signatureField.setFillColor(Color.parseColor("#646466"));
        signatureField.setStrokeWidth(0.0f);
        signatureField.setOptions(this.rawText);
        signatureField.setId(this.id);
        signatureField.setFlags(this.flags);
        signatureField.setLabel(this.label);
        signatureField.setMode(this.mode);
        signatureField.setLocked(this.locked2);
        signatureField.setKey(this.key);
        signatureField.setLayer(this.layer);
        signatureField.setSingleLine(this.singleLine);
        signatureField.scale = this.scale;
        signatureField.setDraft(getDraft());
        signatureField.setMode2(getValueKind());
        switch(getValueKind()) {
            case 80:
                signatureField.setContent(AppConfig.getInstance().getKind80Placeholder());
                signatureField.setVerticalAlignValue("middle");
                break;
            case 90:
                String content = getContent();
                if (TextUtils.isEmpty(content)) {
                    content = AppConfig.getInstance().getTextPlaceholder();
                }
                signatureField.setContent(content);
                break;
            case 110:
                signatureField.setContent(AppConfig.getInstance().getKind110Placeholder());
                signatureField.setVerticalAlignValue("middle");
                break;
            case 130:
                signatureField.setContent(AppConfig.getInstance().getKind130Placeholder());
                signatureField.setVerticalAlignValue("middle");
                break;
            case 140:
                signatureField.setContent(AppConfig.getInstance().getKind140Placeholder());
                signatureField.setVerticalAlignValue("middle");
                break;
            case 150:
                signatureField.setContent(AppConfig.getInstance().getKind150Placeholder());
                signatureField.setVerticalAlignValue("middle");
                break;
            case 160:
                signatureField.setContent(AppConfig.getInstance().getKind160Placeholder());
                signatureField.setVerticalAlignValue("middle");
                break;
        }
        this.filter = signatureField;
    }

    public float getX() {
        return this.posX;
    }

    public float getY() {
        return this.posY;
    }

    /**
     * Creates the paint once but reconfigures it on every call. `stroked` is reset and set again
     * only when there is a stroke color and a positive width. The text color is the fill color,
     * falling back to the stroke color. With a named family, bold and italic are also faked
     * through fake bold and a -0.25 skew on top of the typeface style; the default family uses the
     * typeface style alone.
     */
    protected void initTextPaint() {
        if (this.textPaint == null) {
            this.textPaint = new TextPaint();
        }
        int i = (isBold() && isItalic()) ? Typeface.BOLD_ITALIC : isBold() ? Typeface.BOLD : isItalic() ? Typeface.ITALIC : Typeface.NORMAL;
        this.stroked = false;
        Integer fillColor = getFillColor();
        if (fillColor == null) {
            fillColor = getStrokeColor();
        }
        if (fillColor != null) {
            this.textPaint.setColor(fillColor.intValue());
        }
        if (getStrokeColor() != null && getStrokeWidth() > 0.0f) {
            this.stroked = true;
        }
        String str = this.fontFamily;
        if (str != null && !str.equals("")) {
            Typeface create = Typeface.create(this.fontFamily, i);
            this.textPaint.setTypeface(create);
            this.textPaint.setFakeBoldText(isBold());
            this.textPaint.setTextSkewX(isItalic() ? -0.25f : 0.0f);
        } else {
            this.textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, i));
        }
        this.textPaint.setDither(true);
        this.textPaint.setAntiAlias(true);
        this.textPaint.setTextSize(getFontSize());
    }

    @Override
    public String getValue() {
        return getText();
    }
}
