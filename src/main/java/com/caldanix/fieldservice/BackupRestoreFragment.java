/*
 * Lists the backups found on the SD card and on Google Drive, and lets the user restore one by
 * tapping it or remove one by long-pressing it. Which sources are listed is kept as a two-bit mask
 * in default shared preferences under "RestoreLocations": bit 1 is the SD card and bit 2 is Drive.
 * Each checkbox change rewrites the mask and reloads the list. Every load goes through the
 * permission dispatcher, which runs fillRestoreListInternal. That method lists the checked sources
 * on a background task, sorts them newest first and installs a RestoreListAdapter on the UI
 * thread. Restore and remove pick a backup factory by the entry's type, where 0 is the SD card and
 * 1 is Drive.
 */
package com.caldanix.fieldservice;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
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

import com.caldanix.fieldservice.backupfactory.GDriveBackupFactory;
import com.caldanix.fieldservice.backupfactory.IBackupFactory;
import com.caldanix.fieldservice.backupfactory.IBackupFactory.BackupInfo;
import com.caldanix.fieldservice.backupfactory.SDCardBackupFactory;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.LogToSD;
import com.caldanix.fieldservice.helpfunctions.PositionHelper;
import com.caldanix.fieldservice.internal.MinistryManager;
import com.caldanix.fieldservice.internal.ServiceReportManager;
import com.caldanix.fieldservice.ui.nowcards.NowCardListCreator;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import permissions.dispatcher.PermissionRequest;

/**
 * The hosting activity must be a BackupPageActivity that also implements
 * GDriveBackupFactory.IRequestAuthorization. Several handlers cast getActivity() to
 * BackupPageActivity, and onAttach rejects any activity lacking the interface.
 */
public class BackupRestoreFragment extends Fragment
{
    private CheckBox mchSDCard;
    private CheckBox mchGDrive;
    private ListView mlstBackups;
    /**
     * Every use of this view checks it for null first, so a layout without a progress view still
     * works.
     */
    private ProgressBar mprogress;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them after a
     * configuration change or process restore.
     */
    public BackupRestoreFragment()
    {

    }

    /**
     * Inflates the layout, binds the views, sets both checkboxes from the stored mask, wires the
     * listeners and starts the first list load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_restore_list, container, false);

        mchSDCard = (CheckBox) rootView.findViewById(R.id.chkSDCard);
        mchGDrive = (CheckBox) rootView.findViewById(R.id.chkGDrive);
        mlstBackups = (ListView) rootView.findViewById(R.id.lstBackups);
        mprogress = (ProgressBar) rootView.findViewById(R.id.progress);



        // The empty view starts hidden. Once it is registered with the ListView, the list shows it
        // only while the adapter has no rows.
        final TextView txt = (TextView) rootView.findViewById(R.id.txtEmptyView);
        txt.setVisibility(View.GONE);
        mlstBackups.setEmptyView(txt);

        if (mprogress != null)
            mprogress.setVisibility(View.GONE);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                getActivity().getBaseContext());

        // With the default of 0, neither box is checked and the loaded list is empty. A value of 3
        // checks both boxes.
        int iLoc = prefs.getInt("RestoreLocations", 0);

        mchSDCard.setChecked((iLoc & 1) != 0);
        // Drive shows as checked only when its bit is set and a connection is available. Being
        // offline unchecks the box but leaves the stored bit as it is.
        mchGDrive.setChecked(((iLoc & 2) != 0) && PositionHelper.testInternetConnectionNoMessage(getActivity()));

        // The listeners are attached after the initial setChecked calls. Restoring the saved state
        // therefore does not rewrite the preferences, start the Drive flow or trigger extra loads.
        mchSDCard.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // The mask is read fresh from the preferences so the other checkbox's bit is kept.
                // For example, a stored 2 becomes 3 when the SD card box is checked.
                int iLoc = prefs.getInt("RestoreLocations", 0);

                if (isChecked) iLoc |= 1;
                else iLoc &= ~1;

                prefs.edit().putInt("RestoreLocations", iLoc).commit();

                fillRestoreList();
            }
        });

        mchGDrive.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                int iLoc = prefs.getInt("RestoreLocations", 0);

                if (isChecked)
                {
                    // The bit is stored even when offline, so the user's choice persists. The
                    // listing itself still skips Drive until a connection exists.
                    iLoc |= 2;

                    if (!PositionHelper.testInternetConnectionNoMessage(getActivity()))
                    {
                        if (isAdded())
                            Crouton.makeText(getActivity(), getString(R.string.NoInterNet), Style.ALERT).show();
                    }
                    else
                    {
                        // Starts the activity's Drive setup through its own permission dispatcher.
                        // This happens only when a connection is available.
                        BackupPageActivityPermissionsDispatcher.initDriveProcessWithPermissionCheck((BackupPageActivity) getActivity());
                    }
                }
                else
                {
                    // Clears only the Drive bit. For example, a stored 3 becomes 3 & ~2 = 1.
                    iLoc &= ~2;
                }

                prefs.edit().putInt("RestoreLocations", iLoc).commit();

                fillRestoreList();
            }
        });

        fillRestoreList();

        // A tap asks for confirmation before restoring. The dialog cannot be dismissed by the back
        // key or an outside touch, only by its two buttons.
        mlstBackups.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.DeleteAllBeforeRestore)).setCancelable(
                        false).setPositiveButton(getString(R.string.Ok),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(final DialogInterface dialog, int id)
                            {
                                try {
                                    HelpFunctions.debugLoading("Start loading backup");
                                    // Rows only exist once fillRestoreListInternal has installed a
                                    // RestoreListAdapter, so this cast holds for any item that can
                                    // be tapped.
                                    final BackupInfo info = ((RestoreListAdapter) parent.getAdapter()).getItem(position);

                                    IBackupFactory bf = null;

                                    // Any type other than 0 or 1 leaves bf null. In that case
                                    // nothing is restored, no message is shown and the dialog
                                    // simply closes.
                                    if (info.type == 0)
                                    {
                                        bf = new SDCardBackupFactory();
                                    }
                                    else if (info.type == 1)
                                    {
                                        bf = new GDriveBackupFactory((BackupPageActivity) getActivity());
                                    }

                                    if (bf != null) {

                                        // The factory clears the existing data once it has read
                                        // the backup, so a backup it cannot read leaves the data.
                                        bf.restoreBackup(info.restoreID, getActivity(), new IBackupFactory.IRestoreComplete() {
                                            @Override
                                            public void onRestoreComplete(boolean bOK)
                                            {
                                                HelpFunctions.debugLoading("On restore complete");

                                                // Cards are reset on both success and failure.
                                                NowCardListCreator.resetCards();

                                                // The callback may arrive after the fragment has
                                                // been detached. Each getString call is guarded by
                                                // isAdded because a detached fragment has no
                                                // resources to read from.
                                                if (bOK) {
                                                    HelpFunctions.debugLoading("On restore success");
                                                    if (isAdded())
                                                        Toast.makeText(getActivity(), getString(R.string.RestoredSuccessful), Toast.LENGTH_LONG)
                                                            .show();
                                                    // On success the steps run in this order: update the
                                                    // widget, delete the ministry and service files,
                                                    // then call restartIfNull last.
                                                    HelpFunctions.updateReportWidget(getActivity());

                                                    // Delete ministry and service file
                                                    MinistryManager.deleteMinistryFile(getContext());
                                                    ServiceReportManager.deleteServiceFile(getContext());

                                                    HelpFunctions.restartIfNull(null, getActivity());
                                                }
                                                else
                                                {
                                                    HelpFunctions.debugLoading("On restore failed");
                                                    if (isAdded())
                                                        Crouton.makeText(getActivity(), getString(R.string.RestoredUnsuccessful), Style.ALERT).show();
                                                }
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    // This catch covers only exceptions thrown while the restore
                                    // is being started. Failures reported later arrive through
                                    // onRestoreComplete with bOK false.
                                    if (isAdded())
                                        Crouton.makeText(getActivity(), getString(R.string.RestoredUnsuccessful), Style.ALERT).show();
                                    HelpFunctions.debugLoading("Exception when loading 2");
                                    LogToSD.write("Load backup", e.getMessage() + HelpFunctions.getStackTrace(e));
                                }
                                // The dismiss is in its own try so the dialog closes whether or
                                // not starting the restore threw. Any exception from dismiss is
                                // swallowed.
                                try
                                {
                                    dialog.dismiss();
                                } catch (Exception e) {

                                }
                            }
                        }).setNegativeButton(getString(com.fourmob.datetimepicker.R.string.btnCancel),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(final DialogInterface dialog, int id)
                            {
                                try {
                                    // The dialog's setCancelable(false) blocks only back-key and
                                    // outside-touch dismissal, so this button closes the dialog
                                    // explicitly.
                                    dialog.cancel();
                                    dialog.dismiss();
                                } catch (Exception e) {

                                }
                            }

                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // A long press opens a menu with the single option Remove. Returning true consumes the
        // gesture, so the tap handler's restore dialog does not also open.
        mlstBackups.setOnItemLongClickListener(new ListView.OnItemLongClickListener()
        {
            public boolean onItemLongClick(AdapterView<?> parentView, View childView, final int position, long id)
            {
                final String[] strOptions = {getString(R.string.Remove)};

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.tvMore));
                builder.setItems(strOptions, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The position was captured when the menu opened. getObject reads the
                        // adapter's list exactly as getItem does.
                        final BackupInfo info = ((RestoreListAdapter) mlstBackups.getAdapter()).getObject(position);

                        IBackupFactory bf;

                        // Unlike restore, this branch sends every non-zero type to the Drive
                        // factory.
                        if (info.type == 0)
                            bf = new SDCardBackupFactory();
                        else
                            bf = new GDriveBackupFactory((BackupPageActivity) getActivity());

                        // Removal passes the entry's deleteID, whereas restore uses its restoreID.
                        bf.removeBackup(info.deleteID, getActivity(), new IBackupFactory.IRemoveComplete()
                        {
                            @Override
                            public void onRemoveComplete(boolean bOK)
                            {
                                // ArrayAdapter.remove edits the same list that mInfo refers to and
                                // notifies the ListView. Because getCount reads mInfo.size(), the
                                // row count drops with it.
                                if (bOK)
                                {
                                    ((RestoreListAdapter) mlstBackups.getAdapter()).remove(info);
                                    if (isAdded())
                                        Crouton.makeText(getActivity(), getString(R.string.removed), Style.CONFIRM).show();
                                }
                                else
                                {
                                    if (isAdded())
                                        Crouton.makeText(getActivity(), getString(R.string.cantRemoveBackup), Style.ALERT).show();
                                }
                            }
                        });

                    }
                });

                AlertDialog alert = builder.create();
                alert.show();

                return true;
            }
        });

        return rootView;
    }

    /**
     * Called on creation and after each checkbox change. The dispatcher loads the list at once if
     * storage write permission is held; otherwise it asks for the permission first.
     */
    public void fillRestoreList()
    {
        BackupRestoreFragmentPermissionsDispatcher.fillRestoreListInternalWithPermissionCheck(this);
    }

    /**
     * Package-private so the dispatcher in the same package can call it once permission is
     * granted.
     */
    void fillRestoreListInternal()
    {
        final Context context = getActivity();

        // The spinner replaces the list only when Drive is checked, because that listing goes over
        // the network. Loads from the SD card alone keep the list visible.
        if (mprogress != null && mchGDrive != null && mchGDrive.isChecked())
        {
            mprogress.setVisibility(View.VISIBLE);
            mlstBackups.setVisibility(View.GONE);
        }

        // Each call builds and starts a new task. Results are applied in onPostExecute on the UI
        // thread.
        class fillTask extends AsyncTask<Void, Void, Void>
        {
            ArrayList<BackupInfo> arrBackups;
            boolean bOK = false;
            boolean bSDCard = false;
            boolean bGDrive = false;
            /**
             * Starts true so a load that does not list Drive counts as successful. bOK stays false
             * unless the try block runs to its end.
             */
            boolean bGDriveOK = true;

            @Override
            protected Void doInBackground(Void... params)
            {
                try {
                    arrBackups = new ArrayList<>();

                    if (bSDCard)
                        arrBackups.addAll(new SDCardBackupFactory().listCurrentBackups(context, null));


                    // When offline, Drive is skipped without any message. The load then succeeds
                    // with only SD card entries.
                    if (bGDrive && PositionHelper.testInternetConnectionNoMessage(getActivity()))
                        arrBackups.addAll(new GDriveBackupFactory((BackupPageActivity) getActivity()).listCurrentBackups(context,
                                new IBackupFactory.IListComplete()
                                {
                                    @Override
                                    public void onListComplete(boolean bCompleted)
                                    {
                                        // The value is copied into bOK after sorting, so the load
                                        // can only see a call made before then.
                                        bGDriveOK = bCompleted;
                                    }
                                }));

                    // Newest backups first
                    class BackupComparator implements Comparator<BackupInfo>
                    {
                        public int compare(final BackupInfo a, final BackupInfo b)
                        {
                            // Negating the comparison reverses the order. For example, if a is
                            // later than b, compareTo gives 1, which times -1 is -1, so a sorts
                            // first.
                            return a.date.compareTo(b.date) * -1;
                        }
                    }

                    Collections.sort(arrBackups, new BackupComparator());

                    // bOK takes the Drive callback's result, true when Drive was not listed. An
                    // exception leaves it false and shows cantReadBackups.
                    bOK = bGDriveOK;
                } catch (Exception e) {
                    LogToSD.write("fillRestoreList", HelpFunctions.getStackTrace(e));
                }
                return null;
            }

            @Override
            protected void onPreExecute()
            {
                // The checkbox states are read here on the UI thread before doInBackground starts,
                // so the background thread never touches the views.
                bSDCard = mchSDCard.isChecked();
                bGDrive = mchGDrive.isChecked();

                super.onPreExecute();
            }

            @Override
            protected void onProgressUpdate(Void... unused)
            {

            }

            @Override
            protected void onPostExecute(Void unused)
            {
                // The spinner is hidden and the list is shown again even if the fragment has been
                // detached. Only the adapter swap and the message need the fragment to be
                // attached.
                if (mprogress != null)
                    mprogress.setVisibility(View.GONE);
                mlstBackups.setVisibility(View.VISIBLE);
                if (isAdded())
                {
                    // On failure the previous adapter and its rows stay in place, and only the
                    // alert is shown.
                    if (bOK)
                    {
                        RestoreListAdapter adapter = new RestoreListAdapter(getActivity(), R.layout.frag_restore_list_item, arrBackups);
                        if (mlstBackups != null)
                            mlstBackups.setAdapter(adapter);
                    }
                    else
                    {
                        if (isAdded())
                            Crouton.makeText(getActivity(), getString(R.string.cantReadBackups), Style.ALERT).show();
                    }
                }
            }
        }

        // The three null arguments are ignored because doInBackground does not read its
        // parameters.
        new fillTask().execute((Void) null, (Void) null, (Void) null);
    }

    /**
     * Called by the dispatcher when a rationale should be shown. OK calls request.proceed, which
     * requests the permission again. Cancel calls request.cancel, which ends in
     * showDeniedForPosition.
     */
    void showRationaleForPosition(final PermissionRequest request) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.PermissionReadStorageRationale)
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                request.proceed();
                            }
                        })
                .setNegativeButton(com.fourmob.datetimepicker.R.string.btnCancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                request.cancel();
                            }
                        });
        builder.create().show();
    }

    /**
     * Reached when the permission is refused. The list is not loaded; the refusal is logged and a
     * short toast is shown.
     */
    void showDeniedForPosition() {
        LogToSD.write("Permission denied", "WRITE_EXTERNAL_STORAGE");
        Toast.makeText(getActivity(), getString(R.string.PermissionReadStorageDenied), Toast.LENGTH_SHORT).show();
    }

    /**
     * Permission results for requests made from this fragment arrive here, and the dispatcher
     * needs them to finish the pending load.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        BackupRestoreFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    // Container Activity must implement this interface
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Checking here fails at attach time rather than later, when a handler casts the activity.
        if (!(activity instanceof GDriveBackupFactory.IRequestAuthorization))
        {
            throw new ClassCastException(activity.toString() + " must implemenet IRequestAuthorization");
        }
    }

    /**
     * Serves rows straight from the list it is given. getCount, getItem and getView all read
     * mInfo, which is the same list passed to the superclass.
     */
    class RestoreListAdapter extends ArrayAdapter<BackupInfo> {
        //The context is the current state of the application
        final Activity mContext;
        final int mLayoutID;
        //This where we store our data
        private ArrayList<BackupInfo> mInfo = null;

        //The custom constructor
        public RestoreListAdapter(Activity context, int layoutResourceId, ArrayList<BackupInfo> info)
        {
            super(context, layoutResourceId, info);

            mInfo = info;
            mLayoutID = layoutResourceId;
            mContext = (Activity) context;
        }

        @Override
        public int getCount()
        {
            return mInfo.size();
        }

        public BackupInfo getObject(int position)
        {
            return mInfo.get(position);
        }

        @Override
        public BackupInfo getItem(int position) {
            return mInfo.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // The row id is simply the position, so ids shift when an entry is removed.
            return position;
        }

        /**
         * Uses the view-holder pattern: a new row stores its looked-up views in its tag, and a
         * recycled row reads them back instead of searching again.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            RestoreListViewHolder holder;

            // reuse views
            if (rowView == null) {
                holder = new RestoreListViewHolder();

                LayoutInflater inflater = mContext.getLayoutInflater();
                rowView = inflater.inflate(mLayoutID, null, true);
                holder.strName = (TextView) rowView.findViewById(R.id.tvName);
                holder.strDate = (TextView) rowView.findViewById(R.id.tvDate);
                holder.imgType = (ImageView) rowView.findViewById(R.id.imgType);

                rowView.setTag(holder);
            } else {
                holder = (RestoreListViewHolder) rowView.getTag();
            }

            BackupInfo info = mInfo.get(position);

            holder.strName.setText(info.name);
            // Shows a medium-style date, then " - ", then a short-style time, both formatted in
            // the default locale.
            holder.strDate.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(info.date) + " - " + DateFormat.getTimeInstance(DateFormat.SHORT).format(info.date));

            // Type 1 gets the Drive icon, and every other type gets the SD card icon.
            if (info.type == 1)
            {
                holder.imgType.setImageResource(R.drawable.ic_gdrive);
            }
            else
            {
                holder.imgType.setImageResource(R.drawable.ic_sdcard);
            }

            return rowView;
        }

    }

    /**
     * Static, so a holder keeps no reference to the fragment or the adapter.
     */
    static class RestoreListViewHolder
    {
        ImageView imgType;
        TextView strName;
        TextView strDate;
    }
}
