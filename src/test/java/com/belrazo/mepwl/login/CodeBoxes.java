package com.belrazo.mepwl.login;

import android.view.View;
import android.widget.EditText;

import com.belrazo.mepsdk.widget.MXVerifyCodeView;
import com.belrazo.mepwl.R;

import standin.Host;

/** The step the code tests share: the user types a one-time code into the shown page's code boxes. */
public final class CodeBoxes {

    private CodeBoxes() {
    }

    /**
     * Types the code into the code boxes of the top screen as a finger does: a tap on the boxes where none has
     * focus, then a digit a key into the focused box, which takes it only while it is shown and enabled.
     */
    public static void enter(Host host, String code) {
        MXVerifyCodeView boxes = host.top().findViewById(R.id.verify_code_view);
        if (boxes.findFocus() == null) {
            boxes.getChildAt(0).requestFocus();
        }
        for (int i = 0; i < code.length(); i++) {
            View box = boxes.findFocus();
            if (!(box instanceof EditText) || !box.isShown() || !box.isEnabled()) {
                throw new IllegalStateException("no code box takes digit " + (i + 1) + " of " + code + "; the screen shows: " + host.texts());
            }
            ((EditText) box).append(code.substring(i, i + 1));
        }
    }
}
