package com.belrazo.mepsdk.widget;

import static org.junit.Assert.assertEquals;

import android.view.ContextThemeWrapper;
import android.widget.EditText;

import com.belrazo.mepsdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The one-time code boxes of the verification pages (two-factor login, sign-up, password). */
@RunWith(RobolectricTestRunner.class)
public class MXVerifyCodeViewTest {

    @Test
    public void digitsMakeTheCodeAndClearCodeEmptiesIt() {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.MXAppTheme);
        MXVerifyCodeView view = new MXVerifyCodeView(context, null);
        List<String> codes = new ArrayList<>();
        view.setOnCodeChangeListener((pre, code) -> codes.add(code));

        assertEquals(4, view.getChildCount());
        for (int i = 0; i < 4; i++) {
            ((EditText) view.getChildAt(i)).setText(String.valueOf(i + 1));
        }
        assertEquals("1234", codes.get(codes.size() - 1));

        view.clearCode();
        assertEquals("", codes.get(codes.size() - 1));
        assertEquals("", ((EditText) view.getChildAt(3)).getText().toString());
    }
}
