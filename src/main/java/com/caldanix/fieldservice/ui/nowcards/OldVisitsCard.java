/*
 * Shows one person as a card and opens PersonDialog for that person when tapped. The card shows
 * the name or address, the latest visit note, the days since that visit, and an image chosen by
 * person type. The card keeps only the person id, and applyTo loads the Person from Realm on every
 * bind. The Context stored by getView or getCardContent serves both binding and the click.
 */
package com.caldanix.fieldservice.ui.nowcards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordavo.cardsui.objects.RecyclableCard;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.visits.PersonDialog;
import com.caldanix.fieldservice.helpfunctions.ShareUtils;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.utils.DateUtils;

import io.realm.Realm;

import java.util.Date;

/** A Field Service style visit card. */
public class OldVisitsCard extends RecyclableCard implements View.OnClickListener {

    /**
     * Only the id is kept, so each bind reads current data; applyTo expects a Person with this id
     * to exist.
     */
    final long personID;
    Context context;

    public OldVisitsCard(long number) {
        super("");
        personID = number;
    }

    @Override
    public void onClick(View view) {
        // A card that is not clickable only shows the wait message.
        if (this.isClickable == false) {
            Toast.makeText(context,
                    context.getString(R.string.strSyncWait),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        Realm mRealm = Realm.getDefaultInstance();
        // show visit
        Intent i = new Intent(context, PersonDialog.class);
        // The extras tell PersonDialog to open this existing person, neither as a new one nor as
        // one created from a territory. Request code 999 reports back to the hosting activity, so
        // the stored Context must be an Activity or the cast fails.
        i.putExtra("PersonID", personID);
        i.putExtra("CreatedFromTerritory", false);
        i.putExtra("CreateNew", false);

        ((Activity) context).startActivityForResult(i, 999);

        mRealm.close();
    }

    @Override
    protected void applyTo(View convertView) {
        Realm mRealm = Realm.getDefaultInstance();

        Person person = MinistryManager.getInstance(mRealm).getPerson(mRealm, personID);

        String title = person.getName();

        // A null or blank name falls back to the address as the title.
        if (title == null || title.trim().length() == 0)
            title = person.getAddress();

        TextView nameTextView = (TextView) convertView.findViewById(R.id.title);
        nameTextView.setText(title);

        Date dtWhen;

        // Without visit info, the description is blank and the age is measured from the person's
        // last update. Otherwise the first info entry supplies both: its text is preferred, with
        // its visit type as the fallback.
        if (person.getInfo() == null || person.getInfo().size() <= 0) {
            ((TextView) convertView.findViewById(R.id.description)).setText("");
            dtWhen = person.getLastUpdate();
        } else {
            if (person.getInfo().get(0).toString().trim().length() > 0) {
                ((TextView) convertView.findViewById(R.id.description)).setText(person.getInfo().get(0).toString());
            } else if (person.getInfo().get(0).hasVisitType()) {
                ((TextView) convertView.findViewById(R.id.description)).setText(ShareUtils.visitTypeToText(context, person.getInfo().get(0).getVisitType()));
            } else {
                ((TextView) convertView.findViewById(R.id.description)).setText("");
            }

            dtWhen = person.getInfo().get(0).getVisitDate();
        }

        ((TextView) convertView.findViewById(R.id.address)).setText(person.getAddress());

        // The day difference from dtWhen to now is inserted into the days-ago string.
        int visitDiff = DateUtils.getDateDiff(dtWhen, new Date());

        ((TextView) convertView.findViewById(R.id.time)).setText(String.format(context.getString(R.string.strXDaysAgo), visitDiff));

        // Set the person image: 0 female, 3 couple, 4 unknown, otherwise male

        ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);

        // Types 0, 3 and 4 select the female, couple and unknown images; any other type, such as
        // 1, shows the male image, all from the old-visit set.
        if (person.getType() == 0) {
            imageView.setImageResource(R.drawable.card_female_old);
        } else if (person.getType() == 3) {
            imageView.setImageResource(R.drawable.card_couple_old);
        } else if (person.getType() == 4) {
            imageView.setImageResource(R.drawable.card_unknown_old);
        } else {
            imageView.setImageResource(R.drawable.card_male_old);
        }

        // Only the info area responds to taps.
        convertView.findViewById(R.id.infolayout).setOnClickListener(this);

        mRealm.close();
    }

    @Override
    protected int getCardLayoutId() {
        return R.layout.card_person;
    }


    @Override
    public View getCardContent(Context context) {
        this.context = context;
        return super.getCardContent(context);
    }

    @Override
    public View getView(Context context) {
        this.context = context;
        return super.getView(context);
    }

}
