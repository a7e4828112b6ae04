/*
 * Card that shows the swipe menu layout exactly as inflated; applyTo binds no data and sets no
 * listeners.
 */
package com.caldanix.fieldservice.ui.nowcards;

import android.view.View;

import com.nordavo.cardsui.objects.RecyclableCard;
import com.caldanix.fieldservice.R;

public class SwipeMenuCard extends RecyclableCard
{
    @Override
    protected void applyTo(View convertView)
    {

    }

    @Override
    protected int getCardLayoutId()
    {
        return R.layout.card_swipemenu;
    }
}
