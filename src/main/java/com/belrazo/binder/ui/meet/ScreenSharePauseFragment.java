/*
 * Shows the screen-share pause layout as a fragment. The inflated view is also stored in the
 * inherited rootView field, and onViewCreated only calls the base class.
 */
package com.belrazo.binder.ui.meet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.mvp.MxFragment;

import com.belrazo.mepsdk.R;

public class ScreenSharePauseFragment extends MxFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_screen_share_pause, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
