package com.caldanix.fieldservice.ui.nowcards;

import android.view.View;
import android.widget.TextView;

import com.nordavo.cardsui.objects.RecyclableCard;
import com.caldanix.fieldservice.R;

/**
 * Shows one tip under the card title: a short headline and the text explaining it. The tip is
 * fixed when the card is built.
 */
public class MinistryTipsCard extends RecyclableCard {

    private final String tipTitle;
    private final String tipDescription;

    public MinistryTipsCard(String title, String tipTitle, String tipDescription) {
        super(title);
        this.tipTitle = tipTitle;
        this.tipDescription = tipDescription;
    }

    @Override
    protected int getCardLayoutId() {
        return R.layout.card_ministrytips;
    }

    @Override
    protected void applyTo(View convertView) {
        ((TextView) convertView.findViewById(R.id.title)).setText(title);
        ((TextView) convertView.findViewById(R.id.textHeader)).setText(tipTitle);
        ((TextView) convertView.findViewById(R.id.description)).setText(tipDescription);
    }
}
