package com.belrazo.binder.ui.flow;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

import com.belrazo.binder.ui.common.MXStackActivity;

/**
 * The stack activity Navigator opens a flow item's detail in: the same fragment host as
 * MXStackActivity, laid out as a sheet over the lower half of the screen.
 */
public class HalfFlowDetailActivity extends MXStackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, metrics.heightPixels / 2);
        window.setGravity(Gravity.BOTTOM);
    }
}
