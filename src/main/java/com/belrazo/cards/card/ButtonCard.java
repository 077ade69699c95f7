/*
 * Fills a fixed set of three controls from the entity's button list. The first entry becomes a
 * text button, and the second and third become image buttons whose icons Glide loads from their
 * URLs. Each control gets its ButtonEntity as tag and this card as click listener, so clicks reach
 * BaseActionCard.onClick. The same layout serves feed and detail.
 */
package com.belrazo.cards.card;

import android.content.Context;
import android.widget.Button;
import android.widget.ImageButton;

import board.cards.CardViewFactory;

import com.bumptech.glide.Glide;
import com.belrazo.cards.R;
import com.belrazo.cards.entity.ButtonEntity;
import com.belrazo.cards.entity.ComponentEntity;

import java.util.List;

public class ButtonCard extends BaseActionCard {

    public ButtonCard(Context context, ComponentEntity entity, String cardType, boolean feedMode, CardViewFactory.CardActionListener listener) {
        super(context, entity, cardType, feedMode, listener);
    }

    @Override
    public int getFeedLayoutId() {
        return R.layout.layout_ah_1;
    }

    @Override
    public int getDetailLayoutId() {
        return R.layout.layout_ah_1;
    }

    @Override
    public void bindViews() {

        Button button_1 = this.findViewById(R.id.button_1);
        ImageButton img_button_1 = this.findViewById(R.id.img_button_1);
        ImageButton img_button_2 = this.findViewById(R.id.img_button_2);

        if (entity != null) {

            List<ButtonEntity> buttons = entity.getButtons();
            // A null or empty list leaves all three controls untouched, with no text, icon, tag or
            // listener.
            if (buttons == null || buttons.isEmpty()) {
                return;
            }

            // Each size check unlocks one more control: a list of 2 fills button_1 and
            // img_button_1 only, and entries past the third are ignored.
            if (buttons.size() >= 1) {
                button_1.setText(buttons.get(0).getTitle());
                button_1.setTag(buttons.get(0));

                button_1.setOnClickListener(this);
            }

            if (buttons.size() >= 2) {
                // Glide.with(this) binds the request to this view's lifecycle and loads the icon
                // asynchronously into the image button.
                Glide.with(this).load(buttons.get(1).getIcon_url()).into(img_button_1);
                img_button_1.setTag(buttons.get(1));
                img_button_1.setOnClickListener(this);
            }

            if (buttons.size() >= 3) {
                Glide.with(this).load(buttons.get(2).getIcon_url()).into(img_button_2);
                img_button_2.setTag(buttons.get(2));
                img_button_2.setOnClickListener(this);
            }
        }

    }

}
