/*
 * Shows a dialog that lets the user pick a publication of one type from a scrolling picker, add
 * names to or delete names from the stored list, and hand the choice back through a listener. The
 * constructor sets the layout and type. onCreate wires the views, loads the names through
 * setPublicationList, and restores the last picked position from saved state or from a per-type
 * preference. setPublicationList fills mlstPublications and the picker, and
 * setPublicationSelection then clamps a position into that range; adding and deleting both call
 * them in that order. Confirming may set one count in a new ServiceSession, saves the position and
 * checkbox state, and calls the listener before dismissing.
 */
package com.caldanix.fieldservice.activities.visits;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.helpfunctions.ConsistancyChecks;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.report.PublicationManager;
import com.caldanix.fieldservice.internal.report.ServiceSession;

import io.realm.Realm;

import java.util.Iterator;
import java.util.List;

import net.simonvt.widget.NumberPicker;

public class AddPublicationDlg extends Dialog {

    /**
     * Receives the chosen publication name, the session holding any count set by the dialog, the
     * caller's ID passed through unchanged, and the comment, which is null when the field was left
     * empty.
     */
    public interface OnAddPublicationListener
    {
        public void onAddPublication(String publication,
                                     ServiceSession session,
                                     int iID,
                                     String strComment);
    }

    /**
     * Stays null for type 2, which is why onCreate's final block tests it before restoring the
     * saved checkbox state.
     */
    protected CheckBox mckAddToReport;
    /**
     * Selects the title, the preference keys and which ServiceSession counter is set. For type 2
     * the picker and buttons are never wired.
     */
    protected int mePubType = 0;
    protected FragmentActivity mContext;
    /**
     * Created empty for each dialog. The confirm handler may set one counter to 1 before it is
     * handed to the listener.
     */
    protected final ServiceSession mSession;
    /**
     * Not read by the dialog itself. It is saved and restored across recreation and passed back to
     * the listener.
     */
    protected int miID;

    private NumberPicker pickerPublications;
    /**
     * Mirrors the names shown by the picker. It is reallocated only when the stored list changes
     * size, so positions in the picker index straight into it.
     */
    private String[] mlstPublications;
    private final OnAddPublicationListener mListener;
    private TextView mMissingPubsTxt;
    private View btnDelete;

    private EditText medtComment;
    /**
     * Can be set before onCreate has looked up the comment field; onCreate applies it once the
     * view exists.
     */
    private boolean mbCommentFieldVisible;

    /**
     * The layout is set here rather than in onCreate, so the views it holds can already be found
     * by the time onCreate runs.
     */
    public AddPublicationDlg(FragmentActivity context,
                             int eType,
                             OnAddPublicationListener listener,
                             int iID)
    {
        super(context);
        this.mContext = context;

        removeTitle(context);

        this.setContentView(R.layout.addpublicationdlg);

        mePubType = eType;
        mListener = listener;
        this.miID = iID;
        this.mSession = new ServiceSession();

        mbCommentFieldVisible = false;
    }

    /**
     * The null check covers calls made before onCreate, when medtComment is not yet assigned; the
     * flag alone then carries the request.
     */
    public void showCommentField() {
        mbCommentFieldVisible = true;
        if (medtComment != null) medtComment.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedState) {
        // These fields are assigned before the super call because the platform's Dialog restore
        // can run onCreate with this same bundle, and onCreate reads the type and comment flag.
        miID = savedState.getInt("ID");
        mePubType = savedState.getInt("Type");
        mbCommentFieldVisible = savedState.getBoolean("Comment");
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle result = super.onSaveInstanceState();
        if (result == null)
            result = new Bundle();

        result.putInt("ID", this.miID);
        result.putInt("Type", mePubType);
        // Type 2 never assigns the picker, so reading its value there would fail.
        if (mePubType != 2)
            result.putInt("SelVal", pickerPublications.getValue());
        result.putBoolean("Comment", mbCommentFieldVisible);

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ConsistancyChecks.installExceptionHandler();
        HelpFunctions.setLanguage(this.mContext);
        super.onCreate(savedInstanceState);
        // Only ID and type are read here; the comment flag comes back through
        // onRestoreInstanceState, and the picker position is read further down as "SelVal".
        if (savedInstanceState != null)
        {
            miID = savedInstanceState.getInt("ID");
            mePubType = savedInstanceState.getInt("Type");
        }

        // Publication types: 0 books, 1 brochures, 3 tracts, 4 videos, 5 other, 6 video showings
        switch (mePubType)
        {
            case 0:
                setTitle(mContext.getString(R.string.strBooksBig));
                break;
            case 1:
                setTitle(mContext.getString(R.string.strBroschuresBig));
                break;
            case 3:
                setTitle(mContext.getString(R.string.strTractsBig));
                break;
            case 4:
                setTitle(mContext.getString(R.string.strVideosBig));
                break;
            case 5:
                setTitle(mContext.getString(R.string.strOtherPublication));
                break;
            case 6:
                setTitle(mContext.getString(R.string.strMoviesShown));
                break;
        }

        // Everything up to the matching brace wires the picker UI. Type 2 skips it, so it has no
        // working buttons and never calls the listener.
        if (mePubType != 2) {
            ImageView btnAdd = (ImageView)findViewById(R.id.btnAddNew);
            pickerPublications = (NumberPicker)findViewById(R.id.lstPublications);
            mMissingPubsTxt = (TextView)findViewById(R.id.txtMissingPubs);
            Button btnAddPublications = (Button) findViewById(R.id.btnAdd);
            Button btnCancel = (Button)findViewById(R.id.btnCancel);
            btnDelete = findViewById(R.id.imageDelete);
            medtComment = (EditText)findViewById(R.id.edtComment);

            mckAddToReport = (CheckBox)findViewById(R.id.chkAddToReport);
            mckAddToReport.setChecked(true);

            pickerPublications.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            pickerPublications.setEditEnabled(false);
            final SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(this.getContext());
            // A density of 0 hides the checkbox. The confirm handler also checks this value, so no
            // report count is set even if the box is still checked.
            final int iReportDensity = prefs.getInt("ReportDensity", 0);

            if (iReportDensity == 0)
                mckAddToReport.setVisibility(View.GONE);
            else
                mckAddToReport.setVisibility(View.VISIBLE);

            // Picker values run from 0 up, so the check mainly guards against an unset value.
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int iPos = pickerPublications.getValue();
                    if (iPos >= 0) {
                        deletePublication(iPos);
                    }
                }
            });

            if (mbCommentFieldVisible)
                medtComment.setVisibility(View.VISIBLE);
            // Type 5 starts unchecked, matching the default used in the restore block at the end
            // of onCreate, which overrides both this and the earlier setChecked(true).
            if (mePubType == 5) {
                mckAddToReport.setChecked(false);
            }
            setPublicationList(false);

            // Saved state wins over the preference, so a rotation keeps the position the user was
            // looking at rather than the last confirmed one.
            int iLastVal = 0;
            if (savedInstanceState != null)
                iLastVal = savedInstanceState.getInt("SelVal");
            else {
                switch (mePubType) {
                    case 0:
                        iLastVal = prefs.getInt("LastBook", 0);
                        break;
                    case 1:
                        iLastVal = prefs.getInt("LastBroschure", 0);
                        break;
                    case 3:
                        iLastVal = prefs.getInt("LastTract", 0);
                        break;
                    case 4:
                        iLastVal = prefs.getInt("LastVideo", 0);
                        break;
                    case 5:
                        iLastVal = prefs.getInt("LastOther", 0);
                        break;
                    case 6:
                        iLastVal = prefs.getInt("LastMovie", 0);
                        break;
                }
            }
            setPublicationSelection(iLastVal);

            pickerPublications.setOnLongPressHandler(new NumberPicker.IOnLongpress() {
                @Override
                public void onLongPress() {
                    // The position is captured when the long press happens, so the delete from the
                    // menu removes that entry even if the picker moves meanwhile.
                    final int iPos = pickerPublications.getValue();
                    if (iPos >= 0) {
                        String[] lstActions = {mContext.getString(R.string.lblDelete)};
                        AlertDialog.Builder clMenu = new AlertDialog.Builder(mContext);
                        clMenu.setTitle(mContext.getString(R.string.lblAction));
                        clMenu.setItems(lstActions, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deletePublication(iPos);
                            }
                        });

                        AlertDialog clMenuPopup = clMenu.create();
                        clMenuPopup.show();
                    }
                }
            });

            btnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Dialog dlg = new Dialog(mContext);
                    dlg.setContentView(R.layout.inputdialog);
                    dlg.setTitle(mContext.getString(R.string.lblAddPub2));
                    final EditText text = (EditText) dlg.findViewById(R.id.inputText);
                    text.setHint(mContext.getString(R.string.hintPubName));
                    Button btnOK = (Button) dlg.findViewById(R.id.btnOK);
                    btnOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The name is read twice, once to store it and once to look up its
                            // index. The list is then reloaded without the delete flag before the
                            // new index is selected, because the array may have grown.
                            Realm r = Realm.getDefaultInstance();
                            PublicationManager.getInstance(r)
                                    .addPublication(getContext(), mePubType, text.getText().toString());
                            int iIndex = PublicationManager.getInstance(r)
                                    .getPublicationIndex(mePubType, text.getText().toString());
                            setPublicationList(false);
                            setPublicationSelection(iIndex);
                            pickerPublications.invalidate();
                            r.close();
                            // Any exception from dismissing the input dialog is swallowed, so the
                            // list refresh above still counts as done.
                            try {
                                dlg.dismiss();
                            } catch (Exception ex) {
                            }
                        }
                    });
                    dlg.show();
                }
            });

            btnAddPublications.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The picker is invisible when the list is empty, so this test also catches
                    // the no-publications case and shows the error instead.
                    if (pickerPublications.getVisibility() == View.VISIBLE
                            && pickerPublications.getValue() >= 0) {
                        // The name comes from the picker's displayed array at its current value,
                        // which setPublicationList keeps equal to mlstPublications.
                        String strPublication = pickerPublications.getDisplayedValues()[pickerPublications.getValue()];
                        // Sets one counter to 1 in the session for the current type; the other
                        // counters are not touched here.
                        if (mckAddToReport.isChecked() && iReportDensity != 0) {
                            switch (mePubType) {
                                case 0:
                                    mSession.setBooks(1);
                                    break;
                                case 1:
                                    mSession.setBrochures(1);
                                    break;
                                case 3:
                                    mSession.setTracts(1);
                                    break;
                                case 4:
                                    mSession.setDvds(1);
                                    break;
                                case 5:
                                    mSession.setTracts(1);
                                    break;
                                case 6:
                                    mSession.setVideoShowings(1);
                            }
                        }
                        // Stores the picker position, not the name, per type. If the list changes
                        // before the next open, setPublicationSelection clamps it into range.
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                        switch (mePubType) {
                            case 0:
                                prefs.edit().putInt("LastBook", pickerPublications.getValue()).commit();
                                break;
                            case 1:
                                prefs.edit().putInt("LastBroschure", pickerPublications.getValue()).commit();
                                break;
                            case 3:
                                prefs.edit().putInt("LastTract", pickerPublications.getValue()).commit();
                                break;
                            case 4:
                                prefs.edit().putInt("LastVideo", pickerPublications.getValue()).commit();
                                break;
                            case 5:
                                prefs.edit().putInt("LastOther", pickerPublications.getValue()).commit();
                                break;
                            case 6:
                                prefs.edit().putInt("LastMovie", pickerPublications.getValue()).commit();
                                break;
                        }
                        if (mckAddToReport != null) {
                            String strKey = "checkAddReport";
                            // Type 5 keeps its own checkbox preference, so its unchecked default
                            // is not overwritten by the other types' choice.
                            if (mePubType == 5)
                                strKey = "checkAddReportOther";
                            prefs.edit().putBoolean(strKey, mckAddToReport.isChecked()).commit();
                        }
                        String strComment = medtComment.getText().toString();
                        if (strComment.length() == 0)
                            strComment = null;
                        if (mListener != null)
                            mListener.onAddPublication(strPublication, mSession, miID, strComment);
                        dismiss();
                    }else{
                        AlertDialog.Builder clMessage = new AlertDialog.Builder(mContext);
                        clMessage.setMessage(mContext.getString(R.string.errSelectToAdd))
                                .setCancelable(true)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog errPopup = clMessage.create();
                        errPopup.show();
                    }
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancel();
                }
            });
        }
        // Runs after the setup block and replaces the earlier defaults with the stored choice.
        // Type 5 defaults to unchecked, every other wired type to checked.
        if (mckAddToReport != null)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            String strKey = "checkAddReport";
            boolean bCheck = true;
            if (mePubType == 5)
            {
                strKey = "checkAddReportOther";
                bCheck = false;
            }
            bCheck = prefs.getBoolean(strKey, bCheck);
            mckAddToReport.setChecked(bCheck);
        }
    }

    /**
     * The name is read from the displayed array before the list is reloaded, so iPos must still
     * refer to the old list. Reselecting the same position lands on the next entry; deleting
     * position 2 of 3 names leaves 2, and the clamp moves the selection to 1.
     */
    private void deletePublication(final int iPos) {
        Realm r = Realm.getDefaultInstance();
        PublicationManager.getInstance(r)
                .deletePublication(getContext(), mePubType, pickerPublications.getDisplayedValues()[iPos]);
        r.close();
        setPublicationList(true);
        setPublicationSelection(iPos);
        pickerPublications.invalidate();
    }

    /**
     * Clamps into the current list: with 3 names, 5 becomes 2 and -1 becomes 0. With an empty list
     * the value is clamped to 0 but never applied, because the picker is hidden.
     */
    private void setPublicationSelection(int iLastVal) {
        if (iLastVal >= mlstPublications.length)
            iLastVal = mlstPublications.length - 1;
        if (iLastVal < 0)
            iLastVal = 0;

        if (mlstPublications.length > 0)
            pickerPublications.setValue(iLastVal);
    }

    /**
     * The order of setting the maximum and the displayed values depends on whether the list
     * shrank. That keeps the picker's maximum from pointing past the end of the displayed array.
     */
    private void setPublicationList(boolean bDelete) {
        Realm r = Realm.getDefaultInstance();
        List<String> lstPublications = PublicationManager.getInstance(r)
                .getPublications(mePubType);

        Iterator<String> iterator = lstPublications.iterator();
        if (mlstPublications == null)
        {
            mlstPublications = new String[lstPublications.size()];
        }else{
            // Reusing an array of the same length saves an allocation; every slot is overwritten
            // by the loop below, so no old names remain.
            if (mlstPublications.length != lstPublications.size())
                mlstPublications = new String[lstPublications.size()];
        }

        int iIndex = 0;
        while (iterator.hasNext())
        {
            mlstPublications[iIndex] = iterator.next();
            iIndex++;
        }
        if (lstPublications.size() > 0)
        {
            mMissingPubsTxt.setVisibility(View.INVISIBLE);
            btnDelete.setVisibility(View.VISIBLE);
            pickerPublications.setVisibility(View.VISIBLE);

            // On delete the list is one shorter, so the maximum is lowered before the shorter
            // array is installed.
            if (bDelete) {
                pickerPublications.setMaxValue(mlstPublications.length - 1);
            }

            pickerPublications.setDisplayedValues(mlstPublications);
            // On load or add the array may be longer, so it is installed first and the maximum
            // raised afterwards.
            if (!bDelete) {
                pickerPublications.setMaxValue(mlstPublications.length - 1);
            }
            pickerPublications.setMinValue(0);
        }else{
            // With no names, the hint text replaces the picker and the delete button is hidden.
            // The confirm handler then sees an invisible picker and reports an error.
            mMissingPubsTxt.setVisibility(View.VISIBLE);
            btnDelete.setVisibility(View.INVISIBLE);
            pickerPublications.setVisibility(View.INVISIBLE);
        }
        r.close();
    }

    private void removeTitle(Context context) {
    }
}
