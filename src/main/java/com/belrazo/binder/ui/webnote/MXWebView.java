/*
 * A WebView that always reports itself as a text editor, so an input method can attach to it. It
 * keeps the input connection it last created in a public field so callers can reach it.
 */
package com.belrazo.binder.ui.webnote;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

public class MXWebView extends WebView {

    public BaseInputConnection inputConnection;

    public MXWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        // The WebView's own connection is cast to BaseInputConnection and stored before it is
        // returned.
        BaseInputConnection baseInputConnection = (BaseInputConnection) super.onCreateInputConnection(editorInfo);
        this.inputConnection = baseInputConnection;
        return baseInputConnection;
    }
}
