/*
 * Shows one scheduled person as a card in the card_person layout and opens PersonDialog for that
 * person when the info area is tapped. Each bind and each tap opens the default Realm, loads the
 * person by the stored ID through MinistryManager, and then closes that Realm. The Context used
 * for strings, toasts and the intent is captured in getView or getCardContent, so one of them must
 * run before applyTo or onClick.
 */
package com.caldanix.fieldservice.ui.nowcards;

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

import io.realm.Realm;

import java.text.DateFormat;

public class AppointmentPersonCard extends RecyclableCard implements View.OnClickListener {
    /**
     * Only the ID is kept, so every bind reads the person as currently stored rather than a
     * snapshot taken when the card was built.
     */
    final long personID;
    Context context;

    /**
     * The Long argument is unboxed into the long field, so passing null throws a
     * NullPointerException here.
     */
    public AppointmentPersonCard(Long personId) {
        // The title is empty because applyTo fills the title view from the person itself.
        super("");

        this.personID = personId;
    }

    @Override
    public void onClick(View view) {
        // isClickable is inherited; while it is false a tap only shows the sync-wait toast.
        if (isClickable) {
            Realm realm = Realm.getDefaultInstance();

            Intent i = new Intent(context, PersonDialog.class);
            // The lookup and startActivity both happen before realm.close(), so the person is read
            // while the Realm instance is still open.
            i.putExtra("Person", MinistryManager.getInstance(realm).getPerson(realm, personID));
            i.putExtra("CreatedFromTerritory", false);
            i.putExtra("CreateNew", false);
            context.startActivity(i);

            realm.close();
        } else {
            Toast.makeText(context, context.getString(R.string.strSyncWait), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void applyTo(View convertView) {
        Realm realm = Realm.getDefaultInstance();
        Person person = MinistryManager.getInstance(realm).getPerson(realm, personID);

        // A blank name falls back to the address, e.g. a name of "   " trims to length 0 and the
        // address becomes the title.
        String sName = person.getName();
        if (sName == null || sName.trim().length() == 0)
            sName = person.getAddress();

        ((TextView) convertView.findViewById(R.id.title)).setText(sName);

        // Only the first info entry is used: no entries gives an empty description, non-blank text
        // from its toString is shown as is, and blank text falls back to its visit type label, or
        // empty when it has none.
        if (person.getInfo() == null || person.getInfo().size() <= 0)
            ((TextView) convertView.findViewById(R.id.description)).setText("");
        else if (person.getInfo().get(0).toString().trim().length() > 0)
            ((TextView) convertView.findViewById(R.id.description)).setText(person.getInfo().get(0).toString());
        else {
            if (person.getInfo().get(0).hasVisitType())
                ((TextView) convertView.findViewById(R.id.description)).setText(ShareUtils.visitTypeToText(context, person.getInfo().get(0).getVisitType()));
            else
                ((TextView) convertView.findViewById(R.id.description)).setText("");
        }

        ((TextView) convertView.findViewById(R.id.address)).setText(person.getAddress());
        ((TextView) convertView.findViewById(R.id.time)).setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(person.getTimeForRV()));

        ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
        // Type 0 gets the female picture, 3 the couple, 4 the unknown, and every other value,
        // including 1 and 2, the male picture.
        if (person.getType() == 0)
            imageView.setImageResource(R.drawable.card_female_sched);
        else if (person.getType() == 3)
            imageView.setImageResource(R.drawable.card_couple_sched);
        else if (person.getType() == 4)
            imageView.setImageResource(R.drawable.card_unknown_sched);
        else
            imageView.setImageResource(R.drawable.card_male_sched);

        // The listener sits on infolayout only, so taps elsewhere on the card do not open the
        // dialog.
        convertView.findViewById(R.id.infolayout).setOnClickListener(this);
        realm.close();
    }

    @Override
    protected int getCardLayoutId() {
        return R.layout.card_person;
    }

    @Override
    public View getCardContent(Context context) {
        // Both view entry points store the Context, because applyTo and onClick need it whichever
        // path built the view.
        this.context = context;
        return super.getCardContent(context);
    }

    @Override
    public View getView(Context context) {
        this.context = context;
        return super.getView(context);
    }

}
