// Stand-in for the cardsui library's Card: one card of the home screen's card list. It keeps the
// card's title and clickable state, and wraps the content view a subclass builds into the card
// frame (layout R$layout.item_card, content goes into R$id.cardContent).
package com.nordavo.cardsui.objects;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordavo.cardsui.R$drawable;
import com.nordavo.cardsui.R$id;
import com.nordavo.cardsui.R$layout;

public abstract class Card {

    /** Title given at construction; subclasses show it in their own layouts. */
    protected String title;

    /** Cleared while the app syncs; subclasses check it in their click handlers. */
    protected boolean isClickable = true;

    private boolean lightTheme = true;
    private View.OnClickListener onClickListener;
    private View cardView;

    public Card() {
        this("");
    }

    public Card(String title) {
        this.title = title;
    }

    public void setIsClickable(boolean isClickable) {
        this.isClickable = isClickable;
    }

    /**
     * The listener is attached to the whole card. It may be set while the content is bound, before
     * the card frame exists; getView attaches it once the frame is built.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        this.onClickListener = listener;
        if (cardView != null) {
            cardView.setOnClickListener(listener);
            cardView.setClickable(listener != null);
        }
    }

    /** Chooses the light or dark card background for views built from now on. */
    public void setLightTheme(boolean lightTheme) {
        this.lightTheme = lightTheme;
    }

    /** The card's own content, without the card frame. */
    public abstract View getCardContent(Context context);

    /**
     * Builds a new card view: the frame from R$layout.item_card with the content placed into its
     * R$id.cardContent container, which gets the theme's card background.
     */
    public View getView(Context context) {
        View frame = LayoutInflater.from(context).inflate(R$layout.item_card, null);
        // Set first, so a listener registered while the content is bound lands on this frame.
        cardView = frame;
        ViewGroup container = (ViewGroup) frame.findViewById(R$id.cardContent);
        if (container == null && frame instanceof ViewGroup) {
            container = (ViewGroup) frame;
        }
        View content = getCardContent(context);
        if (content != null) {
            if (content.getParent() instanceof ViewGroup) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            container.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        container.setBackgroundResource(lightTheme ? R$drawable.card_background : R$drawable.card_background_dark);
        if (onClickListener != null) {
            frame.setOnClickListener(onClickListener);
        }
        return frame;
    }
}
