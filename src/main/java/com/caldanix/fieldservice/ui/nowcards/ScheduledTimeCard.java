package com.caldanix.fieldservice.ui.nowcards;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.nordavo.cardsui.objects.RecyclableCard;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.MinistryScheduleActivity;
import com.caldanix.fieldservice.internal.report.Time;

/**
 * Ministry planner card: the hours planned for today, in hh:mm or decimal form as the user enters
 * time. When the planner is synced with the report, a line says so. A tap opens the planner.
 */
public class ScheduledTimeCard extends RecyclableCard implements View.OnClickListener {

    private final String scheduledToday;
    private final String hoursLeftToDo;
    private final String plannedVsReport;
    private final double hours;
    private final boolean hhmm;
    private final boolean syncedWithReport;

    /**
     * Set by getCardContent (Card.getView builds the content through it); onClick uses it.
     */
    Context context;

    /**
     * @param hours planned hours for today
     * @param hhmm whether time is shown as hours:minutes rather than decimal hours
     * @param syncedWithReport whether the planner follows the service report
     */
    public ScheduledTimeCard(String title, String scheduledToday, String hoursLeftToDo, String plannedVsReport,
                             double hours, boolean hhmm, boolean syncedWithReport) {
        super(title);
        this.scheduledToday = scheduledToday;
        this.hoursLeftToDo = hoursLeftToDo;
        this.plannedVsReport = plannedVsReport;
        this.hours = hours;
        this.hhmm = hhmm;
        this.syncedWithReport = syncedWithReport;
    }

    @Override
    protected int getCardLayoutId() {
        return R.layout.card_scheduledtime;
    }

    @Override
    protected void applyTo(View convertView) {
        ((TextView) convertView.findViewById(R.id.title)).setText(title);
        ((TextView) convertView.findViewById(R.id.textHeader)).setText(scheduledToday);
        ((TextView) convertView.findViewById(R.id.textHours)).setText(Time.timeToString(new Time(hours), hhmm, hhmm) + "h");
        ((TextView) convertView.findViewById(R.id.labelHoursLeft)).setText(hoursLeftToDo);

        TextView syncView = (TextView) convertView.findViewById(R.id.description);
        if (syncedWithReport) {
            syncView.setVisibility(View.VISIBLE);
            syncView.setText(plannedVsReport);
        } else {
            syncView.setVisibility(View.GONE);
        }

        convertView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (isClickable) {
            context.startActivity(new Intent(context, MinistryScheduleActivity.class));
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
