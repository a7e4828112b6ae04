/*
 * Lets the user pick a priority on a rating bar and reports it as a whole number through the
 * listener. The starting value comes from setPriority, or from the saved bundle after recreation.
 * Remove only clears the bar, and nothing is reported until Set is pressed.
 */
package com.caldanix.fieldservice.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import androidx.fragment.app.DialogFragment;

import com.caldanix.fieldservice.R;

public class SetPersonPriorityDlg extends DialogFragment
{
    private OnPriorityChangedListener mListener;
    private int priority;
    private RatingBar ratingbar;

    public void setListener(OnPriorityChangedListener listener)
    {
        mListener = listener;
    }

    public void setPriority(int prio){priority = prio;}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.dlg_frag_set_priority, container);

        if(savedInstanceState != null)
        {
            // The saved rating wins over the value given by setPriority; a missing key gives 0.
            priority = savedInstanceState.getInt("Prio", 0);
        }

        ratingbar = (RatingBar) v.findViewById(R.id.ratingBar);
        ratingbar.setRating(priority);

        v.findViewById(R.id.btnRemovePrio).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) { ratingbar.setRating(0); }
        });

        v.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) { dismiss(); }
        });
        v.findViewById(R.id.btnSetPrio).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(mListener != null)
                {
                    // The float rating is cast down, so a half star such as 2.5 would report 2.
                    mListener.onPriorityChanged((int)ratingbar.getRating());
                }
                dismiss();
            }
        });

        getDialog().setTitle(getString(R.string.Set_new_priority));
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle out)
    {
        // Stores the bar's current value, so a change not yet confirmed survives recreation.
        out.putInt("Prio", (int)ratingbar.getRating());

        super.onSaveInstanceState(out);
    }

    public interface OnPriorityChangedListener
    {
        void onPriorityChanged(int newPriority);
    }
}
