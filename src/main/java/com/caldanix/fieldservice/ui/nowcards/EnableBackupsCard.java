/*
 * Asks the user to turn on scheduled backups or, when built with errorSync true, to set up
 * syncing. Yes either writes a backup schedule to the default preferences and registers it, or
 * asks the main activity to fix the sync account; No turns off ScheduleBackup or sets syncMode to
 * manual. Either button records NoBackupPlease in the HelpDlgs preferences, calls
 * NowCardListCreator.resetEnableBackup and asks the listener to update the cards.
 */
package com.caldanix.fieldservice.ui.nowcards;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.nordavo.cardsui.objects.RecyclableCard;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.MinistryAssistantMain;
import com.caldanix.fieldservice.helpfunctions.ConsistancyChecks;

import java.util.Date;

public class EnableBackupsCard extends RecyclableCard implements View.OnClickListener {
    // What the Yes button asks of the activity that shows the card.
    public interface OnBackupClickInterface { void fixBackupAccount(); void fixSyncAccount(); }

    /**
     * May be null; onClick checks it before asking for a card update.
     */
    UpdateCardsInterface listener;
    boolean errorSyncing;
    Context context;

    public EnableBackupsCard(UpdateCardsInterface listener, boolean errorSync) {
        this.listener = listener;
        this.errorSyncing = errorSync;
    }

    @Override
    protected int getCardLayoutId() {
        return R.layout.card_enablebackup;
    }

    @Override
    protected void applyTo(final View convertView) {
        convertView.findViewById(R.id.btnYes).setOnClickListener(this);
        convertView.findViewById(R.id.btnNo).setOnClickListener(this);

        // The sync-error variant replaces title, description and tips; the backup variant keeps
        // the texts from the layout.
        if (errorSyncing) {
            ((TextView) convertView.findViewById(R.id.title)).setText(context.getString(R.string.prefsSyncing));
            ((TextView) convertView.findViewById(R.id.description)).setText(context.getString(R.string.prefAutoSync));

            ((TextView) convertView.findViewById(R.id.tips)).setText(context.getString(R.string.prefsSyncing));
        }
    }

    @Override
    public void onClick(View view) {
        if (isClickable) {
            // Stored for both buttons, before the choice is examined.
            this.context.getSharedPreferences("HelpDlgs", Context.MODE_PRIVATE).edit().putBoolean("NoBackupPlease", true).apply();

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.context);

            if (view.getId() == R.id.btnYes) {
                if (errorSyncing)
                    scheduleSync();
                else
                    scheduleBackup();
            } else {
                // Any view other than btnYes counts as No; only btnYes and btnNo get this listener
                // in applyTo.
                if (errorSyncing)
                    settings.edit().putString("syncMode", "manual").apply();
                else
                    settings.edit().putBoolean("ScheduleBackup", false).apply();
            }

            // The reset runs before the listener is told to update the cards.
            NowCardListCreator.resetEnableBackup();
            if (listener != null)
                listener.OnUpdateCards();
        } else
            Toast.makeText(context, context.getString(R.string.strSyncWait), Toast.LENGTH_SHORT).show();
    }

    @Override
    public View getCardContent(Context context) {
        this.context = context;
        return super.getCardContent(context);
    }

    @Override
    public View getView(Context context) {
        this.context = context;
        return super.getView(context);
    }

    /**
     * Writes a fixed schedule (ScheduleFreq 1, ScheduleFiles 30, BackupLocations 2) that starts at
     * the current time in milliseconds and turns ScheduleBackup on.
     */
    void scheduleBackup() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        editor.putInt("ScheduleFreq", 1);
        editor.putInt("ScheduleFiles", 30);
        editor.putInt("BackupLocations", 2);
        editor.putBoolean("ScheduleBackup", true);
        editor.putLong("ScheduleTime", new Date().getTime());

        // commit writes synchronously, so the values are stored before setupBackupSchedule is
        // called.
        editor.commit();
        ConsistancyChecks.setupBackupSchedule(this.context);

        // The account step runs only when the card is hosted by MinistryAssistantMain; other
        // contexts skip it.
        if (this.context instanceof MinistryAssistantMain)
            ((MinistryAssistantMain) this.context).fixBackupAccount();
    }

    /**
     * Does nothing unless the stored Context is a MinistryAssistantMain.
     */
    void scheduleSync() {
        if (this.context instanceof MinistryAssistantMain)
            ((MinistryAssistantMain) this.context).fixSyncAccount();
    }
}
