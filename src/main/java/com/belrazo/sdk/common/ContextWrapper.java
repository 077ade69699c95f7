package com.belrazo.sdk.common;

import android.content.Context;
import androidx.appcompat.app.AppCompatActivity;
import c.g.a.a.e_2;

import com.belrazo.binder.core.context.ActivityContextWrapper;

/**
 * Wraps a Context together with an AppCompatActivity.
 */

public class ContextWrapper {
    /**
     * wrap the original Context with ActivityContextWrapper
     *
     * @param context the original Context
     * @param activity the AppCompatActivity which original context attach to
     * @return the ContextWrapper
     */
    public static android.content.ContextWrapper wrap(Context context, AppCompatActivity activity) {
        // The wrapped context is passed through e_2.g before being returned as a platform
        // ContextWrapper.
        return e_2.g(new ActivityContextWrapper(context, activity));
    }
}
