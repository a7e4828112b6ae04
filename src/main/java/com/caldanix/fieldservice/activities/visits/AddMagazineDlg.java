/*
 * Records a placed magazine. The chosen date selects one of two layouts: before 2016, Watchtower
 * and Awake checkboxes; from 2016, study and public edition radio buttons. The user can also edit
 * an alias that PublicationManager suggests and stores per edition and date. getMagazineTitle
 * builds the displayed issue name from mDate and the chosen edition. The Add button turns the
 * selection into a label, may set a magazine count on mSession, saves the alias and passes the
 * result to OnAddMagazineListener. mDate survives recreation through the Date bundle key.
 */
package com.caldanix.fieldservice.activities.visits;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.helpfunctions.ConsistancyChecks;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.report.PublicationManager;
import com.caldanix.fieldservice.internal.report.ServiceSession;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AddMagazineDlg extends AddPublicationDlg
{
	public interface OnAddMagazineListener
	{
		public void onAddMagazine(String strAlias,Date datMag,ServiceSession s,int id);
	}

	/**
	 * Produces the month name and full year, used for pre-2016 labels and for study-edition
	 * titles.
	 */
	private final  SimpleDateFormat mMonthFormat=new SimpleDateFormat("MMMM yyyy" );
	private Button btnMonth;
	private RadioButton mrdStudyEdition;
	private RadioButton mrdPublicEdition;
	private EditText medtAlias;
	/**
	 * Receives the result of Add; it may be null, and then nothing is reported.
	 */
	private final OnAddMagazineListener mMagListner;
	/**
	 * Starts as the current time and is replaced by a picked date or by restored state.
	 */
	private Date mDate;
	private CheckBox mckWatchTower;
	private CheckBox mckAwake;
	/**
	 * Stores the confirmed date in mDate and refreshes the title. It then switches layout by year,
	 * so that from 2016 the edition radio buttons replace the two checkboxes, and looks up the
	 * alias for the new date.
	 */
	private final DatePickerDialog.OnDateSetListener mDateSetListener =
			new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePickerDialog view, int year, int monthOfYear,int dayOfMonth) {
					Calendar c=Calendar.getInstance();
					c.set(Calendar.YEAR,year);
					c.set(Calendar.MONTH,monthOfYear);
					c.set(Calendar.DAY_OF_MONTH,dayOfMonth);
					mDate=c.getTime();

					btnMonth.setText(getMagazineTitle());
					Realm realm = Realm.getDefaultInstance();
					if((year)>=2016)
					{
						mckAwake.setVisibility(View.INVISIBLE);
						mckWatchTower.setVisibility(View.INVISIBLE);
						mrdStudyEdition.setVisibility(View.VISIBLE);
						mrdPublicEdition.setVisibility(View.VISIBLE);
						String alias;
						// The flag pair (true,false) stands for the study edition and (true,true)
						// for the public edition. The radio listeners and the Add button use the
						// same pairing.
						if (mrdStudyEdition.isChecked())
							alias = PublicationManager.getInstance(realm).getMagazineAlias(true, false, mDate);
						else
							alias = PublicationManager.getInstance(realm).getMagazineAlias(true, true, mDate);
						medtAlias.setText(alias);
					}
					else
					{
						mckAwake.setVisibility(View.VISIBLE);
						mckWatchTower.setVisibility(View.VISIBLE);
						mrdStudyEdition.setVisibility(View.INVISIBLE);
						mrdPublicEdition.setVisibility(View.INVISIBLE);
						// Before 2016 the lookup key is the current state of the two checkboxes.
						String alias = PublicationManager.getInstance(realm).getMagazineAlias(mckWatchTower.isChecked(), mckAwake.isChecked(), mDate);
						medtAlias.setText(alias);
					}
					realm.close();
				}
			};
	/**
	 * Builds the title in three date ranges. Calendar.MONTH is zero-based, so January is 0.
	 */
	private String getMagazineTitle()
	{
		Calendar c=Calendar.getInstance();
		c.setTime(mDate);
		if(c.get(Calendar.YEAR)<=2015)
		{
			return mMonthFormat.format(mDate);
		}
		else if(c.get(Calendar.YEAR)<=2017)
		{
			if(mrdPublicEdition.isChecked())
			{
				// In 2016 and 2017, public issues alternate month by month. Even month indices
				// give Watchtower and odd ones Awake, numbered month/2+1. So January is Watchtower
				// 1, February Awake 1 and March Watchtower 2.
				if ((c.get(Calendar.MONTH)) % 2 == 0)
				{
					return	String.format(mContext.getString(R.string.watchtowerIssue), c.get(Calendar.MONTH) / 2 + 1);
				} else
				{
					return	String.format(mContext.getString(R.string.awakeIssue), c.get(Calendar.MONTH) / 2 + 1);
				}
			}
			else
		{
			// A study edition always shows the study label followed by month and year.
			return getContext().getString(R.string.strStudyEdition) + " " + mMonthFormat.format(mDate);
		}
	}
	else
	{
		if(mrdPublicEdition.isChecked())
		{
			// From 2018, each four-month span holds two Watchtower months and then two Awake
			// months, numbered month/4+1. So April (index 3) is Awake 1 and May (index 4) is
			// Watchtower 2.
			if ((c.get(Calendar.MONTH) % 4 == 0) || (c.get(Calendar.MONTH) % 4 == 1))
			{
				return String.format(mContext.getString(R.string.watchtowerIssue), c.get(Calendar.MONTH) / 4 + 1);
			} else
			{
				return String.format(mContext.getString(R.string.awakeIssue), c.get(Calendar.MONTH) / 4 + 1);
			}
		}
		else
		{
			return getContext().getString(R.string.strStudyEdition) + " " + mMonthFormat.format(mDate);
		}
	}
}
	/**
	 * The content view is set here so that the findViewById calls in onCreate find the dialog's
	 * widgets. The base listener is null because results go through mMagListner instead.
	 */
	public AddMagazineDlg(FragmentActivity c,int pubType,	OnAddMagazineListener magListnener,int id)
	{
		super(c,pubType,null,id);
		setContentView(R.layout.addmagazinedlg);
		mMagListner = magListnener;
		mDate=new Date();
		mContext = c;
	}

	@Override
	protected void onCreate(Bundle bundle)
	{
		ConsistancyChecks.installExceptionHandler();
		HelpFunctions.setLanguage(mContext);
		super.onCreate(bundle);
		// When the dialog is recreated, a saved date replaces the current time.
		if(bundle!=null)
		{
			mDate.setTime(bundle.getLong("Date"));
		}
		// Only publication type 2 gets the magazines title and, in Add, a magazine count on the
		// session.
		if(mePubType==2)
			this.setTitle(mContext.getString(R.string.strMagazinesBig));
		// The dialog opens in the 2016 layout, with the public edition checked and the study
		// edition cleared.
		mrdStudyEdition=(RadioButton) findViewById(R.id.rdStudyEdition);
		mrdStudyEdition.setChecked(false);
		mrdPublicEdition=(RadioButton) findViewById(R.id.rdPublicMagazine);
		mrdPublicEdition.setChecked(true);
		medtAlias=(EditText) findViewById(R.id.aliasText);
		btnMonth = (Button) findViewById(R.id.btnDate);
		btnMonth.setText(getMagazineTitle());
		Button btnAdd = (Button) findViewById(R.id.btnAdd);
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		mckAddToReport = (CheckBox) findViewById(R.id.chkAddToReport);
		mckAddToReport.setChecked(true);

		mckWatchTower = (CheckBox) findViewById(R.id.chkWatchTower);
		mckWatchTower.setChecked(true);

		mckAwake = (CheckBox) findViewById(R.id.chkAwake);
		mckAwake.setChecked(true);
		final SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(getContext());
		// A ReportDensity of 0 hides the add-to-report option, and the pre-2016 branch of Add
		// tests the same value before setting a count.
		final int reportDensity= prefs.getInt("ReportDensity",0);
		if(reportDensity ==0)
			mckAddToReport.setVisibility(View.GONE);
		else
			mckAddToReport.setVisibility(View.VISIBLE);

		// Both checkboxes start checked but hidden and appear only after a pre-2016 date is
		// picked. Because both stay checked, the Add button's empty-selection check passes in the
		// later layout.
		mckAwake.setVisibility(View.INVISIBLE);
		mckWatchTower.setVisibility(View.INVISIBLE);
		Realm realm = Realm.getDefaultInstance();
		// The first alias is the public-edition alias for mDate.
		String alias= PublicationManager.getInstance(realm).getMagazineAlias(true,true,mDate);

		medtAlias.setText(alias);
		// Each checkbox change looks up the alias for the new combination, reading the other box's
		// current state.
		mckWatchTower.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
			{
				Realm realm= Realm.getDefaultInstance();
				String alias=PublicationManager.getInstance(realm).getMagazineAlias(isChecked,mckAwake.isChecked(),mDate);
				medtAlias.setText(alias);
				realm.close();
			}
		});

		mckAwake.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
			{
				Realm realm=Realm.getDefaultInstance();
				String alias=PublicationManager.getInstance(realm).getMagazineAlias(mckWatchTower.isChecked(),isChecked,mDate);
				medtAlias.setText(alias);
				realm.close();
			}
		});

		// The two radio listeners clear each other, so checking one edition unchecks the other,
		// then refreshes the alias and title for it. An unchecked event does nothing.
		mrdPublicEdition.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
			{
				if(isChecked)
				{
					Realm realm= Realm.getDefaultInstance();
					mrdStudyEdition.setChecked(false);
					String alias=PublicationManager.getInstance(realm).getMagazineAlias(true,true,mDate);
					medtAlias.setText(alias);
					btnMonth.setText(getMagazineTitle());
					realm.close();
				}
			}
		});
		mrdStudyEdition.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
			{

				if(isChecked)
				{
					Realm realm= Realm.getDefaultInstance();
					mrdPublicEdition.setChecked(false);
					String alias =PublicationManager.getInstance(realm).getMagazineAlias(true,false,mDate);
					medtAlias.setText(alias);
					btnMonth.setText(getMagazineTitle());
					realm.close();
				}
			}
		});
		btnMonth.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The picker opens on today's date rather than on mDate. It gets one of two
				// configurations, depending on whether the current year is 2016 or later and the
				// study edition is chosen.
				Calendar calendar= Calendar.getInstance();
				DatePickerDialog datePickerDialog;
				if(calendar.get(Calendar.YEAR)>=2016&&mrdStudyEdition.isChecked())
					datePickerDialog = DatePickerDialog.newInstance(mDateSetListener,
							calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),
							calendar.get(Calendar.DAY_OF_MONTH), true,false);
				else
					datePickerDialog = DatePickerDialog.newInstance(mDateSetListener,
							calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),
							calendar.get(Calendar.DAY_OF_MONTH), true,true );

				SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(mContext);
				int firstDayOfWeek;
				// The checkFirstDayOfWeek preference makes Sunday the first day of the week;
				// otherwise it is Monday.
				if(prefs.getBoolean("checkFirstDayOfWeek",false))
					firstDayOfWeek= java.util.Calendar.SUNDAY;
				else
					firstDayOfWeek= java.util.Calendar.MONDAY;
				datePickerDialog.setFirstDayOfWeek(firstDayOfWeek);
				datePickerDialog.setYearRange(1985, 2100);
				datePickerDialog.show(mContext.getSupportFragmentManager(), "datepicker");
			}
		});

		btnAdd.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// At least one of the two magazines must be ticked; otherwise an error is shown
				// and nothing is saved.
				if (!mckWatchTower.isChecked()&&!mckAwake.isChecked())
				{
					AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
					builder.setMessage(mContext.getString(R.string.errSelectToAdd)).setCancelable(true).setPositiveButton("OK",new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					AlertDialog ad=builder.create();
					ad.show();
					return;
				}
				String magAlias;
				Realm realm=Realm.getDefaultInstance();
				Calendar c2=Calendar.getInstance();
				c2.setTime(mDate);
				// The pre-2016 label joins the ticked names with " & " only when both are ticked.
				// For example, both give the Watchtower and Awake labels joined plus month and
				// year, and Awake alone gives the Awake label plus month and year.
				if(c2.get(Calendar.YEAR)<=2015)
				{
					StringBuilder sb=new StringBuilder();
					if (mckWatchTower.isChecked())
					{
						sb.append(mContext.getString(R.string.lblWatchtower));
					}
					if (sb.length() > 0)
					{
						if (mckAwake.isChecked())
							sb.append(" & ");
					}
					if (mckAwake.isChecked())
						sb.append(mContext.getString(R.string.lblAwake));
					sb.append(" " + mMonthFormat.format(mDate));
					magAlias=sb.toString();
					// The count is 2 when both magazines are ticked and 1 otherwise. It is set
					// only for type 2 with the report option shown and checked.
					if(mckAddToReport.isChecked()&&reportDensity !=0)
					{
						if(mePubType== 2)
						{
							if (mckAwake.isChecked()&&mckWatchTower.isChecked())
								mSession.setMagazines(2);
							else
								mSession.setMagazines(1);
						}
					}
					PublicationManager.getInstance(realm).setMagazineAlias(mckWatchTower.isChecked(),
							mckAwake.isChecked(),mDate,medtAlias.getText().toString());
				}
				else
				{
					// From 2016 the label is the issue title, one magazine is counted, and the
					// alias is stored under the same edition flags used for the lookup.
					magAlias=getMagazineTitle();
					if(mckAddToReport.isChecked())
					{
						if(mePubType== 2)
						{
							mSession.setMagazines(1);

						}
					}
					if (mrdStudyEdition.isChecked())
						PublicationManager.getInstance(realm).setMagazineAlias(true,false,mDate,medtAlias.getText().toString());
					else
						PublicationManager.getInstance(realm).setMagazineAlias(true,true,mDate,medtAlias.getText().toString());
				}
				if (mMagListner != null)
				{
					// A typed alias takes precedence over the generated label; the listener also
					// receives the date, the session and the dialog id.
					mMagListner.onAddMagazine(medtAlias.getText().length()>0?medtAlias.getText().toString():magAlias,mDate,
							mSession,miID);
				}
				realm.close();
				dismiss();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cancel();
			}
		});
		// The saved checkAddReport preference, true by default, overrides the earlier
		// setChecked(true).
		boolean checkReport=prefs.getBoolean("checkAddReport", true);
		mckAddToReport.setChecked(checkReport);
		realm.close();
	}

	@Override
	public void onRestoreInstanceState(Bundle b)
	{
		// Reads the same Date key that onSaveInstanceState writes.
		mDate.setTime(b.getLong("Date"));
		super.onRestoreInstanceState(b);
	}

	@Override
	public Bundle onSaveInstanceState()
	{
		Bundle b=super.onSaveInstanceState();
		// A null base bundle is replaced, so the date is always saved.
		if(b==null)
			b=new Bundle();
		b.putLong("Date",mDate.getTime());
		return b;
	}

}
