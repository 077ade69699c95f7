/*
 * An AppCompatCheckBox that tints its button drawable from ThemeManager whenever its drawable
 * state changes: branding colour when enabled and unchecked, secondary colour when enabled and
 * checked, disabled colour otherwise. It also holds one extended listener that is told after every
 * setChecked and that can stop a toggle by returning true from onToggle.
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

public class BrandingCheckBox extends AppCompatCheckBox {



    /**
     * The single extended listener; setting a new one replaces the old.
     */
    private OnExtendedCheckedChangedListener l;

    public BrandingCheckBox(Context context, AttributeSet attrs) {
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
     * getButtonDrawable is public from API 23 (M); before that, CompoundButton's private button
     * drawable field is read by reflection, and null is returned if access fails.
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
        if (isEnabled() && !isChecked()) {
            ViewUtils.tintDrawable(getCompatButtonDrawable(), ThemeManager.getInstance().getBrandingColor());
        } else if (isEnabled()) {
            ViewUtils.tintDrawable(getCompatButtonDrawable(), ThemeManager.getInstance().getSecondaryColor());
        } else {
            ViewUtils.tintDrawable(getCompatButtonDrawable(), ThemeManager.getInstance().getDisabledColor());
        }
    }

    public void setOnExtendedCheckedChangedListener(OnExtendedCheckedChangedListener l){
        this.l = l;
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        if(l != null){
            // Fires on every setChecked call, even when the value does not change, and reports the
            // state after the superclass has applied it.
            l.onCheckedChanged(this, this.isChecked());
        }
    }

    @Override
    public void toggle() {
        // onToggle gets the state before toggling; returning true stops the toggle, and with no
        // listener the toggle always goes ahead.
        if(!(l != null && l.onToggle(this, this.isChecked())))
            super.toggle();
    }

    public interface OnExtendedCheckedChangedListener{
        void onCheckedChanged(CompoundButton checkBox, boolean checked);
        boolean onToggle(CompoundButton checkBox, boolean checked);
    }
}
