package com.belrazo.cards.card;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belrazo.cards.R;
import com.belrazo.cards.Util.CardsDef;
import com.belrazo.cards.entity.ComponentEntity;

/**
 * Base of the header cards (H group): each layout holds some of a title, a subtitle, a label and
 * an image; the views a layout has show the component's fields, and an empty field hides its
 * view.
 */
public abstract class HeaderCard extends AbstractComponentView {

    public HeaderCard(Context context, ComponentEntity entity, String cardType, boolean feedMode) {
        super(context, entity, cardType, feedMode);
    }

    @Override
    public void bindViews() {
        bindHeader(this, entity);
    }

    static void bindHeader(View root, ComponentEntity entity) {
        bindText(root.findViewById(R.id.tv_title), entity.getTitle());
        bindText(root.findViewById(R.id.tv_subtitle), entity.getSubtitle());
        bindText(root.findViewById(R.id.tv_label), entity.getLabel());
        bindText(root.findViewById(R.id.tv_text), entity.getText());
        ImageView image = root.findViewById(R.id.iv_image);
        if (image != null) {
            if (TextUtils.isEmpty(entity.getImg_url())) {
                image.setVisibility(View.GONE);
            } else if (entity.getImg_shape() == CardsDef.ImageShape.circle) {
                Glide.with(image).load(entity.getImg_url()).circleCrop().into(image);
            } else {
                Glide.with(image).load(entity.getImg_url()).into(image);
            }
        }
    }

    private static void bindText(TextView view, String text) {
        if (view == null) {
            return;
        }
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
