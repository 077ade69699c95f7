/*
 * Shows a date as text in a form field and saves it as a JSON draft. The date pattern comes from
 * getDatePattern, and buildDateFormat turns it into a strict SimpleDateFormat. toSvgString writes
 * the text, the pattern and the current user id as the draft. getDraftValue reads that draft back
 * and reformats the date from the saved pattern into the current one. autoSizeField and
 * getBaseFontSize fit the text to the page and to the field height.
 */
package app.annotation;

import android.graphics.RectF;
import android.text.format.DateFormat;

import app.binder.MyProfileInteractorImpl;
import app.collab.MepCoreManager;
import app.util.StringUtils;

import com.belrazo.util.Log;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import app.config.AppConfig;

/**
 * The date input field class
 *
 */
public class DateField extends SignatureFieldElement {

    /**
     * Minimum base size is 10 by 10, with text centred both ways; in mode 4 the height is fixed.
     */
    public DateField() {
        super();
        minWidthBase = 10f;
        minHeightBase = 10f;
        setVerticalAlignValue("middle");
        setTextAlign("center");
        if (AppConfig.getInstance().getMode() == 4)
            fixedHeight = true;
    }

    /**
     * Converts the pattern to SimpleDateFormat syntax: "ll" becomes "MMM dd, yyyy", "DD" becomes
     * "dd" unless a "DDD" run is present, and every "Y" is lowercased, so "DD/MM/YYYY" becomes
     * "dd/MM/yyyy". Strict parsing rejects dates such as 31/02. Returns null when the pattern is
     * invalid, so callers must check for null.
     */
    private SimpleDateFormat buildDateFormat() {
        SimpleDateFormat dateFormat = null;
        try {
            String datePattern = getDatePattern();
            if (datePattern.equals("ll")) {
                datePattern = "MMM dd, yyyy";
            } else if (datePattern.contains("DD") && !datePattern.contains("DDD")) {
                datePattern = datePattern.replace("DD", "dd");
            }
            datePattern = datePattern.replaceAll("Y", "y");
            dateFormat = new SimpleDateFormat(datePattern, Locale.getDefault());
            dateFormat.setLenient(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dateFormat;
    }

    private String getDatePattern() {
        // The field's own pattern comes first, then the org's sign date format, then the best pattern for
        // the locale, then "dd/MM/yyyy".
        String datePattern = label;

        if (StringUtils.isEmpty(datePattern)) {
            datePattern = MepCoreManager.getInstance().getUserManager().getGroup().getSignDateFormat();
        }

        if (StringUtils.isEmpty(datePattern)) {
            datePattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "yyyy.MM.dd");
            if (StringUtils.isEmpty(datePattern))
                // default use dd/MM/yyyy
                datePattern = "dd/MM/yyyy";
        }

        return datePattern;
    }

    @Override
    public int getValueKind() {
        return 80;
    }

    @Override
    public String getDraftValue() {
        // A missing draft gives an empty value.
        if (StringUtils.isEmpty(getDraft()))
            return "";
        try {
            JSONObject jsonObject = new JSONObject(getDraft());
            // Except in mode 1, a draft saved under a different user id is ignored.
            if (!(AppConfig.getInstance().getMode() == 1) && !MyProfileInteractorImpl.getInstance().getPermissions().getUserId().equals(jsonObject.optString("userId")))
                return "";
            String text = jsonObject.optString("value");
            String dateFormat = jsonObject.optString("dateFormat");
            // The parse uses a ParsePosition, so a failure gives null rather than an exception. In
            // that case, or when buildDateFormat returns null, the raw stored text is returned
            // unchanged.
            if (!StringUtils.isEmpty(dateFormat)) {
                SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.getDefault());
                Date date = format.parse(text, new ParsePosition(0));
                java.text.DateFormat currentFormat = buildDateFormat();
                if (currentFormat != null && date != null) {
                    text = currentFormat.format(date);
                }
            }
            return text;
        } catch (Exception e) {
            // Malformed JSON also ends in an empty value.
            Log.e("getDraftValue", "getDraftValue failed");
        }
        return "";
    }

    @Override
    public boolean isSelected() {
        if (isPreviewMode())
            return true;
        return super.isSelected();
    }

    @Override
    public void autoSizeField() {
        initTextPaint();
        int cacheWidth = (int) textPaint.measureText(getText() + " A");
        RectF tmpRect = AppConfig.getInstance().getPageBounds();
        if (posX + cacheWidth > tmpRect.right) {
            float autoWidth = (int) (tmpRect.right - posX);
            setWidthValue(autoWidth);
            setFontSizeValue(fontSize * autoWidth / cacheWidth);
            return;
        } else {
            if (cacheWidth > width)
                setWidthValue(cacheWidth);
        }
    }

    @Override
    public boolean isMultiSelectable() {
        return !isPreviewMode();
    }

    @Override
    void updateAutoSize() {
        autoWidth = true;
    }

    @Override
    public String toSvgString() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("value", text);
            jsonObject.put("dateFormat", getDatePattern());
            jsonObject.put("userId", MyProfileInteractorImpl.getInstance().getPermissions().getUserId());
            String draftValue = jsonObject.toString();

            // keep the generated value as the current draft
            setDraft(draftValue);
            return draftValue;
        } catch (Exception e) {
            Log.e("draftValueGenerate", "draftValueGenerate error");
        }

        return "";
    }

    @Override
    protected boolean allowsMultiLine() {
        return false;
    }

    @Override
    public String getVerticalAlign() {
        return verticalAlign;
    }

    @Override
    public float getBaseFontSize() {
        // In modes 4 and 1 the font is half the field height, so height 40 gives 20. That size is
        // also stored as the font size as a side effect.
        if (AppConfig.getInstance().getMode() != 4 && AppConfig.getInstance().getMode() != 1) {
            return super.getBaseFontSize();
        }
        float aspectRate = 0.5f;
        float baseSize = height * aspectRate;
        setFontSizeValue(baseSize);
        return baseSize;
    }

    /**
     * The date shown in the field, as text.
     */
    public String getDateValue() {
        // Returns the displayed text as is, without reformatting.
        return getText();
    }
}
