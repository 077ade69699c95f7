/*
 * Tints the check-box button drawable on every drawable-state change: the checked state gets the
 * activate color read from XML, otherwise the default color, each falling back to a ThemeManager
 * color when unset. The constructor reads the styleable attributes once, and drawableStateChanged
 * later uses them. drawableStateChanged fetches the button drawable directly on API 23 and later,
 * or through reflection on the CompoundButton field before that, and hands it to
 * ViewUtils.setDrawableTint.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import androidx.appcompat.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.belrazo.binder.core.branding.ThemeManager;
import com.belrazo.binder.ui.util.ViewUtils;
import com.belrazo.mepsdk.R;

import java.lang.reflect.Field;

/**
 * A customized {@link AppCompatCheckBox} with branding color
 */
public class BrandingCheckBox4 extends AppCompatCheckBox {
    /**
     * Colors from XML, where 0 means not set, so drawableStateChanged falls back to the theme; a
     * configured value equal to 0 behaves the same as no value.
     */
    private int defaultColor = 0;
    private int activateColor = 0;

    public BrandingCheckBox4(Context context, AttributeSet attrs) {
        super(context, attrs);

        readStyleAttributes(context, attrs, 0);
    }

    /**
     * Walks up from clazz because getDeclaredField sees only fields declared on that exact class;
     * a field declared on CompoundButton is found on the first pass when clazz is CompoundButton,
     * while a field declared higher up takes more passes. Throws RuntimeException once the walk
     * passes the root class.
     */
    private Field findField(Class<?> clazz, String name) {
        Class<?> searchType = clazz;

        while (true) {
            try {
                return searchType.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // keep searching in the superclass
            }
            searchType = searchType.getSuperclass();
            if (searchType == null) {
                throw new RuntimeException("Field '" + name + "' not found on class " + clazz);
            }
        }
    }

    private void readStyleAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.BrandingCheckBox2,
                defStyle, 0);
        // getIndexCount and getIndex cover only attributes actually set in XML or style, so unset
        // colors keep their 0 default.
        int count = a.getIndexCount();
        for (int i = 0; i < count; i++) {
            int attr = a.getIndex(i);
            if (attr == R.styleable.BrandingCheckBox2_defaultColor) {
                defaultColor = a.getColor(attr, 0);
            } else if (attr == R.styleable.BrandingCheckBox2_activateColor) {
                activateColor = a.getColor(attr, 0);
            } else if (attr == R.styleable.BrandingCheckBox2_disableColor) {
                int disableColor = a.getColor(attr, 0);
            }
        }
        // Recycle only after all reads; the TypedArray must not be used afterwards.
        a.recycle();
    }

    private Drawable getCheckDrawable() {
        // getButtonDrawable exists from API 23; older releases read the field by reflection
        // instead. Only IllegalAccessException is caught here, so a missing field surfaces as the
        // RuntimeException from findField.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getButtonDrawable();
        } else {
            try {
                Field field = findField(CompoundButton.class, "mButtonDrawable");
                field.setAccessible(true);
                return (Drawable) field.get(this);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // super runs first so the drawable state is current; for example, checked with
        // activateColor 0 tints with the theme accent color.
        if (isChecked()) {
            Drawable d = getCheckDrawable();
            ViewUtils.setDrawableTint(d, activateColor == 0 ? ThemeManager.getInstance().getAccentColor() : activateColor);
        } else {
            Drawable d = getCheckDrawable();
            ViewUtils.setDrawableTint(d, defaultColor == 0 ? ThemeManager.getInstance().getDefaultColor() : defaultColor);
        }
    }


}
