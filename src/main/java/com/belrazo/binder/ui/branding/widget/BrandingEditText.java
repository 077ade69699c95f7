/*
 * Brands an edit text once, at construction: the background gets the theme tint color filter and
 * the text cursor is recolored to the theme accent. The cursor change goes through reflection on
 * TextView internals. It reads the cursor drawable resource id and the editor object, loads and
 * tints that drawable, then stores it into the editor's cursor drawable field. Any failure is
 * printed and swallowed, leaving the default cursor.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import androidx.core.content.ContextCompat;
import androidx.appcompat.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.widget.TextView;

import com.belrazo.binder.core.branding.ThemeManager;
import com.belrazo.util.Log;

import java.lang.reflect.Field;

/**
 * A implementation of {@link AppCompatEditText} which changes the background tint color
 * and cursor color base on branding palette.
 */
public class BrandingEditText extends AppCompatEditText {

    public BrandingEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyBranding();
    }

    private void applyBranding() {
        Drawable background = getBackground();
        // Views without a background are left untouched.
        if (background != null) {
            background.setColorFilter(ThemeManager.getInstance().getTintColorFilter());
        }

        setCursorDrawableColor(ThemeManager.getInstance().getAccentColor());
    }

    /**
     * Searches only fields declared on the object's runtime class, not its superclasses; returns
     * null and logs when none matches.
     */
    private Field findFieldByName(Object o, String name) {
        Field[] fields = o.getClass().getDeclaredFields();
        if (fields != null && fields.length > 0) {
            for (Field field : fields) {
                if (field.getName().equals(name)) {
                    return field;
                }
            }
        }
        Log.i("Reflect", "No field {} in class {}", name, o.getClass().getName());
        return null;
    }

    private void setCursorDrawableColor(int color) {
        try {
            Field fCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            fCursorDrawableRes.setAccessible(true);
            int mCursorDrawableRes = fCursorDrawableRes.getInt(this);

            Field fEditor = TextView.class.getDeclaredField("mEditor");
            fEditor.setAccessible(true);
            Object editor = fEditor.get(this);
            Drawable drawable = ContextCompat.getDrawable(getContext(), mCursorDrawableRes);
            // SRC_IN keeps the drawable's shape and alpha and replaces its color with the given
            // one.
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            // The same tinted drawable fills both slots of the array written into the editor
            // field.
            Drawable[] drawables = {drawable, drawable};
            Field fCursorDrawable = findFieldByName(editor, "mCursorDrawable");
            if (fCursorDrawable != null) {
                fCursorDrawable.setAccessible(true);
                fCursorDrawable.set(editor, drawables);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
