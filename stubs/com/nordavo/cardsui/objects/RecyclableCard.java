// Stand-in for the cardsui library's RecyclableCard: a card whose content comes from a layout
// resource (getCardLayoutId) and is filled in by applyTo, so the same card can build its view again
// whenever the list is refreshed.
package com.nordavo.cardsui.objects;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public abstract class RecyclableCard extends Card {

    public RecyclableCard() {
        super();
    }

    public RecyclableCard(String title) {
        super(title);
    }

    /** Layout resource of the card content. */
    protected abstract int getCardLayoutId();

    /** Fills the inflated content view. */
    protected abstract void applyTo(View convertView);

    /**
     * Inflates getCardLayoutId() and binds it with applyTo. A card that cannot name its layout
     * (an id of 0 or less) gets an empty content view.
     */
    @Override
    public View getCardContent(Context context) {
        int layoutId = getCardLayoutId();
        if (layoutId <= 0) {
            return new FrameLayout(context);
        }
        View view = LayoutInflater.from(context).inflate(layoutId, new FrameLayout(context), false);
        applyTo(view);
        return view;
    }
}
