/*
 * Builds a row of single-character EditText boxes for entering a verification code, and reports
 * the joined code to a listener after every edit. The constructor reads attributes, builds the
 * normal and error backgrounds, then adds the boxes; this order matters because addEditTexts reads
 * those fields and normal_bg. The view is the text watcher, key listener and focus listener of
 * every box. Typing moves focus to the first empty box, DEL clears the last filled box, and a
 * paste into the first box fills every box from the clipboard. Error and enabled states drive each
 * box's background.
 */
package com.belrazo.mepsdk.widget;

import com.google.android.material.color.MaterialColors;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.util.DisplayUtil;

import com.belrazo.mepsdk.R;

import java.lang.reflect.Field;

public class MXVerifyCodeView extends LinearLayout implements TextWatcher,
        View.OnKeyListener, View.OnFocusChangeListener {

    private Context context;
    /**
     * Holds the time of the last cleared box, which deleteLastDigit uses to ignore a second delete
     * within 100 ms.
     */
    private long lastDeleteTime = 0;
    private String code = "";
    /**
     * Holds the code as it was before the current edit; beforeTextChanged captures it and it is
     * passed with the new code to OnCodeChangeListener.
     */
    private String pre_code = "";
    private boolean error_state = false;
    /**
     * Records whether any box had focus at the last focus change; the child-focus listener fires
     * only when this flips.
     */
    private boolean focus_state = false;
    private OnCodeChangeListener onCodeChangeListener;
    private OnChildFocusChangeListener onChildFocusChangeListener;
    /**
     * Called after each text change in any box with the code before and after the change. A paste
     * or clear changes several boxes, so it reaches the listener once per box.
     */
    public interface OnCodeChangeListener {
        void onCodeChanged(String pre_code, String code);
    }
    public interface OnChildFocusChangeListener {
        void onFocusChanged(boolean hasFocus);
    }

    /**
     * These are shared templates; each box receives a separate instance built through
     * getConstantState().newDrawable().
     */
    private Drawable normal_bg;
    private Drawable error_bg;

    public static enum InputType {
        NUMBER,
        NUMBERPASSWORD,
        TEXT,
        TEXTPASSWORD
    }
    /**
     * The number of boxes, which is also the code length that getCode, isCodeComplete, pasting and
     * deleting work with.
     */
    private int etNumber;
    private InputType etInputType;
    private int etWidth;
    private int etHeight;
    private ColorStateList etTextColor;
    private float etTextSize;
    private int mCursorDrawable;
    private boolean mCursorVisible;

    public MXVerifyCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.verifyCodeView);
        etNumber = ta.getInteger(R.styleable.verifyCodeView_vcv_et_number, 4);
        int index = ta.getInt(R.styleable.verifyCodeView_vcv_et_inputType,
                InputType.NUMBER.ordinal());
        // The attribute value is used as an InputType ordinal, so 0 to 3 map to NUMBER,
        // NUMBERPASSWORD, TEXT and TEXTPASSWORD in declaration order, and any other value throws
        // here.
        etInputType = InputType.values()[index];
        etWidth = ta.getDimensionPixelSize(
                R.styleable.verifyCodeView_vcv_et_width, 120);
        etHeight = ta.getDimensionPixelSize(
                R.styleable.verifyCodeView_vcv_et_height, 120);
        if (ta.hasValue(R.styleable.verifyCodeView_vcv_et_text_color)) {
            etTextColor = ta.getColorStateList(R.styleable.verifyCodeView_vcv_et_text_color);
        }
        etTextSize = ta.getDimensionPixelSize(
                R.styleable.verifyCodeView_vcv_et_text_size, 16);
        mCursorDrawable = ta.getResourceId(
                R.styleable.verifyCodeView_vcv_et_cursor, R.drawable.et_cursor);
        mCursorVisible = ta.getBoolean(
                R.styleable.verifyCodeView_vcv_et_cursor_visible, true);
        ta.recycle();
        normal_bg = createNormalBackground();
        error_bg = createErrorBackground();
        // Must run after the attribute reads and background creation, since each box is configured
        // from those fields.
        addEditTexts();
    }

    private void fillDigits(String code) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            EditText v = (EditText) getChildAt(i);
            // Box i receives character i, so code must be at least getChildCount() characters
            // long; pasteFromClipboard calls this only with exactly etNumber characters.
            v.setText(code.substring(i, i + 1));
        }
    }
    private void deleteLastDigit() {
        long time = System.currentTimeMillis();
        // Scans from the last box backward and clears the first non-empty one. For example, with
        // "1","2","","" boxes 3 and 2 are skipped and box 1 is cleared and focused. One DEL press
        // reaches onKey as both a down and an up event. The 100 ms window, with lastDeleteTime
        // updated only on an actual clear, keeps that press from clearing two boxes.
        for (int i = etNumber - 1; i >= 0; i--) {
            EditText v = (EditText) getChildAt(i);
            if (v.getText().length() >= 1 && (time - lastDeleteTime) > 100) {
                v.setText("");
                v.setCursorVisible(true);
                v.requestFocus();
                lastDeleteTime = time;
                break;
            }

        }
    }
    /**
     * Walks the boxes in order, hiding the cursor in each filled one, then focuses the first empty
     * box with its cursor shown. When every box is filled, all cursors end up hidden and focus is
     * not moved.
     */
    private void focusFirstEmpty() {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            EditText v = (EditText) getChildAt(i);
            if (v.getText().length() < 1) {
                v.setCursorVisible(true);
                v.requestFocus();
                break;
            }
            v.setCursorVisible(false);
        }
    }

    private Drawable createErrorBackground() {
        // Error boxes use a 2 dp stroke in the theme's colorError, with 3 dp corners and a
        // transparent fill.
        int color = MaterialColors.getColor(this, R.attr.colorError);

        GradientDrawable normal = new GradientDrawable();
        normal.setColor(Color.TRANSPARENT);
        normal.setShape(GradientDrawable.RECTANGLE);
        normal.setCornerRadius(DisplayUtil.dpToPx(getContext(), 3));
        normal.setStroke(DisplayUtil.dpToPx(getContext(), 2), color);
        return normal;
    }

    private Drawable createNormalBackground() {
        int default_color = MaterialColors.getColor(this, R.attr.colorOutline);
        int active_color = MaterialColors.getColor(this, R.attr.colorPrimary);
        int onSurface_color = MaterialColors.getColor(this, R.attr.colorOnSurface);

        GradientDrawable disabled = new GradientDrawable();
        disabled.setColor(Color.TRANSPARENT);
        disabled.setShape(GradientDrawable.RECTANGLE);
        disabled.setCornerRadius(DisplayUtil.dpToPx(getContext(), 3));
        disabled.setStroke(DisplayUtil.dpToPx(getContext(), 1), onSurface_color);
        // An alpha of 96 out of 255 draws the disabled outline at roughly 38% opacity.
        disabled.setAlpha(96);

        GradientDrawable selected = new GradientDrawable();
        selected.setColor(Color.TRANSPARENT);
        selected.setShape(GradientDrawable.RECTANGLE);
        selected.setCornerRadius(DisplayUtil.dpToPx(getContext(), 3));
        selected.setStroke(DisplayUtil.dpToPx(getContext(), 2), active_color);

        GradientDrawable normal = new GradientDrawable();
        normal.setColor(Color.TRANSPARENT);
        normal.setShape(GradientDrawable.RECTANGLE);
        normal.setCornerRadius(DisplayUtil.dpToPx(getContext(), 3));
        normal.setStroke(DisplayUtil.dpToPx(getContext(), 1), default_color);

        // StateListDrawable uses the first matching entry. The disabled entry is therefore listed
        // before focused, and the empty set comes last as the fallback, so a disabled box never
        // shows the focused 2 dp primary stroke.
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{-android.R.attr.state_enabled}, disabled);
        sld.addState(new int[]{android.R.attr.state_focused}, selected);
        sld.addState(new int[]{}, normal);
        return sld;
    }

    @SuppressLint("ResourceAsColor")
    private void addEditTexts() {
        // This LayoutParams is LinearLayout's own, since the class extends LinearLayout.
        LayoutParams lp;
        for (int i = 0; i < etNumber; i++) {
            EditText et = new PasteAwareEditText(context);
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    etHeight);
            int margin = DisplayUtil.dpToPx(getContext(), 8);
            // Boxes split the row width equally through weight 1. Every box except the last gets
            // an 8 dp end margin, so the row has no trailing gap.
            if (i != etNumber - 1)
                lp.setMarginEnd(margin);
            lp.gravity = Gravity.CENTER;
            lp.weight = 1;
            et.setLayoutParams(lp);
            et.setGravity(Gravity.CENTER);
            // Each box's id equals its index, from 0 to etNumber - 1.
            et.setId(i);
            et.setCursorVisible(mCursorVisible);
            et.setEms(1);
            if (etTextColor != null) {
                et.setTextColor(etTextColor);
            }
            et.setTextSize(TypedValue.COMPLEX_UNIT_PX, etTextSize);
            et.setMaxLines(1);
            // LengthFilter(1) keeps each box to one character, which getCode and isCodeComplete
            // rely on.
            et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
            switch (etInputType){
                case TEXT:
                    et.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
                    break;
                case NUMBER:
                    et.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
                    break;
                case TEXTPASSWORD:
                    et.setInputType(android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    break;
                case NUMBERPASSWORD:
                    et.setInputType(android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    break;
                default:
                    et.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
                    break;
            }

            et.setPadding(0, 0, 0, 0);
            // Each box gets its own drawable instance rather than normal_bg itself.
            et.setBackground(normal_bg.getConstantState().newDrawable());
            // Apply the custom cursor drawable through the hidden TextView field, if present
            try {
                Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
                f.setAccessible(true);
                // Any failure in this lookup or assignment is swallowed, leaving the platform's
                // default cursor.
                f.set(et, mCursorDrawable);
            } catch (Exception ignored) {
            }
            et.addTextChangedListener(this);
            et.setOnFocusChangeListener(this);
            et.setOnKeyListener(this);
            addView(et);
            // Only the first box gets the paste callback, so a paste lands in pasteFromClipboard
            // only when it starts there.
            if (i == 0) {
                et.setFocusable(true);
                ((PasteAwareEditText) et).setPasteListener(() -> {
                    pasteFromClipboard();
                });
            }
        }
    }



    private String getCode() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < etNumber; i++) {
            EditText et = (EditText) getChildAt(i);
            // Empty boxes add nothing, so the result stays shorter than etNumber until every box
            // is filled; for example, "1","","3","" gives "13".
            sb.append(et.getText());
        }
        return sb.toString();
    }

    private void pasteFromClipboard() {
        ClipboardManager clipboardManager = (ClipboardManager) getContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData mClipData = clipboardManager.getPrimaryClip();

        String copy_str = "";
        // Only the first clip item's text is used. A missing clip, item or text leaves copy_str
        // empty, and the method returns.
        if (mClipData != null && mClipData.getItemAt(0) != null
                && mClipData.getItemAt(0).getText() != null) {
            copy_str = mClipData.getItemAt(0).getText().toString();
        }
        if (TextUtils.isEmpty(copy_str))
            return;
        // The clipboard text must have exactly etNumber characters and parse as a long. With 4
        // boxes, "1234" fills them, while "12a4" throws in parseLong, is caught, and leaves the
        // boxes unchanged; "12345" is ignored by length.
        if (copy_str.length() == etNumber) {
            try {
                Long.parseLong(copy_str);
                fillDigits(copy_str);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // After a character is entered, focus moves to the first empty box. After a clear (empty
        // text), focus stays where deleteLastDigit or clear put it.
        if (s.length() != 0)
            focusFirstEmpty();
        code = getCode();
        if (null != onCodeChangeListener) {
            onCodeChangeListener.onCodeChanged(pre_code, code);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
        // Runs for the box about to change, so pre_code holds the full code just before that
        // single edit.
        pre_code = getCode();
    }

    public void clear() {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child instanceof EditText) {
                ((EditText) child).setText("");
            }
        }
        // After every box is emptied, this moves focus and the cursor to the first box.
        focusFirstEmpty();
    }

    /** Every box holds a character. */
    public boolean isCodeComplete() {
        return getCode().length() == etNumber;
    }

    public boolean hasError() {
        return isErrorEnabled();
    }

    public void clearCode() {
        clear();
    }

    public int getEtHeight() {
        return etHeight;
    }

    public int getmCursorDrawable() {
        return mCursorDrawable;
    }

    public InputType getmEtInputType() {
        return etInputType;
    }

    public int getmEtNumber() {
        return etNumber;
    }

    public ColorStateList getmEtTextColor() {
        return etTextColor;
    }

    public float getmEtTextSize() {
        return etTextSize;
    }

    public int getmEtWidth() {
        return etWidth;
    }

    public boolean isErrorEnabled() {
        return error_state;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focus listeners are attached before each box is added, so this can run while fewer than
        // etNumber boxes exist; the loop below needs all of them.
        if (getChildCount() < etNumber)
            return;

        boolean anyChildFocused = false;
        for (int i = 0; i < etNumber; i++) {
            EditText et = (EditText) getChildAt(i);
            // OR-ing over all boxes gives one answer for the whole row. The listener is told only
            // when that answer differs from focus_state, not on every per-box focus event.
            anyChildFocused = anyChildFocused || et.hasFocus();
        }
        if (anyChildFocused != focus_state) {
            focus_state = anyChildFocused;
            if (onChildFocusChangeListener != null) {
                onChildFocusChangeListener.onFocusChanged(anyChildFocused);
            }
        }

        // A box that gains focus hands it to the first empty box, so typing cannot start in a
        // later box while an earlier one is empty.
        if (hasFocus)
            focusFirstEmpty();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returning true consumes DEL, so the box's own deletion does not run and deleteLastDigit
        // does the clearing instead.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            deleteLastDigit();
            return true;
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredWidth = getMeasuredWidth();
        if (etNumber > 1) {
            // Computes half the leftover width per gap, since each gap gets a margin from both
            // neighbours. For example, a 600 px row with four 120 px boxes gives (600 − 480) / (3
            // × 2) = 20 px. The margins are rewritten only when this value is positive and under 8
            // dp; the outer edges get 0.
            float measure = (measuredWidth - etWidth * etNumber)
                    / ((etNumber - 1) * 2f);
            if(measure<DisplayUtil.dpToPx(getContext(),8) && measure>0) {
                final int count = getChildCount();
                for (int i = 0; i < count; i++) {
                    View child = getChildAt(i);
                    ViewGroup.LayoutParams lp = child.getLayoutParams();
                    if (lp instanceof LayoutParams) {
                        LayoutParams layoutParams = (LayoutParams) lp;
                        layoutParams.leftMargin = i == 0 ? 0 : (int) measure;
                        layoutParams.rightMargin = i == etNumber - 1 ? 0 : (int) measure;
                        child.setLayoutParams(layoutParams);
                    }
                }
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the boxes are switched, which moves their backgrounds to or from the disabled entry
        // of normal_bg; the container's own enabled flag is not changed.
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            child.setEnabled(enabled);
        }
    }

    public void setErrorEnabled(boolean error_state) {
        // Returns early when the state is unchanged, so repeated calls do not replace backgrounds.
        // Otherwise, every EditText child gets a fresh error or normal drawable, and any per-box
        // state of the old one is dropped.
        if (this.error_state==error_state) return;
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child instanceof EditText) {
                if (error_state) {
                    child.setBackground(error_bg.getConstantState().newDrawable());
                } else {
                    child.setBackground(normal_bg.getConstantState().newDrawable());
                }
            }
        }
        this.error_state = error_state;
    }

    /**
     * These setters only store fields; boxes already built by the constructor are not
     * reconfigured. etNumber and etWidth are still read again by getCode, deleteLastDigit,
     * isCodeComplete, onFocusChange and onMeasure.
     */
    public void setEtHeight(int etHeight) {
        this.etHeight = etHeight;
    }

    public void setOnChildFocusChangeListener(OnChildFocusChangeListener onChildFocusChangeListener) {
        this.onChildFocusChangeListener = onChildFocusChangeListener;
    }

    public void setOnCodeChangeListener(OnCodeChangeListener onCodeChangeListener) {
        this.onCodeChangeListener=onCodeChangeListener;
    }

    public void setShowCursor(boolean showCursor){
        this.mCursorVisible=showCursor;
    }

    public void setmCursorDrawable(int mCursorDrawable) {
        this.mCursorDrawable = mCursorDrawable;
    }

    public void setmEtInputType(MXVerifyCodeView.InputType etInputType) {
        this.etInputType = etInputType;
    }

    public void setmEtNumber(int etNumber) {
        this.etNumber = etNumber;
    }

    public void setmEtTextColor(ColorStateList etTextColor) {
        this.etTextColor = etTextColor;
    }

    public void setmEtTextSize(float etTextSize) {
        this.etTextSize = etTextSize;
    }

    public void setmEtWidth(int etWidth) {
        this.etWidth = etWidth;
    }
}
