/*
 * Multi-value auto-complete field for message text with @mentions and emoji. EmojiEditTextHelper
 * wraps both the key listener and the input connection, and the input connection is also wrapped
 * so that delete presses reach a DelKeyEventListener. Filtering runs only on the @-token before
 * the cursor and reports its text to an AutoMentionListener. replaceText puts the chosen
 * suggestion after that '@' with a trailing space. The cursor is kept out of the first mention
 * span, and filtering is skipped when the text ends in a mention followed by at most one space.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import app.image.RoundedBackgroundSpan;
import androidx.emoji2.viewsintegration.EmojiEditTextHelper;

public class EmojiconAutoMentionedTextView extends androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView {
    private EmojiEditTextHelper emojiEditTextHelper;
    private AutoMentionListener autoMentionListener;
    private DelKeyEventListener delKeyListener;

    public EmojiconAutoMentionedTextView(Context context, AttributeSet atts) {
        super(context, atts);
        initialize();
    }

    private void performFilteringOnRange(int keyCode, String str, int start, int end) {
        str = str.substring(start, end);
        if (autoMentionListener != null) {
            autoMentionListener.onMentionTextChanged(str);
        }
        super.performFiltering(str, keyCode);
    }

    private boolean isOnlySpacesAfterMentions(Editable str) {
        int len = str.length();
        if (len == 0) {
            return false;
        }
        // Get all mentions
        RoundedBackgroundSpan[] spans = str.getSpans(0, len, RoundedBackgroundSpan.class);
        if (spans.length == 0) {
            return false;
        }
        // Get the last mention position
        int maxEndPos = 0;
        for (RoundedBackgroundSpan span : spans) {
            int pos = str.getSpanEnd(span);
            if (pos > maxEndPos) {
                maxEndPos = pos;
            }
        }
        // Count spaces after the last mention
        int spaces = 0;
        int i = maxEndPos;
        while (i < len && str.charAt(i) == ' ') {
            spaces++;
            i++;
        }
        // True if at most one space, and nothing else, follows the last mention
        return spaces <= 1 && i == len;
    }

    private void initialize() {
        // Remove auto-complete flag
        setInputType(getInputType() & (getInputType() ^ InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE));
        super.setKeyListener(getEmojiEditTextHelper().getKeyListener(getKeyListener()));
    }

    private EmojiEditTextHelper getEmojiEditTextHelper() {
        // Created on first use so every caller, including the overridden setKeyListener, shares
        // one helper.
        if (emojiEditTextHelper == null) {
            emojiEditTextHelper = new EmojiEditTextHelper(this);
        }
        return emojiEditTextHelper;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection conn = super.onCreateInputConnection(outAttrs);
        // The emoji helper wraps the mention connection, which wraps the default one, so delete
        // calls pass through both.
        return getEmojiEditTextHelper().onCreateInputConnection(new MentionInputConnection(conn, true), outAttrs);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);

        final CharSequence text = super.getText();
        if (!TextUtils.isEmpty(text)) {
            Editable spannable = getText();
            RoundedBackgroundSpan[] spans = spannable.getSpans(0, spannable.length(), RoundedBackgroundSpan.class);
            // Only the first span returned is used. A cursor before it moves to its start, and a
            // cursor inside it or at its end moves to its end, so with a span from 0 to 5 a cursor
            // at 3 ends up at 5.
            if (spans.length > 0) {
                int spanStart = spannable.getSpanStart(spans[0]);
                int spanEnd = spannable.getSpanEnd(spans[0]);
                if (selStart < spanStart) {
                    setSelection(spanStart);
                } else if (selStart <= spanEnd) {
                    setSelection(spanEnd);
                }
            }
        }
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        if (isOnlySpacesAfterMentions((Editable) text)) {
            return;
        }

        String filterText = text.toString();
        int pos = getSelectionStart();
        String fullText = filterText.substring(0, pos);
        int filterPosition = fullText.lastIndexOf('@');

        // A token starts at an '@' that opens the text or a line; otherwise the last " @" before
        // the cursor is used, and without one the popup is closed. For "hi @bo" with the cursor at
        // 6, the '@' at 3 follows a space, so the " @" search finds 2.
        if (filterPosition == 0) {
            performFilteringOnRange(keyCode, filterText, filterPosition, pos);
        } else if(filterPosition > 0  && filterText.charAt(filterPosition-1) == '\n') {
            performFilteringOnRange(keyCode, filterText, filterPosition, pos);
        } else {
            filterPosition = filterText.substring(0, pos).lastIndexOf(" @");
            if (filterPosition >= 0) {
                performFilteringOnRange(keyCode, filterText, filterPosition, pos);
            } else {
                dismissDropDown();
            }
        }
    }

    @Override
    public void replaceText(CharSequence text) {
        String fullText = super.getText().toString();
        int pos = getSelectionStart();
        int filterPosition = fullText.substring(0, pos).lastIndexOf('@');
        if (filterPosition != -1 && !TextUtils.isEmpty(text)) {
            StringBuilder sb = new StringBuilder(fullText);
            // The pre-increment keeps the '@': for "hi @bo" with the cursor at 6 and the
            // suggestion "Bob", characters 4 to 6 become "Bob ", giving "hi @Bob ". An empty
            // suggestion or text with no '@' falls back to the default replacement.
            sb.replace(++filterPosition,
                    pos,
                    text.toString().trim() + " ");
            super.replaceText(sb);
        } else {
            super.replaceText(text);
        }
    }

    public void setDelKeyEventListener(DelKeyEventListener l) {
        delKeyListener = l;
    }

    @Override
    public void setKeyListener(KeyListener input) {
        super.setKeyListener(getEmojiEditTextHelper().getKeyListener(input));
    }

    public void setOnAutoMentionedListener(AutoMentionListener l) {
        autoMentionListener = l;
    }

    @Override
    public void showDropDown() {
        // onMentionStarted fires only when the popup opens, not when an open popup is refreshed.
        if (!isPopupShowing()) {
            if (autoMentionListener != null) {
                autoMentionListener.onMentionStarted();
            }
        }
        super.showDropDown();
    }

    public interface AutoMentionListener {
        void onMentionTextChanged(CharSequence text);
        void onMentionStarted();
    }

    /**
     * The same two callbacks under the names the message inputs implement (one pair each):
     * text typed after '@' (onMentionQuery / onMentionTyped) and the mention popup coming up
     * (onMentionCancelled / onMentionDismissed).
     */
    public interface OnAutoMentionedListener extends AutoMentionListener {
        default void onMentionQuery(CharSequence text) {
        }

        default void onMentionTyped(CharSequence text) {
        }

        default void onMentionCancelled() {
        }

        default void onMentionDismissed() {
        }

        /**
         * Each base callback calls both of its named methods in turn, so implementers override
         * whichever pair they use.
         */
        @Override
        default void onMentionTextChanged(CharSequence text) {
            onMentionQuery(text);
            onMentionTyped(text);
        }

        @Override
        default void onMentionStarted() {
            onMentionCancelled();
            onMentionDismissed();
        }
    }

    public interface DelKeyEventListener {
        void onDelKeyPressed();
    }

    private class MentionInputConnection extends InputConnectionWrapper {

        public MentionInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean deleteSurroundingText(final int beforeLength, final int afterLength) {
            // One character before the cursor and none after is the backspace case; the listener
            // runs before the deletion is passed on.
            if (beforeLength == 1 && afterLength == 0 && delKeyListener != null) {
                delKeyListener.onDelKeyPressed();
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Only the down event is reported, so each delete key press notifies once.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL
                    && delKeyListener != null) {
                delKeyListener.onDelKeyPressed();
            }
            return super.sendKeyEvent(event);
        }
    }

}
