/*
 * Shows the card_hourrequirement layout as it is; applyTo sets nothing, so all content comes from
 * the layout.
 */
package com.caldanix.fieldservice.ui.nowcards;

import android.view.View;

import com.nordavo.cardsui.objects.RecyclableCard;
import com.caldanix.fieldservice.R;

public class HourRequirementCard extends RecyclableCard {

    public HourRequirementCard() {
        super();
    }

    @Override
    protected int getCardLayoutId() {
        return R.layout.card_hourrequirement;
    }

    @Override
    protected void applyTo(View convertView) {
    }

}
