/*
 * Fills the card_territory layout with fixed example strings: title, streets, neighbourhood and a
 * days-ago label.
 */
package com.caldanix.fieldservice.ui.nowcards;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.nordavo.cardsui.objects.RecyclableCard;
import com.caldanix.fieldservice.R;

public class ExampleTerritoryCard extends RecyclableCard {
    Context context;

    public ExampleTerritoryCard() {
        super("");
    }

    @Override
    protected int getCardLayoutId() {
        return R.layout.card_territory;
    }

    @Override
    protected void applyTo(View convertView) {
        ((TextView) convertView.findViewById(R.id.title)).setText(context.getString(R.string.lblLastTerritory));
        ((TextView) convertView.findViewById(R.id.description)).setText(context.getString(R.string.cardExampleTerritoryStreets));
        ((TextView) convertView.findViewById(R.id.region)).setText(context.getString(R.string.cardExampleTerritoryNeighbourhood));

        // strXDaysAgo is a format template that receives the fixed number 2 as its argument.
        String sTime = String.format(context.getString(R.string.strXDaysAgo), 2);
        ((TextView) convertView.findViewById(R.id.time)).setText(sTime);
    }

    @Override
    public View getCardContent(Context context) {
        // applyTo reads resources through this Context, so one of the view entry points must run
        // before binding.
        this.context = context;
        return super.getCardContent(context);
    }

    @Override
    public View getView(Context context) {
        this.context = context;
        return super.getView(context);
    }

}
