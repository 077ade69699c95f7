/*
 * Shows a participant's name with a role icon that is visible only for presenters, and recolors
 * the name by video size. The layout is inflated with the theme from BrandingManager, so styled
 * attributes in partial_roster_name_view resolve against that theme.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import app.branding.BrandingManager;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

public class MXRosterNameView extends LinearLayout {

    private ImageView roleIndicator;
    private TextView nameText;

    public MXRosterNameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        int theme = BrandingManager.getInstance().getThemeRes(getContext());
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getContext(), theme);
        LayoutInflater.from(contextThemeWrapper).inflate(R.layout.partial_roster_name_view, this);

        roleIndicator = (ImageView) super.findViewById(R.id.iv_role_indicator);
        nameText = (TextView) super.findViewById(R.id.tv_name);
    }

    public void setNameAndRole(String userName, boolean isPresenter) {
        nameText.setText(userName);
        roleIndicator.setVisibility(isPresenter ? View.VISIBLE : View.GONE);
    }

    public void updateNameColor(int videoSize) {
        Log.d("MXRosterNameView", "updateNameColorForVideoSize: videoSize={}", videoSize);
        // 2: large video, 1: medium video, otherwise small
        if (videoSize == 2) {
            int online = 0xFF00FF00;
            nameText.setTextColor(online);
        } else if (videoSize == 1){
            nameText.setTextColor(Color.WHITE);
        } else {
            nameText.setTextColor(Color.RED);
        }
    }

}
