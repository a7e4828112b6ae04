/*
 * Shows a dialog of eleven checkboxes, four for times such as morning, day, evening and weekend
 * and seven for weekdays, to edit a packed best-visit-time value. The constructor takes the
 * starting value and a listener. onCreate unpacks that value into checkbox states using Person's
 * isVisit tests. Set combines the boxes by OR-ing Person.combineVisitTime with
 * Person.combineVisitDays, hands the result to the listener and dismisses the dialog, while Cancel
 * closes it without calling the listener. The starting value is kept across instance state under
 * "BestTime".
 */
package com.caldanix.fieldservice.activities.visits;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.helpfunctions.ConsistancyChecks;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.ministry.Person;

public class BestTimeForVisit extends Dialog {
    
    /**
     * Receives the combined bit value when the user presses Set.
     */
    public interface OnSetBestTimeListener {
        public void onSetBestTime(int bestTime);
    }
    
    private final Context mContext;
    private final OnSetBestTimeListener mListener;
    
    private CheckBox chMorning, chDay, chEvening, chWeekend;
    private CheckBox chMonday, chTuesday, chWednesday, chThursday, chFriday, chSaturday, chSunday;

    /**
     * Packed value the checkboxes start from. Toggling boxes does not update it, so saved state
     * holds the value the dialog opened with, or the one restored.
     */
    private int bestTimeForVisit;
    
    public BestTimeForVisit(Context context, OnSetBestTimeListener listener, int times) {
        super(context);
        bestTimeForVisit = times;
        mContext = context;
        mListener = listener;
        
        // The content view is set in the constructor so that findViewById in onCreate can reach
        // the checkboxes.
        setContentView(R.layout.besttimeforvisit);
        setTitle(context.getString(R.string.strBestVisitTime));        
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The exception handler and the language setting are applied before super.onCreate runs.
        ConsistancyChecks.installExceptionHandler();
        HelpFunctions.setLanguage(mContext);
        super.onCreate(savedInstanceState);
        
        chMorning = (CheckBox) findViewById(R.id.chMorning);
        chDay = (CheckBox) findViewById(R.id.chDay);
        chEvening = (CheckBox) findViewById(R.id.chEvening);
        chWeekend = (CheckBox) findViewById(R.id.chWeekend);

        chMonday = (CheckBox) findViewById(R.id.chMonday);
        chTuesday = (CheckBox) findViewById(R.id.chTuesday);
        chWednesday = (CheckBox) findViewById(R.id.chWednesday);
        chThursday = (CheckBox) findViewById(R.id.chThursday);
        chFriday = (CheckBox) findViewById(R.id.chFriday);
        chSaturday = (CheckBox) findViewById(R.id.chSaturday);
        chSunday = (CheckBox) findViewById(R.id.chSunday);
        
        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        Button btnSet = (Button) findViewById(R.id.btnSet);

        // Each box shows one flag tested from the packed value.
        chMorning.setChecked(Person.isVisitMorning(bestTimeForVisit));
        chDay.setChecked(Person.isVisitDay(bestTimeForVisit));
        chEvening.setChecked(Person.isVisitEvening(bestTimeForVisit));
        chWeekend.setChecked(Person.isVisitWeekend(bestTimeForVisit));
        
        chMonday.setChecked(Person.isVisitMonday(bestTimeForVisit));
        chTuesday.setChecked(Person.isVisitTuesday(bestTimeForVisit));
        chWednesday.setChecked(Person.isVisitWednesday(bestTimeForVisit));
        chThursday.setChecked(Person.isVisitThursday(bestTimeForVisit));
        chFriday.setChecked(Person.isVisitFriday(bestTimeForVisit));
        chSaturday.setChecked(Person.isVisitSaturday(bestTimeForVisit));
        chSunday.setChecked(Person.isVisitSunday(bestTimeForVisit));
        
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        
        btnSet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a listener the dialog only closes. The result is the time bits OR-ed
                // with the day bits, which works only if the two helpers set separate bits.
                if (mListener != null) {
                    int currentState= Person.combineVisitTime(chMorning.isChecked(), chDay.isChecked(), chEvening.isChecked(), chWeekend.isChecked());
                    currentState|= Person.combineVisitDays(chMonday.isChecked(), chTuesday.isChecked(), chWednesday.isChecked(), chThursday.isChecked(), chFriday.isChecked(), chSaturday.isChecked(), chSunday.isChecked());
                    mListener.onSetBestTime(currentState);
                }
                dismiss();
            }
            
        });
    }
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reads back the value saved under "BestTime" before the base class restores its own
        // state.
        bestTimeForVisit = savedInstanceState.getInt("BestTime");
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public Bundle onSaveInstanceState() {
        // The base class may return null, so a new Bundle is created before "BestTime" is added.
        Bundle b = super.onSaveInstanceState();
        if (b == null)
            b = new Bundle();
        
        b.putInt("BestTime", bestTimeForVisit);
        return b;
    }
}
