/*
 * Shows four check boxes for a person's visit categories (return visit, bookmark, study, magazine
 * route) and reports the chosen combination when the set button is pressed. The host calls
 * setListener and setVisitType before the dialog builds its view. onCreateView then copies the
 * four flags into the boxes, and values restored from a saved bundle take priority. Cancel closes
 * without a callback, and the listener receives the box states in the order return visit,
 * bookmark, study, magazine route.
 */
package com.caldanix.fieldservice.activities.visits;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.DialogFragment;

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.utils.ColorUtils;

public class SetPersonVisitTypeDlg extends DialogFragment {

    /**
     * May be null, in which case the set button only dismisses the dialog.
     */
    private OnSetTypeChangedListener mListener;

    /**
     * Initial check states. All are false unless setVisitType or a saved bundle supplies them.
     */
    private boolean bIsRV;
    private boolean bIsBookmark;
    private boolean bIsStudy;
    private boolean bIsMagRoute;

    public void setListener(OnSetTypeChangedListener listener) {
        mListener = listener;
    }

    /**
     * Must run before onCreateView, because the flags are read only when the view is built. Later
     * calls don't change boxes already shown.
     */
    public void setVisitType(Person p) {
        bIsRV = p.isReturnVisit();
        bIsBookmark = p.isFavorite();
        bIsStudy = p.isBibleStudy();
        bIsMagRoute = p.isMagazineRoute();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState)
    {
        View layout = inflater.inflate(R.layout.setpersonvisittypedlg, container);

        // Keys match those written in onSaveInstanceState, and a missing key yields false.
        if (savedInstanceState != null) {
            bIsRV = savedInstanceState.getBoolean("RV", false);
            bIsBookmark = savedInstanceState.getBoolean("Fav", false);
            bIsStudy = savedInstanceState.getBoolean("Study", false);
            bIsMagRoute = savedInstanceState.getBoolean("Mag", false);
        }

        final AppCompatCheckBox chRV = (AppCompatCheckBox) layout.findViewById(R.id.chRV);
        final AppCompatCheckBox chFav = (AppCompatCheckBox) layout.findViewById(R.id.chFav);
        final AppCompatCheckBox chStudy = (AppCompatCheckBox) layout.findViewById(R.id.chStudy);
        final AppCompatCheckBox chMagRoute = (AppCompatCheckBox) layout.findViewById(R.id.chMagRoute);

        ColorUtils.tintCompoundButton(getContext(), (CompoundButton) layout.findViewById(R.id.chRV));
        ColorUtils.tintCompoundButton(getContext(), (CompoundButton) layout.findViewById(R.id.chStudy));
        ColorUtils.tintCompoundButton(getContext(), (CompoundButton) layout.findViewById(R.id.chMagRoute));
        ColorUtils.tintCompoundButton(getContext(), (CompoundButton) layout.findViewById(R.id.chFav));

        chRV.setChecked(bIsRV);
        chFav.setChecked(bIsBookmark);
        chStudy.setChecked(bIsStudy);
        chMagRoute.setChecked(bIsMagRoute);

        layout.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        layout.findViewById(R.id.btnSet).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The values are read from the boxes, not the fields, so the listener receives the
                // user's edits.
                if(mListener != null)
                    mListener.onSetTypeChanged(chRV.isChecked(), chFav.isChecked(),
                            chStudy.isChecked(), chMagRoute.isChecked());

                dismiss();
            }
        });
        getDialog().setTitle(getString(R.string.lblTypeOfVisitSmall));

        return layout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the four fields under the same keys that onCreateView reads back.
        outState.putBoolean("RV", bIsRV);
        outState.putBoolean("Fav", bIsBookmark);
        outState.putBoolean("Study", bIsStudy);
        outState.putBoolean("Mag", bIsMagRoute);
        super.onSaveInstanceState(outState);
    }

    public interface OnSetTypeChangedListener {
        void onSetTypeChanged(boolean isRV, boolean isFav, boolean isStudy, boolean isMag);
    }
}
