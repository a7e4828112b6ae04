package com.caldanix.fieldservice.ui.nowcards;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.nordavo.cardsui.objects.RecyclableCard;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.servicereport.ServiceReportActivity;

/**
 * Month goal card: the hours still needed to reach the month's goal, or, when aheadOfGoal is set,
 * the hours done beyond it (shown in green). The description says what the goal counts. A tap
 * opens the service report.
 */
public class ReportGoalCard extends RecyclableCard implements View.OnClickListener {

    private static final int COLOR_AHEAD = 0xFF388E3C;

    private final String description;
    private final String value;
    private final boolean aheadOfGoal;

    /**
     * Set by getCardContent (Card.getView builds the content through it); onClick uses it.
     */
    Context context;

    public ReportGoalCard(String title, String description, String value, boolean aheadOfGoal) {
        super(title);
        this.description = description;
        this.value = value;
        this.aheadOfGoal = aheadOfGoal;
    }

    @Override
    protected int getCardLayoutId() {
        return R.layout.card_reportgoal;
    }

    @Override
    protected void applyTo(View convertView) {
        ((TextView) convertView.findViewById(R.id.title)).setText(title);

        TextView descriptionView = (TextView) convertView.findViewById(R.id.description);
        // Nothing to add to the goal: the line is left out.
        if (description == null || description.length() == 0) {
            descriptionView.setVisibility(View.GONE);
        } else {
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(description);
        }

        TextView valueView = (TextView) convertView.findViewById(R.id.textHours);
        valueView.setText(value);
        if (valueView.getTag(R.id.textHours) == null) {
            valueView.setTag(R.id.textHours, valueView.getTextColors());
        }
        if (aheadOfGoal) {
            valueView.setTextColor(COLOR_AHEAD);
        } else {
            valueView.setTextColor((ColorStateList) valueView.getTag(R.id.textHours));
        }

        convertView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // While the app syncs the card is not clickable and only says so.
        if (isClickable) {
            context.startActivity(new Intent(context, ServiceReportActivity.class));
        } else {
            Toast.makeText(context, context.getString(R.string.strSyncWait), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View getCardContent(Context context) {
        this.context = context;
        return super.getCardContent(context);
    }
}
