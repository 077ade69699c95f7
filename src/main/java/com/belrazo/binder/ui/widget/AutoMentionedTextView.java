/*
 * An auto-complete field for mentions. Filtering uses only the text from the last '@' before the
 * cursor up to the cursor, and a chosen suggestion replaces what follows that '@'. An optional
 * listener hears when the drop-down opens from closed and each time the mention query changes.
 * With no '@' before the cursor, the drop-down is dismissed.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.belrazo.util.Log;

public class AutoMentionedTextView extends androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView {

    /**
     * Optional; each call through it is skipped while it is null.
     */
    private OnAutoMentionedListener listener;

    public interface OnAutoMentionedListener {
        void onMentionQueryChanged(CharSequence charSequence);

        void onMentionStarted();
    }

    public AutoMentionedTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    private void init() {
    }

    @Override
    protected void performFiltering(CharSequence charSequence, int i) {
        Log.d("AutoMentionedTextView", "performFiltering(), text = " + ((Object) charSequence) + ", keyCode = " + i);
        String charSequence2 = charSequence.toString();
        int selectionStart = getSelectionStart();
        // Character 64 is '@', and only the text before the cursor is searched. For example, "hi
        // @an" with the cursor at the end yields index 3.
        int lastIndexOf = charSequence2.substring(0, selectionStart).lastIndexOf(64);
        if (lastIndexOf != -1) {
            // The query keeps the '@' itself, e.g. "@an", both for the listener and for super's
            // filtering.
            CharSequence substring = charSequence2.substring(lastIndexOf, selectionStart);
            OnAutoMentionedListener onAutoMentionedListener = this.listener;
            if (onAutoMentionedListener != null) {
                onAutoMentionedListener.onMentionQueryChanged(substring);
            }
            super.performFiltering(substring, i);
            return;
        }
        dismissDropDown();
    }

    @Override
    protected void replaceText(CharSequence charSequence) {
        Log.d("AutoMentionedTextView", " replaceText(), " + ((Object) charSequence));
        String charSequence2 = super.getText().toString();
        int selectionStart = getSelectionStart();
        // The same '@' search is made on the field's current text, not on the suggestion.
        int lastIndexOf = charSequence2.substring(0, selectionStart).lastIndexOf(64);
        // With no '@' before the cursor, or an empty suggestion, the default replacement is used.
        if (lastIndexOf == -1 || TextUtils.isEmpty(charSequence)) {
            super.replaceText(charSequence);
            return;
        }
        StringBuilder sb = new StringBuilder(charSequence2);
        // The '@' stays, the text between it and the cursor becomes the trimmed suggestion plus a
        // space, and text after the cursor is kept. For example, "hi @an" with " Anna " becomes
        // "hi @Anna ".
        sb.replace(lastIndexOf + 1, selectionStart, charSequence.toString().trim() + " ");
        super.replaceText(sb);
    }

    public void setOnAutoMentionedListener(OnAutoMentionedListener onAutoMentionedListener) {
        this.listener = onAutoMentionedListener;
    }

    @Override
    public void showDropDown() {
        // onMentionStarted fires only when the popup goes from hidden to shown, not when an open
        // list is refreshed.
        if (!isPopupShowing()) {
            OnAutoMentionedListener onAutoMentionedListener = this.listener;
            if (onAutoMentionedListener != null) {
                onAutoMentionedListener.onMentionStarted();
            }
        }
        super.showDropDown();
    }
}
