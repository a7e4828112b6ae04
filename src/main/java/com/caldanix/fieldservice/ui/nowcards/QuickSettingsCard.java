/*
 * Footer card whose button, bound in applyTo, either opens QuickSetupActivity or shows a short
 * settings-updated toast, depending on the inherited isClickable flag. The context that the click
 * uses is the one passed to the most recent getView or getCardContent call.
 */
package com.caldanix.fieldservice.ui.nowcards;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.nordavo.cardsui.objects.RecyclableCard;
import com.caldanix.fieldservice.QuickSetupActivity;
import com.caldanix.fieldservice.R;

public class QuickSettingsCard extends RecyclableCard implements View.OnClickListener {

	/**
	 * Set only by getView or getCardContent, so one of them must run before onClick.
	 */
	Context context;

	@Override
	protected void applyTo(View convertView) {
		View buttonView = convertView.findViewById(R.id.button1);
		buttonView.setOnClickListener(this);
	}

	@Override
	protected int getCardLayoutId() {
		return R.layout.card_nowcardfooter;
	}

	@Override
	public void onClick(View v) {
		if (isClickable) {
			Intent i = new Intent(context, QuickSetupActivity.class);
			context.startActivity(i);
		} else {
			Toast.makeText(context,
					context.getString(R.string.static_generic_settingsupdated),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public View getCardContent(Context context) {
		// Need the context for further reference
		this.context = context;
		return super.getCardContent(context);
	}

	@Override
	public View getView(Context context) {
		// Stored so the click handler can start the activity or show the toast.
		this.context = context;
		return super.getView(context);
	}

}
