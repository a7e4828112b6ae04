/*
 * Shows a dialog where the user picks a publication of one type from a scrolling picker, adds new
 * names or deletes existing ones, and confirms the choice. The names come from PublicationManager
 * through a Realm instance that is opened and closed around each read or write, and are copied
 * into a string array that feeds the picker. On confirm, the type's counter in a fresh
 * ServiceSession is set to one if the report box is checked, the picker index is saved in the
 * default preferences under a key for that type, and the listener gets the name, session, id and
 * optional comment. The type code picks the title, preference key and counter; type 2 skips all
 * picker setup.
 */
package com.caldanix.fieldservice;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.PublicationManager;
import com.caldanix.fieldservice.internal.ServiceSession;

import io.realm.Realm;

import java.util.Iterator;
import java.util.List;

import net.simonvt.widget.NumberPicker;

public class AddPublicationDlg extends Dialog {

    /**
     * Gets the confirmed choice: pubName is the picker's displayed string, sess has at most one
     * counter set, miID2 is the id given to the constructor or restored from state, and comment is
     * null when the field was left empty.
     */
    public interface	OnAddPublicationListener
    {
        public void onAddPublication(String pubName,ServiceSession sess, int miID2, String comment);
    }

    /**
     * Type codes 0, 1, 3, 4, 5 and 6 each select a title, a preference key and, except for 5, a
     * session counter; for 2 none of the views are wired.
     */
    protected int						mePubType			= 0;
	protected FragmentActivity  		mContext;

	/**
	 * Names shown in the picker, in list order; also the bounds that setPublicationSelection
	 * clamps against.
	 */
	private String[]					mlstPublications;
	private final OnAddPublicationListener	mListener;
	private TextView					mMissingPubsTxt;
	/**
	 * Kept as a flag so that showCommentField can be called before onCreate has found the views,
	 * and so that it survives a save and restore.
	 */
	private boolean						mbCommentFieldVisible;
	private View                        btnDelete;
    private NumberPicker pickerPublications;
	private EditText					medtComment;
	protected CheckBox					mckAddToReport;
	protected int						miID;

	/**
	 * A new empty session for each dialog; confirming sets at most one counter to 1 and passes
	 * this same object to the listener.
	 */
	protected final ServiceSession			mSession;

	public AddPublicationDlg(FragmentActivity context, int ePubType, OnAddPublicationListener listener, int id) {
		super(context);
		this.mContext = context;

		// The window feature has to be requested before setContentView adds content, so this order
		// must stay.
		removeTitle(context);
		setContentView(R.layout.addpublication);

		mePubType = ePubType;
		mListener = listener;
		miID = id;
		mSession = new ServiceSession();
		mbCommentFieldVisible = false;
	}

    private void removeTitle(Context context) {
        // remove title bar
        if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD_MR1 ) {
            // The title bar is removed only on API level 10 or lower, and only when the resource
            // flag is true.
            if (context.getResources().getBoolean(R.bool.activitySherlock)) {
                this.requestWindowFeature( Window.FEATURE_NO_TITLE );
            }
        }
    }

    /**
     * Before onCreate this only sets the flag, which onCreate applies once the field exists; after
     * onCreate the field is shown at once.
     */
    public void showCommentField()
	{
		mbCommentFieldVisible = true;
		if (medtComment != null)
			medtComment.setVisibility(View.VISIBLE);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// The fields are set before super runs, so they are already in place when the base class
		// restores from the same bundle.
		miID 					= savedInstanceState.getInt("ID");
		mePubType				= savedInstanceState.getInt("Type");
		mbCommentFieldVisible	= savedInstanceState.getBoolean("Comment");
		
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Bundle onSaveInstanceState() {

		Bundle bundle = super.onSaveInstanceState();
		if (bundle == null)
			bundle = new Bundle();

		// Adds this dialog's keys to the base class bundle; SelVal holds the picker index and is
		// written only for types other than 2, which have a picker.
		bundle.putInt("ID", miID);
		bundle.putInt("Type",mePubType);
		if (mePubType != 2)
			bundle.putInt("SelVal",pickerPublications.getValue());
		bundle.putBoolean("Comment",mbCommentFieldVisible);

		return bundle;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Runs before super.onCreate, so the handler and language are set before any view or
		// string below is created.
		HelpFunctions.installExceptionHandler();
		HelpFunctions.setLanguage(mContext);

		super.onCreate(savedInstanceState);

		// Restored values take precedence over the ones passed to the constructor.
		if (savedInstanceState != null)
		{
			miID 		= savedInstanceState.getInt("ID");
			mePubType	= savedInstanceState.getInt("Type");
		}

		// Type 2, and any unknown code, sets no title here.
		switch (mePubType) {
            case 0:
                setTitle(mContext.getString(R.string.title_book));
                break;
			case 1:
                setTitle(mContext.getString(R.string.title_broschure));
                break;
            case 3:
                setTitle(mContext.getString(R.string.title_tract));
                break;
            case 4:
                setTitle(mContext.getString(R.string.title_video));
                break;
			case 5:
				setTitle(mContext.getString(R.string.title_other));
				break;
			case 6:
				setTitle(mContext.getString(R.string.title_video_showing));
				break;
		}

		// type 2 has no publications to pick
		if (mePubType != 2) {

			ImageView btnNew = findViewById(R.id.btnNew);
			pickerPublications = findViewById(R.id.npPublication);
			mMissingPubsTxt = findViewById(R.id.txtNoPublications);
			Button btnOk = findViewById(R.id.btnOk);
			Button btnCancel = findViewById(R.id.btnCancel);
			btnDelete = findViewById(R.id.btnDel);
			medtComment = findViewById(R.id.edtComment);
			mckAddToReport = findViewById(R.id.ckAddToReport);
			
			// This default is overwritten at the end of onCreate by the checkAddReport preference.
			mckAddToReport.setChecked(true);

			// Blocks typing, so the value changes only by scrolling and always stays a valid index
			// into the displayed names.
			pickerPublications.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
			pickerPublications.setEditEnabled(false);
			
			btnDelete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
                    int iPos = pickerPublications.getValue();
                    if (iPos >= 0) {
                        deletePublication(iPos);
                    }
				}
			});

			// Applies a showCommentField call made before the views existed, or the restored flag.
			if (mbCommentFieldVisible)
				medtComment.setVisibility(View.VISIBLE);

			// Type 5 has no session counter, so the report box is hidden.
			if (mePubType == 5)
				mckAddToReport.setVisibility(View.GONE);

			// Must load before the selection is set, because setPublicationSelection clamps
			// against the array filled here.
			setPublicationList(false);

			// A saved picker index takes precedence over the last confirmed index; for example,
			// type 3 with no saved state reads LastTract, defaulting to 0.
			int selValue = 0;
			if (savedInstanceState != null)
				selValue = savedInstanceState.getInt("SelVal");
			else {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
				switch (mePubType) {
					case 0:
						selValue = prefs.getInt("LastBook",0);
						break;
					case 1:
						selValue = prefs.getInt("LastBroschure",0);
						break;
					case 6:
						selValue = prefs.getInt("LastMovie",0);
						break;
					case 5:
						selValue = prefs.getInt("LastOther",0);
						break;
					case 3:
						selValue = prefs.getInt("LastTract",0);
						break;
					case 4:
						selValue = prefs.getInt("LastVideo",0);
						break;
				}
			}

			// The stored index may be past the end after deletions; for example, 7 with five names
			// is clamped to 4.
			setPublicationSelection(selValue);
			
			pickerPublications.setOnLongPressHandler(new NumberPicker.IOnLongpress()
			{
				@Override
				public void onLongPress() {
                    // The index is captured when the menu opens, so the delete acts on the entry
                    // shown at the long press even if the picker scrolls while the menu is open.
                    final int iPos = pickerPublications.getValue();
                    if (iPos >= 0) {
                        String[] items = {mContext.getString(R.string.content_delete)};
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle(mContext.getString(R.string.menu_properties));
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deletePublication(iPos);
                            }
                        });

                        builder.create().show();
                    }
				}
			});

			btnNew.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					final Dialog dlg = new Dialog(mContext);

					dlg.setContentView(R.layout.edittext);
					dlg.setTitle(mContext.getString(R.string.title_add_publication));
					final EditText text = dlg.findViewById(R.id.edtText);
					text.setHint(mContext.getString(R.string.hint_publcation_name));

					// confirm button of the edit text layout
					Button btnOK = dlg.findViewById(2131296440);

					btnOK.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Adds the name, then looks up its index to select it; the list is
							// reloaded first so the clamp uses the new length.
							Realm realm = Realm.getDefaultInstance();
							PublicationManager.getInstance(realm).addPublication(getContext(), mePubType, text.getText().toString());
							int id = PublicationManager.getInstance(realm).getPublicationIndex(mePubType, text.getText().toString());

							setPublicationList(false);
							setPublicationSelection(id);

							// Forces a redraw with the new displayed values.
							pickerPublications.invalidate();

							realm.close();

							try {
								dlg.dismiss();
							} catch (Exception ignored) {
								// do nothing.
							}
						}
					});

					dlg.show();
				}
			});

			btnOk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

                    // Shows a notice instead of confirming when the picker is hidden because no
                    // names exist, or has no valid index.
                    if ((pickerPublications.getVisibility() != View.VISIBLE) || (pickerPublications.getValue() < 0)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setMessage(mContext.getString(R.string.info_no_publications)).setCancelable(
                                true).setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                        builder.create().show();
                    } else {
                        // The name is read from the displayed array at the current index.
                        String str = pickerPublications.getDisplayedValues()[pickerPublications.getValue()];
                        if (mckAddToReport.isChecked()) {
                            // Maps type to counter: 0 books, 1 brochures, 3 tracts, 4 DVDs, 6
                            // video showings; 5 sets nothing.
                            switch (mePubType) {
                                case 0:
                                    mSession.setBooks(1);
                                    break;
                                case 1:
                                    mSession.setBrochures(1);
                                    break;
                                case 6:
                                    mSession.setVideoShowings(1);
                                    break;
                                case 5:
                                    break;
                                case 3:
                                    mSession.setTracts(1);
                                    break;
                                case 4:
                                    mSession.setDvds(1);
                                    break;
                            }
                        }

                        // Stores the index under the same per-type key that onCreate reads; commit
                        // writes synchronously before the dialog closes.
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                        switch (mePubType) {
                            case 0:
                                prefs.edit().putInt("LastBook", pickerPublications.getValue()).commit();
                                break;
                            case 1:
                                prefs.edit().putInt("LastBroschure", pickerPublications.getValue()).commit();
                                break;
                            case 6:
                                prefs.edit().putInt("LastMovie", pickerPublications.getValue()).commit();
                                break;
                            case 5:
                                prefs.edit().putInt("LastOther", pickerPublications.getValue()).commit();
                                break;
                            case 3:
                                prefs.edit().putInt("LastTract", pickerPublications.getValue()).commit();
                                break;
                            case 4:
                                prefs.edit().putInt("LastVideo", pickerPublications.getValue()).commit();
                                break;
                        }

                        String comment = medtComment.getText().toString();
                        // An empty comment is passed to the listener as null.
                        if (comment.length() == 0) comment = null;

                        if (mListener != null)
                            mListener.onAddPublication(str, mSession, miID, comment);

                        AddPublicationDlg.this.dismiss();
                    }
				}
			});

			btnCancel.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					cancel();
				}
			});
		}

		// mckAddToReport is null for type 2, so the stored preference, defaulting to true, is
		// applied only when the picker views exist.
		if (mckAddToReport != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            boolean addToReport = prefs.getBoolean("checkAddReport", true);
            mckAddToReport.setChecked(addToReport);
        }
	}

	/**
	 * Deletes by the name at iPos rather than by index, reloads with bAfterDelte set, and keeps
	 * the same index, which is clamped when the last entry was removed: deleting index 4 of five
	 * names selects 3.
	 */
	private void deletePublication(int iPos) {
										
		Realm realm = Realm.getDefaultInstance();
		PublicationManager.getInstance(realm).deletePublication(getContext(),mePubType, pickerPublications.getDisplayedValues()[iPos]);
		realm.close();
										
		setPublicationList(true);
		setPublicationSelection(iPos);

		pickerPublications.invalidate();
	}

	/**
	 * Clamps iPos into 0 to length - 1; with an empty list the picker value is left untouched.
	 */
	private void setPublicationSelection(int iPos)
	{
		if (iPos >= mlstPublications.length)
			iPos = (mlstPublications.length - 1);
		if (iPos < 0)
			iPos = 0;
		
		if (mlstPublications.length > 0)
			pickerPublications.setValue(iPos);
	}

	/**
	 * Rebuilds the name array from PublicationManager in list order, reusing the array when the
	 * count has not changed.
	 */
	private void setPublicationList(boolean bAfterDelte) {
		String name;
		
		Realm realm = Realm.getDefaultInstance();

		List<String> publications = PublicationManager.getInstance(realm).getPublications(mePubType);
		Iterator<String> it = publications.iterator();
		
        if (mlstPublications == null)
            mlstPublications = new String[publications.size()];
        else if (mlstPublications.length != publications.size())
            mlstPublications = new String[publications.size()];

        int iPos = 0;
        while (it.hasNext()) {
            name = it.next();
            mlstPublications[iPos] = name;
            iPos++;
        }

        if (publications.size() > 0) {
            mMissingPubsTxt.setVisibility(View.INVISIBLE);
            btnDelete.setVisibility(View.VISIBLE);
            pickerPublications.setVisibility(View.VISIBLE);
            // After a delete the array is shorter, so the maximum is lowered before the array is
            // set; when loading or adding, the longer array is set first and the maximum raised
            // afterwards. Either way the range never exceeds the displayed array's length at any
            // step.
            if (bAfterDelte) {
                pickerPublications.setMaxValue(mlstPublications.length - 1);
            }
            pickerPublications.setDisplayedValues(mlstPublications);
            if (!bAfterDelte) {
                pickerPublications.setMaxValue(mlstPublications.length - 1);
            }

            pickerPublications.setMinValue(0);
        } else {
            // With no names, the picker and delete button are hidden and the notice is shown; the
            // picker keeps its old values, and the OK button checks its visibility.
            mMissingPubsTxt.setVisibility(View.VISIBLE);
            btnDelete.setVisibility(View.INVISIBLE);
            pickerPublications.setVisibility(View.INVISIBLE);
        }

		realm.close();
	}
}
