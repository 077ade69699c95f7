package com.belrazo.mepwl.login;

import android.widget.EditText;

import com.belrazo.mepsdk.widget.MXVerifyCodeView;
import com.belrazo.mepwl.R;

import standin.Host;

/** The step the code tests share: the user types a one-time code into the shown page's code boxes. */
public final class CodeBoxes {

    private CodeBoxes() {
    }

    /** Types the code, a digit a box, into the code boxes of the top screen. */
    public static void enter(Host host, String code) {
        MXVerifyCodeView boxes = host.top().findViewById(R.id.verify_code_view);
        for (int i = 0; i < code.length(); i++) {
            ((EditText) boxes.getChildAt(i)).setText(code.substring(i, i + 1));
        }
    }
}
