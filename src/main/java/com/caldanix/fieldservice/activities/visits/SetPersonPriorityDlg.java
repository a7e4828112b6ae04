/*
 * Dialog that lets the user choose a priority on a RatingBar and hands the choice to a listener.
 * The caller sets the start value with setPriority, and a saved rating replaces it after
 * re-creation. Set reports the rating truncated to int and dismisses, Cancel only dismisses, and
 * the remove icon resets the bar to 0 without closing.
 */
package com.caldanix.fieldservice.activities.visits;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import androidx.fragment.app.DialogFragment;

import com.caldanix.fieldservice.R;

public class SetPersonPriorityDlg extends DialogFragment {
    private RatingBar ratingbar;
    private OnPriorityChangedListener mListener;

    /**
     * Start value shown on the bar; it has no effect once the view exists.
     */
    private int priority;

    public interface OnPriorityChangedListener {
        void onPriorityChanged(int selectedPriority);
    }

    public void setListener(OnPriorityChangedListener listener) {
        mListener = listener;
    }

    public void setPriority(int prio) {
        priority = prio;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.setprioritydlg, container);

        // After re-creation the saved rating replaces any value set through setPriority.
        if (savedInstanceState != null) {
            priority = savedInstanceState.getInt("Prio", 0);
        }

        ratingbar = (RatingBar) v.findViewById(R.id.priorityBar);
        ratingbar.setRating(priority);

        v.findViewById(R.id.imgRemovePrio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only resets the bar; the listener is not called until Set is pressed.
                ratingbar.setRating(0);
            }
        });

        v.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        v.findViewById(R.id.btnSet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // A fractional rating is truncated to its integer part, and without a listener
                    // the choice is dropped.
                    mListener.onPriorityChanged((int) ratingbar.getRating());
                }
                dismiss();
            }
        });
        getDialog().setTitle(getString(R.string.strPriority));
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the bar's current rating, so a choice that is not yet confirmed survives
        // re-creation.
        outState.putInt("Prio", (int) ratingbar.getRating());
        super.onSaveInstanceState(outState);
    }
}
