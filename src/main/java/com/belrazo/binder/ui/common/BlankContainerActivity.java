/*
 * Adds no behaviour of its own, so creation runs entirely through the fragment-stack activity it
 * extends.
 */
package com.belrazo.binder.ui.common;

import android.os.Bundle;

/**
 * Plain empty activity
 *
 */
public class BlankContainerActivity extends MXStackActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
