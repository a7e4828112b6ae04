/*
 * Lists the backups found through SDCardBackupFactory and GDriveBackupFactory in one list, newest
 * first, and lets the user restore or delete one. The two check boxes keep their state as bits in
 * the "RestoreLocations" preference (0x1 for SD card, 0x2 for Drive), and each toggle rewrites its
 * bit and reloads the list. Loading runs in a background task, and on versions below Tiramisu it
 * first goes through the generated permission dispatcher. A tap asks for confirmation and then
 * restores the entry through the factory matching its type. A long press offers deletion and, on
 * success, drops the entry from the adapter. The host must implement
 * GDriveBackupFactory.IRequestAuthorization, and the Drive paths cast it to BackupPageActivity.
 */
package com.caldanix.fieldservice.activities.backup;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.backupsync.GDriveBackupFactory;
import com.caldanix.fieldservice.backupsync.IBackupFactory;
import com.caldanix.fieldservice.backupsync.SDCardBackupFactory;
import com.caldanix.fieldservice.helpfunctions.ConsistancyChecks;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.ui.nowcards.NowCardListCreator;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.NetworkUtils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import permissions.dispatcher.PermissionRequest;

public class BackupRestoreFragment extends Fragment {

    /**
     * Chooses which sources are listed; fillTask reads both states in onPreExecute, so a box must
     * be set before a reload starts.
     */
    private CheckBox mchSDCard, mchGDrive;
    private ListView mlstBackups;
    /**
     * Checked for null before every use, so the layout may leave it out.
     */
    private ProgressBar mprogress;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.restorebackupfragment, container,false);
		mchSDCard = (CheckBox) v.findViewById(R.id.chSDCard);
		mchGDrive = (CheckBox) v.findViewById(R.id.chGoogleDrive);
		mlstBackups = (ListView) v.findViewById(R.id.lstBackups);
		mprogress = (ProgressBar) v.findViewById(R.id.progress);
		
		final TextView txtEmpty = (TextView) v.findViewById(R.id.txtEmptyList);
		// Starts hidden; setEmptyView then shows it only while the adapter has no items.
		txtEmpty.setVisibility(View.GONE);
		
		mlstBackups.setEmptyView(txtEmpty);
		
		if ( mprogress != null )
			mprogress.setVisibility(View.GONE);
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
		
		// Worked example: a stored 3 checks both boxes, while a stored 2 checks only Drive, and
		// only if the connection test passes right now.
		int iLocations = prefs.getInt("RestoreLocations", 0);
		mchSDCard.setChecked((iLocations & 0x1) != 0);
		// Without a connection the Drive box starts unchecked, but its stored bit is left as it
		// was.
		mchGDrive.setChecked((iLocations & 0x2) != 0 && NetworkUtils.testInternetConnectionNoMessage(getActivity()));
		
		// The boxes were set before these listeners are attached, so the initial state causes no
		// preference write and no reload.
		mchSDCard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) 
			{
				// Read fresh so the other box's bit is kept; for example, unchecking SD with 3
				// stored gives 3 & ~1 = 2.
				int iMode = prefs.getInt("RestoreLocations", 0);
				
				if ( isChecked )
					iMode = iMode | 0x1;
				else
					iMode = iMode & ~0x1;
				
				// commit writes synchronously, so the reload below already sees the new value.
				prefs.edit().putInt("RestoreLocations", iMode).commit();
				fillRestoreList();
			}
		});
		
		mchGDrive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) 
			{
				int iMode = prefs.getInt("RestoreLocations", 0);
				
				if ( isChecked )
				{
					// The bit is set even without a connection; the list task then tests the
					// connection again and skips Drive.
					iMode = iMode | 0x2;
					
					if (!NetworkUtils.testInternetConnectionNoMessage(getActivity())) {
						
						if ( isAdded() )
							Crouton.makeText(getActivity(), getString(R.string.errGDriveConnect), Style.ALERT).show();
						
					} else {
						
						// Tiramisu and later use the account-only entry point on the activity's
						// dispatcher, and older versions use the other one.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
						{
							BackupPageActivityPermissionsDispatcher.initDriveProcessAccountWithPermissionCheck((BackupPageActivity) getActivity());
						} else {
							BackupPageActivityPermissionsDispatcher.initDriveProcessWithPermissionCheck((BackupPageActivity) getActivity());
						}
					}
				}
				else
					iMode = iMode & ~0x2;
				
				prefs.edit().putInt("RestoreLocations", iMode).commit();
				fillRestoreList();
			}
		});
		
		// Initial load, started after both listeners exist.
		fillRestoreList();
		
		mlstBackups.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) 
			{
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

				// set dialog message
				alertDialogBuilder
						.setMessage(getString(R.string.txtReplaceData))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.strContinue),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) 
									{
										try
										{
											// Items exist only after fillTask has set a
											// RestoreListAdapter, so the cast matches the adapter
											// this fragment installs.
											IBackupFactory.BackupInfo info = ((RestoreListAdapter)parent.getAdapter()).getItem(position);
											
											IBackupFactory factory = null;
											
											// Type 0 is the SD card and 1 is Drive; any other type
											// leaves factory null, so nothing is restored and the
											// dialog just closes.
											if ( info.type == 0 )
												factory = new SDCardBackupFactory();
											else if ( info.type == 1 )
												factory = new GDriveBackupFactory((BackupPageActivity) getActivity());
											
											if ( factory != null )
											{
												// The factory clears the data once it has read the
												// backup, so a backup it cannot read leaves the data.
												factory.restoreBackup(info.restoreID, getActivity(), new IBackupFactory.IRestoreComplete() {
													
													@Override
													public void onRestoreComplete(boolean bOK) 
													{
														// Cards are reset after every restore, whether it
														// succeeded or failed.
														NowCardListCreator.resetCards();
														
														if ( bOK )
														{
															if ( isAdded() )
																Toast.makeText(getActivity(), getString(R.string.strRestoreSuccess), Toast.LENGTH_LONG).show();
															
															//Refresh the report widget
															HelpFunctions.updateReportWidget(getActivity());
															
															//Invalidate any leftover ministry manager
															MinistryManager.deleteMinistryFile(getContext());
															
															//Invalidate any leftover service report manager
															ServiceReportManager.deleteServiceFile(getContext());
															
															ConsistancyChecks.restartIfNull(null, getActivity());
														}
														else
														{
															if ( isAdded() )
																Crouton.makeText(getActivity(), getString(R.string.strRestoreFail), Style.ALERT).show();
														}
													}
												});
											}
										}
										catch (Exception e) 
										{

											// Failures thrown while starting the restore are
											// reported and logged. The dialog is still dismissed
											// below.
											if ( isAdded() )
												Crouton.makeText(getActivity(), getString(R.string.strRestoreFail), Style.ALERT).show();
											
											LogToSD.write("Load backup", e.getMessage() + HelpFunctions.getStackTrace(e));
										}
										
										// Runs as soon as the restore has been started, without
										// waiting for onRestoreComplete.
										try { dialog.dismiss(); } catch (Exception e) { }
									}
								})
						.setNegativeButton(getString(R.string.btnCancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										try
										{
											dialog.cancel();
											dialog.dismiss();
										}
										catch (Exception e) { }
									}
								});

				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();

				// show it
				alertDialog.show();
			}
			
		});
		
		mlstBackups.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0,	View arg1, final int position, long arg3) 
			{
				String [] strOptions = { getString(R.string.lblDelete) };
				AlertDialog.Builder alertadd = new AlertDialog.Builder(getActivity());
				alertadd.setTitle(getString(R.string.lblAction));
				alertadd.setItems(strOptions, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) 
					{

						// getObject and getItem both read mInfo at the position; unlike the tap
						// handler, every type other than 0 is treated as Drive here.
						final IBackupFactory.BackupInfo info = ((RestoreListAdapter)mlstBackups.getAdapter()).getObject(position);

						IBackupFactory factory = null;
						
						if ( info.type == 0 )
							factory = new SDCardBackupFactory();
						else
							factory = new GDriveBackupFactory((BackupPageActivity) getActivity());
						
						// Deletion uses deleteID, while restoring uses restoreID.
						factory.removeBackup(info.deleteID, getActivity(), new IBackupFactory.IRemoveComplete() {
							
							@Override
							public void onRemoveComplete(boolean bOK) 
							{
								if ( bOK )
								{
									((RestoreListAdapter)mlstBackups.getAdapter()).remove(info);
									
									if ( isAdded() )
										Crouton.makeText(getActivity(), getString(R.string.strDeleteSuccess), Style.CONFIRM).show();
								}
								else
								{
									if ( isAdded() )
										Crouton.makeText(getActivity(), getString(R.string.strDeleteFail), Style.ALERT).show();
								}
							}
						});
					}
				});
				
				alertadd.create().show();
				
				// Returning true consumes the long press, so no tap (and no restore dialog)
				// follows it.
				return true;
			}
		});
		
		return v;
	}

	/**
	 * Cached in each row's tag so a reused row skips the findViewById lookups.
	 */
	static class RestoreListViewHolder
	{
		  TextView strName, strDate;
		  ImageView imgType;
	}
	
	/**
	 * Backed by mInfo, the same list passed to ArrayAdapter; getCount and getItem read it
	 * directly.
	 */
	class RestoreListAdapter extends ArrayAdapter<IBackupFactory.BackupInfo> {

		private ArrayList<IBackupFactory.BackupInfo> mInfo;
		final int mLayoutID;
		final Activity mContext;
		
		public RestoreListAdapter(Activity context, int iLayoutID,
				ArrayList<IBackupFactory.BackupInfo> arrObjects)
		{
			super(context, iLayoutID, arrObjects);
			mInfo = arrObjects;
			mLayoutID = iLayoutID;
			mContext = context;
		}

		public int getCount()
	    {
	        return mInfo.size();
	    }
	 
	    public IBackupFactory.BackupInfo getObject(int position)
	    {
	        return mInfo.get(position);
	    }
	 
	    public long getItemId(int position)
	    {
	        // The row id is simply its position.
	        return position;
	    }
	 
	    @Override
	    public IBackupFactory.BackupInfo getItem(int position) 
	    {
	    	return mInfo.get(position);
	    }
	 
	    public View getView(int position, View convertView, ViewGroup parent)
	    {
	        RestoreListViewHolder viewHolder;
	        View row = convertView;
	 
	        // A null convertView means a fresh row must be inflated and tagged; otherwise the tag
	        // already holds the holder.
	        if(convertView == null)
	        {
	            viewHolder = new RestoreListViewHolder();
	            
	            LayoutInflater inflater = mContext.getLayoutInflater();
	            row = inflater.inflate(mLayoutID, null, true);
	            
	            viewHolder.strName = (TextView) row.findViewById(R.id.txtName);
	            viewHolder.strDate = (TextView) row.findViewById(R.id.txtDate);
	            viewHolder.imgType = (ImageView) row.findViewById(R.id.imgType);

	            row.setTag(viewHolder);
	        }
	        else
	        {
	            viewHolder = (RestoreListViewHolder)convertView.getTag();
	        }

	        IBackupFactory.BackupInfo info = mInfo.get(position);
	 
	        viewHolder.strName.setText(info.name);
	        // The date is shown as the medium date form, a dash, then the short time form, both
	        // using the default locale.
	        viewHolder.strDate.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(info.date) + " - " + DateFormat.getTimeInstance(DateFormat.SHORT).format(info.date));
	        
	        // Only type 1 gets the Drive icon; every other type shows the SD card icon.
	        if ( info.type == 1 )
	        	viewHolder.imgType.setImageResource(R.drawable.gdrive);
	        else
	        	viewHolder.imgType.setImageResource(R.drawable.sdcard);
	        
	        return row;   
	    }
	}
	
	/**
	 * Entry point for the initial load and for both toggles; below Tiramisu the dispatcher may
	 * show a rationale or ask for the permission before any listing runs.
	 */
	public void fillRestoreList()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			fillRestoreListInternalNoPermission();
		} else {
			//Build version less than Tiramisu, check if we have permission
			BackupRestoreFragmentPermissionsDispatcher.fillRestoreListInternalWithPermissionCheck(BackupRestoreFragment.this);
		}
	}
	
	/**
	 * Called by the dispatcher once the storage permission is held.
	 */
	void fillRestoreListInternal()
	{
		fillRestoreListInternalNoPermission();
	}

	void fillRestoreListInternalNoPermission() {
		final Context context = getActivity();
		
		// The spinner replaces the list only when Drive is checked; an SD-only load leaves the
		// list visible.
		if ( mprogress != null && mchGDrive != null && mchGDrive.isChecked() )
		{
			mprogress.setVisibility(View.VISIBLE);
			mlstBackups.setVisibility(View.GONE);
		}
		
		// Its fields are written in onPreExecute and doInBackground and read in onPostExecute, so
		// one instance carries a single load.
		class fillTask extends AsyncTask<Void, Void, Void>
		{
			ArrayList<IBackupFactory.BackupInfo> arrBackups;
			boolean bOK = false;
			boolean bSDCard = false;
			boolean bGDrive = false;
			/**
			 * Starts true, so a load without Drive, or one whose callback never reports, counts as
			 * success; a false report from the callback makes bOK false.
			 */
			boolean bGDriveOK = true;
			
			@Override
			protected Void doInBackground(Void... params) 
			{
				try
				{
					arrBackups = new ArrayList<>();
					
					if ( bSDCard )
					{
						arrBackups.addAll((new SDCardBackupFactory()).listCurrentBackups(context, null));
					}
					
					// The connection is tested again here, so with no connection only SD results
					// are returned and no error is shown.
					if ( bGDrive && NetworkUtils.testInternetConnectionNoMessage(getActivity()) )
					{
						arrBackups.addAll((new GDriveBackupFactory((BackupPageActivity) getActivity())).listCurrentBackups(context, new IBackupFactory.IListComplete() {
							
							@Override
							public void onListComplete(boolean bOKInternal) 
							{
								// Only a value stored before bOK is copied below affects this
								// load.
								bGDriveOK = bOKInternal;
							}
						}));
					}
					
					class BackupComparator implements Comparator<IBackupFactory.BackupInfo>
					{
						
						@Override
						public int compare(IBackupFactory.BackupInfo a, IBackupFactory.BackupInfo b) 
						{
							// Negating reverses the order: if a is older than b, compareTo is
							// negative, times -1 it is positive, and b comes first, so the newest
							// is on top.
							return a.date.compareTo(b.date) * -1;
						}
						
					}
					
					// Any exception above skips this, leaving bOK false, so the failure message is
					// shown and the previous adapter stays.
					Collections.sort(arrBackups, new BackupComparator());
					
					bOK = bGDriveOK;
				}
				catch (Exception e)
				{
					LogToSD.write("fillRestoreList", HelpFunctions.getStackTrace(e));
				}
				
				return null;
			}

			@Override
			protected void onProgressUpdate(Void... values) { }

			@Override
			protected void onPreExecute() 
			{
				// Read on the UI thread before the background work starts.
				bSDCard = mchSDCard.isChecked();
				bGDrive = mchGDrive.isChecked();

				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(Void result) 
			{
				if ( mprogress != null )
					mprogress.setVisibility(View.GONE);
				
				// The list is made visible again even when the load failed or the fragment is
				// detached.
				mlstBackups.setVisibility(View.VISIBLE);
				
				if (isAdded()) 
				{
					if ( bOK )
					{
						// Each successful load builds a new adapter, replacing the previous one
						// and its items.
						RestoreListAdapter adapter = new RestoreListAdapter(getActivity(), R.layout.restorelistitem, arrBackups);
	
						if ( mlstBackups != null )
							mlstBackups.setAdapter(adapter);
					}
					else
					{
						if ( isAdded() )
							Crouton.makeText(getActivity(), getString(R.string.strFailedToGetBackupList), Style.ALERT).show();
					}
				}
			}	
		}
		
		(new fillTask()).execute(null, null, null);
	}

	/**
	 * Called by the dispatcher when a rationale is due; OK lets the request go on to the system
	 * prompt, and cancel ends in showDeniedForPosition.
	 */
	void showRationaleForPosition(final PermissionRequest request) 
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
	    builder.setMessage(R.string.needAccessToFile)
	            .setCancelable(false)
	            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialogInterface, int i) {
	                    request.proceed();
	                }
	            })
	            .setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialogInterface, int i) {
	                    request.cancel();
	                }
	            });
	    AlertDialog alertDialog = builder.create();
	    alertDialog.show();
	}

	void showDeniedForPosition() {
	    // Logs the storage permission, the one the dispatcher asks for.
	    LogToSD.write("Permission denied", "WRITE_EXTERNAL_STORAGE");
	    Toast.makeText(getActivity(), getString(R.string.permission_not_granted), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    // Forwarded so the dispatcher can match its request code and resume the listing or report
	    // the denial.
	    BackupRestoreFragmentPermissionsDispatcher.onRequestPermissionsResult(BackupRestoreFragment.this, requestCode, grantResults);
	}

	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		
		// Fails at attach time if the host lacks the interface, instead of later in a Drive call.
		if (!(activity instanceof GDriveBackupFactory.IRequestAuthorization)) {
			throw new ClassCastException(activity.toString()
					+ " must implemenet IRequestAuthorization");
		}
	}
}
