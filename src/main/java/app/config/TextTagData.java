/*
 * Serializable text style of one text element, with public fields set directly. createTypeface
 * turns the bold and italic flags, or the CSS-style fontWeight and fontStyle strings, into a
 * Typeface style in the given family.
 */
package app.config;

import android.graphics.Typeface;

import java.io.Serializable;

/**
 * Text style of an annotation text element or text tool: colours, font and alignment.
 */
public class TextTagData implements Serializable {

    public String text;

    public Integer fillColor;

    public Integer strokeColor;

    public float strokeWidth;

    public int color;

    public int textColor;

    public float size;

    public float fontSize;

    public String fontFamily;

    public String fontWeight;

    public String fontStyle;

    public String textDecoration;

    public String textAlign;

    public float lineHeight;

    public boolean bold;

    public boolean italic;

    public Typeface createTypeface() {
        int style = Typeface.NORMAL;
        // Flag or string counts alike: bold true with fontStyle "italic" gives BOLD_ITALIC. A null
        // family falls back to "sans-serif".
        if ((bold || "bold".equals(fontWeight)) && (italic || "italic".equals(fontStyle))) {
            style = Typeface.BOLD_ITALIC;
        } else if (bold || "bold".equals(fontWeight)) {
            style = Typeface.BOLD;
        } else if (italic || "italic".equals(fontStyle)) {
            style = Typeface.ITALIC;
        }
        return Typeface.create(fontFamily == null ? "sans-serif" : fontFamily, style);
    }
}
