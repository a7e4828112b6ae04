/*
 * Shows a dialog with four checkboxes for a person's visit flags and reports the chosen values
 * through a listener. A caller seeds the flags with setVisitType and registers a listener before
 * the dialog is shown. onCreateView copies those flags, or ones restored from a saved Bundle, into
 * the checkboxes. OK sends the current checkbox states to the listener and dismisses, while Cancel
 * dismisses without calling it.
 */
package com.caldanix.fieldservice.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.DialogFragment;

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.helpfunctions.ColorUtils;
import com.caldanix.fieldservice.internal.Person;

public class SetPersonVisitTypeDlg extends DialogFragment {

    /**
     * Called once per OK press, with the flags in the order return visit, bookmark, study,
     * magazine route.
     */
    public interface OnSetTypeChangedListener {
        void onSetTypeChanged(boolean bIsReturnVisit, boolean bIsBookmark, boolean bIsStudy, boolean bIsMagRoute);
    }

    /**
     * May stay null, in which case OK only dismisses the dialog.
     */
    private OnSetTypeChangedListener mListener;
    /**
     * Initial checkbox states, all false unless setVisitType or a saved Bundle supplies them.
     */
    private boolean bIsRV = false;
    private boolean bIsBookmark = false;
    private boolean bIsStudy = false;
    private boolean bIsMagRoute = false;

    // Default constructor
    public SetPersonVisitTypeDlg() {
    }

    public void setListener(OnSetTypeChangedListener l) {
        mListener = l;
    }

    /**
     * Only takes effect if called before onCreateView, since the fields are read only when the
     * view is built; p must not be null.
     */
    public void setVisitType(Person p) {
        bIsRV = p.isReturnVisit();
        bIsBookmark = p.isFavorite();
        bIsStudy = p.isBibleStudy();
        bIsMagRoute = p.isMagazineRoute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.dlg_set_person_visit_type, container);

        // Saved values override those from setVisitType, using the same keys onSaveInstanceState
        // writes.
        if(savedInstanceState != null) {
            bIsRV = savedInstanceState.getBoolean("RV", false);
            bIsBookmark = savedInstanceState.getBoolean("Fav", false);
            bIsStudy = savedInstanceState.getBoolean("Study", false);
            bIsMagRoute = savedInstanceState.getBoolean("Mag", false);
        }

        final AppCompatCheckBox chRV = (AppCompatCheckBox) fragView.findViewById(R.id.chReturnVisit);
        final AppCompatCheckBox chFav = (AppCompatCheckBox) fragView.findViewById(R.id.chIsBookmarked);
        final AppCompatCheckBox chStudy = (AppCompatCheckBox) fragView.findViewById(R.id.chIsStudy);
        final AppCompatCheckBox chMagRoute = (AppCompatCheckBox) fragView.findViewById(R.id.chIsMagRoute);

        // Each view is looked up again by id, so these are the same checkboxes held in chRV,
        // chStudy, chMagRoute and chFav.
        ColorUtils.tintCompoundButton(getContext(), (AppCompatCheckBox) fragView.findViewById(R.id.chReturnVisit));
        ColorUtils.tintCompoundButton(getContext(), (AppCompatCheckBox) fragView.findViewById(R.id.chIsStudy));
        ColorUtils.tintCompoundButton(getContext(), (AppCompatCheckBox) fragView.findViewById(R.id.chIsMagRoute));
        ColorUtils.tintCompoundButton(getContext(), (AppCompatCheckBox) fragView.findViewById(R.id.chIsBookmarked));

        chRV.setChecked(bIsRV);
        chFav.setChecked(bIsBookmark);
        chStudy.setChecked(bIsStudy);
        chMagRoute.setChecked(bIsMagRoute);

        fragView.findViewById(R.id.dialogCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetPersonVisitTypeDlg.this.dismiss();
            }
        });

        fragView.findViewById(R.id.dialogOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the live checkbox states rather than the fields, so whatever the user
                // ticked in this dialog is what the listener receives.
                if(mListener != null) {
                    mListener.onSetTypeChanged(chRV.isChecked(), chFav.isChecked(),
                            chStudy.isChecked(), chMagRoute.isChecked());
                }
                SetPersonVisitTypeDlg.this.dismiss();
            }
        });

        // Relies on the fragment being shown as a dialog, because getDialog() supplies the window
        // whose title is set.
        getDialog().setTitle(getString(R.string.share_set_visit_types));

        return fragView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the four flag fields under the keys that onCreateView reads back.
        outState.putBoolean("RV", bIsRV);
        outState.putBoolean("Fav", bIsBookmark);
        outState.putBoolean("Study", bIsStudy);
        outState.putBoolean("Mag", bIsMagRoute);
        super.onSaveInstanceState(outState);
    }
}
