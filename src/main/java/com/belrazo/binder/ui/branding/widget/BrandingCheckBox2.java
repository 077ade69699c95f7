/*
 * An AppCompatCheckBox that tints its button drawable from ThemeManager on every drawable state
 * change: branding colour when enabled and checked, secondary colour when enabled and unchecked,
 * and disabled colour when disabled. The button drawable is read through the public getter on API
 * 23 and later and through reflection on older versions.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import androidx.appcompat.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.belrazo.binder.core.branding.ThemeManager;
import com.belrazo.binder.ui.util.ViewUtils;

import java.lang.reflect.Field;

public class BrandingCheckBox2 extends AppCompatCheckBox {


    public BrandingCheckBox2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Searches clazz and then each superclass for a declared field of that name, and throws a
     * RuntimeException once the hierarchy is exhausted.
     */
    private Field findField(Class<?> clazz, String fieldName) {
        Class tryClass = clazz;

        while (true) {
            try {
                return tryClass.getDeclaredField(fieldName);
            } catch (NoSuchFieldException unused) {
                tryClass = tryClass.getSuperclass();
                if (tryClass == null) {
                    throw new RuntimeException("Field '" + fieldName + "' not found on class " + clazz);
                }
            }
        }
    }

    /**
     * Before API 23 the getter is not available, so CompoundButton's private button drawable field
     * is read by reflection; null is returned if access fails.
     */
    private Drawable getCompatButtonDrawable() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getButtonDrawable();
        } else {
            try {
                Field field = findField(CompoundButton.class, "mButtonDrawable");
                field.setAccessible(true);
                return (Drawable) field.get(this);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // The disabled colour applies whether or not the box is checked.
        if (isEnabled() && isChecked()) {
            ViewUtils.tintDrawable(getCompatButtonDrawable(), ThemeManager.getInstance().getBrandingColor());
        } else if (isEnabled()) {
            ViewUtils.tintDrawable(getCompatButtonDrawable(), ThemeManager.getInstance().getSecondaryColor());
        } else {
            ViewUtils.tintDrawable(getCompatButtonDrawable(), ThemeManager.getInstance().getDisabledColor());
        }
    }

}
