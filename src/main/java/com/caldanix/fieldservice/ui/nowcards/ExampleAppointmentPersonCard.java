/*
 * Fills the card_person layout with fixed example strings and the male picture, with no stored
 * data and no click handling. Title, description and address come from resources; the address
 * joins the example name and street with a space.
 */
package com.caldanix.fieldservice.ui.nowcards;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordavo.cardsui.objects.RecyclableCard;
import com.caldanix.fieldservice.R;

import java.text.DateFormat;
import java.util.Date;

public class ExampleAppointmentPersonCard extends RecyclableCard {
    private Context context;

    /**
     * The empty title is never shown, because applyTo writes the title view directly.
     */
    public ExampleAppointmentPersonCard() {
        super("");
    }

    /**
     * The time shows the moment of binding in short form, so it changes each time the card is
     * bound again.
     */
    @Override
    protected void applyTo(View convertView) {
        ((TextView) convertView.findViewById(R.id.title)).setText(context.getString(R.string.cardExampleTitle));
        ((TextView) convertView.findViewById(R.id.description)).setText(context.getString(R.string.cardExamplePersonInfo));
        ((TextView) convertView.findViewById(R.id.address)).setText(context.getString(R.string.cardExamplePersonName) + " " + context.getString(R.string.cardExamplePersonStreet));
        ((TextView) convertView.findViewById(R.id.time)).setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date()));

        ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
        imageView.setImageResource(R.drawable.card_male_sched);
    }

    @Override
    protected int getCardLayoutId() {
        return R.layout.card_person;
    }

    @Override
    public View getCardContent(Context context) {
        // applyTo reads all its strings through this Context, so it must be set first.
        this.context = context;
        return super.getCardContent(context);
    }

    @Override
    public View getView(Context context) {
        this.context = context;
        return super.getView(context);
    }

}
