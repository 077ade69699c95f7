/*
 * Static entry points that route a rich-text listener's events to empty defaults: handleViewClick
 * and notifyClick go to onViewClick, handleElementClick and notifyElementClick go to
 * onElementClick, and notifyContentClick goes to handleViewAction. No method reads its listener,
 * view or element argument, so a null passes through with no effect.
 */
package app.ui;

import android.view.View;

import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;

/**
 * The default behaviour of FlexibleRichTextView.RichTextClickListener's optional callbacks, for
 * listeners that hand an event on to it: nothing happens, and a long click is not consumed.
 */
public final class RichTextCallbacks {

    private RichTextCallbacks() {
    }

    public static void onViewClick(FlexibleRichTextView.RichTextClickListener listener, View view) {
    }

    public static void onElementClick(FlexibleRichTextView.RichTextClickListener listener, RichTextElement element) {
    }

    /**
     * A caller that returns this from its own long-click handler reports the event as not
     * consumed.
     */
    public static boolean onViewLongClick(FlexibleRichTextView.RichTextClickListener listener, View view) {
        return false;
    }

    public static void handleViewClick(FlexibleRichTextView.RichTextClickListener listener, View view) {
        onViewClick(listener, view);
    }

    public static void handleElementClick(FlexibleRichTextView.RichTextClickListener listener, RichTextElement element) {
        onElementClick(listener, element);
    }

    public static void handleViewAction(FlexibleRichTextView.RichTextClickListener listener, View view) {
    }

    public static void notifyClick(FlexibleRichTextView.RichTextClickListener listener, View view) {
        onViewClick(listener, view);
    }

    public static void notifyElementClick(FlexibleRichTextView.RichTextClickListener listener, RichTextElement element) {
        onElementClick(listener, element);
    }

    public static void notifyContentClick(FlexibleRichTextView.RichTextClickListener listener, View view) {
        handleViewAction(listener, view);
    }
}
