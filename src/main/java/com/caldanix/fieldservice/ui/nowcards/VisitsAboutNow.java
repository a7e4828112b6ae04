/*
 * A card for one person, identified only by id and looked up through MinistryManager on each bind.
 * applyTo shows the name, or the address when the name is blank, a description from the first info
 * entry, the address, how many days have passed since the last visit, and an image chosen by
 * person type. A click on the info area opens PersonDialog as an existing entry that was not
 * created from a territory, with request code 999, or shows a wait-for-sync toast when the card is
 * not clickable. getView or getCardContent must store the context before binding or clicking.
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

public class VisitsAboutNow extends RecyclableCard implements
		View.OnClickListener {
	final long personID;

	Context context = null;
	
	public VisitsAboutNow(long personID) {
		this.personID = personID;
	}

	@Override
	public void onClick(View v) {
		Realm realm = Realm.getDefaultInstance();
		if(isClickable) {
		Intent intent = new Intent(context, PersonDialog.class);
		intent.putExtra("PersonID", this.personID);
		intent.putExtra("CreatedFromTerritory", false);
		intent.putExtra("CreateNew", false);
		((Activity) context).startActivityForResult(intent, 999);
		}
		else {
			Toast.makeText(context, context.getString(R.string.strSyncWait), Toast.LENGTH_SHORT).show();
		}
		realm.close();
	}

	@Override
	protected void applyTo(View convertView) {
		Realm realm = Realm.getDefaultInstance();
		Person person = MinistryManager.getInstance(realm).getPerson(realm, this.personID);
		String name = person.getName();
		
		if (name == null || name.trim().length() == 0)
			name = person.getAddress();

		((TextView)convertView.findViewById(R.id.title)).setText(name);
		Date lastUpdate = null;
		// With no info entries, the description is cleared and the age is measured from the
		// person's last update. Otherwise the first entry supplies both the text and the visit
		// date.
		if(person.getInfo() == null || person.getInfo().size() <= 0) {
			((TextView)convertView.findViewById(R.id.description)).setText("");
			lastUpdate = person.getLastUpdate();
		}
		else{
			// Priority for the description: the entry's non-blank text, then the text for its
			// visit type, then empty.
			if (person.getInfo().get(0).toString().trim().length() > 0)
				((TextView)convertView.findViewById(R.id.description)).setText(person.getInfo().get(0).toString());
			else if(person.getInfo().get(0).hasVisitType()) {
				((TextView)convertView.findViewById(R.id.description)).setText(ShareUtils.visitTypeToText(context, person.getInfo().get(0).getVisitType()));
			}
			else {
				((TextView)convertView.findViewById(R.id.description)).setText("");
			}
			lastUpdate = person.getInfo().get(0).getVisitDate();
			
		}
		((TextView)convertView.findViewById(R.id.address)).setText(person.getAddress());
		// Rounded to whole days, so a visit 36 hours ago counts as 2 days (1.5 rounds up).
		int daysAgo = DateUtils.getDateDiff(lastUpdate, new Date());
		String sdaysago = String.format(context.getString(R.string.strXDaysAgo), daysAgo);
		((TextView)convertView.findViewById(R.id.time)).setText(sdaysago);
		ImageView imagePerson = (ImageView)convertView.findViewById(R.id.imageView);
		// Types 0, 3 and 4 have their own images; any other value, including 1 and 2, uses the
		// male image.
		if(person.getType() == 0) {
			imagePerson.setImageResource(R.drawable.card_female_now);
		} else if(person.getType() == 3) {
			imagePerson.setImageResource(R.drawable.card_couple_now);	
		} else if(person.getType() == 4) {
			imagePerson.setImageResource(R.drawable.card_unknown_now);	
		}
		else {
			imagePerson.setImageResource(R.drawable.card_male_now);
		}
		
		// Only the info area takes clicks, not the whole card view.
		convertView.findViewById(R.id.infolayout).setOnClickListener(this);
		realm.close();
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

	@Override
	protected int getCardLayoutId() {
		return R.layout.card_person;
	}

}
