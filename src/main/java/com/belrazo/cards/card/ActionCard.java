package com.belrazo.cards.card;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;

import board.cards.CardViewFactory;
import com.belrazo.cards.R;
import com.belrazo.cards.entity.ButtonEntity;
import com.belrazo.cards.entity.ComponentEntity;

import java.util.List;

/**
 * Base of the action cards (A group): a header part like the header cards, then one button per
 * button of the component, in order. A click reports the button's type and payload to the card
 * listener (see BaseActionCard).
 */
public abstract class ActionCard extends BaseActionCard {

    public ActionCard(Context context, ComponentEntity entity, String cardType, boolean feedMode, CardViewFactory.CardActionListener listener) {
        super(context, entity, cardType, feedMode, listener);
    }

    @Override
    public void bindViews() {
        HeaderCard.bindHeader(this, entity);
        LinearLayout buttonsLayout = this.findViewById(R.id.layout_buttons);
        List<ButtonEntity> buttons = entity.getButtons();
        if (buttonsLayout == null || buttons == null) {
            return;
        }
        for (ButtonEntity button : buttons) {
            Button view = (Button) LayoutInflater.from(getContext()).inflate(R.layout.layout_card_button, buttonsLayout, false);
            view.setText(button.getTitle());
            view.setTag(button);
            view.setOnClickListener(this);
            buttonsLayout.addView(view);
        }
    }
}
