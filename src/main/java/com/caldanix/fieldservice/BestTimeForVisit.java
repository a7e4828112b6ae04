/*
 * A dialog for editing a person's preferred visit times as check boxes: morning, day, evening,
 * weekend and each weekday. The int passed in is decoded into the boxes through Person's isVisit
 * helpers. On OK, an int is rebuilt from combineVisitTime and combineVisitDays joined with bitwise
 * OR, and passed to the listener. The starting value is kept across dialog state saves under the
 * key BestTime.
 */
package com.caldanix.fieldservice;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.annotation.NonNull;

import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.Person;

public class BestTimeForVisit extends Dialog
{
    private final Context mContext;
    private final OnSetBestTimeListener mListener;
    /**
     * Value the check boxes are filled from in onCreate; it is set by the constructor or by a
     * restore, and ticking boxes does not change it.
     */
    private int bestTimeForVisit;

    private CheckBox chDay, chEvening, chMorning, chWeekend, chMonday, chTuesday, chWednesday, chThursday,
            chFriday, chSaturday, chSunday;

    public interface OnSetBestTimeListener
    {
        void onSetBestTime( int bestTime );
    }


    public BestTimeForVisit(Context context, OnSetBestTimeListener listener, int bestTime)
    {
        super(context);
        mContext = context;
        mListener = listener;
        bestTimeForVisit = bestTime;
        // The layout is set here, so findViewById in onCreate finds the boxes.
        setContentView(R.layout.activity_best_time_for_visits);
        setTitle(mContext.getString(R.string.help_best_time_for_contact_title));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        HelpFunctions.installExceptionHandler();
        HelpFunctions.setLanguage( mContext);
        super.onCreate(savedInstanceState);

        chMorning = (CheckBox) findViewById(R.id.chMorning);
        chDay =  (CheckBox) findViewById(R.id.chDay);
        chEvening =(CheckBox) findViewById(R.id.chEvening);
        chWeekend = (CheckBox) findViewById(R.id.chWeekend);
        chMonday =(CheckBox) findViewById(R.id.chMonday);
        chTuesday =(CheckBox) findViewById(R.id.chTuesday);
        chWednesday =(CheckBox) findViewById(R.id.chWednesday);
        chThursday =(CheckBox) findViewById(R.id.chThursday);
        chFriday =(CheckBox) findViewById(R.id.chFriday);
        chSaturday =(CheckBox) findViewById(R.id.chSaturday);
        chSunday =(CheckBox) findViewById(R.id.chSunday);
        Button btnSetBestTime = (Button) findViewById(R.id.btnOk);
        Button btnCancel = (Button) findViewById(R.id.btnCancel);

        // Each box reflects one flag of bestTimeForVisit as Person decodes it, so a value restored
        // before onCreate runs reaches the boxes.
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

        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // cancel is used instead of dismiss, so any cancel listener on the dialog also
                // runs and no value is reported.
                cancel();
            }
        });

        btnSetBestTime.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // With no listener, OK only closes the dialog.
                if ( mListener != null )
                {
                    // The time-of-day flags and the weekday flags are built separately and merged
                    // with OR; the merged value is what the isVisit helpers decode the next time
                    // the dialog opens.
                    int iBestTime = Person.combineVisitTime( chMorning.isChecked(), chDay.isChecked(), chEvening.isChecked(),
                            chWeekend.isChecked());
                    iBestTime |= Person.combineVisitDays(chMonday.isChecked(), chTuesday.isChecked(), chWednesday.isChecked(),
                            chThursday.isChecked(), chFriday.isChecked(), chSaturday.isChecked(), chSunday.isChecked());

                    mListener.onSetBestTime( iBestTime);

                }

                dismiss();
            }
        });
    }

@Override
public void onRestoreInstanceState(@NonNull Bundle savedInstanceState)
{
    // Read before calling super so the value is in place when the superclass rebuilds the dialog;
    // a missing key gives 0.
    bestTimeForVisit = savedInstanceState.getInt( "BestTime");
    super.onRestoreInstanceState(savedInstanceState);
}

    @NonNull
    @Override
    public Bundle onSaveInstanceState()
    {
        // The superclass bundle may be null, so a new Bundle is created to hold BestTime.
        Bundle save = super.onSaveInstanceState();
        if ( save == null )
            save = new Bundle();

        save.putInt( "BestTime", bestTimeForVisit );
        return save;
    }
}
