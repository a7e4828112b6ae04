/*
 * A card that shows one stored territory, found again by its id each time it is needed. applyTo
 * queries the default Realm, fills the title, a comma-joined street list, the region and the
 * percent done, then registers the card as its own click listener. A click opens TerritoryList
 * with the id and request code 999 when isClickable is set, and otherwise shows a wait-for-sync
 * toast. The context used by both paths is stored only by getView or getCardContent, so one of
 * them must run before applyTo or onClick.
 */
package com.caldanix.fieldservice.ui.nowcards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.nordavo.cardsui.objects.RecyclableCard;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.territory.TerritoryList;
import com.caldanix.fieldservice.internal.ministry.Street;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.internal.ministry.TerritoryStatistics;

import io.realm.Realm;

public class TerritoryCard extends RecyclableCard implements View.OnClickListener{
	/**
	 * Only the id is kept, so each bind or click re-reads the territory from a Realm instance it
	 * opens itself and closes before returning.
	 */
	final long territoryId;
	/**
	 * Stays null until getView or getCardContent runs.
	 */
	Context context = null;
	
	public TerritoryCard(Territory territory){
		super("");
		this.territoryId = territory.getId();
	}
	
	@Override
	public void onClick(View v) {
		if(isClickable) {
			Realm realm = Realm.getDefaultInstance();
			Territory territory = realm.where(Territory.class)
											.equalTo("id", this.territoryId)
											.findFirst();
			Intent intent = new Intent(context, TerritoryList.class);
			intent.putExtra("TerritoryID", territory.getId());
			((Activity)context).startActivityForResult(intent, 999);
			realm.close();
		}
		else {
			Toast.makeText(context, context.getString(R.string.strSyncWait), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Puts ", " only between names, so streets "Main" and "Oak" give "Main, Oak", and a territory
	 * without streets gives an empty string.
	 */
	protected String getStreets(Territory territory){
		String result = new String();
		for(Street street : territory.getStreets()) {
			if(result.length() > 0) result += ", ";
			result += street.getName();
		}
		return result;
	}

	@Override
	protected void applyTo(View convertView) {
		Realm realm = Realm.getDefaultInstance();
		Territory territory = realm.where(Territory.class).equalTo("id", territoryId).findFirst();
		String name = territory.getName();
		if(name == null || name.trim().length() == 0) {
			name = territory.getRegion();
		}
		((TextView)convertView.findViewById(R.id.title)).setText(this.context.getText(R.string.lblLastTerritory));
		((TextView)convertView.findViewById(R.id.description)).setText(getStreets(territory));

		String region = territory.getRegion();
		// Falls back to the territory name, so the region view is blank only when both values are
		// empty.
		if(region == null || region.isEmpty()) region = territory.getName();
		((TextView)convertView.findViewById(R.id.region)).setText(region);
		TerritoryStatistics statistics = Territory.calcStatsObject(territory);
		// Appends a percent sign to the whole statistic, so 40 is shown as "40%".
		String time = String.valueOf(statistics.percentDone) + "%";
		((TextView)convertView.findViewById(R.id.time)).setText(time);
		setOnClickListener(this);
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
		return R.layout.card_territory;
	}
}
