// Stand-in for the cardsui library's CardStack: a titled group of cards shown as one block in the
// card list (layout R$layout.item_stack: title R$id.stackTitle, cards in R$id.stackContainer).
package com.nordavo.cardsui.objects;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nordavo.cardsui.R$color;
import com.nordavo.cardsui.R$id;
import com.nordavo.cardsui.R$layout;

import java.util.ArrayList;

public class CardStack {

    private final ArrayList<Card> cards = new ArrayList<Card>();
    private String title = "";
    private boolean lightTheme = true;

    public CardStack() {
    }

    /** Appends the card; it takes the stack's theme. */
    public void add(Card card) {
        card.setLightTheme(lightTheme);
        cards.add(card);
    }

    public ArrayList<Card> getCards() {
        return cards;
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
    }

    /** true for the light card background, false for the dark one; applies to every card. */
    public void setTheme(boolean lightTheme) {
        this.lightTheme = lightTheme;
        for (Card card : cards) {
            card.setLightTheme(lightTheme);
        }
    }

    /** Builds the stack view: the title (hidden when empty) followed by each card's view. */
    public View getView(Context context) {
        View view = LayoutInflater.from(context).inflate(R$layout.item_stack, null);
        TextView titleView = (TextView) view.findViewById(R$id.stackTitle);
        if (titleView != null) {
            if (title.trim().length() == 0) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(title);
                titleView.setTextColor(context.getResources().getColor(R$color.card_title_text));
            }
        }
        ViewGroup container = (ViewGroup) view.findViewById(R$id.stackContainer);
        if (container == null) {
            container = (ViewGroup) view;
        }
        for (Card card : cards) {
            container.addView(card.getView(context), new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return view;
    }
}
